/*
 * Builds square PNG images for a 360 editing screen and hands them to a view. A background is made
 * from a chosen image (setOutputFile) or a solid black or white fill (takeSnapshot,
 * startRecording), and a foreground is made from the view's selected file (loadFile). Each builder
 * runs on the computation scheduler, waits 800 ms, then updates the view on the main thread
 * between showLoading and hideLoading. Generated images go to temp files in the external cache,
 * and the newest paths are kept in backgroundFile and foregroundFile. Pending chains are tracked
 * in disposables so startPreview can cancel them, and loadMedia must run before refresh, which
 * reads media.
 */
package com.taltario.pi.solo.camera.browser.edit360;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.media.ThumbnailUtils;
import android.support.annotation.NonNull;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.taltario.ive.sdk.IVEPosition;
import com.taltario.ive.sdk.IveNativeSdk;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.model.ThemeConfig;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;
import com.taltario.media.type.MediaType;
import com.taltario.pi.solo.camera.util.MediaFiles;
import com.taltario.pi.solo.camera.util.VideoMetadataHelper;

import io.reactivex.Completable;
import io.reactivex.SingleSource;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Holds the editing state and exposes the generated files to the view through the EditContracts
 * getters.
 */
public class Edit360Presenter implements EditContracts.Presenter {
    private static final String TAG = Edit360Presenter.class.getName();
    private final Context context;
    private final EditContracts.View2 view;
    /**
     * Path of the latest background PNG, or null after release. It is written by setOutputFile,
     * takeSnapshot and startRecording, and read through getSnapshotFile.
     */
    private File backgroundFile;
    /**
     * Path of the latest foreground PNG written by loadFile, returned by getThumbnailFile.
     */
    private File foregroundFile;
    /**
     * Side length in pixels of the square background and foreground bitmaps. With 960, a 450 px
     * thumbnail sits at offset 480 - 225 = 255 on both axes.
     */
    private int canvasSize = 960;
    private PiSoloMediaFile media;
    /**
     * Flag for photos, set by loadMedia and passed to view.showMedia by refresh.
     */
    private boolean photoFlag = false;
    /**
     * Flag for non-photo media, passed to view.showMediaWithCallback together with callback.
     */
    private boolean videoFlag = false;
    /**
     * Set by setAutoPlay and reported by isRecording; nothing else reads it.
     */
    private boolean modified = false;
    private ThemeConfig callback = null;
    private IVEPosition position = null;
    private IveNativeSdk.ViewMode viewMode = IveNativeSdk.ViewMode.BALL;

    /**
     * Disposables of pending chains, held weakly so finished chains can be collected. Entries are
     * added from computation threads in onSubscribe callbacks while startPreview may iterate on
     * another thread, so a copy-on-write list is used.
     */
    private List<WeakReference<Disposable>> disposables = new CopyOnWriteArrayList<>();

    /**
     * Fails fast with NullPointerException on a null context or view, then registers itself with
     * the view so the view can call back.
     */
    public Edit360Presenter(@NonNull EditContracts.View2 view, Context context) {
        this.context = Preconditions.checkNotNull(context, "Context cannot be null!");
        this.view = Preconditions.checkNotNull(view, " View cannot be null!");
        this.view.setPresenter(this);
    }

