/*
 * Saves a cropped bitmap as a JPEG in the app's external cache on a background thread and hands
 * the file to the view on the main thread, showing a loading indicator meanwhile. Active saves are
 * tracked so that unsubscribe can cancel them, and refresh passes the stored image file to the
 * view after a delay.
 */
package com.taltario.pi.solo.camera.browser.snapshotCrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.taltario.pi.solo.camera.R;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SnapshotCropPresenter implements SnapshotCropContract.Presenter {
  private static final String TAG = SnapshotCropPresenter.class.getName();

  private SnapshotCropContract.View2 view;

  private Context context;
  private File imageFile;

  /**
   * Holds the disposables of running saves weakly; unsubscribe simply drops any entry whose
   * disposable has already been collected.
   */
  private List<WeakReference<Disposable>> subscriptions = Lists.newArrayList();

  public SnapshotCropPresenter(@NonNull final SnapshotCropContract.View2 view,
    @NonNull final Context context) {
    this.context = context;
    this.view = view;
    this.view.setPresenter(this);
  }

  @Override
  public void unsubscribe() {
    // Iterates over a copy so that entries can be removed from the list inside the loop without a
    // ConcurrentModificationException.
    for (final WeakReference<Disposable> disposableWeakReference : new CopyOnWriteArrayList<>(
        subscriptions)) {
      final Disposable disposable = disposableWeakReference.get();
      if (disposable != null && !disposable.isDisposed()) {
        disposable.dispose();
      }
      subscriptions.remove(disposableWeakReference);
    }
  }

  @Override
  public void saveCroppedBitmap(final Bitmap croppedBitmap) {
    Single.create((SingleOnSubscribe<File>) emitter -> {
      try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
        final Bitmap bitmap = Preconditions.checkNotNull(croppedBitmap);

        // Uses quality 86 on the 0 to 100 JPEG scale, and the whole compressed image is buffered
        // in memory before any file is created.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 86, baos);

        final File file = File.createTempFile("snapshot_", ".jpg", context.getExternalCacheDir());
        try (FileOutputStream fos = new FileOutputStream(file)) {
          fos.write(baos.toByteArray());
          fos.flush();
        }

        emitter.onSuccess(file);
      } catch (IOException e) {
        Log.e(TAG, "subscribe: ", e);
        // Skips signalling the error when the subscriber has already disposed, since nobody would
        // receive it.
        if (!emitter.isDisposed()) {
          emitter.onError(e);
        }
      } finally {
        // The input bitmap is recycled whether the save succeeds or fails, so the caller must not
        // use it after this call.
        if (!croppedBitmap.isRecycled()) {
          croppedBitmap.recycle();
        }
      }
    }).subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .doOnSubscribe(disposable -> {
        view.showDefaultLoading();
      })
      .doFinally(() -> {
        view.hideLoading();
      })
      .subscribe(new SingleObserver<File>() {
        @Override
        public void onSubscribe(final Disposable d) {
          subscriptions.add(new WeakReference<>(d));
        }

        @Override
        public void onSuccess(final File file) {
          view.onImageSaved(file);
        }

        @Override
        public void onError(final Throwable e) {
          Log.e(TAG, "onError: " + e);
          Toast.makeText(context, R.string.snapshot_crop_save_failed, Toast.LENGTH_SHORT).show();
        }
      });
  }

  @Override
  public void setImageFile(final File imageFile) {
    this.imageFile = imageFile;
  }

  @Override
  public void refresh() {
    // Handler() binds to the calling thread's Looper, so refresh must be called from a thread that
    // has one; the view receives the file 500 ms later.
    new Handler().postDelayed(() -> {
      view.showCroppedImage(imageFile);
    }, 500);
  }
}
