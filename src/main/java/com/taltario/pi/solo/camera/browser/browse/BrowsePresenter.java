/*
 * Runs a media browsing screen. It holds a list of media items and a current index, and asks the
 * view to show each item according to whether its name marks it as a photo or a video. One of
 * showMedia, showMediaWithAction or showMediaList (or a matching activity result) must fill the
 * list and pick a mode before refresh. refresh creates the camera device manager, then shows the
 * current item or, for DOWNLOAD_FILE, loads its thumbnail and downloads the full file into a temp
 * file first. Other entry points save bitmaps, import or store files in the media directory,
 * delete local or camera items, run a recording tick counter and fetch tutorial videos. Background
 * work runs in RxJava chains that deliver on the main thread, and stop disposes the ones recorded
 * in a shared list of weak references.
 */
package com.taltario.pi.solo.camera.browser.browse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.taltario.device.DeviceManager;
import com.taltario.pi.solo.camera.common.exception.StorageException;
import com.taltario.device.http.CameraDevice;
import com.taltario.media.file.MediaFile;
import com.taltario.camera.DownloadProgress;
import com.taltario.media.type.MediaType;
import com.taltario.pi.solo.camera.GlideApp;
import com.taltario.pi.solo.camera.analytics.AnalyticsLogger;
import com.taltario.pi.solo.camera.analytics.CameraUrls;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.common.model.youtube.YoutubeVideo;
import com.taltario.pi.solo.camera.data.DeletedPhotoListHolder;
import com.taltario.pi.solo.camera.data.PhotoListHolder;
import com.taltario.pi.solo.camera.data.PhotoListWrapper;
import com.taltario.pi.solo.camera.home.HomeContract;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;
import com.taltario.pi.solo.camera.shot.ShotRecord;
import com.taltario.pi.solo.camera.util.AppInitializer;
import com.taltario.pi.solo.camera.util.MediaFiles;
import com.taltario.pi.solo.camera.util.VideoMetadataHelper;
import com.taltario.pi.solo.camera.browser.browse.BrowseContract.ShareDestination;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Presenter side of the browse contract: every display change goes through the view field, and
 * list changes are announced to other screens through the default EventBus.
 */
public class BrowsePresenter implements BrowseContract.BrowseView {

    private static final String TAG = BrowsePresenter.class.getName();

    private final Context context;
    /**
     * Target of every display call; the constructor registers this object with it through
     * setPresenter.
     */
    private final BrowseContract.BrowsePresenter view;
    /**
     * Media list being browsed; it stays null until a setup method or onActivityResult assigns it,
     * and most readers guard it with checkNotNull.
     */
    private ArrayList<PiSoloMediaFile> items;
    /**
     * Position in items of the entry on screen; navigation only moves it after the hasNextFile or
     * hasPreviousFile check passes.
     */
    private int currentIndex;
    /**
     * Chosen by the setup methods and read by refresh; downloadAndShow switches it to SHOW_IMAGE
     * after a finished download, so a later refresh shows the cached file instead of downloading
     * again.
     */
    private ViewMode mode;

    /**
     * Weak handles to the running download and the running tick counter; a new subscription
     * disposes the previous one, and cancelDownload and disposeAftershot end them. Neither is in
     * the disposables list, so stop leaves them alone.
     */
    private WeakReference<Disposable> downloadDisposable, aftershotDisposable;

    /**
     * Album source given by showMediaWithAction or showMediaList; deleteCurrentFile branches on it
     * between local and camera deletion.
     */
    private HomeContract.AlbumSource listener;
    /**
     * True from the counter's first tick until it completes, fails or a save finishes;
     * saveAftershotRecording does nothing while it is false.
     */
    private boolean aftershotRecording;
    /**
     * Each onSubscribe adds its disposable here, and stop disposes and removes them all.
     */
    private List<WeakReference<Disposable>> disposables = Lists.newArrayList();
    /**
     * Set only after a successful shot record load, so every refresh retries until one succeeds
     * and none loads again after that.
     */
    private boolean shotsLoaded = false;
    private File recordingFile;
    /**
     * Created in refresh; downloadAndShow and remote deletion call its file service, so both rely
     * on refresh having run first.
     */
    private DeviceManager loader;