    /**
     * Encodes the bitmap to PNG in memory and copies the bytes into a new uniquely named temp file
     * in the external cache dir. The finally block recycles the bitmap on success or failure, so
     * callers hand over ownership and must not draw it afterwards. PNG is lossless, so the quality
     * 86 is ignored.
     */
    private File saveBitmap(Bitmap processedBitmap) throws IOException {
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            Preconditions.checkNotNull(processedBitmap).compress(Bitmap.CompressFormat.PNG, 86, byteArrayOutputStream);
            // If getExternalCacheDir returns null, File.createTempFile falls back to the system
            // temp directory.
            File file = File.createTempFile("pisolo_edit360-", ".png", context.getExternalCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                out.write(byteArray);
                out.flush();
            }
            return file;
        } finally {
            if (!processedBitmap.isRecycled()) {
                processedBitmap.recycle();
            }
        }
    }

    /**
     * Decodes the file into a full-alpha ARGB_8888 bitmap. BitmapFactory returns null instead of
     * throwing when the bytes cannot be decoded, so callers must check the result.
     */
    private Bitmap loadBitmap(File src) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (FileInputStream fis = new FileInputStream(src)) {
            return BitmapFactory.decodeStream(fis, null, options);
        }
    }

    @Override
    public void startPreview() {
        // Walks a snapshot of the list. Every entry is removed whether its chain was collected,
        // already finished or still pending. Disposing a pending chain stops its main-thread
        // callbacks, so no stale file replaces the current one.
        CopyOnWriteArrayList<WeakReference<Disposable>> weakReferences = new CopyOnWriteArrayList<>(disposables);
        for (WeakReference<Disposable> weakReference : weakReferences) {
            Disposable disposable = weakReference.get();
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
            disposables.remove(weakReference);
        }
    }

    @Override
    public void setPosition(IVEPosition position) {
        this.position = position;
    }

    @Override
    public void setViewMode(IveNativeSdk.ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    /**
     * Rejects null media. PHOTO stores the flag in photoFlag and any other type stores it in
     * videoFlag, and refresh later reads the matching one.
     */
    @Override
    public void loadMedia(PiSoloMediaFile media, boolean flag) {
        this.media = Preconditions.checkNotNull(media);
        if (media.getType() == MediaType.PHOTO) {
            photoFlag = flag;
        } else {
            videoFlag = flag;
        }
    }

    @Override
    public void setCallback(ThemeConfig callback) {
        this.callback = callback;
    }

    /**
     * Uses the given image as the background. The image is loaded with the orientation applied by
     * MediaFiles and saved as PNG on a computation thread, then delivered to the main thread after
     * 800 ms. The foreground is rebuilt from the view's selected file. Failures are only logged,
     * and the loading indicator is hidden in every case through doFinally.
     */
    @Override
    public void setOutputFile(final File file) {
        Completable.complete()
                .subscribeOn(Schedulers.computation())
                .andThen(new SingleSource<File>() {
                    @Override
                    public void subscribe(final SingleObserver<? super File> observer) {
                        // Created inside subscribe, so the decode and save run on the computation
                        // thread that the outer Completable subscribed on.
                        Single.create(new SingleOnSubscribe<File>() {
                            @Override
                            public void subscribe(SingleEmitter<File> emitter) throws Exception {
                                try {
                                    // saveBitmap recycles the oriented bitmap after writing it.
                                    emitter.onSuccess(saveBitmap(MediaFiles.getInstance().getCorrectlyOrientedImage(context, file)));
                                } catch (Exception ex) {
                                    // Once the chain is disposed, the error is dropped here rather
                                    // than passed to the emitter, which in RxJava 2 would report
                                    // it as undeliverable.
                                    if (!emitter.isDisposed()) {
                                        emitter.onError(ex);
                                    }
                                }
                            }
                        })
                                .delay(800, TimeUnit.MILLISECONDS)
                                .subscribe(new SingleObserver<File>() {
                                    @Override
                                    public void onSuccess(File value) {
                                        observer.onSuccess(value);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        observer.onError(e);
                                    }

                                    @Override
                                    public void onSubscribe(Disposable d) {
                                        // Tracks the inner Single separately, so startPreview can
                                        // stop its delay too.
                                        disposables.add(new WeakReference<>(d));
                                    }
                                });
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        view.showLoading("");
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        view.hideLoading();
                    }
                })
                .subscribe(new SingleObserver<File>() {

                    @Override
                    public void onSuccess(File file) {
                        // Same values as takeSnapshot and release. Only startRecording uses
                        // different first three values.
                        view.setCropRect(0xFF, 0xFF, 0xFF, 0xFF);
                        // loadFile is asynchronous, so foregroundFile changes only after its own
                        // 800 ms delay, after backgroundFile below is already set. A null selected
                        // file leaves the foreground unchanged.
                        loadFile(view.getSelectedFile());
                        backgroundFile = file;
                        view.showFile(backgroundFile);
                        view.refresh();

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "setBackgroundImage: ", e);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(new WeakReference<>(d));
                    }
                });
    }

    @Override
    public void setAutoPlay(boolean autoPlay) {
        // Stored in the field named modified, which isRecording returns.
        modified = autoPlay;
    }

    /**
     * Once this flag is set, no later refresh shows the tutorial.
     */
    @Override
    public void stop() {
        // The flag is persisted, so it outlives this presenter.
        PreferencesHelper.getInstance().setEdit360TutorialConfirmed(true);
    }

    /**
     * Builds the foreground: a 450 x 450 thumbnail of the file drawn at the centre of a canvasSize
     * square, saved as PNG. Success stores the path and shows it. An error is only logged and
     * keeps the previous foregroundFile. A null file does nothing and shows no loading indicator.
     */
    @Override
    public void loadFile(final File file) {
        if (file != null) {
            Completable.complete()
                    .subscribeOn(Schedulers.computation())
                    .andThen(new SingleSource<File>() {
                        @Override
                        public void subscribe(final SingleObserver<? super File> observer) {
                            Single.create(new SingleOnSubscribe<File>() {
                                @Override
                                public void subscribe(SingleEmitter<File> emitter) throws Exception {
                                    Bitmap newImage = null;
                                    try {
                                        // ThumbnailUtils scales and centre-crops the decoded image
                                        // to exactly 450 x 450, whatever its original aspect
                                        // ratio.
                                        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(loadBitmap(file), 450, 450);
                                        Log.d(TAG, "setForegroundImage origin: width=" + thumbnail.getWidth() + " height=" + thumbnail.getHeight());
                                        Bitmap emptyImage = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
                                        // A second bitmap with the same size and config as
                                        // emptyImage, painted with it through an identity matrix,
                                        // so the result is a mutable copy to draw the thumbnail
                                        // on.
                                        newImage = Bitmap.createBitmap(emptyImage.getWidth(), emptyImage.getHeight(), emptyImage.getConfig());
                                        Canvas canvas = new Canvas(newImage);
                                        canvas.drawBitmap(emptyImage, new Matrix(), null);
                                        // Left uses the height and top uses the width, which gives
                                        // the same value only because both bitmaps are square: 960
                                        // / 2 - 450 / 2 = 255.
                                        canvas.drawBitmap(thumbnail, emptyImage.getHeight() / 2 - thumbnail.getHeight() / 2, emptyImage.getWidth() / 2 - thumbnail.getWidth() / 2, null);
                                        Log.d(TAG, "generate foreground transparent image: width=" + newImage.getWidth() + " height=" + newImage.getHeight());
                                        // saveBitmap recycles newImage, so the isRecycled check in
                                        // finally prevents a second recycle. If an exception comes
                                        // before saving, finally frees it instead.
                                        emitter.onSuccess(saveBitmap(newImage));
                                        thumbnail.recycle();
                                        emptyImage.recycle();

                                    } catch (IOException e) {
                                        Log.e(TAG, "setForegroundImage: ", e);
                                        // Reaches the outer observer, which only logs it.
                                        emitter.onError(e);
                                    } finally {
                                        if (newImage != null && !newImage.isRecycled()) {
                                            newImage.recycle();
                                        }
                                    }
                                }
                            })
                                    .delay(800, TimeUnit.MILLISECONDS)
                                    .subscribe(new SingleObserver<File>() {
                                        @Override
                                        public void onSuccess(File value) {
                                            observer.onSuccess(value);
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            observer.onError(e);
                                        }

                                        @Override
                                        public void onSubscribe(Disposable d) {
                                            disposables.add(new WeakReference<>(d));
                                        }
                                    });
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new Consumer<Disposable>() {
                        @Override
                        public void accept(Disposable disposable) throws Exception {
                            view.showLoading("");
                        }
                    })
                    .doFinally(new Action() {
                        @Override
                        public void run() throws Exception {
                            view.hideLoading();
                        }
                    })
                    .subscribe(new SingleObserver<File>() {
                        @Override
                        public void onSuccess(File file) {
                            // Replaces the previous path. Files written by earlier calls stay in
                            // the cache.
                            foregroundFile = file;
                            view.displayFile(file);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "onError: ", e);
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                            disposables.add(new WeakReference<>(d));
                        }
                    });
        }
    }

    /**
     * Resets the editor after an 800 ms pause on the main thread. It clears the background, resets
     * the crop values, rebuilds the foreground, closes and refreshes the view, and clears the
     * stored background preference.
     */
    @Override
    public void release() {
        Completable.complete()
                .subscribeOn(Schedulers.computation())
                .delay(800, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        // subscribe(Action) has no onSubscribe hook, so the disposable is recorded
                        // here, allowing startPreview to cancel a pending release.
                        disposables.add(new WeakReference<>(disposable));
                        view.showLoading(null);
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        view.hideLoading();
                    }
                })
                .subscribe(new Action() {
                    @Override
                    public void run() throws Exception {
                        // getSnapshotFile returns null from now until another background is built.
                        backgroundFile = null;
                        view.setCropRect(0xFF, 0xFF, 0xFF, 0xFF);
                        loadFile(view.getSelectedFile());
                        view.close();
                        view.refresh();
                        PreferencesHelper.getInstance().setEdit360Background(null);
                    }
                });
    }

    /**
     * Makes a black canvasSize square as the background. The bitmap is only drawn on the
     * computation thread. It is saved on the main thread after the delay, so a save failure keeps
     * the old backgroundFile but still refreshes the view.
     */
    @Override
    public void takeSnapshot() {
        Completable.complete()
                .subscribeOn(Schedulers.computation())
                .andThen(new SingleSource<Bitmap>() {
                    @Override
                    public void subscribe(SingleObserver<? super Bitmap> observer) {
                        try {
                            Bitmap newImage = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(newImage);
                            Paint paint = new Paint();
                            paint.setColor(Color.BLACK);
                            // Fills the whole square, so every pixel is opaque black.
                            canvas.drawRect(0, 0, canvasSize, canvasSize, paint);
                            observer.onSuccess(newImage);
                        } catch (Exception e) {
                            Log.e(TAG, "subscribe: ", e);
                            observer.onError(e);
                        }
                    }
                })
                .delay(800, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        view.showLoading(null);
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        view.hideLoading();
                    }
                })
                .subscribe(new SingleObserver<Bitmap>() {

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        view.setCropRect(0xFF, 0xFF, 0xFF, 0xFF);
                        loadFile(view.getSelectedFile());
                        try {
                            // saveBitmap recycles the bitmap, which is why it is used only once
                            // here.
                            backgroundFile = saveBitmap(bitmap);
                            view.showFile(backgroundFile);
                        } catch (IOException e) {
                            Log.e(TAG, "setBackgroundBlack: ", e);
                        }
                        view.refresh();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);

                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(new WeakReference<>(d));
                    }
                });
    }

    /**
     * Same flow as takeSnapshot, but the fill is white and the first three crop values are 0x4A
     * instead of 0xFF.
     */
    @Override
    public void startRecording() {
        Completable.complete()
                .subscribeOn(Schedulers.computation())
                .andThen(new SingleSource<Bitmap>() {
                    @Override
                    public void subscribe(SingleObserver<? super Bitmap> observer) {
                        try {
                            Bitmap newImage = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(newImage);
                            Paint paint = new Paint();
                            paint.setColor(Color.WHITE);
                            // Paints every pixel opaque white before the bitmap is passed on.
                            canvas.drawRect(0, 0, canvasSize, canvasSize, paint);
                            observer.onSuccess(newImage);
                        } catch (Exception e) {
                            Log.e(TAG, "subscribe: ", e);
                            observer.onError(e);
                        }
                    }
                })
                .delay(800, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        view.showLoading(null);
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        view.hideLoading();
                    }
                })
                .subscribe(new SingleObserver<Bitmap>() {

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        view.setCropRect(0x4A, 0x4A, 0x4A, 0xFF);
                        loadFile(view.getSelectedFile());
                        try {
                            backgroundFile = saveBitmap(bitmap);
                            view.showFile(backgroundFile);
                        } catch (IOException e) {
                            Log.e(TAG, "setBackgroundWhite: ", e);
                        }
                        view.refresh();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(new WeakReference<>(d));
                    }
                });
    }

    @Override
    public File getSnapshotFile() {
        // Null until a background has been saved, and again after release.
        return backgroundFile;
    }

    @Override
    public File getThumbnailFile() {
        // Null until the first loadFile succeeds.
        return foregroundFile;
    }


    @Override
    public boolean isRecording() {
        return modified;
    }

    @Override
    public IVEPosition getPosition() {
        return position;
    }

    @Override
    public IveNativeSdk.ViewMode getViewMode() {
        return viewMode;
    }

    /**
     * Composes a 900 x 900 overlay and saves it as PNG on the caller's thread. It holds the avatar
     * stored in preferences, then the stored text below it, then the stored date with a calendar
     * icon. Everything is shifted 255 px up from the centre line. Any of the three parts is
     * skipped when its preference is empty or, for the avatar, when the path is not a readable
     * image.
     */
    @Override
    public File createTempFile() throws IOException {
        Bitmap avatarBitmap;

        Bitmap newImage = Bitmap.createBitmap(900, 900, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newImage);
        // Adds anti-aliasing and bitmap filtering to every draw on this canvas, including the
        // avatar and the icon.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Paint paint = new Paint();

        paint.setColor(Color.TRANSPARENT);
        canvas.drawRect(0, 0, 900, 900, paint);
        avatarBitmap = null;
        int size = 0;
        String avatar = PreferencesHelper.getInstance().getEdit360Avatar();
        if (!Strings.isNullOrEmpty(avatar) && new File(avatar).isFile()) {
            avatarBitmap = loadBitmap(new File(avatar));
            if (avatarBitmap != null) {
                // Only the width is read and used for both axes, so a non-square avatar is not
                // centred vertically. Example: width 300 draws at (300, 45), since 450 - 150 = 300
                // and 450 - 150 - 255 = 45.
                size = avatarBitmap.getWidth();
                canvas.drawBitmap(avatarBitmap, 450 - size / 2, 450 - size / 2 - 255, new Paint());
            }
        }
        if (avatarBitmap != null) {
            // The pixels are already on the canvas, so the avatar bitmap is freed at once.
            avatarBitmap.recycle();
        }
        // Running y of the lower edge of what has been drawn, still measured without the 255
        // shift. With no avatar, size is 0 and bottom is 450. With a 300 px avatar, bottom is 600.
        int bottom = size / 2 + 450;
        if (!Strings.isNullOrEmpty(PreferencesHelper.getInstance().getEdit360Text())) {
            // 750 px wrap width, which leaves a 75 px margin on each side. StaticLayout breaks the
            // text into centred lines within it.
            int width = 900 - 75 - 75;
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(Color.WHITE);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSize(40);
            textPaint.setAntiAlias(true);
            String text = PreferencesHelper.getInstance().getEdit360Text();
            canvas.save();
            StaticLayout sl = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            // With bottom 600, the text block starts at y = 600 + 92 - 255 = 437.
            canvas.translate(75, bottom + 92 - 255);// offset to center image
            sl.draw(canvas);
            // Moves bottom past the gap and the wrapped text height, so the date row sits under
            // the text.
            bottom = bottom + 92 + sl.getHeight();
            canvas.restore();
        }
        if (!Strings.isNullOrEmpty(PreferencesHelper.getInstance().getEdit360Date())) {
            Bitmap dateBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icn_calendar_off);
            // Stays 0 when the resource cannot be decoded.
            int iW = 0;
            if (dateBitmap != null) {
                iW = dateBitmap.getWidth();
            }
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(Color.WHITE);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSize(40);
            textPaint.setAntiAlias(true);
            canvas.save();
            StaticLayout sl = new StaticLayout(PreferencesHelper.getInstance().getEdit360Date(), textPaint, 900 - 2 * 75, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            // The 750 px box starts at x 135 rather than 75, so the centred date is pushed 60 px
            // right, leaving room for the icon on its left.
            canvas.translate(135, bottom + 92 - 255);// offset to center image
            sl.draw(canvas);
            canvas.restore();
            // Places the icon two icon-widths left of the centre and 14 px above the date row.
            // Example: a 40 px icon lands at x 370.
            canvas.drawBitmap(dateBitmap, 450 - iW * 2, bottom + 92 - 255 - 14, new Paint());

            if (dateBitmap != null) {
                dateBitmap.recycle();
            }
        }

        // saveBitmap also recycles the composed bitmap.
        return saveBitmap(newImage);
    }

    @Override
    public void refresh() {
        // The branch depends on the type derived from the media file name, not on media.getType.
        // Types other than PHOTO and VIDEO show nothing. The media must already be set by
        // loadMedia and must have a non-null name.
        switch (VideoMetadataHelper.getInstance().getMediaType(Preconditions.checkNotNull(media.getName()))) {
            case PHOTO:
                view.showMedia(media, photoFlag);
                break;
            case VIDEO:
                view.showMediaWithCallback(media, videoFlag, callback);
                break;
            default:
                break;
        }
        // hideProgress is called only until stop has persisted the tutorial confirmation.
        if (!PreferencesHelper.getInstance().isEdit360TutorialConfirmed()) {
            view.hideProgress();
        }
    }
}
