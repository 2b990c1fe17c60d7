/*
 * Presenter for the crop screen. It shows a chosen image file and, when a crop is confirmed,
 * compresses the bitmap to JPEG in a temp file on a computation thread. It then hands that file
 * back to the display in an Intent on the main thread. The Disposable of each running job is kept
 * through a weak reference and disposed in onPause. shouldFinish stays true until an image has
 * been selected.
 */
package com.taltario.pi.solo.camera.browser.cropimage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.base.Preconditions;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CropImagePresenterImpl implements CropImageContract.CropImagePresenter {

    private static final String logTag = CropImagePresenterImpl.class.getName();
    private CropImageContract.CropImageDisplay view;
    private File croppedFile;
    private Context context;

    /**
     * Weak references let a finished job's Disposable be collected while listed; onPause disposes
     * whatever is still alive and empties the list.
     */
    private List<WeakReference<Disposable>> subscribers = Lists.newArrayList();

    public CropImagePresenterImpl(@NonNull CropImageContract.CropImageDisplay view, @NonNull Context context) {
        this.context = context;
        this.view = view;
        view.setPresenter(this);
    }


    @Override
    public void onPause() {
        // The loop iterates over a copy because it removes entries from subscribers; removing from
        // the ArrayList while iterating it directly would throw ConcurrentModificationException.
        for (WeakReference<Disposable> subscriber : new CopyOnWriteArrayList<>(subscribers)) {
            Disposable disposable = subscriber.get();
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
            subscribers.remove(subscriber);
        }
    }

    @Override
    public void onCropConfirmed(final Bitmap image) {
        Single.create(new SingleOnSubscribe<File>() {
            @Override
            public void subscribe(SingleEmitter<File> emitter) throws Exception {
                // Compress the bitmap to JPEG and store it in a temp file; the bitmap is recycled in any case
                try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    // JPEG quality is 86 on the 0–100 scale; the whole encoded image is held in
                    // memory before it is written to disk.
                    Preconditions.checkNotNull(image).compress(Bitmap.CompressFormat.JPEG, 86, out);
                    // createTempFile adds a unique middle part between prefix and suffix, so
                    // repeated confirmations never overwrite an earlier crop; the file lives in
                    // the app's external cache directory.
                    File result = File.createTempFile("pisolo_crop-", ".jpg", context.getExternalCacheDir());
                    try (FileOutputStream outputStream = new FileOutputStream(result)) {
                        outputStream.write(out.toByteArray());
                        outputStream.flush();
                    }
                    emitter.onSuccess(result);
                } catch (IOException e) {
                    // After onPause has disposed the job, the error is dropped instead of being
                    // delivered to a cancelled observer.
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                } finally {
                    // The bitmap is recycled whether or not writing succeeded, so the caller must
                    // not use it after calling onCropConfirmed.
                    if (!image.isRecycled()) {
                        image.recycle();
                    }
                }
            }
        })
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(
          new Consumer<Disposable>() {
              // Loading is shown on subscription and hidden by doFinally, which runs on success,
              // on error and on dispose alike.
              @Override
              public void accept(Disposable disposable) throws Exception {
                  view.showDefaultLoading();
              }
          })
        .doFinally(
          new Action() {
              @Override
              public void run() throws Exception {
                  view.hideLoading();
              }
          })
        .subscribe(new SingleObserver<File>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                // Registering the Disposable here is what lets onPause cancel a compression still
                // in progress.
                subscribers.add(new WeakReference<>(disposable));
            }

            @Override
            public void onSuccess(File file) {
                Intent intent = new Intent();
                // The File goes into the Intent as a Serializable extra under "REQUEST_CROP_FILE";
                // the receiving screen must read the same key.
                intent.putExtra("REQUEST_CROP_FILE", file);
                view.finishWithResult(intent);
            }

            @Override
            public void onError(Throwable e) {
                // Failures are only logged: the loading indicator is hidden and the screen stays
                // open with no result.
                Log.e(logTag, "onError: " + e);
            }
        });

    }

    @Override
    public void onImageSelected(File selectedImage) {
        croppedFile = selectedImage;
        view.showImage(croppedFile);
    }

    @Override
    public boolean shouldFinish() {
        // True while no image has been picked, which tells the caller the screen has nothing to
        // show and can close.
        return croppedFile == null;
    }

    @Override
    public void refresh() {
        view.openImagePicker();
    }
}