    public BrowsePresenter(@NonNull BrowseContract.BrowsePresenter view, Context context) {
        this.context = Preconditions.checkNotNull(context, "Context cannot be null!");
        this.view = Preconditions.checkNotNull(view, " View cannot be null!");

        this.view.setPresenter(this);
    }

    /**
     * showItem reads items.get(index) first, so an out-of-range index throws before currentIndex
     * is changed.
     */
    public void showAt(int index) {
        Preconditions.checkNotNull(items);

        showItem(index);
        currentIndex = index;
    }

    /**
     * The duration is converted with TimeUnit.MINUTES.toSeconds and used as the tick count. For
     * example, 20 gives take(1200): interval emits 0 to 1199 once per second, mapped to 1 to 1200,
     * so the view gets 1 after one second and 1200 after twenty minutes, and then onComplete
     * clears the recording flag.
     */
    private void startAftershot(long duration) {
        long minutes = TimeUnit.MINUTES.toSeconds(duration);

        long[] counter = new long[1];
        Observable.just("").subscribeOn(Schedulers.computation());
        Observable.interval(1, TimeUnit.SECONDS).take(minutes).map(i -> i + 1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Disposing the previous counter before storing the new one keeps only one
                        // counter ticking at a time.
                        disposeAftershot();
                        aftershotDisposable = new WeakReference<>(disposable);
                    }

                    @Override
                    public void onNext(Long current) {
                        // The flag is raised on the first tick, not at subscription, so
                        // saveAftershotRecording ignores calls made in the first second of a new
                        // counter.
                        aftershotRecording = true;
                        Log.v(TAG, "aftershot recording: " + current);

                        counter[0] = current;
                        view.updateRecordingDuration(current);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // A failed counter clears the flag, so a later save attempt does nothing.
                        aftershotRecording = false;
                        view.showAftershotRecordingFail();
                    }

                    @Override
                    public void onComplete() {
                        disposeAftershot();

                        aftershotRecording = false;
                    }
                });
    }

    /**
     * Uses the item's thumbnail as a placeholder while the full file downloads into a new temp
     * file. On completion it marks the item as a finished download, points its local file at the
     * temp file and shows it again in SHOW_IMAGE mode. If the temp file can't be created the
     * failure is only logged and nothing is shown.
     */
    private void downloadAndShow(int index) {
        try {
            final PiSoloMediaFile item = items.get(index);
            // A null suffix makes File.createTempFile use ".tmp" in the default temp directory.
            final File tempFile = File.createTempFile("PiSOLO_temp", null);

            // Subscribing through a completed Completable on the io scheduler makes
            // loadThumbnail's blocking Glide wait run off the main thread.
            Completable.complete().subscribeOn(Schedulers.io())
                    .andThen(loadThumbnail(item))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(file -> {
                        view.showImageFile(file);
                    })
                    .flatMapObservable(file -> loader.getFileService().downloadFile(item, tempFile).doOnError(throwable -> {
                        try {
                            tempFile.delete();
                        } catch (Exception e) {
                            Log.e(TAG, "Can't delete file: " + tempFile.getPath(), e);
                        }
                    }))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> {
                        view.setKeepScreenOn(true);
                    })
                    .doFinally(() -> {
                        view.setKeepScreenOn(false);
                    })
                    .subscribe(new Observer<DownloadProgress>() {

                        @Override
                        public void onSubscribe(Disposable disposable) {
                            // A new download disposes one still running, so only the latest
                            // requested item keeps downloading.
                            if (downloadDisposable != null && downloadDisposable.get() != null && !downloadDisposable.get().isDisposed()) {
                                downloadDisposable.get().dispose();
                            }
                            downloadDisposable = new WeakReference<>(disposable);
                        }

                        @Override
                        public void onNext(DownloadProgress o) {
                            // While the ratio is below 1 the view gets total minus free as the
                            // done amount and total as the whole; a total of 100 with 40 free is
                            // shown as 60 of 100. At a ratio of 1 the loading display is hidden.
                            if (o.getUsedRatio() < 1.0f) {
                                view.updateDownloadProgress(o.getTotal() - o.getFree(), o.getTotal());
                            } else {
                                view.hideLoading();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "onError: ", e);
                            // A StorageException leads to loadMedia, and any other error leads to
                            // handleTutorialConfirmed.
                            if (e instanceof StorageException) {
                                view.loadMedia();
                            } else {
                                view.handleTutorialConfirmed();
                            }
                        }

                        @Override
                        public void onComplete() {
                            Log.d(TAG, "onCompleted: file downloaded");

                            // The checked flag marks the item as a finished download in a temp
                            // file; downloadCurrentFile only moves items that carry it.
                            item.setChecked(true);
                            item.setLocalFile(tempFile);

                            mode = ViewMode.SHOW_IMAGE;
                            // Playback is stopped before showItem redraws the same index from the
                            // local temp file.
                            view.stopMedia();
                            showItem(index);
                        }
                    });
        } catch (IOException e) {
            Log.e(TAG, "can't create temp file: ", e);
        }
    }

    /**
     * Picks the view call from the media type of the item's name and logs a matching analytics
     * event. Types other than photo and video show nothing, but every path still passes the item's
     * checked flag to setRecording.
     */
    private void showItem(int index) {
        final PiSoloMediaFile file = Preconditions.checkNotNull(items).get(index);
        switch (VideoMetadataHelper.getInstance().getMediaType(file.getName())) {
            case PHOTO:
                view.showMediaFile(file);

                AnalyticsLogger.logEvent("VIEW_PHOTO");
                break;
            case VIDEO:
                view.showMediaWithAction(file);

                AnalyticsLogger.logEvent("VIEW_VIDEO");
                break;
            default:
                assert false;
                break;
        }

        view.setRecording(file.isChecked());
    }

    /**
     * Chooses the image source and blocks on a Glide file download, so it must be subscribed off
     * the main thread. A local item uses its local file path; a remote photo uses its URI and a
     * remote video its thumbnail URI. The request is center-cropped to 270 by 270. On any failure
     * the pending Glide future is cancelled, and the error is emitted only if the subscriber is
     * still attached.
     */
    private Single<File> loadThumbnail(PiSoloMediaFile item) {
        // Wrapping the work in flatMap over Single.just defers it until the chain is subscribed.
        return Single.just(item).flatMap(file -> {
            return Single.create(((SingleOnSubscribe<File>) emitter -> {
                String url = "";
                switch (Preconditions.checkNotNull(item.getType())) {
                    case PHOTO:
                        url = item.isLocal() ? item.getLocalFile().getPath() : item.getUri().toString();
                        break;
                    case VIDEO:
                        url = item.isLocal() ? item.getLocalFile().getPath() : item.getThumbnailUri().toString();
                        break;
                }

                FutureTarget<File> future = null;
                try {
                    RequestOptions options = new RequestOptions()
                            .centerCrop()
                            .override(270, 270);
                    future = GlideApp.with(context).asFile().load(url).apply(options).submit();
                    // future.get waits until Glide has the file on disk.
                    File file1 = future.get();
                    Log.d(TAG, "thumbnail downloaded: " + file1.getPath());

                    emitter.onSuccess(file1);
                } catch (Exception e) {
                    if (future != null) {
                        future.cancel(true);
                    }

                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }
            }));
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 654) {
            // file selected
            if (resultCode == Activity.RESULT_OK && data != null) {
                items = (ArrayList<PiSoloMediaFile>) data.getSerializableExtra("REQUEST_FILE_LIST");
                currentIndex = data.getIntExtra("REQUEST_CURRENT_INDEX", 0);

                showAt(currentIndex);

                // Read after showAt, which has already thrown if the index is outside the new
                // list.
                final File file = items.get(currentIndex).getLocalFile();
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(file)));
            }
        }
    }

    /**
     * checkNotNull throws before any flag changes when the item has no local file; after deletion
     * the item is marked as no longer local.
     */
    private void deleteItem(PiSoloMediaFile file) {
        MediaFiles.getInstance().deleteAndScan(context, Preconditions.checkNotNull(file.getLocalFile()));

        file.setLocal(false);
        file.setLocalFile(null);
    }

    @Override
    public void saveScreenshot(Bitmap bitmap, ShareDestination type) {
        switch (Preconditions.checkNotNull(type)) {
            case LOCAL_ALBUM:
                Single.just("").subscribeOn(Schedulers.computation());
                Single.create((SingleOnSubscribe<File>) emitter -> {
                    try (final ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                        // Compression happens before the temp file is created, so a failure to
                        // create it still reaches the finally block that recycles the bitmap.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 86, baos);

                        final File tempFile = File.createTempFile("pisolo_cropped_view-", ".jpg", context.getExternalCacheDir());
                        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                            fos.write(baos.toByteArray());
                            fos.flush();
                        }

                        SimpleDateFormat sdf = new SimpleDateFormat("");
                        // The saved copy's name is the current time formatted by sdf, wrapped in
                        // "Screenshot_" and ".jpg".
                        final String fileName = String.format("Screenshot_%s.jpg", sdf.format(new Date()));

                        emitter.onSuccess(MediaFiles.getInstance().saveToMediaDirectory(context, tempFile, fileName));
                    } catch (IOException e) {
                        if (!emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    } finally {
                        // The bitmap is recycled whether saving succeeds or fails, so the caller
                        // must not draw it after this call.
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                })
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(disposable -> {
                            view.showMessage("");
                        })
                        .doFinally(() -> {
                            view.hideLoading();
                        })
                        .subscribe(new SingleObserver<File>() {
                            @Override
                            public void onSubscribe(Disposable disposable) {
                                // Recorded so stop can dispose it if the screen goes away before
                                // the save ends.
                                disposables.add(new WeakReference<>(disposable));
                            }

                            @Override
                            public void onSuccess(File file) {
                                view.onFileSaved(file);
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e(TAG, "takeSnapshot: LOCAL_ALBUM", e);
                            }
                        });
                break;
            case SHARING:
                Single.just("").subscribeOn(Schedulers.computation());
                Single.create((SingleOnSubscribe<File>) emitter -> {
                    try (final ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 86, baos);

                        // The temp file is left in the cache directory, because the share receiver
                        // reads it after this chain ends.
                        final File tempFile = File.createTempFile("pisolo_cropped_view-", ".jpg", context.getExternalCacheDir());
                        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                            fos.write(baos.toByteArray());
                            fos.flush();
                        }

                        emitter.onSuccess(tempFile);
                    } catch (IOException e) {
                        if (!emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    } finally {
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                })
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(disposable -> {
                            view.showMessage("");
                        })
                        .doFinally(() -> {
                            view.hideLoading();
                        })
                        .subscribe(new SingleObserver<File>() {
                            @Override
                            public void onSubscribe(Disposable disposable) {
                                disposables.add(new WeakReference<>(disposable));
                            }

                            @Override
                            public void onSuccess(File file) {
                                view.onFileShared(file);
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e(TAG, "takeSnapshot: SHARING", e);
                            }
                        });
                break;
        }
    }

    @Override
    public void showMedia(PiSoloMediaFile pisoloMediaFile) {
        mode = ViewMode.SHOW_OUTSIDE_IMAGE;

        items = Lists.newArrayList(pisoloMediaFile);
        currentIndex = 0;
    }

    @Override
    public void showMediaWithAction(@NonNull PiSoloMediaFile pisoloMediaFile, HomeContract.AlbumSource listener) {
        mode = ViewMode.DOWNLOAD_FILE;
        this.listener = Preconditions.checkNotNull(listener);

        items = Lists.newArrayList(pisoloMediaFile);
        currentIndex = 0;
    }

    @Override
    public void importFile(File file) {
        Single.just("").subscribeOn(Schedulers.computation());
        Single.just(Preconditions.checkNotNull(file))
                .flatMap((Function<File, SingleSource<PiSoloMediaFile>>) f -> Single.create(new SingleOnSubscribe<PiSoloMediaFile>() {
                    @Override
                    public void subscribe(SingleEmitter<PiSoloMediaFile> emitter) throws Exception {
                        PiSoloMediaFile mediaFile = null;

                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("", Locale.US);
                            final String timestamp = sdf.format(new Date());
                            String fileName = "";
                            // generate new filename based on it's media type
                            switch (VideoMetadataHelper.getInstance().getMediaType(f.getName())) {
                                case PHOTO:
                                    fileName = new StringBuilder().append("capture_").append(timestamp).append(".jpg").toString();

                                    mediaFile = new PiSoloMediaFile(fileName, MediaType.PHOTO, f.toURI());
                                    break;
                                case VIDEO:
                                    fileName = new StringBuilder().append("video_").append(timestamp).append("").toString();

                                    mediaFile = new PiSoloMediaFile(fileName, MediaType.VIDEO, f.toURI());
                                    break;
                            }

                            mediaFile.setLocalFile(f);
                            // The media item is created on the original file first, so
                            // moveToMediaDirectory receives that original as its source.
                            final File to = MediaFiles.getInstance().moveToMediaDirectory(context, mediaFile.getLocalFile(), fileName);

                            // ask the media store to scan the file
                            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.fromFile(mediaFile.getLocalFile())));

                            Log.d(TAG, "saveToLocalAlbum: " + to.getPath());

                            // The imported item is local and not checked, so downloadCurrentFile
                            // would refuse to move it again.
                            mediaFile.setChecked(false);
                            mediaFile.setLocal(true);
                            mediaFile.setAvailable(false);
                            mediaFile.setLocalFile(to);
                            mediaFile.syncThumbnailUri(to.toURI(), false);

                            emitter.onSuccess(mediaFile);
                        } catch (IOException e) {
                            Log.e(TAG, "saveToLocalAlbum: ", e);

                            if (!emitter.isDisposed()) {
                                emitter.onError(e);
                            }
                        }
                    }
                }))
                .doOnSuccess(mediaFile -> {
                    // Runs on the computation thread, before the result is moved to the main
                    // thread, and logs an import event by media type.
                    switch (VideoMetadataHelper.getInstance().getMediaType(mediaFile.getName())) {
                        case PHOTO:
                            AnalyticsLogger.logEvent("IMPORT_PHOTO");
                            break;
                        case VIDEO:
                            AnalyticsLogger.logEvent("IMPORT_VIDEO");
                            break;
                        default:
                            assert false;
                            break;
                    }
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    view.showMessage("");
                })
                .doFinally(() -> {
                    view.hideLoading();
                })
                .subscribe(new SingleObserver<PiSoloMediaFile>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(new WeakReference<>(disposable));
                    }

                    @Override
                    public void onSuccess(PiSoloMediaFile mediaFile) {
                        Log.d(TAG, "onSuccess: file is saved to local album " + mediaFile.getLocalFile());

                        view.handleBackPressed();
                        // Other EventBus subscribers get a one-item list with the newly stored
                        // file.
                        EventBus.getDefault().post(new PhotoListHolder(Lists.newArrayList(mediaFile)));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }
                });
    }

    @Override
    public void showMediaList(ArrayList<PiSoloMediaFile> items, int currentIndex, HomeContract.AlbumSource listener) {
        mode = ViewMode.SHOW_IMAGE;
        this.listener = Preconditions.checkNotNull(listener);

        this.items = Preconditions.checkNotNull(items);
        this.currentIndex = currentIndex;
    }

    @Override
    public void downloadCurrentFile() {
        Single.just(Preconditions.checkNotNull(items).get(currentIndex))
                .flatMap((Function<PiSoloMediaFile, SingleSource<PiSoloMediaFile>>) item -> Single.create(((SingleOnSubscribe<PiSoloMediaFile>) emitter -> {
                    if (item.isChecked()) {
                        try {
                            // move the cached file into the local album
                            final File to = MediaFiles.getInstance().moveToMediaDirectory(context, item.getLocalFile(), item.getName());
                            Log.d(TAG, "saveToLocalAlbum: " + to.getPath());

                            // Clearing the checked flag makes a second call on the same item fail
                            // instead of moving the file again.
                            item.setChecked(false);
                            item.setLocal(true);
                            item.setAvailable(true);
                            item.setLocalFile(to);
                            item.syncThumbnailUri(to.toURI(), false);

                            emitter.onSuccess(item);
                        } catch (IOException e) {
                            Log.e(TAG, "saveToLocalAlbum: ", e);

                            if (!emitter.isDisposed()) {
                                emitter.onError(e);
                            }
                        }
                    } else {
                        Log.d(TAG, "file is not in cache, can't be moved into local album: " + item.getLocalFile());
                        if (!emitter.isDisposed()) {
                            emitter.onError(new Exception("Not a cache file"));
                        }
                    }
                }))).subscribeOn(Schedulers.io())
                .doOnSuccess(item -> {
                    switch (VideoMetadataHelper.getInstance().getMediaType(item.getName())) {
                        case PHOTO:
                            AnalyticsLogger.logEvent("DOWNLOAD_PHOTO");
                            break;
                        case VIDEO:
                            AnalyticsLogger.logEvent("DOWNLOAD_VIDEO");
                            break;
                        default:
                            assert false;
                            break;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    view.showMessage("");
                })
                .doFinally(() -> {
                    view.hideLoading();
                })
                .subscribe(new SingleObserver<PiSoloMediaFile>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(new WeakReference<>(disposable));
                    }

                    @Override
                    public void onSuccess(PiSoloMediaFile mediaFile) {
                        Log.d(TAG, "onSuccess: file is saved to local album " + mediaFile.getLocalFile());

                        view.handleBackPressed();
                        EventBus.getDefault().post(new PhotoListHolder(Lists.newArrayList(mediaFile)));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }
                });
    }

    @Override
    public void saveAftershotRecording(File file) {
        if (aftershotRecording && file != null) {
            disposeAftershot();
            Completable.complete().subscribeOn(Schedulers.io())
                    .andThen((SingleSource<File>) observer -> {
                        String timestamp = new SimpleDateFormat("").format(new Date());
                        try {
                            File saved = MediaFiles.getInstance().saveToMediaDirectory(context, file,
                                    String.format("", "PiSOLO_Recording", timestamp));
                            Log.d(TAG, " Aftershot recording finished! " + saved.getName());
                            observer.onSuccess(saved);
                        } catch (IOException e) {
                            Log.e(TAG, "stopAftershotRecording: ", e);
                            observer.onError(e);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> {
                        view.showMessage("Saving...");
                    })
                    .doFinally(() -> {
                        // Clearing the flag in doFinally covers success, failure and disposal
                        // alike, so a repeated call does not save twice.
                        aftershotRecording = false;
                        view.hideLoading();
                    })
                    .subscribe(new SingleObserver<File>() {
                        @Override
                        public void onSubscribe(Disposable disposable) {
                            disposables.add(new WeakReference<>(disposable));
                        }

                        @Override
                        public void onSuccess(File savedFile) {
                            view.showAftershotRecordingCompleted(savedFile);
                        }

                        @Override
                        public void onError(Throwable e) {
                            view.showAftershotRecordingFail();
                            Log.e(TAG, "onError: ", e);
                        }
                    });
        }
    }

    @Override
    public void deleteCurrentFile() {
        final PiSoloMediaFile item = Preconditions.checkNotNull(items).get(currentIndex);
        switch (Preconditions.checkNotNull(listener)) {
            case ALBUM_LOCAL:
                // The neighbour checks run before removal, while the list still holds the item
                // being deleted.
                if (hasNextFile()) {
                    deleteItem(items.get(currentIndex));
                    items.remove(currentIndex);
                    showItem(currentIndex);
                } else if (hasPreviousFile()) {
                    deleteItem(items.get(currentIndex));
                    items.remove(currentIndex);
                    showItem(--currentIndex);
                } else {
                    deleteItem(items.get(currentIndex));
                    view.reloadMedia();
                }

                // The item was captured before deletion, so subscribers get the same object with
                // its local flag already cleared by deleteItem.
                EventBus.getDefault().post(new DeletedPhotoListHolder(Lists.newArrayList(item)));
                break;
            case ALBUM_REMOTE:
                // Uses the loader from refresh; the list is not changed here, and the view
                // rebuilds it through reloadMedia.
                Completable.complete().subscribeOn(Schedulers.io())
                        .andThen(loader.getFileService().deleteFiles(Lists.newArrayList(new MediaFile[]{item})))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new CompletableObserver() {
                            @Override
                            public void onSubscribe(Disposable disposable) {
                                disposables.add(new WeakReference<>(disposable));
                            }

                            @Override
                            public void onComplete() {
                                view.reloadMedia();
                                // Posted only after the camera confirms deletion; failures are
                                // only logged and the list stays as it was.
                                EventBus.getDefault().post(new PhotoListWrapper(Lists.newArrayList(item)));
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e(TAG, "onError: ", e);
                            }
                        });
                break;
        }
    }

    @Override
    public void closeTutorial() {
        // Once stored, refresh no longer shows the tutorial.
        PreferencesHelper.getInstance().setBrowseTutorialConfirmed(true);
    }

    @Override
    public ArrayList<PiSoloMediaFile> getMediaList() {
        // Returns the field itself, so a caller that changes the list also changes what navigation
        // sees.
        return items;
    }

    @Override
    public int getCurrentPosition() {
        return currentIndex;
    }

    @Override
    public void startAftershotRecording() {
        Completable.complete().subscribeOn(Schedulers.io())
                .andThen((SingleSource<File>) observer -> {
                    try {
                        recordingFile = File.createTempFile("PiSOLO_Recording_", "", context.getExternalCacheDir());
                        observer.onSuccess(recordingFile);
                    } catch (IOException e) {
                        Log.e(TAG, "subscribe: ", e);
                        observer.onError(e);
                    }
                })
                .delay(700, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    view.showMessage("");
                })
                .doFinally(() -> {
                    view.hideLoading();
                })
                .subscribe(new SingleObserver<File>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(new WeakReference<>(disposable));
                    }

                    @Override
                    public void onSuccess(File file) {
                        view.showAftershotRecordingStarted(file);
                        startAftershot(20L);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                        view.showAftershotRecordingFail();
                    }
                });
    }

    @Override
    public void loadTutorialVideos() {
        final Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        Log.d(TAG, "loadTutorialVideos: " + locale.toLanguageTag());

        Single.create((SingleOnSubscribe<String>) emitter -> {
            // Reading the country inside the Single lets the flatMap choose the source at
            // subscription time, on the io scheduler.
            emitter.onSuccess(locale.getCountry());
        })
                .flatMap((Function<String, SingleSource<List<YoutubeVideo>>>) country -> {
                    switch (country) {
                        case "CN":
                            return AppInitializer.getInstance().getTutorialVideosForChina();
                        default:
                            return AppInitializer.getInstance().getTutorialVideos(String.format("", locale.getLanguage(), locale.getCountry()));
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    view.showMessage("");
                })
                .doFinally(() -> {
                    view.hideLoading();
                })
                .subscribe(new SingleObserver<List<YoutubeVideo>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(new WeakReference<>(disposable));
                    }

                    @Override
                    public void onSuccess(List<YoutubeVideo> videos) {
                        view.showTutorialVideos(videos);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);

                        view.handleViewReady();
                    }
                });
    }

    @Override
    public void stop() {
        // Iterates a snapshot, so removing entries from the original list inside the loop does not
        // disturb the iteration. Entries whose disposable has already been collected are just
        // removed.
        final List<WeakReference<Disposable>> copy = new CopyOnWriteArrayList<>(disposables);
        for (WeakReference<Disposable> item : copy) {
            final Disposable disposable = item.get();

            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }

            disposables.remove(item);
        }
    }

    @Override
    public boolean hasPreviousFile() {
        // True for any index of 1 or more; index 0 has no previous file.
        return currentIndex - 1 >= 0;
    }

    /**
     * Disposes the counter if it is still alive; the weak reference itself is kept and is replaced
     * by the next counter.
     */
    private void disposeAftershot() {
        if (aftershotDisposable != null && aftershotDisposable.get() != null && !aftershotDisposable.get().isDisposed()) {
            aftershotDisposable.get().dispose();
        }
    }

    @Override
    public void cancelDownload() {
        if (downloadDisposable != null && downloadDisposable.get() != null && !downloadDisposable.get().isDisposed()) {
            downloadDisposable.get().dispose();
        }
    }

    @Override
    public boolean hasNextFile() {
        return currentIndex + 1 < items.size();
    }

    @Override
    public void showPreviousFile() {
        // At index 0 nothing changes and nothing is redrawn.
        Preconditions.checkNotNull(items);

        if (hasPreviousFile()) {
            showItem(--currentIndex);
        }
    }

    @Override
    public void showNextFile() {
        // At the last index nothing changes and nothing is redrawn.
        Preconditions.checkNotNull(items);

        if (hasNextFile()) {
            showItem(++currentIndex);
        }
    }

    @Override
    public void refresh() {
        loader = DeviceManager.getInstance(
                new CameraDevice(context, CameraUrls.getCameraUrl(context)));

        if (!PreferencesHelper.getInstance().isBrowseTutorialConfirmed()) {
            view.showTutorial();
        }

        // SHOW_IMAGE and SHOW_OUTSIDE_IMAGE both just show the current index; DOWNLOAD_FILE
        // fetches it first.
        switch (mode) {
            case SHOW_IMAGE:
                showItem(currentIndex);
                break;
            case DOWNLOAD_FILE:
                downloadAndShow(currentIndex);
                break;
            case SHOW_OUTSIDE_IMAGE:
                showItem(currentIndex);
                break;
            default:
                break;
        }

        if (!shotsLoaded) {
            // The shot records are loaded after subscribing on the computation scheduler, and the
            // result is delivered to the view on the main thread.
            Completable.complete().subscribeOn(Schedulers.computation())
                    .andThen(MediaFiles.loadShotItems(context))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<List<ShotRecord>>() {
                        @Override
                        public void onSubscribe(Disposable disposable) {
                            disposables.add(new WeakReference<>(disposable));
                        }

                        @Override
                        public void onSuccess(List<ShotRecord> shotRecords) {
                            view.onShotListLoaded(shotRecords);
                            shotsLoaded = true;
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "onError: ", e);
                        }
                    });
        }
    }

    /**
     * SHOW_IMAGE covers lists and finished downloads, SHOW_OUTSIDE_IMAGE a single item given by
     * showMedia, and DOWNLOAD_FILE a single item that must be fetched before it is shown.
     */
    enum ViewMode {
        SHOW_IMAGE, SHOW_OUTSIDE_IMAGE, DOWNLOAD_FILE
    }
}
