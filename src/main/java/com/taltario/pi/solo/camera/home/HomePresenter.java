/*
 * Drives the home screen as its presenter: each view request becomes an RxJava chain that calls
 * the camera through DeviceManager services or touches the phone's album directory, then reports
 * to HomeContract.View on the main thread. Camera readings are cached in cameraInfo and battery
 * and posted on EventBus for other screens. The flags isPreviewing, isRecording and
 * isFirmwareBurning gate requests: recording turns remote album and format requests into a
 * recording indicator, and status polling pauses while recording or burning. deviceManager is
 * assigned only in refresh, openShootMode and checkFirmwareVersion, so one must run first. Most
 * chains weakly park their Disposable in subscriptions for loadContent to dispose.
 */
package com.taltario.pi.solo.camera.home;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.analytics.AnalyticsLogger;
import com.taltario.pi.solo.camera.analytics.CameraUrls;
import com.taltario.pi.solo.camera.connectivity.ConnectionListener;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.common.model.youtube.YoutubeVideo;
import com.taltario.pi.solo.camera.common.error.CameraDisconnectedException;
import com.taltario.pi.solo.camera.common.error.CameraRecordingException;
import com.taltario.pi.solo.camera.common.error.CameraUnavailableException;
import com.taltario.pi.solo.camera.common.error.InsufficientStorageException;
import com.taltario.pi.solo.camera.common.error.LowBatteryException;
import com.taltario.pi.solo.camera.common.error.UpgradeWhileRecordingException;
import com.taltario.pi.solo.camera.common.social.FacebookManager;
import com.taltario.pi.solo.camera.connectivity.connect.ConnectionActivity;
import com.taltario.pi.solo.camera.data.RectHolder;
import com.taltario.pi.solo.camera.data.CallbackHolder;
import com.taltario.pi.solo.camera.data.FlagHolder;
import com.taltario.pi.solo.camera.data.RangeHolder;
import com.taltario.pi.solo.camera.data.PointHolder;
import com.taltario.pi.solo.camera.firmware.FirmwareChangelogReader;
import com.taltario.pi.solo.camera.firmware.FirmwareUpgradeService;
import com.taltario.pi.solo.camera.home.album.FileModifiedComparator;
import com.taltario.pi.solo.camera.home.album.MediaDateComparator;
import com.taltario.pi.solo.camera.home.album.paging.PagedResult;
import com.taltario.pi.solo.camera.home.album.paging.PagingRequest;
import com.taltario.pi.solo.camera.home.album.paging.PagingWindow;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;
import com.taltario.pi.solo.camera.player.PhotoIVEPlayer;
import com.taltario.pi.solo.camera.util.AppInitializer;
import com.taltario.pi.solo.camera.util.MediaFiles;
import com.taltario.pi.solo.camera.util.VideoMetadataHelper;
import com.taltario.pi.solo.camera.util.CameraPrefs;
import com.taltario.device.DeviceManager;
import com.taltario.sdk.device.error.DeviceException;
import com.taltario.device.http.CameraDevice;
import com.taltario.device.http.HttpFileService;
import com.taltario.media.file.MediaFile;
import com.taltario.media.file.download.FileDownloader;
import com.taltario.media.type.MediaType;
import com.taltario.camera.BatteryInfo;
import com.taltario.camera.Callback;
import com.taltario.camera.CameraApi;
import com.taltario.camera.DownloadProgress;
import com.taltario.camera.FileQuery;
import com.taltario.camera.FirmwareChangelog;

import org.greenrobot.eventbus.EventBus;
import org.reactivestreams.Subscription;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.CompletableSource;
import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class HomePresenter implements HomeContract.Presenter {
    public final static String TAG = HomePresenter.class.getName();

    /**
     * Result of the firmware check behind checkFirmwareVersion: prepareInitialShot derives it from
     * comparing the camera's firmware version with the bundled one, prepareRetryShot yields
     * ACTION_UPGRADE_DEVICE_FIRMWARE_FORCE once its checks pass, and the onSuccess switch in
     * checkFirmwareVersion turns it into a view call, gated by canUpgradeApp or canUpgradeDevice.
     */
    enum ShotAction {
        ACTION_NONE,
        ACTION_UPGRADE_APP,
        ACTION_UPGRADE_DEVICE_FIRMWARE_FORCE,
        ACTION_UPGRADE_DEVICE_FIRMWARE_SKIPPABLE
    }

    private final Context context;
    private final HomeContract.View view;
    /**
     * Camera access point used by nearly every camera call here. It is reassigned from
     * DeviceManager.getInstance with a new CameraDevice built from CameraUrls.getCameraUrl on each
     * refresh, each openShootMode attempt and each checkFirmwareVersion. Until one of those has
     * run it is null, so the other camera methods need one of them first.
     */
    private DeviceManager deviceManager;

    private final int pageSize = 20;
    /**
     * 20 * 1024 = 20480, compared with cameraInfo.getTotalBytes() in onStandby.
     */
    private final long minFreeSpace = 20 * 1024;
    /**
     * Changelog type handed to FirmwareChangelogReader.loadFirmware in prepareInitialShot to read
     * the firmware bundled with the app, whose version is then compared with the camera's.
     */
    private final String firmwareType = "OTA";
    /**
     * Cleared by cancelAppUpdate; while false, an ACTION_UPGRADE_APP result in
     * checkFirmwareVersion makes no view call. Nothing in this class sets it back to true, so the
     * choice lasts as long as the presenter.
     */
    private boolean canUpgradeApp = true;
    /**
     * Cleared by skipFirmwareUpdate; while false, both device-firmware ShotAction results in
     * checkFirmwareVersion skip their setShootEnabled call, forced ones included. Like
     * canUpgradeApp it is never reset here.
     */
    private boolean canUpgradeDevice = true;
    /**
     * True once prepareInitialShot's chain is subscribed; cleared by resetState and by an
     * openShootMode failure. requestStatusUpdate and loadRemoteAlbum() do nothing while it is
     * false, and openShootMode then just shows shoot mode.
     */
    private boolean isPreviewing = false;
    /**
     * Set while a firmware burn is starting or running: startFirmwareUpdate sets it on subscribe
     * and clears it only on failure, and onFirmwareUploaded's ticker sets it and clears it in
     * doFinally. While true, requestStatusUpdate skips its storage poll.
     */
    private boolean isFirmwareBurning = false;
    /**
     * Mirror of the camera's recording state, taken from device status in openShootMode and
     * prepareInitialShot and from onRecordingStarted, onRecordingStopped and a successful
     * stopRecording. While true, remote album loads, formatSdCard and openSettings show the
     * recording indicator instead, and requestStatusUpdate skips polling.
     */
    private boolean isRecording = false;
    /**
     * Package argument for FirmwareUpgradeService.start in startFirmwareUpdate; a null value would
     * select the overload without it.
     */
    private String firmwarePackage = "OTA";

    /**
     * Latest storage reading from the camera, replaced by each successful getStorageStatus here
     * and cleared by resetState. startFirmwareUpdate reuses it without a new request when it is
     * set, so its free-space check may see an earlier reading.
     */
    private Callback cameraInfo;
    /**
     * Latest BatteryInfo stored by prepareInitialShot or prepareRetryShot; requestStatusUpdate
     * reposts it, non-sticky, as a RectHolder, and resetState clears it.
     */
    private BatteryInfo battery;
    /**
     * Disposables of running chains, held through WeakReference so the list does not keep finished
     * chains alive; a collected entry reads as null and loadContent just drops it. onSubscribe
     * callbacks add to it from whichever thread subscribes, hence the synchronized list. Entries
     * leave it only in loadContent.
     */
    private List<WeakReference<Disposable>> subscriptions = Collections.synchronizedList(Lists.newArrayList());

    /**
     * Page size for the first local page, used by loadLocalAlbum and by the refresh after a local
     * delete; later local pages take their size from the caller's PagingRequest in loadLocalPage.
     */
    private int maxAlbumCount = 100;
    /**
     * Remote page size. loadRemoteAlbum(PagingRequest) keeps at most this many files and reports
     * more pages only when the camera returned more than this: 37 files give 36 items and a next
     * page, exactly 36 give 36 items and none.
     */
    private int albumPageLimit = 36;
    /**
     * Disposable of the single-file export now running in exportLocalMedia or exportRemoteMedia;
     * each new file overwrites it, and cancelExport disposes it.
     */
    private Disposable exportDisposable;
    /**
     * Back-pressure handle of the running batch export: the subscriber requests one file at a time
     * through it and cancels it on a failed file. The two export methods share it, so a second
     * batch takes it over from the first.
     */
    private Subscription upstreamSubscription;
    /**
     * Capture file prefixes: listCaptureFiles compares them with the lower-cased file name, so
     * they must stay lower case to match names such as VIDEO_0001.mp4.
     */
    private final String VIDEO_PREFIX = "video_";
    private final String PHOTO_PREFIX = "capture_";
    /**
     * Milliseconds that local album results are held back by delay before reaching the view, in
     * loadLocalAlbum, loadLocalPage and after a local delete.
     */
    private final int debounceMillis = 400;
    /**
     * Selects the branch in handleActivityResult for a file-selection result: when true, the
     * picked photo is copied as the little-planet background and the flag is cleared; when false,
     * the photo opens in the browser view.
     */
    private boolean waitingForFileSelection;
    /**
     * Target files of the running download that have not finished; updateLocalMedia replaces the
     * set, adds each file just before its transfer and removes it on success, and cancelDownload
     * deletes whatever is left. Null until the first download.
     */
    private Set<File> downloadingFiles;
    /**
     * Items finished by the running download, replaced per updateLocalMedia call; shown as the
     * remote list on completion or after cancelDownload.
     */
    private List<PiSoloMediaFile> downloadedItems;
    /**
     * Weak handle to the running download's subscription, so a new download or cancelDownload can
     * dispose the previous one.
     */
    private WeakReference<Disposable> pendingSubscription;

    /**
     * Both arguments must be non-null; the view receives this presenter through setPresenter
     * before any other call. No camera connection is made here.
     */
    public HomePresenter(@NonNull HomeContract.View view, Context context) {
        this.context = Preconditions.checkNotNull(context, "Context cannot be null!");
        this.view = Preconditions.checkNotNull(view);
        this.view.setPresenter(this);
    }

    /**
     * Builds deviceManager from the current camera URL on each call, then runs one status poll,
     * which does nothing unless isPreviewing is already true.
     */
    @Override
    public void refresh() {
        deviceManager = DeviceManager.getInstance(new CameraDevice(context, CameraUrls.getCameraUrl(context)));
        requestStatusUpdate();

        // The tutorial list loads only when PreferencesHelper.getInstance().isBrowseVideoTutorialConfirmed() is false.
        if (!PreferencesHelper.getInstance().isBrowseVideoTutorialConfirmed())
            onSdCardCheck();
    }

    @Override
    public void cancelDownload() {
        // Disposing the download first means the chain starts no further transfers before its
        // files are deleted below.
        if (pendingSubscription != null && pendingSubscription.get() != null && !pendingSubscription.get().isDisposed()) {
            pendingSubscription.get().dispose();
        }

        // Deletes the leftover target files on a computation thread; delete results are ignored.
        // If no download has run yet, downloadingFiles is null, checkNotNull throws inside the
        // try, the error is only logged and the completion below still runs.
        Completable.create((CompletableOnSubscribe) emitter -> {
            try {
                for (File file : Preconditions.checkNotNull(downloadingFiles)) {
                    file.delete();
                }
            } catch (Exception ex) {
                Log.e(TAG, "cancelDownloadToLocalAlbum: ", ex);
            }

            emitter.onComplete();
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    // The main-thread completion shows the items that did finish as the remote
                    // list and reloads the local album; with none finished the view is left as it
                    // is.
                    if (downloadedItems != null && downloadedItems.size() > 0) {
                        view.showAlbum(HomeContract.AlbumSource.ALBUM_REMOTE, downloadedItems);
                        loadLocalAlbum();
                    }
                });
    }

    /**
     * Sends the auto-power-off setting to the camera, then reads device status back. Only on
     * success is the value saved in preferences and the fresh status posted as a sticky
     * RangeHolder, so a rejected setting leaves the preference unchanged. Failures are only
     * logged; doFinally hides the loading indicator either way.
     */
    @Override
    public void handleCameraResponse(CameraApi.DeviceStatus deviceStatus) {
        // The service calls inside andThen are made while the chain is assembled, so a null
        // deviceStatus or an unset deviceManager throws to the caller instead of reaching onError.
        Completable.complete()
                .subscribeOn(Schedulers.io())
                .andThen(deviceManager.getCameraService().setAutoPowerOff(Preconditions.checkNotNull(deviceStatus)))
                .andThen(deviceManager.getCameraService().getDeviceStatus())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((Consumer<Disposable>) b -> view.showLoading(""))
                .doFinally(() -> view.hideLoading())
                .subscribe(new SingleObserver<CameraApi>() {
                    @Override
                    public void onSuccess(CameraApi deviceAttribute) {
                        // Update display
                        PreferencesHelper.getInstance().setAutoPowerOff(deviceStatus);

                        // Fire event to notify other model
                        EventBus.getDefault().postSticky(new RangeHolder(deviceAttribute));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onSubscribe(Disposable b) {
                        subscriptions.add(new WeakReference<>(b));
                    }
                });
    }

    /**
     * Same pattern as handleCameraResponse for the camera button mode: set it, re-read device
     * status, and on success save the mode and post a sticky RangeHolder. subscribeOn placed after
     * andThen still moves the whole chain to the io scheduler.
     */
    @Override
    public void handleCameraStatus(CameraApi.CameraButtonMode cameraButtonMode) {
        Preconditions.checkNotNull(deviceManager)
                .getCameraService()
                .setCameraButtonMode(Preconditions.checkNotNull(cameraButtonMode))
                .andThen(deviceManager.getCameraService().getDeviceStatus())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((Consumer<Disposable>) b -> view.showLoading(""))
                .doFinally(() -> view.hideLoading())
                .subscribe(new SingleObserver<CameraApi>() {
                    @Override
                    public void onSuccess(CameraApi deviceAttribute) {
                        // update display
                        PreferencesHelper.getInstance().setCameraButtonMode(cameraButtonMode);

                        // Fire event to notify other model
                        EventBus.getDefault().postSticky(new RangeHolder(deviceAttribute));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onSubscribe(Disposable b) {
                        subscriptions.add(new WeakReference<>(b));
                    }
                });
    }

    /**
     * Same pattern for the suspend time: the DeviceStorage value goes to setSuspendTime and, on
     * success, into the sleep-mode preference.
     */
    @Override
    public void handleCameraMode(CameraApi.DeviceStorage deviceStorage) {
        Completable.complete()
                .subscribeOn(Schedulers.io())
                .andThen(deviceManager.getCameraService().setSuspendTime(Preconditions.checkNotNull(deviceStorage)))
                .andThen(deviceManager.getCameraService().getDeviceStatus())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((Consumer<Disposable>) b -> view.showLoading(""))
                .doFinally(() -> view.hideLoading())
                .subscribe(new SingleObserver<CameraApi>() {
                    @Override
                    public void onSuccess(CameraApi deviceAttribute) {
                        // Update display
                        PreferencesHelper.getInstance().setSleepMode(deviceStorage);

                        // Fire event to notify other model
                        EventBus.getDefault().postSticky(new RangeHolder(deviceAttribute));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onSubscribe(Disposable b) {
                        subscriptions.add(new WeakReference<>(b));
                    }
                });
    }

    /**
     * Same pattern for the video recording resolution: the DeviceFirmware value goes to
     * setRecordingResolution and, on success, into the resolution preference.
     */
    @Override
    public void handleCameraSetting(CameraApi.DeviceFirmware deviceFirmware) {
        Completable.complete()
                .subscribeOn(Schedulers.io())
                .andThen(deviceManager.getCameraService().setRecordingResolution(Preconditions.checkNotNull(deviceFirmware)))
                .andThen(deviceManager.getCameraService().getDeviceStatus())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((Consumer<Disposable>) b -> view.showLoading(""))
                .doFinally(() -> view.hideLoading())
                .subscribe(new SingleObserver<CameraApi>() {
                    @Override
                    public void onSuccess(CameraApi deviceAttribute) {
                        // Update display
                        PreferencesHelper.getInstance().setVideoRecordingResolution(deviceFirmware);

                        // Fire event to notify other model
                        EventBus.getDefault().postSticky(new RangeHolder(deviceAttribute));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onSubscribe(Disposable b) {
                        subscriptions.add(new WeakReference<>(b));
                    }
                });
    }

    /**
     * Renders one local photo in the requested projection and shows the result with
     * view.showPreview. The photo is loaded into a PhotoIVEPlayer, drawn into a direct buffer by
     * PanoramaExporter and turned into a Bitmap; only the equirectangular projection sets
     * createBitmap's flag. An item without a local file fails with "No image found!", which is
     * only logged.
     */
    @Override
    public void changeExportProjection(PiSoloMediaFile item, PanoramaExporter.ExportProjection param) {
        ByteBuffer byteBuffer;
        // Four bytes per source pixel, allocated on the calling thread for each call: a 4096 by
        // 2048 source needs 33,554,432 bytes. Native byte order is set before the buffer is handed
        // to drawToByteBuffer.
        byteBuffer = ByteBuffer.allocateDirect(param.getSourceWidth() * param.getSourceHeight() * 4);
        byteBuffer.order(ByteOrder.nativeOrder());

        PanoramaExporter.PanoParams panoParams = new PanoramaExporter.PanoParams();

        Single.create((SingleOnSubscribe<File>) e -> {
            if (Preconditions.checkNotNull(item).getLocalFile() != null)
                e.onSuccess(item.getLocalFile());
            else
                e.onError(new Exception("No image found!"));
        })
                .flatMap((Function<File, SingleSource<PhotoIVEPlayer>>) file ->
                        Single.create((SingleOnSubscribe<PhotoIVEPlayer>) e -> {
                            // The one-element array lets the anonymous listener reach the player
                            // it belongs to. The Single finishes from the listener, not from
                            // displayPhoto: onDisplay emits the ready player and onError fails the
                            // chain.
                            final PhotoIVEPlayer[] player = {new PhotoIVEPlayer(context)};
                            player[0].setPhotoIVEPlayerListener(new PhotoIVEPlayer.PhotoIVEPlayerListener() {
                                @Override
                                public void onError(Throwable throwable) {
                                    e.onError(throwable);
                                }

                                @Override
                                public void onDisplay() {
                                    Log.d(TAG, "exportPhotoFromLocalAlbum: Player processed " + file.toString());
                                    e.onSuccess(player[0]);
                                }
                            });

                            player[0].displayPhoto(Uri.fromFile(file));
                        }))
                .flatMap((Function<PhotoIVEPlayer, SingleSource<ByteBuffer>>) player ->
                        PanoramaExporter.drawToByteBuffer(context, player, byteBuffer, param, panoParams))
                .flatMap((Function<ByteBuffer, SingleSource<Bitmap>>) byteBuffer1 ->
                        PanoramaExporter.createBitmap(byteBuffer1, param.equals(PanoramaExporter.ExportProjection.PROJECTION_PARAMETER_EQUIRECTANGULAR), panoParams))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((Consumer<Disposable>) disposable -> view.showLoading(""))
                .doFinally(() -> view.hideLoading())
                .subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        view.showPreview(bitmap);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onSubscribe(Disposable b) {
                        subscriptions.add(new WeakReference<>(b));
                    }
                });
    }

    @Override
    public void updateAlbumItems(HomeContract.AlbumSource source, List<PiSoloMediaFile> data) {
        // Logs a share analytics event per item on a computation thread, then passes the list
        // unchanged to view.showItems. Photos log SHARE_PHOTO; videos log SHARE_VIDEO with LENGTH
        // set to the video duration divided by 1000; other types log nothing. Any exception, such
        // as a video without a local file, skips showItems and is only logged.
        Single.just(data)
                .map(d -> {
                    for (PiSoloMediaFile item : d) {
                        Map<String, String> map = new HashMap<>();
                        switch (VideoMetadataHelper.getInstance().getMediaType(item.getName().toString())) {
                            case PHOTO:
                                map.put("PROJECTION_TYPE", "BALL");
                                map.put("PATH", "LOCAL");
                                AnalyticsLogger.logEventWithParams("SHARE_PHOTO", map);
                                break;

                            case VIDEO:
                                float length = VideoMetadataHelper.getInstance().getVideoDuration(Uri.fromFile(item.getLocalFile())) / 1000;
                                map.put("PROJECTION_TYPE", "BALL");
                                map.put("PATH", "LOCAL");
                                map.put("LENGTH", "" + length);
                                AnalyticsLogger.logEventWithParams("SHARE_VIDEO", map);
                                break;

                            default:
                        }
                    }

                    return d;
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((Consumer<Disposable>) b -> view.showLoading(""))
                .doFinally(() -> view.hideLoading())
                .subscribe(new SingleObserver<List<PiSoloMediaFile>>() {
                    @Override
                    public void onSuccess(List<PiSoloMediaFile> d) {
                        view.showItems(d);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onSubscribe(Disposable b) {
                        subscriptions.add(new WeakReference<>(b));
                    }
                });
    }

    /**
     * Deletes items from the phone album or from the camera. After a local delete the affected
     * items go to the remote list, and after a remote delete the items flagged by item.isLocal() go to
     * the local list, so each side reflects the other.
     */
    @Override
    public void deleteMedia(HomeContract.AlbumSource source, Set<PiSoloMediaFile> items) {
        switch (Preconditions.checkNotNull(source)) {
            case ALBUM_LOCAL:
                // Items whose phone copy was deleted; each is reset to unchecked, not local and
                // available, so the remote list can show it as camera-only.
                final List<PiSoloMediaFile> data = Lists.newArrayList();
                Observable.just("")
                        .subscribeOn(Schedulers.io());

                // This chain has no subscribeOn, so the deletes and the local listing run on the
                // thread that called deleteMedia; delay later moves delivery to a computation
                // thread before observeOn. The inner Completables finish synchronously, so deletes
                // happen one after another in the set's iteration order.
                Observable.fromIterable(items)
                        .flatMapCompletable((Function<PiSoloMediaFile, CompletableSource>) item -> Completable.create((CompletableOnSubscribe) e -> {
                            Log.d(TAG, "warnDeleteAlbumItem file from local album: " + item.getName());

                            // A failed delete is logged and leaves that item out of data; the
                            // Completable still completes, so the remaining items are processed.
                            try {
                                Log.d(TAG, "warnDeleteAlbumItem local album file: " + item.getUri().getPath());
                                MediaFiles.getInstance().deleteAndScan(context, new File(item.getUri().getPath()));
                                item.setChecked(false);
                                item.setLocal(false);
                                item.setAvailable(true);
                                data.add(item);
                            } catch (Exception ex) {
                                Log.e(TAG, "unable to warnDeleteAlbumItem file: ", ex);
                            }

                            e.onComplete();
                        }))
                        .andThen(fetchLocalAlbum(Preconditions.checkNotNull(new PagingRequest(maxAlbumCount, 0, true))))
                        .delay(debounceMillis, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe((Consumer<Disposable>) b -> view.showLoading(""))
                        .doFinally(() -> view.hideLoading())
                        .subscribe(new SingleObserver<PagedResult<PiSoloMediaFile>>() {
                            // Runs after every delete has been tried and the first local page, up
                            // to maxAlbumCount files from offset 0, has been re-read.
                            @Override
                            public void onSuccess(PagedResult<PiSoloMediaFile> d) {
                                // Items that failed to delete: 5 selected with 4 removed gives 1.
                                final int undeletedFileCount = items.size() - data.size();
                                Log.d(TAG, String.format("%d files are deleted from local album. %d file(s) is/are not deleted",
                                        data.size(), undeletedFileCount));
                                view.showAlbumItems(HomeContract.AlbumSource.ALBUM_LOCAL, d);
                                view.showAlbum(HomeContract.AlbumSource.ALBUM_REMOTE, data);
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e(TAG, "onError: ", e);
                            }

                            @Override
                            public void onSubscribe(Disposable b) {
                                subscriptions.add(new WeakReference<>(b));
                            }
                        });
                break;

            case ALBUM_REMOTE:
                // Items kept on the phone after the camera copy is removed; they are marked
                // unavailable and shown on the local list.
                final List<PiSoloMediaFile> data1 = Lists.newArrayList();
                // First-page request for the camera album, built the same way as in
                // loadRemoteAlbum(); the private loadRemoteAlbum splits its cursor on ';' into a
                // photo and a video cursor.
                PagingRequest pagingRequest = new PagingRequest(null, HttpFileService.createFileQuery("0", "0").getMessage(), albumPageLimit, true);
                Single.just("")
                        .subscribeOn(Schedulers.io());

                // The selection is split before deleting: available items go to deleteFiles, and
                // items that are also local land in data1 too, so one item can be in both lists.
                // loadRemoteAlbum(pagingRequest) below is called while the chain is built, but
                // andThen subscribes to its listing only after deleteFiles completes.
                Single.create((SingleOnSubscribe<List<PiSoloMediaFile>>) e -> {
                    final List<PiSoloMediaFile> tmpSelectedItems = Lists.newArrayList();

                    for (PiSoloMediaFile item : items) {
                        if (item.isAvailable())
                            tmpSelectedItems.add(item);

                        if (item.isLocal()) {
                            item.setAvailable(false);
                            data1.add(item);
                        }
                    }

                    e.onSuccess(tmpSelectedItems);
                })
                        .flatMapCompletable(tmpSelectedItems ->
                                deviceManager.getFileService().deleteFiles(Lists.<MediaFile>newArrayList(tmpSelectedItems)))
                        .andThen(loadRemoteAlbum(pagingRequest))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe((Consumer<Disposable>) b -> view.showLoading(""))
                        .doFinally(() -> view.hideLoading())
                        .subscribe(new SingleObserver<PagedResult<PiSoloMediaFile>>() {
                            @Override
                            public void onSuccess(PagedResult<PiSoloMediaFile> v) {
                                // The logged count is the size of the whole selection.
                                Log.d(TAG, String.format("%d files are deleted from remote album.", items.size()));
                                view.showAlbumItems(HomeContract.AlbumSource.ALBUM_REMOTE, v);
                                view.showAlbum(HomeContract.AlbumSource.ALBUM_LOCAL, data1);
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e(TAG, "onError: ", e);
                            }

                            @Override
                            public void onSubscribe(Disposable b) {
                                subscriptions.add(new WeakReference<>(b));
                            }
                        });
                break;
        }
    }

    /**
     * Stops recording on the camera. isRecording is cleared and callback.onComplete runs only on
     * success; a failure is only logged and the callback is not called.
     */
    @Override
    public void stopRecording(HomeContract.Callback callback) {
        Completable.complete()
                .subscribeOn(Schedulers.io())
                .andThen(deviceManager.getVideoService().stopRecording())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((Consumer<Disposable>) b -> view.showLoading(""))
                .doFinally(() -> view.hideLoading())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onComplete() {
                        isRecording = false;
                        callback.onComplete();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onSubscribe(Disposable b) {
                        subscriptions.add(new WeakReference<>(b));
                    }
                });
    }

    /**
     * While recording no album request is made; the view gets showRecordingIndicator() and
     * showSettingMode() instead.
     */
    @Override
    public void loadRemotePage(PagingRequest pagingRequest) {
        // The remote page request goes out only when not recording. Later pages are delivered
        // through view.hideAlbumItems, while first pages from loadRemoteAlbum() and loadLocalAlbum
        // go through view.showAlbumItems.
        if (!isRecording) {
            Completable.complete()
                    .subscribeOn(Schedulers.io())
                    .andThen(loadRemoteAlbum(Preconditions.checkNotNull(pagingRequest)))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe((Consumer<Disposable>) b -> view.showLoading(context.getString(R.string.home_album_loading_file)))
                    .doFinally(new Action() {
                        @Override
                        public void run() throws Exception {
                            view.hideLoading();
                        }
                    })
                    .subscribe(new SingleObserver<PagedResult<PiSoloMediaFile>>() {
                        @Override
                        public void onSuccess(PagedResult<PiSoloMediaFile> data) {
                            view.hideAlbumItems(HomeContract.AlbumSource.ALBUM_REMOTE, data);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "onError: ", e);
                        }

                        @Override
                        public void onSubscribe(Disposable b) {
                            subscriptions.add(new WeakReference<>(b));
                        }
                    });
        } else {
            // Routing the recording case through an observeOn chain runs the view calls on the
            // main thread after the current task, and registers the observer in subscriptions like
            // the other paths.
            Completable.complete()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CompletableObserver() {
                        @Override
                        public void onComplete() {
                            view.showRecordingIndicator();
                            view.showSettingMode();
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "onError: ", e);
                        }

                        @Override
                        public void onSubscribe(Disposable b) {
                            subscriptions.add(new WeakReference<>(b));
                        }
                    });
        }
    }

    /**
     * Exports the selected local photos one by one in the chosen projection. The subscriber asks
     * for one file and requests the next only when the previous export succeeds, so at most one
     * exportPhoto chain uses the shared buffer at a time; the first failure cancels the rest of
     * the batch. onError and onComplete of the file stream both end with
     * view.showLoadingIndicator.
     */
    @Override
    public void exportLocalMedia(List<PiSoloMediaFile> items, PanoramaExporter.ExportProjection param) {
        ByteBuffer byteBuffer;
        byteBuffer = ByteBuffer.allocateDirect(param.getSourceWidth() * param.getSourceHeight() * 4);
        byteBuffer.order(ByteOrder.nativeOrder());

        PanoramaExporter.PanoParams panoParams = new PanoramaExporter.PanoParams();
        // A one-element array lets the lambdas and observers update the count; it is only touched
        // on the main thread, after observeOn.
        final Integer[] completeFileCount = {0};

        // A null local file makes the map step fail with NullPointerException, which ends the
        // stream through onError.
        Observable.fromIterable(items)
                .toFlowable(BackpressureStrategy.BUFFER)
                .map((Function<PiSoloMediaFile, File>) PiSoloMediaFile::getLocalFile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((Consumer<Subscription>) subscription -> {
                    // Initial progress: 0 done out of items.size().
                    view.setPreviewRatio(0, items.size(), 0.0F);
                })
                .doFinally(() -> {
                    // doFinally runs when the file stream completes, fails or is cancelled, and
                    // logs BATCH_EXPORT_PHOTO with the count of exports finished at that moment.
                    Map<String, String> map = new HashMap<>();
                    // Projection names for analytics; a value not listed here leaves
                    // PROJECTION_TYPE out of the event.
                    switch (param) {
                        case PROJECTION_PARAMETER_BALL:
                            map.put("PROJECTION_TYPE", "BALL");
                            break;

                        case PROJECTION_PARAMETER_EQUIRECTANGULAR:
                            map.put("PROJECTION_TYPE", "EQUIRECTANGULAR");
                            break;

                        case PROJECTION_PARAMETER_LITTLE_PLANET:
                            map.put("PROJECTION_TYPE", "LITTLE_PLANET");
                            break;

                        case PROJECTION_PARAMETER_WIDE_ANGLE:
                            map.put("PROJECTION_TYPE", "WIDE_ANGLE");
                            break;

                        case PROJECTION_PARAMETER_ULTRA_WIDE_ANGLE:
                            map.put("PROJECTION_TYPE", "ULTRA_WIDE_ANGLE");
                            break;
                    }

                    map.put("TOTAL_OF_SELECTION", String.valueOf(completeFileCount[0]));
                    AnalyticsLogger.logEventWithParams("BATCH_EXPORT_PHOTO", map);
                })
                .subscribe(new FlowableSubscriber<File>() {
                    @Override
                    public void onSubscribe(Subscription s) {
                        // Only one file is requested here; the next request comes from the
                        // single-file onSuccess.
                        upstreamSubscription = s;
                        s.request(1L);
                    }

                    @Override
                    public void onNext(File file) {
                        exportPhoto(file, byteBuffer, param, panoParams)
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new SingleObserver<File>() {
                                    @Override
                                    public void onSubscribe(Disposable b) {
                                        exportDisposable = b;
                                    }

                                    @Override
                                    public void onSuccess(File outputFile) {
                                        // Success counts the file, asks for the next one and
                                        // reports progress: after 2 of 3 files, setPreviewRect
                                        // gets 2, 3, 0 and 0.6666667.
                                        completeFileCount[0]++;
                                        upstreamSubscription.request(1L);
                                        view.setPreviewRect(completeFileCount[0], items.size(), 0, (float) completeFileCount[0] / items.size());
                                        Log.v(TAG, "Photo exported: " + outputFile.getPath());
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // Failure reports the files still pending as failed, for
                                        // example 1, 3, 2 and 0.33333334 after one success out of
                                        // three, and cancels the upstream so no further file is
                                        // exported.
                                        view.setPreviewRect(completeFileCount[0], items.size(), items.size() - completeFileCount[0], (float) completeFileCount[0] / items.size());
                                        upstreamSubscription.cancel();
                                    }
                                });

                        Log.d(TAG, "exportPhotoFromLocalAlbum onNext: " + file);
                    }

                    @Override
                    public void onError(Throwable t) {
                        Log.e(TAG, "onError: ", t);
                        view.showLoadingIndicator();
                    }

                    @Override
                    public void onComplete() {
                        Log.d(TAG, "onComplete: ");
                        view.showLoadingIndicator();
                    }
                });
    }

    /**
     * Like exportItems, but each item must first pass item.isLocal(); an item that does not pass raises
     * a plain Exception and reaches the failure path. The exported file is read from the PiSoloMediaFile
     * produced by PanoramaExporter.createMediaItem in the chain, not from the input item.
     */
    @Override
    public void exportRemoteMedia(List<PiSoloMediaFile> items, PanoramaExporter.ExportProjection param) {
        // Same one-at-a-time export as exportLocalMedia, but items may still be on the camera, and
        // no analytics event is logged at the end.
        ByteBuffer byteBuffer;
        byteBuffer = ByteBuffer.allocateDirect(param.getSourceWidth() * param.getSourceHeight() * 4);
        byteBuffer.order(ByteOrder.nativeOrder());

        PanoramaExporter.PanoParams panoParams = new PanoramaExporter.PanoParams();

        final Integer[] completeFileCount = {0};
        Observable.fromIterable(items)
                .toFlowable(BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((Consumer<Subscription>) subscription -> {
                    view.setPreviewRatio(0, items.size(), 0.0F);
                })
                .subscribe(new FlowableSubscriber<PiSoloMediaFile>() {
                    @Override
                    public void onSubscribe(Subscription s) {
                        upstreamSubscription = s;
                        s.request(1L);
                    }

                    @Override
                    public void onNext(PiSoloMediaFile item) {
                        // Local items pass straight through. Others fail with a plain Exception so
                        // onErrorResumeNext switches to PanoramaExporter.createMediaItem; that
                        // Single is created here for every item but subscribed only for the
                        // failing ones.
                        Single.create((SingleOnSubscribe<PiSoloMediaFile>) e -> {
                            if (item.isLocal())
                                e.onSuccess(item);
                            else
                                e.onError(new Exception());
                        })
                                .onErrorResumeNext(PanoramaExporter.createMediaItem(item, deviceManager))
                                .flatMap((Function<PiSoloMediaFile, SingleSource<File>>) mediaItem ->
                                        exportPhoto(mediaItem.getLocalFile(), byteBuffer, param, panoParams))
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new SingleObserver<File>() {
                                    @Override
                                    public void onSubscribe(Disposable b) {
                                        exportDisposable = b;
                                    }

                                    @Override
                                    public void onSuccess(File outputFile) {
                                        completeFileCount[0]++;
                                        upstreamSubscription.request(1L);
                                        view.setPreviewRect(completeFileCount[0], items.size(), 0, (float) completeFileCount[0] / items.size());
                                        Log.v(TAG, "Photo exported: " + outputFile.getPath());
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        view.setPreviewRect(completeFileCount[0], items.size(), items.size() - completeFileCount[0], (float) completeFileCount[0] / items.size());
                                        upstreamSubscription.cancel();
                                    }
                                });
                    }

                    @Override
                    public void onError(Throwable t) {
                        Log.e(TAG, "onError: ", t);
                        view.showLoadingIndicator();
                    }

                    @Override
                    public void onComplete() {
                        Log.d(TAG, "onComplete: ");
                        view.showLoadingIndicator();
                    }
                });
    }

    /**
     * Picks the preview item for an export. The first validated item is used as it is when
     * item.isLocal() holds. ExportException and FileNotFoundException are passed through unchanged.
     * Every other error falls back to PanoramaExporter.createMediaItem for the first selected
     * item, including the "Preview image should be download from camera" error raised just below.
     */
    @Override
    public void exportMedia(List<PiSoloMediaFile> e, boolean isShootOnly) {
        // Collects the validated selection so the fallback and onSuccess below can use it after
        // the flatMap.
        final List<PiSoloMediaFile> selectionViewer = Lists.newArrayList();
        PanoramaExporter.validateSelection(e, isShootOnly)
                .flatMap((Function<List<PiSoloMediaFile>, SingleSource<PiSoloMediaFile>>) viewer -> {
                    selectionViewer.addAll(viewer);

                    // An empty validated list ends in FileNotFoundException, which the fallback
                    // passes through, so onError only logs it.
                    if (viewer.size() > 0) {
                        if (viewer.get(0).isLocal())
                            return Single.just(viewer.get(0));
                        else
                            return Single.error(new Exception("Preview image should be download from camera"));
                    }

                    return Single.error(new FileNotFoundException(""));
                })
                .onErrorResumeNext((Function<Throwable, SingleSource<PiSoloMediaFile>>) throwable -> {
                    if (throwable instanceof PanoramaExporter.ExportException) {
                        return Single.error(throwable);
                    } else if (throwable instanceof FileNotFoundException) {
                        return Single.error(throwable);
                    } else {
                        return PanoramaExporter.createMediaItem(selectionViewer.get(0), deviceManager);
                    }
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((Consumer<Disposable>) disposable -> view.showLoading(""))
                .doFinally(() -> view.hideLoading())
                .subscribe(new SingleObserver<PiSoloMediaFile>() {
                    @Override
                    public void onSuccess(PiSoloMediaFile mediaItem) {
                        view.showItemsWithSelected(selectionViewer, mediaItem);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The ExportException status picks the album state: no photo selected
                        // enables the album, photos mixed with videos disables it, and any other
                        // status makes no view call. Other errors are only logged.
                        if (e instanceof PanoramaExporter.ExportException) {
                            switch (((PanoramaExporter.ExportException) e).getStatus()) {

                                case PHOTO_EXPORTING_STATUS_NO_PHOTO_SELECTED:
                                    view.setAlbumEnabled(true);
                                    break;

                                case PHOTO_EXPORTING_STATUS_PHOTO_VIDEO_COEXISTENCE:
                                    view.setAlbumEnabled(false);
                                    break;
                            }
                        } else {
                            Log.e(TAG, "onError: ", e);
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable b) {
                        subscriptions.add(new WeakReference<>(b));
                    }
                });
    }

    /**
     * Stops the running single-file export and cancels the batch stream so no further file is
     * requested. Cancelling calls neither onError nor onComplete, so view.showLoadingIndicator is
     * not called from here, though exportLocalMedia's doFinally still logs its analytics.
     */
    @Override
    public void cancelExport() {
        if (exportDisposable != null && !exportDisposable.isDisposed()) {
            exportDisposable.dispose();
        }

        if (upstreamSubscription != null) {
            upstreamSubscription.cancel();
        }
    }

    public void onStandbyStatus() {
    }

    /**
     * Copies the bundled sample photo and video assets into the local album. Copying is skipped
     * when the samples were copied before and capture files still exist, so an emptied album gets
     * them again. On success the copied flag is set, even when zero files were copied, and
     * view.hideAlbumMode is called; on failure the flag is left as it was.
     */
    @Override
    public void pause() {
        Completable.complete()
                .subscribeOn(Schedulers.io())
                .andThen(listCaptureFiles())
                .flatMap((Function<List<File>, SingleSource<Integer>>) files -> Single.create((SingleOnSubscribe<Integer>) emitter -> {
                    if (CameraPrefs.isSampleCopied(context) && !files.isEmpty()) {
                        emitter.onSuccess(Integer.valueOf(0));
                    } else {
                        try {
                            // mkdir creates only the last path component and its result is
                            // ignored; a missing parent makes the copy below fail and reach
                            // onError.
                            File albumDir = FileDownloader.getStorageDirectory(true);
                            if (!albumDir.exists()) {
                                albumDir.mkdir();
                            }

                            String[] samples = context.getApplicationContext().getAssets().list("sample");
                            int copiedCount = 0;
                            for (String sample : samples) {
                                // Files already present are kept, so a rerun only fills in missing
                                // samples: with three assets of which one exists, the count is 2.
                                File target = new File(albumDir.getAbsolutePath() + "/" + sample);
                                if (target.exists()) {
                                    Log.d(TAG, "Sample file exist, skip it: " + target.getName());
                                    continue;
                                }

                                // try-with-resources closes both streams even when copying fails;
                                // the rethrow stops the loop and sends the error to the outer
                                // catch and onError, leaving later samples uncopied.
                                try (InputStream inputStream = context.getApplicationContext().getAssets().open("sample/" + sample);
                                     FileOutputStream outputStream = new FileOutputStream(target)) {
                                    // Copies in 1024-byte chunks until read returns -1 at the end
                                    // of the stream.
                                    byte[] buffer = new byte[1024];
                                    int readCount;
                                    while ((readCount = inputStream.read(buffer)) > 0) {
                                        outputStream.write(buffer, 0, readCount);
                                    }

                                    copiedCount++;
                                } catch (Exception e) {
                                    Log.e(TAG, "unable to copySampleToLocalAlbum file : ", e);
                                    throw e;
                                }
                            }

                            emitter.onSuccess(Integer.valueOf(copiedCount));
                        } catch (Exception e) {
                            Log.e(TAG, "copySampleToLocalAlbum sample photo and video: ", e);
                            emitter.onError(e);
                        }
                    }
                }))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((Consumer<Disposable>) b -> view.showLoading(""))
                .doFinally(() -> view.hideLoading())
                .subscribe(new SingleObserver<Integer>() {
                    @Override
                    public void onSuccess(Integer count) {
                        CameraPrefs.setSampleCopied(context, true);
                        String message = count + " sample photo and video copied.";
                        Log.d(TAG, "importSampleImagesToAlbum: " + message);
                        view.hideAlbumMode();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onSubscribe(Disposable b) {
                        subscriptions.add(new WeakReference<>(b));
                    }
                });
    }

    /**
     * Loads the first local page, up to maxAlbumCount files from offset 0, and shows it with
     * view.showAlbumItems after the debounce delay. It shows no loading indicator; download
     * completion and cancelDownload call it to refresh the phone album.
     */
    @Override
    public void loadLocalAlbum() {
        Completable.complete()
                .subscribeOn(Schedulers.io())
                .andThen(fetchLocalAlbum(Preconditions.checkNotNull(new PagingRequest(maxAlbumCount, 0, true))))
                .delay(debounceMillis, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<PagedResult<PiSoloMediaFile>>() {
                    @Override
                    public void onSuccess(PagedResult<PiSoloMediaFile> data) {
                        view.showAlbumItems(HomeContract.AlbumSource.ALBUM_LOCAL, data);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onSubscribe(Disposable b) {
                        subscriptions.add(new WeakReference<>(b));
                    }
                });
    }

    /**
     * Loads the local page described by pagingRequest, such as the nextPageRequest from
     * fetchLocalAlbum, and hands it to view.hideAlbumItems with a loading message. Of the two
     * subscribeOn calls, the one nearer the source decides the thread.
     */
    @Override
    public void loadLocalPage(PagingRequest pagingRequest) {
        Completable.complete()
                .subscribeOn(Schedulers.io())
                .andThen(fetchLocalAlbum(Preconditions.checkNotNull(pagingRequest)))
                .delay(debounceMillis, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        view.showLoading(context.getString(R.string.home_album_loading_file));
                    }
                })
                .doFinally(() -> view.hideLoading())
                .subscribe(new SingleObserver<PagedResult<PiSoloMediaFile>>() {
                    @Override
                    public void onSuccess(PagedResult<PiSoloMediaFile> data) {
                        view.hideAlbumItems(HomeContract.AlbumSource.ALBUM_LOCAL, data);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onSubscribe(Disposable b) {
                        subscriptions.add(new WeakReference<>(b));
                    }
                });
    }

    /**
     * Posts the battery level as a sticky RectHolder. The assert is checked only when Java
     * assertions are enabled, so out-of-range values otherwise pass through unchanged.
     */
    public void onPowerLevelChanged(int progress) {
        assert progress >= 0 && progress <= 100;
        EventBus.getDefault().postSticky(new RectHolder(new BatteryInfo(progress)));
    }

    /**
     * Handles the file-selection result only when it is RESULT_OK with data; every result, of any
     * request code, is then passed to FacebookManager, whose exceptions are only logged.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_FILE_SELECTION:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (waitingForFileSelection) {
                        // Little planet
                        waitingForFileSelection = false;
                        Single.just("")
                                .subscribeOn(Schedulers.computation());

                        // Only the first selected path is used. A missing SELECTED_PHOTOS extra
                        // makes addAll throw NullPointerException inside create, which reaches
                        // onError and is logged.
                        Single.create((SingleOnSubscribe<File>) e -> {
                            final List<String> selectedPhotos = Lists.newArrayList();
                            selectedPhotos.addAll(data.getStringArrayListExtra("SELECTED_PHOTOS"));

                            if (selectedPhotos.size() > 0)
                                e.onSuccess(new File(selectedPhotos.get(0)));
                            else
                                e.onError(new Exception("not thing is selected"));
                        })
                                .observeOn(AndroidSchedulers.mainThread())
                                .map(scenePhoto -> {
                                    // observeOn comes before this map, so the file copy runs on
                                    // the main thread. A path that is missing or not a regular
                                    // file fails with IOException before the old background is
                                    // deleted.
                                    Preconditions.checkNotNull(scenePhoto);
                                    if (!scenePhoto.exists() || !scenePhoto.isFile())
                                        throw new IOException("Not exist of not a file");

                                    // A fixed name in the cache directory; the previous background
                                    // is deleted first, so each pick replaces it.
                                    File littlePlanetSceneImage = new File(context.getCacheDir(), "PiSOLO_little_planet_background.jpg");
                                    if (littlePlanetSceneImage.exists()) {
                                        littlePlanetSceneImage.delete();
                                    }

                                    try (FileInputStream inputStream = new FileInputStream(scenePhoto);
                                         FileOutputStream outputStream = new FileOutputStream(littlePlanetSceneImage)) {
                                        byte[] buffer = new byte[1024];
                                        int readCount;
                                        while ((readCount = inputStream.read(buffer)) > 0) {
                                            outputStream.write(buffer, 0, readCount);
                                        }

                                        outputStream.flush();
                                    }

                                    return littlePlanetSceneImage;
                                })
                                .subscribe(new SingleObserver<File>() {
                                    @Override
                                    public void onSubscribe(Disposable b) {
                                        subscriptions.add(new WeakReference<>(b));
                                    }

                                    @Override
                                    public void onSuccess(File littlePlanetSceneImage) {
                                        view.showFile(littlePlanetSceneImage);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Log.e(TAG, "onError: ", e);
                                    }
                                });

                    } else {
                        Single.just("")
                                .subscribeOn(Schedulers.computation());

                        // Wraps the first selected file in a PiSoloMediaFile for view.openBrowser:
                        // typed from its name, dated now, marked checked but neither local nor
                        // available. This chain has no subscribeOn, so create and map run on the
                        // calling thread.
                        Single.create((SingleOnSubscribe<File>) e -> {
                            final List<String> selectedPhotos = Lists.newArrayList();
                            selectedPhotos.addAll(data.getStringArrayListExtra("SELECTED_PHOTOS"));

                            if (selectedPhotos.size() > 0)
                                e.onSuccess(new File(selectedPhotos.get(0)));
                            else
                                e.onError(new Exception("not thing is selected"));
                        })
                                .map(file -> {
                                    MediaType mediaType;

                                    switch (VideoMetadataHelper.getInstance().getMediaType(Preconditions.checkNotNull(file.getName()))) {
                                        case VIDEO:
                                            mediaType = MediaType.VIDEO;
                                            break;

                                        case PHOTO:
                                            mediaType = MediaType.PHOTO;
                                            break;

                                        default:
                                            // A name that is neither photo nor video gives a
                                            // PiSoloMediaFile with a null type.
                                            mediaType = null;
                                            break;
                                    }

                                    PiSoloMediaFile mediaItem = new PiSoloMediaFile(file.getName(), mediaType);
                                    mediaItem.setUri(file.toURI());
                                    mediaItem.setDate(new Date());
                                    mediaItem.setLocalFile(file);
                                    mediaItem.setAvailable(false);
                                    mediaItem.setLocal(false);
                                    mediaItem.setChecked(true);

                                    return mediaItem;
                                })
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new SingleObserver<PiSoloMediaFile>() {
                                    @Override
                                    public void onSubscribe(Disposable b) {
                                        subscriptions.add(new WeakReference<>(b));
                                    }

                                    @Override
                                    public void onSuccess(PiSoloMediaFile mediaItem) {
                                        view.openBrowser(mediaItem);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Log.e(TAG, "onError: ", e);
                                    }
                                });
                    }
                }
                break;
        }

        try {
            FacebookManager.getInstance().onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            Log.e(TAG, "onActivityResult: ", e);
        }
    }

    /**
     * Reacts to the camera's SD-card state. Connected: reads storage status, caches it, posts a
     * sticky CallbackHolder and either hides the battery warning, when isReady() is true and
     * isFull() false, or calls setControlsEnabled(false, true). Disconnected: posts a not-ready
     * CallbackHolder and calls setControlsEnabled(false, false) on the main thread.
     */
    public void onSdCardStateChanged(boolean connected) {
        if (connected) {
            Completable.complete()
                    .subscribeOn(Schedulers.io())
                    .andThen(deviceManager.getCameraService().getStorageStatus())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe((Consumer<Disposable>) b -> view.showLoading(""))
                    .doFinally(() -> view.hideLoading())
                    .subscribe(new SingleObserver<Callback>() {
                        @Override
                        public void onSuccess(Callback callback) {
                            cameraInfo = callback;
                            assert callback != null;

                            // Fire event
                            EventBus.getDefault().postSticky(new CallbackHolder(HomePresenter.class, callback.isReady(), callback));

                            if (callback.isReady() && !callback.isFull()) {
                                view.hideBatteryWarning();
                            } else {
                                view.setControlsEnabled(false, connected);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "onError: ", e);
                        }

                        @Override
                        public void onSubscribe(Disposable b) {
                            subscriptions.add(new WeakReference<>(b));
                        }
                    });
        } else {
            Completable.complete()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CompletableObserver() {
                        @Override
                        public void onComplete() {
                            EventBus.getDefault().postSticky(new CallbackHolder(HomePresenter.class, false));
                            view.setControlsEnabled(false, connected);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "onError: ", e);
                        }

                        @Override
                        public void onSubscribe(Disposable b) {
                            subscriptions.add(new WeakReference<>(b));
                        }
                    });
        }
    }

    /**
     * Sends name to the camera with setPassword, reboots it and waits 15 seconds before
     * view.showOverheat. delay holds back only completion, so a failure arrives without the wait.
     * The saved Wi-Fi Direct address and pin code are cleared in doFinally on success and failure
     * alike. A null name throws to the caller while the chain is built.
     */
    @Override
    public void submitName(String name) {
        Completable.complete()
                .andThen(deviceManager.getCameraService().setPassword(Preconditions.checkNotNull(name)))
                .andThen(deviceManager.getCameraService().rebootDevice())
                .delay(15L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((Consumer<Disposable>) b -> view.showLoading(""))
                .doFinally(() -> {
                    view.hideLoading();
                    PreferencesHelper.getInstance().setWifiDirectDeviceAddress("");
                    PreferencesHelper.getInstance().setWifiDirectDevicePinCode("");
                })
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onComplete() {
                        view.showOverheat();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onSubscribe(Disposable b) {
                        subscriptions.add(new WeakReference<>(b));
                    }
                });
    }

    /**
     * Downloads the camera items in data into the local album directory, one file per item named
     * by item.getName(). Only http and https URIs are downloaded; items that are already local are
     * skipped. downloadingFiles holds files still in progress so pause() can delete partial
     * copies, and downloadedItems collects the finished ones.
     */
    @Override
    public void updateLocalMedia(List<PiSoloMediaFile> data) {
        // A new set per call; the previous download's set is dropped, so cancelDownload only sees
        // files of this run.
        downloadingFiles = Sets.newHashSet();
        final List<PiSoloMediaFile> dataToDownload = Lists.newArrayList();
        // Only http or https URIs, compared case-insensitively, are queued; file URIs drop out
        // here.
        for (PiSoloMediaFile item : data) {
            String scheme = item.getUri().getScheme();
            if (scheme.equalsIgnoreCase("http")
                    || scheme.equalsIgnoreCase("https")) {
                dataToDownload.add(item);
            }
        }
        // Progress model for the download dialog, sized to the queued count and starting at 0.
        PagingWindow pagingWindow = new PagingWindow(dataToDownload.size(), 0);
        downloadedItems = Lists.newArrayList();

        Observable.just(dataToDownload)
                .subscribeOn(Schedulers.io());

        // concatMap subscribes to one download at a time in list order and starts the next only
        // after the previous completes. Zero queued items give an empty range that completes at
        // once, which reloads the local album and shows an empty remote list.
        Observable.range(0, Preconditions.checkNotNull(dataToDownload).size())
                .concatMap((Function<Integer, ObservableSource<DownloadProgress>>) integer -> {
                    final File localCopy = new File(PreferencesHelper.getAppDirectory(true)
                            + File.separator
                            + dataToDownload.get(integer).getName());
                    // Registered before the transfer starts, so cancelDownload can delete a partly
                    // written file.
                    downloadingFiles.add(localCopy);

                    Log.d(TAG, "downloadToLocalAlbum: " + localCopy.toString());
                    PiSoloMediaFile item = dataToDownload.get(integer);
                    // download
                    return deviceManager.getFileService()
                            .downloadFile(item, localCopy)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnComplete(() -> {
                                // Update view
                                pagingWindow.setLoadedCount(pagingWindow.getFileIndex() + 1);
                                // On success the item is marked local with its new file, recorded
                                // as downloaded and untracked; the media scanner broadcast lets
                                // the system gallery index the file.
                                item.setLocal(true);
                                item.setLocalFile(localCopy);
                                downloadedItems.add(item);
                                downloadingFiles.remove(localCopy);

                                // Scan file in local album
                                Uri uri = Uri.fromFile(localCopy);
                                Intent i = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);
                                context.sendBroadcast(i);
                            })
                            .doOnError((Consumer<Throwable>) throwable -> {
                                // A failed download drops the item and deletes its partial file;
                                // the error then ends the whole concatMap, so later items are not
                                // downloaded.
                                downloadedItems.remove(item);
                                try {
                                    localCopy.delete();
                                } catch (Exception e) {
                                    Log.e(TAG, "Can't delete broken file: " + localCopy.getPath(), e);
                                }
                            });
                })
                .throttleLast(30L, TimeUnit.MILLISECONDS)
                .doOnComplete(() -> loadLocalAlbum())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((Consumer<Disposable>) disposable -> {
                    // Keeps the screen on while downloading; doFinally turns it off again on
                    // completion, error or dispose.
                    view.setKeepScreenOn(true);
                    view.showDownloadDialog(pagingWindow);
                })
                .doFinally(() -> {
                    view.setKeepScreenOn(false);
                    view.hideLoading();
                })
                .doOnError((Consumer<Throwable>) throwable -> {
                    // On error the window is marked fully loaded before notifying the view.
                    pagingWindow.setLoadedCount(pagingWindow.getFileCount());
                    view.notifyAlbumSwitched(pagingWindow);
                })
                .subscribe(new Observer<DownloadProgress>() {
                    @Override
                    public void onSubscribe(Disposable s) {
                        // Disposes any earlier download still running, so one download is active
                        // at a time, and keeps a weak handle for cancelDownload.
                        if (pendingSubscription != null && pendingSubscription.get() != null && !pendingSubscription.get().isDisposed())
                            pendingSubscription.get().dispose();

                        pendingSubscription = new WeakReference<>(s);
                    }

                    @Override
                    public void onNext(DownloadProgress downloadProgress) {
                        Log.v(TAG, "downloadToLocalAlbum: " + downloadProgress.getUsedRatio());
                        // Events arrive after throttleLast, at most the latest one per 30 ms
                        // window, so the view is not notified for every progress event.
                        pagingWindow.setEnd(downloadProgress.getTotal());
                        pagingWindow.setStart(downloadProgress.getFree());
                        view.notifyAlbumSwitched(pagingWindow);
                    }

                    @Override
                    public void onError(Throwable t) {
                        Log.e(TAG, "onError: ", t);

                        // A DeviceException clears the view's dialogs; other errors are only
                        // logged here.
                        if (t instanceof DeviceException)
                            view.clearDialogs();
                    }

                    @Override
                    public void onComplete() {
                        Log.v(TAG, "onComplete: ");
                        view.notifyAlbumSwitched(pagingWindow);
                        view.showAlbum(HomeContract.AlbumSource.ALBUM_REMOTE, downloadedItems);
                    }
                });
    }

    /**
     * Loads the first remote page and shows it with view.showAlbumItems. Nothing happens when
     * neither previewing nor recording; while recording only the recording indicator and setting
     * mode are shown.
     */
    @Override
    public void loadRemoteAlbum() {
        if (!isRecording) {
            if (isPreviewing) {
                PagingRequest pagingRequest = new PagingRequest(null, HttpFileService.createFileQuery("0", "0").getMessage(), albumPageLimit, true);
                Completable.complete()
                        .subscribeOn(Schedulers.io())
                        .andThen(loadRemoteAlbum(pagingRequest))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe((Consumer<Disposable>) b -> view.showLoading(context.getString(R.string.home_album_loading_file)))
                        .doFinally(() -> view.hideLoading())
                        .subscribe(new SingleObserver<PagedResult<PiSoloMediaFile>>() {
                            @Override
                            public void onSuccess(PagedResult<PiSoloMediaFile> data) {
                                view.showAlbumItems(HomeContract.AlbumSource.ALBUM_REMOTE, data);
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e(TAG, "onError: ", e);
                            }

                            @Override
                            public void onSubscribe(Disposable b) {
                                subscriptions.add(new WeakReference<>(b));
                            }
                        });
            }
        } else {
            Completable.complete()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CompletableObserver() {
                        @Override
                        public void onComplete() {
                            view.showRecordingIndicator();
                            view.showSettingMode();
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "onError: ", e);
                        }

                        @Override
                        public void onSubscribe(Disposable b) {
                            subscriptions.add(new WeakReference<>(b));
                        }
                    });
        }
    }

    /**
     * Only while previewing: rebuilds deviceManager from the current camera URL, reads the camera
     * status and updates isRecording from it. When not previewing, view.showShootMode() is called instead.
     */
    @Override
    public void openShootMode() {
        if (isPreviewing) {
            // Attempt counter for retryWhen, new per call so earlier calls do not use up retries.
            AtomicInteger atomic = new AtomicInteger(0);
            Completable.complete()
                    .subscribeOn(Schedulers.io())
                    .andThen((io.reactivex.CompletableSource) e -> {
                        // This step runs again on each retry, so deviceManager is rebuilt from the
                        // current camera URL on every attempt; Single.defer below makes
                        // getDeviceStatus use that new manager rather than the one present when
                        // the chain was built.
                        URL cameraURL = CameraUrls.getCameraUrl(context);

                        Log.d(TAG, "cameraURL: " + cameraURL);
                        if (Strings.isNullOrEmpty(cameraURL.getHost()))
                            e.onError(new Exception("Can't get camera URL: " + cameraURL));
                        else {
                            deviceManager = DeviceManager.getInstance(new CameraDevice(context, cameraURL));
                            e.onComplete();
                        }
                    })
                    .andThen(Single.defer(() -> deviceManager.getCameraService().getDeviceStatus()))
                    .retryWhen(obj -> obj.flatMap(error -> {
                        // The counter is created per call. Errors 1 to 4 log and are retried
                        // after 500 ms; the fifth error is passed on.
                        int times = atomic.incrementAndGet();
                        if (times < 5) {
                            Log.d(TAG, String.format("retry initial shot: %d/%d", times, 5));
                            return Flowable.timer(500L, TimeUnit.MILLISECONDS);
                        }
                        return Flowable.<Long>error(error);
                    }))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe((Consumer<Disposable>) b -> view.showLoading(""))
                    .doFinally(() -> view.hideLoading())
                    .subscribe(new SingleObserver<CameraApi>() {
                        @Override
                        public void onSuccess(CameraApi deviceAttribute) {
                            // Other camera statuses leave isRecording as it is and make no view
                            // call.
                            switch (deviceAttribute.getCameraStatus()) {
                                case CAMERA_STATUS_RECORDING:
                                    isRecording = true;
                                    view.showRecordingIndicator();
                                    break;

                                case CAMERA_STATUS_NONE:
                                case CAMERA_STATUS_STANDBY:
                                    isRecording = false;
                                    view.hideSettingMode();
                                    break;

                                default:
                                    break;
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "onError: ", e);
                            // On failure the hosting context is told if it implements
                            // CameraConnectionListener. isPreviewing is cleared, so the next call
                            // goes straight to view.showShootMode().
                            if (context instanceof ConnectionListener) {
                                ((ConnectionListener) context).onDisconnected();
                            }
                            isPreviewing = false;
                        }

                        @Override
                        public void onSubscribe(Disposable b) {
                            subscriptions.add(new WeakReference<>(b));
                        }
                    });
        } else {
            view.showShootMode();
        }
    }

    /**
     * Formats the camera's SD card unless recording, waits 5 seconds, refreshes the remote album,
     * then reads and shows the new storage status and posts it as a sticky CallbackHolder.
     * Failures show view.showConnecting; while recording only the recording indicator appears.
     */
    @Override
    public void formatSdCard() {
        if (!isRecording) {
            Completable.complete()
                    .subscribeOn(Schedulers.io())
                    .andThen(deviceManager.getCameraService().formatSdCard())
                    .delay(5L, TimeUnit.SECONDS)
                    .doOnComplete(() -> {
                        // doOnComplete runs on the delay's background thread, so
                        // loadRemoteAlbum(), which builds chains and touches the view, is posted
                        // to the main thread; it still does nothing unless previewing.
                        AndroidSchedulers.mainThread().scheduleDirect(() -> loadRemoteAlbum());
                    })
                    .andThen(deviceManager.getCameraService().getStorageStatus())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe((Consumer<Disposable>) b -> view.showLoading(""))
                    .doFinally(() -> view.hideLoading())
                    .subscribe(new SingleObserver<Callback>() {
                        @Override
                        public void onSuccess(Callback callback) {
                            cameraInfo = callback;
                            view.showCameraInfo(cameraInfo);

                            // Fire event
                            EventBus.getDefault().postSticky(new CallbackHolder(HomePresenter.class, callback.isReady(), callback));

                            view.setControlsEnabled(false, cameraInfo.isReady());
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "onError: ", e);
                            view.showConnecting();
                        }

                        @Override
                        public void onSubscribe(Disposable b) {
                            subscriptions.add(new WeakReference<>(b));
                        }
                    });
        } else {
            Completable.complete()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CompletableObserver() {
                        @Override
                        public void onComplete() {
                            view.showRecordingIndicator();
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "onError: ", e);
                        }

                        @Override
                        public void onSubscribe(Disposable b) {
                            subscriptions.add(new WeakReference<>(b));
                        }
                    });
        }
    }

    /**
     * Starts the firmware burn after a storage check. It uses the cached cameraInfo when present
     * and otherwise asks the camera. cameraInfo.getTotalBytes() below minFreeSpace fails with
     * InsufficientStorageException and shows view.hideConnecting(); any other failure shows view.showBatteryWarning().
     */
    @Override
    public void startFirmwareUpdate() {
        // Resolves storage info first: the cached cameraInfo when set, otherwise a fresh
        // getStorageStatus whose result or error is forwarded to this emitter.
        Single.create((SingleOnSubscribe<Callback>) e -> {
            if (cameraInfo != null) {
                e.onSuccess(cameraInfo);
            } else {
                deviceManager.getCameraService().getStorageStatus().subscribe(new SingleObserver<Callback>() {
                    @Override
                    public void onSuccess(Callback callback) {
                        e.onSuccess(callback);
                    }

                    @Override
                    public void onError(Throwable t) {
                        e.onError(t);
                    }

                    @Override
                    public void onSubscribe(Disposable b) {
                        subscriptions.add(new WeakReference<>(b));
                    }
                });
            }
        })
                .flatMapCompletable(info -> {
                    cameraInfo = info;
                    // With minFreeSpace at 20480, getTotalBytes of 10000 fails with
                    // InsufficientStorageException while 20480 passes. The reading is cached in
                    // cameraInfo first, whichever way the check goes.
                    if (Preconditions.checkNotNull(cameraInfo).getTotalBytes() >= minFreeSpace) {
                        return Completable.complete();
                    } else {
                        return Completable.error(new InsufficientStorageException());
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((Consumer<Disposable>) disposable -> isFirmwareBurning = true)
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        subscriptions.add(new WeakReference<>(disposable));
                    }

                    @Override
                    public void onComplete() {
                        // The flag set on subscribe stays true after this success;
                        // onFirmwareUploaded's ticker or resetState clears it. The SD-card-missing
                        // view is hidden before the upgrade service starts.
                        view.hideSdCardMissing();

                        // Start burn process
                        if (firmwarePackage != null)
                            FirmwareUpgradeService.start(context, Preconditions.checkNotNull(deviceManager), firmwarePackage);
                        else
                            FirmwareUpgradeService.start(context, Preconditions.checkNotNull(deviceManager));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                        isFirmwareBurning = false;

                        if (e instanceof InsufficientStorageException)
                            view.hideConnecting();
                        else
                            view.showBatteryWarning();
                    }
                });
    }

    /**
     * Drives burn progress from a one-second tick bounded by HomeContract.FIRMWARE_BURN_SECONDS.
     * isFirmwareBurning blocks status polling in requestStatusUpdate while it is set.
     */
    @Override
    public void onFirmwareUploaded() {
        // Fixed burn duration in seconds; the ticker below emits that many ticks.
        final long total = HomeContract.FIRMWARE_BURN_SECONDS;

        Observable.just("")
                .subscribeOn(Schedulers.computation());

        // Emits 0 to total - 1, the first at once and then one per second. The cast to float
        // happens before the division, so progress is fractional: if total were 60, ticks give 0,
        // about 1.67 and so on up to about 98.33, and onComplete sets 100.
        Observable.intervalRange(0L, total, 0L, 1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((Consumer<Disposable>) disposable -> {
                    isFirmwareBurning = true;
                    view.setKeepScreenOn(true);
                    view.showPowerLevel();
                })
                .doFinally(() -> {
                    isFirmwareBurning = false;
                    view.setKeepScreenOn(false);
                })
                .subscribe(new Observer<Long>() {

                    @Override
                    public void onSubscribe(Disposable s) {
                        subscriptions.add(new WeakReference<>(s));
                    }

                    @Override
                    public void onNext(Long integer) {
                        float progress = (float) integer / total * 100.0F;
                        Log.i(TAG, "Firmware burning progress: " + progress);
                        view.setProgress(progress);
                    }

                    @Override
                    public void onError(Throwable t) {
                        Log.e(TAG, "onError: ", t);
                        view.showBatteryWarning();
                    }

                    @Override
                    public void onComplete() {
                        Log.i(TAG, "Firmware burning is completed");
                        view.setProgress(100.0F);
                    }
                });
    }

    /**
     * Reboots the camera after a failed firmware upload; the outcome is only logged and no
     * presenter flag changes.
     */
    @Override
    public void onFirmwareUploadFailed() {
        Preconditions.checkNotNull(deviceManager)
                .getCameraService()
                .rebootDevice()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        subscriptions.add(new WeakReference<>(d));
                    }

                    @Override
                    public void onComplete() {
                        Log.d(TAG, "onComplete: camera reboot issued.");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }
                });
    }

    /**
     * One-shot status poll, run from refresh and after prepareInitialShot's chain ends. While
     * previewing it reposts the cached battery, then, unless burning or recording, waits 2 seconds
     * and reads storage status: success caches it, posts a sticky CallbackHolder and sets controls
     * from isReady(); failure posts a not-ready CallbackHolder and disables controls.
     */
    private void requestStatusUpdate() {
        if (isPreviewing) {
            if (battery != null) {
                EventBus.getDefault().post(new RectHolder(battery));
            }

            if (!isFirmwareBurning && !isRecording) {
                Single.just("")
                        .subscribeOn(Schedulers.io());

                Single.timer(2L, TimeUnit.SECONDS)
                        .flatMap((Function<Long, SingleSource<Callback>>) delay -> deviceManager.getCameraService().getStorageStatus())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<Callback>() {
                            @Override
                            public void onSuccess(Callback callback) {
                                cameraInfo = callback;

                                // Fire event
                                EventBus.getDefault().postSticky(new CallbackHolder(HomePresenter.class, callback.isReady(), callback));
                                // On connected
                                HomePresenter.this.view.setControlsEnabled(false, cameraInfo.isReady());
                            }

                            @Override
                            public void onError(Throwable e) {

                                // Fire event
                                EventBus.getDefault().postSticky(new CallbackHolder(HomePresenter.class, false));

                                // isPreviewing is read here after the 2-second wait, so this
                                // branch applies only when it was cleared meanwhile and the error
                                // was a socket timeout.
                                if (e instanceof SocketTimeoutException && !isPreviewing) {
                                    HomePresenter.this.view.setControlsEnabled(true, false);
                                } else {
                                    HomePresenter.this.view.setControlsEnabled(false, false);
                                }
                            }

                            @Override
                            public void onSubscribe(Disposable b) {
                                subscriptions.add(new WeakReference<>(b));
                            }
                        });
            }
        }
    }

    /**
     * Opts out of app-upgrade view calls in checkFirmwareVersion for the life of this presenter.
     */
    @Override
    public void cancelAppUpdate() {
        canUpgradeApp = false;
    }

    /**
     * Stops checkFirmwareVersion from calling the view for device-firmware results, forced ones
     * included, for the life of this presenter.
     */
    @Override
    public void skipFirmwareUpdate() {
        canUpgradeDevice = false;
    }

    /**
     * Opens setting mode on the main thread unless recording, in which case only the recording
     * indicator is shown.
     */
    @Override
    public void openSettings() {
        Completable.complete()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onComplete() {
                        if (isRecording) {
                            view.showRecordingIndicator();
                        } else {
                            view.setMode(HomeFragment.HomeMode.MODE_SETTING);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onSubscribe(Disposable b) {
                        subscriptions.add(new WeakReference<>(b));
                    }
                });
    }

    /**
     * context must be an Activity here, because it is cast for the permission helper and for the
     * permission request. When PreferencesHelper.getInstance().isDirectConnectBlacklisted() is false, ConnectionActivity opens instead.
     */
    @Override
    public void refreshState() {
        if (PreferencesHelper.getInstance().isDirectConnectBlacklisted()) {
            com.runtime.permissions.PermissionChecker permissions = new com.runtime.permissions.PermissionChecker((Activity) context);
            if (permissions.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                Completable
                        .create((CompletableOnSubscribe) e -> {
                            // Build.VERSION_CODES.O is API level 26, so only 27 and above check
                            // the network location provider; 26 and below complete at once. A
                            // disabled provider leads to view.showEmptyState, otherwise
                            // view.showProgress.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                                LocationManager locationManager = (LocationManager) Preconditions.checkNotNull(context)
                                        .getSystemService(Context.LOCATION_SERVICE);
                                boolean isNetworkProviderOn = locationManager
                                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                                if (isNetworkProviderOn)
                                    e.onComplete();
                                else
                                    e.onError(new Exception("For performing WiFi direct scanning, " +
                                            "location service need to be turned on."));
                            } else {
                                e.onComplete();
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> view.showProgress(),
                                throwable -> view.showEmptyState());
            } else {
                // Without the permission: if no rationale is due, false is emitted and the
                // progress is hidden without asking; if a rationale is due, the forced error makes
                // onErrorResumeNext issue the permission request, and its result picks
                // showProgress or hideProgress.
                permissions.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.ACCESS_FINE_LOCATION)
                        .doOnSubscribe((Consumer<Disposable>) s -> {
                            subscriptions.add(new WeakReference<>(s));
                        })
                        .flatMapSingle(aBoolean -> {
                            if (aBoolean)
                                return Single.error(new Exception("ask permission again"));
                            else
                                return Single.just(false);
                        })
                        .onErrorResumeNext((Throwable throwable) -> permissions.request(Manifest.permission.ACCESS_FINE_LOCATION))
                        .subscribe(aBoolean -> {
                            if (aBoolean) {
                                view.showProgress();
                            } else {
                                view.hideProgress();
                            }
                        });
            }
        } else {
            // Move to connection popup
            Intent intent = new Intent();
            intent.setClass(context, ConnectionActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Loads the tutorial video list for the device locale. Country "CN" uses
     * AppInitializer.getInstance().getTutorialVideosForChina(); every other country passes a language-country tag such as "en-US".
     * Any failure shows view.hideLoadingIndicator().
     */
    @Override
    public void onSdCardCheck() {
        // API 24 (N) and above read the first entry of the configured locale list; older versions
        // use the single configuration locale.
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            locale = context.getResources().getConfiguration().getLocales().get(0);
        else
            locale = context.getResources().getConfiguration().locale;

        Log.d(TAG, "loadTutorialVideos: " + locale.toLanguageTag());
        final Locale currentLocale = locale;
        Single.create((SingleOnSubscribe<String>) e -> {
            e.onSuccess(currentLocale.getCountry());
        })
                .flatMap((Function<String, SingleSource<List<YoutubeVideo>>>) s -> {
                    Single<List<YoutubeVideo>> videos;
                    switch (s) {
                        case "CN":
                            videos = AppInitializer.getInstance().getTutorialVideosForChina();
                            break;

                        default:
                            videos = AppInitializer.getInstance().getTutorialVideos(String.format("%s-%s", currentLocale.getLanguage(), currentLocale.getCountry()));
                            break;
                    }

                    return videos;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((Consumer<Disposable>) b -> view.showLoading(""))
                .doFinally(() -> view.hideLoading())
                .subscribe(new SingleObserver<List<YoutubeVideo>>() {
                    @Override
                    public void onSuccess(List<YoutubeVideo> list) {
                        view.showStorageList(list);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                        view.hideLoadingIndicator();
                    }

                    @Override
                    public void onSubscribe(Disposable b) {
                        subscriptions.add(new WeakReference<>(b));
                    }
                });
    }

    /**
     * Disposes each tracked chain still referenced and empties subscriptions. It iterates over a
     * copy so removals do not disturb the loop; entries whose Disposable was collected are just
     * removed. Disposing runs each chain's doFinally, so loading indicators are hidden and, for a
     * running burn ticker, isFirmwareBurning is cleared.
     */
    @Override
    public void loadContent() {
        try {
            for (WeakReference<Disposable> subscription : new CopyOnWriteArrayList<>(subscriptions)) {
                Disposable b = subscription.get();
                if (b != null && !b.isDisposed())
                    b.dispose();

                subscriptions.remove(subscription);
            }
        } catch (Exception e) {
            Log.e(TAG, "close: ", e);
        }
    }

    /**
     * The flags and caches are cleared in doOnSubscribe, synchronously on the calling thread as
     * the chain is subscribed, before the main-thread completion shows album mode and posts a
     * non-sticky FlagHolder(false).
     */
    public void resetState() {
        Completable.complete()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((Consumer<Disposable>) disposable -> {
                    isPreviewing = false;
                    isFirmwareBurning = false;
                    isRecording = false;
                    battery = null;
                    cameraInfo = null;
                })
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onComplete() {
                        view.showAlbumMode();

                        // Fire event to notify other model
                        EventBus.getDefault().post(new FlagHolder(false));
                    }

                    @Override
                    public void onSubscribe(Disposable b) {
                        subscriptions.add(new WeakReference<>(b));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }
                });
    }

    /**
     * Entry point of the connection check: rebuilds deviceManager from the camera URL, reads the
     * camera's firmware version and hands off to prepareRetryShot or prepareInitialShot, each
     * allowing 5 attempts for the device status read. Unlike openShootMode, the URL and version
     * steps are not retried, so their failures reach onError and are only logged. Success maps the
     * ShotAction to a view call, gated by canUpgradeApp or canUpgradeDevice, then calls
     * scheduleRefresh.
     */
    public void checkFirmwareVersion() {
        Completable.complete()
                .subscribeOn(Schedulers.io())
                .andThen((io.reactivex.CompletableSource) e -> {
                    URL cameraURL = CameraUrls.getCameraUrl(context);

                    Log.d(TAG, "cameraURL: " + cameraURL);
                    if (Strings.isNullOrEmpty(cameraURL.getHost()))
                        e.onError(new Exception("Can't get camera URL: " + cameraURL));
                    else {
                        deviceManager = DeviceManager.getInstance(new CameraDevice(context, cameraURL));
                        e.onComplete();
                    }
                })
                .andThen(Single.defer(() -> deviceManager.getCameraService().getFirmwareVersion()))
                .flatMap((Function<FirmwareChangelog, SingleSource<ShotAction>>) data -> {
                    // A compareVersions result of -1 against 0.6.14 sends the camera through
                    // prepareRetryShot; every other result goes through the full comparison in
                    // prepareInitialShot.
                    Single<ShotAction> initialAction;

                    // Firmware below 0.6.14 has no socket support and gets a forced upgrade
                    if (FirmwareChangelogReader.getInstance().compareVersions(data.getVersion(), "0.6.14").intValue() == -1) {
                        Log.i(TAG, "firmware not support socket. force firmware upgrade to migrate ");
                        initialAction = prepareRetryShot(5);
                    } else
                        initialAction = prepareInitialShot(data, 5);

                    return initialAction;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<ShotAction>() {
                    @Override
                    public void onSubscribe(Disposable b) {
                        subscriptions.add(new WeakReference<>(b));
                    }

                    @Override
                    public void onSuccess(ShotAction action) {
                        // ACTION_NONE and any value not listed make no view call; scheduleRefresh
                        // follows in every success case.
                        switch (action) {
                            case ACTION_UPGRADE_APP:
                                if (canUpgradeApp)
                                    view.hideRecordingIndicator();
                                break;

                            case ACTION_UPGRADE_DEVICE_FIRMWARE_SKIPPABLE:
                                if (canUpgradeDevice)
                                    view.setShootEnabled(true);
                                break;

                            case ACTION_UPGRADE_DEVICE_FIRMWARE_FORCE:
                                if (canUpgradeDevice)
                                    view.setShootEnabled(false);
                                break;

                            default:
                                break;
                        }
                        scheduleRefresh();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Each recognised exception schedules a refresh and shows its own view
                        // state; any other error is only logged and schedules nothing.
                        if (e instanceof CameraRecordingException) {
                            scheduleRefresh();
                            view.showRecordingIndicator();
                        }

                        // Battery level is low for burning firmware
                        else if (e instanceof LowBatteryException) {
                            scheduleRefresh();
                            view.showStandby();
                        }

                        else if (e instanceof CameraDisconnectedException) {
                            scheduleRefresh();
                            view.hideStandby();
                        }

                        else if (e instanceof CameraUnavailableException) {
                            scheduleRefresh();
                            view.hideBatteryWarning();
                        }

                        // Camera is recording while a firmware upgrade is due
                        else if (e instanceof UpgradeWhileRecordingException) {
                            scheduleRefresh();
                            view.showSdCardMissing();
                        }

                        // Other exceptions
                        else
                            Log.e(TAG, "onError: ", e);
                    }
                });
    }

    /**
     * Posts view.hideShootMode to the main thread; called after every checkFirmwareVersion success
     * and each recognised failure.
     */
    private void scheduleRefresh() {
        Completable.complete()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable b) {
                        subscriptions.add(new WeakReference<>(b));
                    }

                    @Override
                    public void onComplete() {
                        view.hideShootMode();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }
                });
    }

    /**
     * Fetches one page of camera files. The request's cursor holds a photo cursor and a video
     * cursor separated by ';'; the camera listing is cut to albumPageLimit, wrapped as
     * PiSoloMediaFile items, matched with local capture files of the same name, and the last photo
     * and video names on the page become the next cursor.
     */
    private Single<PagedResult<PiSoloMediaFile>> loadRemoteAlbum(PagingRequest pagingRequest) {
        final String cursor = Preconditions.checkNotNull(pagingRequest.getNextLink());
        // A cursor without ';' gives a one-element array; the assert is skipped unless assertions
        // are enabled, so cursors[1] then throws ArrayIndexOutOfBoundsException.
        String[] cursors = cursor.split(";");
        assert cursors.length == 2;
        final FileQuery fileQuery = HttpFileService.createFileQuery(cursors[0], cursors[1]);
        // Written in the first map and read when the next request is built; the array lets the
        // lambdas share it.
        final boolean[] hasMoreItems = {false};
        Map<String, File> cachedFiles = Maps.newHashMap();

        return
                deviceManager.getFileService()
                        .listFiles(fileQuery)
                        .map(files -> {
                            // An empty listing keeps hasMoreItems false; see albumPageLimit for
                            // how the cut works.
                            if (files.size() > 0) {
                                hasMoreItems[0] = files.size() > albumPageLimit;
                                files = files.subList(0, files.size() >= albumPageLimit ? albumPageLimit : files.size());
                            }

                            return files;
                        })
                        .map(data -> {
                            List<PiSoloMediaFile> albumItems = Lists.newArrayList();

                            for (MediaFile i : data) {
                                // Camera items start available, not local and unchecked; photos
                                // also use their own URI as thumbnail.
                                PiSoloMediaFile mediaItem = new PiSoloMediaFile(i.getName(), i.getType(), i.getUri());
                                mediaItem.setAvailable(true);
                                mediaItem.setLocal(false);
                                mediaItem.setChecked(false);
                                mediaItem.setSize(i.getSize());
                                mediaItem.setDate(i.getDate());
                                mediaItem.setDuration(i.getDuration());

                                switch (i.getType()) {
                                    case PHOTO:
                                        mediaItem.setThumbnailUri(i.getUri(), true);
                                        break;

                                    default:
                                }
                                albumItems.add(mediaItem);
                            }

                            return albumItems;
                        })
                        .flatMap((Function<List<PiSoloMediaFile>, SingleSource<List<PiSoloMediaFile>>>) items ->
                                Single.create((SingleOnSubscribe<List<PiSoloMediaFile>>) e -> {
                                    // listCaptureFiles has no scheduler of its own, so it runs
                                    // here on the thread of this create, refilling cachedFiles
                                    // before the remote items are emitted unchanged.
                                    listCaptureFiles()
                                            .map(files -> {
                                                cachedFiles.clear();
                                                for (File file : files) {
                                                    cachedFiles.put(file.getName(), file);
                                                }

                                                return files;
                                            })
                                            .subscribe(new SingleObserver<List<File>>() {
                                                @Override
                                                public void onSuccess(List<File> files) {
                                                    e.onSuccess(items);
                                                }

                                                @Override
                                                public void onError(Throwable t) {
                                                    // Skipping a disposed emitter keeps the error from
                                                    // going to RxJavaPlugins.onError as undeliverable.
                                                    if (!e.isDisposed())
                                                        e.onError(t);
                                                }

                                                @Override
                                                public void onSubscribe(Disposable b) {
                                                    subscriptions.add(new WeakReference<>(b));
                                                }
                                            });
                                })
                                        .map(data -> {
                                            for (PiSoloMediaFile item : data) {
                                                // Remote items are matched to local capture files by
                                                // looking up item.getName() in cachedFiles, which is keyed
                                                // by local file name and refilled for each page.
                                                File localFile = cachedFiles.get(item.getName());

                                                if (localFile != null) {
                                                    item.setLocalFile(localFile);
                                                    item.setLocal(true);
                                                    item.setDuration(VideoMetadataHelper.getInstance().getFormattedDuration(localFile.toURI()));
                                                }
                                            }

                                            return data;
                                        }))
                        .map(data -> {
                            // Walks the page backwards and keeps the first photo and first video
                            // met, that is, the last of each type on the page. Page P1, V1, P2,
                            // V2, P3 gives photo cursor P3 and video cursor V2. A type missing
                            // from the page keeps its incoming cursor.
                            String nextVideoCursor = null;
                            String nextPhotoCursor = null;
                            for (int i = data.size() - 1; i >= 0; --i) {
                                PiSoloMediaFile item = data.get(i);

                                switch (item.getType()) {
                                    case PHOTO:
                                        if (nextPhotoCursor == null)
                                            nextPhotoCursor = item.getName();
                                        break;

                                    case VIDEO:
                                        if (nextVideoCursor == null)
                                            nextVideoCursor = item.getName();
                                        break;
                                }

                                if (nextPhotoCursor != null && nextVideoCursor != null)
                                    break;
                            }

                            if (nextPhotoCursor == null)
                                nextPhotoCursor = cursors[0];

                            if (nextVideoCursor == null)
                                nextVideoCursor = cursors[1];

                            // The next request carries the two cursors joined by createFileQuery
                            // and whether the camera returned more files than one page.
                            PagingRequest nextPageRequest = new PagingRequest(null,
                                    HttpFileService.createFileQuery(nextPhotoCursor, nextVideoCursor).getMessage(), albumPageLimit, hasMoreItems[0]);
                            return new PagedResult<>(nextPageRequest, data);
                        });
    }

    /**
     * Pages the local capture files. listCaptureFiles already returns them newest-first by
     * modification time. Files before index pagingRequest.getOffset() are skipped, and collection
     * stops once pagingRequest.getLimit() files are kept. Example: with getOffset() = 20,
     * getLimit() = 100 and 130 files, files 20 to 119 are taken. Files that are neither photo nor
     * video are dropped after this slicing, so a page can hold fewer items than getLimit() even
     * when more files exist.
     */
    private Single<PagedResult<PiSoloMediaFile>> fetchLocalAlbum(PagingRequest pagingRequest) {
        // Files taken before type filtering; the next offset and the more-pages flag come from
        // this count, not from the item count.
        final int[] takenCount = {0};
        return listCaptureFiles()
                .map(files -> {
                    List<File> paged = Lists.newArrayList();
                    for (int index = 0; index < files.size(); ++index) {
                        if (index >= pagingRequest.getOffset())
                            paged.add(files.get(index));

                        if (paged.size() >= pagingRequest.getLimit())
                            break;
                    }

                    takenCount[0] = paged.size();
                    return paged;
                })
                .map(files -> {
                    List<PiSoloMediaFile> mediaItems = Lists.newArrayList();
                    for (File file : files) {
                        final String name = file.getName();
                        final URI url = file.toURI();

                        PiSoloMediaFile media;
                        final URI previewUrl = file.toURI();

                        try {
                            String duration;
                            MediaType type;
                            Date date;
                            // Photos get a zero duration and videos read theirs from the file;
                            // both take their date from the file name. Only
                            // StringIndexOutOfBoundsException from this block skips a file; any
                            // other exception fails the whole page.
                            switch (VideoMetadataHelper.getInstance().getMediaType(file.getName())) {
                                case PHOTO:
                                    duration = VideoMetadataHelper.getInstance().formatDuration(0);
                                    type = MediaType.PHOTO;
                                    date = PreferencesHelper.getInstance().parseCreateDate(type, file.getName());
                                    break;

                                case VIDEO:
                                    duration = VideoMetadataHelper.getInstance().getFormattedDuration(url);
                                    type = MediaType.VIDEO;
                                    date = PreferencesHelper.getInstance().parseCreateDate(type, file.getName());
                                    break;

                                default:
                                    continue;
                            }

                            // (int) file.length() wraps for files over 2,147,483,647 bytes, so a
                            // 3,000,000,000-byte video gets a negative size.
                            media = new PiSoloMediaFile(name, type,
                                    url, 0.0F, (int) file.length(), duration,
                                    true, previewUrl, date);
                            media.setLocalFile(file);
                            // Local album items are marked unavailable, the opposite of camera
                            // items in loadRemoteAlbum.
                            media.setAvailable(false);
                            mediaItems.add(media);
                        } catch (StringIndexOutOfBoundsException e) {
                            Log.e(TAG, "can't parse file, skip it: filename = " + file.getName(), e);
                        }
                    }

                    return mediaItems;
                })
                .map(mediaItems -> {
                    // Items within the page are re-sorted by their parsed date, newest first,
                    // while page boundaries still follow modification time from listCaptureFiles.
                    Collections.sort(mediaItems, new MediaDateComparator(MediaDateComparator.SortDirection.DIRECTION_DESC));
                    return mediaItems;
                })
                .map(mediaItems -> {
                    // The next offset is the incoming getOffset() plus the number of files taken for
                    // this page: 20 + 100 = 120 for the example above.
                    final int nextOffset = pagingRequest.getOffset() + takenCount[0];
                    // More pages are reported only when a full page was taken: offset 120, limit
                    // 100 and 130 files take 10 and report none, while 120 files from offset 20
                    // take a full 100 and report more even though the next page is empty.
                    PagingRequest nextPageRequest = new PagingRequest(pagingRequest.getLimit(), nextOffset, takenCount[0] >= pagingRequest.getLimit());
                    return new PagedResult<>(nextPageRequest, mediaItems);
                });
    }

    /**
     * Lists capture files in the album directory, newest modification first. Zero-length files of
     * any name are deleted on the way; others are kept only when their lower-cased name starts
     * with a capture prefix, so CAPTURE_1.jpg counts. A missing or unreadable directory gives an
     * empty list. There is no scheduler, so it runs on the subscriber's thread.
     */
    private Single<List<File>> listCaptureFiles() {
        return Single.create((SingleOnSubscribe<List<File>>) emitter -> {
            File[] files = new File(FileDownloader.getStorageDirectory(true).getAbsolutePath()).listFiles();
            if (files != null) {
                List<File> fileList = Lists.newArrayList();
                for (File file : files) {
                    if (file.length() == 0L) {
                        file.delete();
                    } else {
                        String name = file.getName().toLowerCase();
                        if (name.startsWith(PHOTO_PREFIX) || name.startsWith(VIDEO_PREFIX)) {
                            fileList.add(file);
                        }
                    }
                }
                Collections.sort(fileList,
                        new FileModifiedComparator(FileModifiedComparator.SortDirection.DIRECTION_DESC));
                emitter.onSuccess(fileList);
            } else {
                emitter.onSuccess(Lists.newArrayList());
            }
        });
    }

    /**
     * Single-file export chain: displays the file in a PhotoIVEPlayer, draws it into byteBuffer,
     * converts it to a Bitmap, saves a temp file, passes that to MediaFiles.exportToPictures and,
     * for equirectangular output only, writes panorama EXIF with the source width and height. It
     * emits the final exported file. byteBuffer is reused across calls, which the batch methods
     * allow by exporting one file at a time.
     */
    private Single<File> exportPhoto(@NonNull final File file,
                                     final ByteBuffer byteBuffer,
                                     final PanoramaExporter.ExportProjection param,
                                     PanoramaExporter.PanoParams panoParams) {
        return Single.create((SingleOnSubscribe<File>) e -> {
            e.onSuccess(file);
        })
                .flatMap((Function<File, SingleSource<PhotoIVEPlayer>>) obj -> Single.create((SingleOnSubscribe<PhotoIVEPlayer>) f -> {
                    final PhotoIVEPlayer[] player = {new PhotoIVEPlayer(context)};
                    player[0].setPhotoIVEPlayerListener(new PhotoIVEPlayer.PhotoIVEPlayerListener() {
                        @Override
                        public void onError(Throwable throwable) {
                            f.onError(throwable);
                        }

                        @Override
                        public void onDisplay() {
                            Log.d(TAG, "exportPhotoFromLocalAlbum: Player processed " + obj.toString());
                            f.onSuccess(player[0]);
                        }
                    });

                    // displayPhoto is given the outer file parameter; obj is the same file
                    // re-emitted by the first create.
                    player[0].displayPhoto(Uri.fromFile(file));
                }))
                .flatMap((Function<PhotoIVEPlayer, SingleSource<ByteBuffer>>) player ->
                        PanoramaExporter.drawToByteBuffer(context, player, byteBuffer, param, panoParams))
                .flatMap((Function<ByteBuffer, SingleSource<Bitmap>>) byteBuffer1 ->
                        PanoramaExporter.createBitmap(byteBuffer1, param.equals(PanoramaExporter.ExportProjection.PROJECTION_PARAMETER_EQUIRECTANGULAR), panoParams))
                .flatMap((Function<Bitmap, SingleSource<File>>) bitmap ->
                        PanoramaExporter.saveBitmapToTempFile(context, bitmap))
                .flatMap((Function<File, SingleSource<File>>) outputFile ->
                        Single.create((SingleOnSubscribe<File>) e -> {
                            // exportToPictures receives the temp file and its own name, and the
                            // file it returns is what the chain continues with.
                            e.onSuccess(MediaFiles.getInstance().exportToPictures(context, outputFile, outputFile.getName()));
                        }))
                .flatMap((Function<File, SingleSource<File>>) outputFile -> {
                    if (param.equals(PanoramaExporter.ExportProjection.PROJECTION_PARAMETER_EQUIRECTANGULAR)) {
                        Log.d(TAG, "onNext: write 360 metadata");
                        return PanoramaExporter.writeExifPanorama(outputFile, param.getSourceWidth(), param.getSourceHeight());
                    } else
                        return Single.just(outputFile);
                });
    }

    /**
     * Request code matched in handleActivityResult; the file-selection activity must be started
     * with the same value for its result to be handled here.
     */
    private static final int REQUEST_CODE_FILE_SELECTION = 233;

    /**
     * Refreshes storage status 3 seconds after a photo is taken, caching it and posting a sticky
     * CallbackHolder; failures are only logged. The timer runs on RxJava's computation scheduler,
     * so the storage request is made there.
     */
    public void onPictureTaken() {
        Completable.complete()
                .subscribeOn(Schedulers.io());

        Completable.timer(3L, TimeUnit.SECONDS)
                .andThen(deviceManager.getCameraService().getStorageStatus())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((Consumer<Disposable>) b -> view.showLoading(""))
                .doFinally(() -> view.hideLoading())
                .subscribe(new SingleObserver<Callback>() {
                    @Override
                    public void onSuccess(Callback callback) {
                        cameraInfo = callback;

                        // Fire event
                        EventBus.getDefault().postSticky(new CallbackHolder(HomePresenter.class, callback.isReady(), callback));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onSubscribe(Disposable b) {
                        subscriptions.add(new WeakReference<>(b));
                    }
                });
    }

    /**
     * isRecording is cleared at once, before the delayed storage refresh, so remote album and
     * settings requests go through again immediately.
     */
    public void onRecordingStopped() {
        isRecording = false;

        Completable.complete()
                .subscribeOn(Schedulers.io());

        Completable.timer(3L, TimeUnit.SECONDS)
                .andThen(deviceManager.getCameraService().getStorageStatus())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((Consumer<Disposable>) b -> view.showLoading(""))
                .doFinally(() -> view.hideLoading())
                .subscribe(new SingleObserver<Callback>() {
                    @Override
                    public void onSuccess(Callback callback) {
                        cameraInfo = callback;

                        // Fire event
                        EventBus.getDefault().postSticky(new CallbackHolder(HomePresenter.class, callback.isReady(), callback));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onSubscribe(Disposable b) {
                        subscriptions.add(new WeakReference<>(b));
                    }
                });
    }

    /**
     * From here remote album, format and settings requests only show the recording indicator, and
     * status polling pauses, until recording stops or resetState runs.
     */
    public void onRecordingStarted() {
        isRecording = true;
    }

    /**
     * Check sequence for cameras that checkFirmwareVersion routes here by version: device status
     * with up to times attempts, refusing a recording camera, then battery, then storage. The
     * getBatteryStatus and getStorageStatus calls are made while the chain is built, but andThen
     * subscribes to each only after the step before it completes.
     */
    private Single<ShotAction> prepareRetryShot(int times) {
        AtomicInteger atomic = new AtomicInteger(0);
        return deviceManager.getCameraService().getDeviceStatus()
                .retryWhen(obj -> obj.flatMap(error -> {
                    // The counter is created per call. With times = 5, errors 1 to 4 log a retry
                    // and are retried after 500 ms; error 5 is passed on.
                    int times2 = atomic.incrementAndGet();
                    if (times2 < times) {
                        Log.d(TAG, String.format("retry initial shot: %d/%d", times2, times));
                        return Flowable.timer(500L, TimeUnit.MILLISECONDS);
                    }
                    return Flowable.<Long>error(error);
                }))
                .flatMapCompletable(c -> {
                    // Any status other than recording passes.
                    switch (c.getCameraStatus()) {
                        case CAMERA_STATUS_RECORDING:
                            return Completable.error(new UpgradeWhileRecordingException());

                        default:
                            return Completable.complete();
                    }
                })
                .andThen(deviceManager.getCameraService().getBatteryStatus())
                .flatMapCompletable(batteryInfo -> {
                    battery = batteryInfo;
                    // The battery reading is stored first, so requestStatusUpdate can repost it.
                    // The check fails only when batteryInfo.isCharging() is false and batteryInfo.getLevel() is
                    // below 20, the same rule prepareInitialShot uses.
                    return !batteryInfo.isCharging() && batteryInfo.getLevel() < 20 ? Completable.error(new LowBatteryException()) : Completable.complete();
                })
                .andThen(deviceManager.getCameraService().getStorageStatus())
                .flatMapCompletable(cinfo -> {
                    cameraInfo = cinfo;
                    // Checked in order: cinfo.isReady() false gives CameraDisconnectedException;
                    // otherwise cinfo.isFull() false gives CameraUnavailableException.
                    return !cinfo.isReady() ?
                            Completable.error(new CameraDisconnectedException()) :
                            !cinfo.isFull() ? Completable.error(new CameraUnavailableException()) : Completable.complete();
                })
                // Passing all checks always leads to a forced upgrade
                .andThen(Single.just(ShotAction.ACTION_UPGRADE_DEVICE_FIRMWARE_FORCE));
    }

    /**
     * Main check after the firmware version is known. It reads device status with up to times
     * attempts, copies the camera's settings into preferences, updates isRecording, posts the
     * firmware info and compares it with the bundled firmware to pick a ShotAction. It then
     * rejects recording cameras, checks battery for firmware upgrades, checks storage and sets the
     * camera clock before emitting the action. Subscribing marks isPreviewing; doFinally runs
     * requestStatusUpdate.
     */
    private Single<ShotAction> prepareInitialShot(final FirmwareChangelog remoteFirmwareInfo, int times) {
        AtomicInteger atomic = new AtomicInteger(0);
        // Holds the chosen action across the battery and storage steps, whose values replace it in
        // the stream; the last map emits it again.
        final ShotAction[] shotActions = new ShotAction[1];

        return deviceManager.getCameraService().getDeviceStatus()
                .retryWhen(obj -> obj.flatMap(error -> {
                    int times2 = atomic.incrementAndGet();
                    if (times2 < times) {
                        Log.d(TAG, String.format("retry initial shot: %d/%d", times2, times));
                        return Flowable.timer(500L, TimeUnit.MILLISECONDS);
                    }
                    return Flowable.<Long>error(error);
                }))
                .doOnSuccess(attribute -> {
                    // Copies camera settings into preferences: button setting, getBatteryStatus as
                    // the auto-power-off setting, getPowerOffDelay as sleep mode, and the video
                    // resolution. A value not listed in its switch leaves that preference
                    // unchanged, and a null value fails the chain through checkNotNull.
                    PreferencesHelper.getInstance().setCameraButtonMode(Preconditions.checkNotNull(attribute).getButtonSetting());

                    switch (Preconditions.checkNotNull(attribute.getBatteryStatus())) {
                        case MINUTE_30:
                            PreferencesHelper.getInstance().setAutoPowerOff(CameraApi.DeviceStatus.MINUTE_30);
                            break;

                        case OFF:
                            PreferencesHelper.getInstance().setAutoPowerOff(CameraApi.DeviceStatus.OFF);
                            break;
                    }

                    switch (Preconditions.checkNotNull(attribute).getPowerOffDelay()) {
                        case MINUTE_2:
                            PreferencesHelper.getInstance().setSleepMode(CameraApi.DeviceStorage.MINUTE_2);
                            break;

                        case MINUTE_5:
                            PreferencesHelper.getInstance().setSleepMode(CameraApi.DeviceStorage.MINUTE_5);
                            break;

                        case OFF:
                            PreferencesHelper.getInstance().setSleepMode(CameraApi.DeviceStorage.OFF);
                            break;
                    }

                    switch (Preconditions.checkNotNull(attribute.getVideoResolution())) {
                        case RESOLUTION_1080:
                            PreferencesHelper.getInstance().setVideoRecordingResolution(CameraApi.DeviceFirmware.RESOLUTION_1080);
                            break;

                        case RESOLUTION_1440:
                            PreferencesHelper.getInstance().setVideoRecordingResolution(CameraApi.DeviceFirmware.RESOLUTION_1440);
                            break;

                        case RESOLUTION_1920:
                            PreferencesHelper.getInstance().setVideoRecordingResolution(CameraApi.DeviceFirmware.RESOLUTION_1920);
                            break;
                    }

                    // Fire event
                    EventBus.getDefault().postSticky(new RangeHolder(attribute));
                })
                .doOnSuccess(attribute -> {
                    // Other statuses leave isRecording unchanged.
                    switch (attribute.getCameraStatus()) {
                        case CAMERA_STATUS_RECORDING:
                            isRecording = true;
                            break;

                        case CAMERA_STATUS_STANDBY:
                        case CAMERA_STATUS_NONE:
                            isRecording = false;
                            break;
                    }
                })
                .flatMap((Function<CameraApi, SingleSource<FirmwareChangelog>>) cameraAttribute -> {
                    // From here the stream carries the firmware info passed in by
                    // checkFirmwareVersion; the device status is no longer needed.
                    return Single.just(remoteFirmwareInfo);
                })
                .doOnSuccess(firmwareInfo -> {
                    // Fire event
                    EventBus.getDefault().postSticky(new PointHolder(firmwareInfo));
                })
                .map(deviceFirmwareInfo -> {
                    final FirmwareChangelog builtInFirmwareChangelog =
                            FirmwareChangelogReader.getInstance().loadFirmware(context, firmwareType);

                    Log.d(TAG, "Device firmware = " + deviceFirmwareInfo.getVersion() + " Attached firmware = " + builtInFirmwareChangelog.getVersion());
                    ShotAction action;
                    // compareVersions of device against bundled version: 1 gives
                    // ACTION_UPGRADE_APP, -1 a device upgrade, forced when isBelowMinimumVersion
                    // holds, and 0 or any other value ACTION_NONE.
                    switch (FirmwareChangelogReader.getInstance().compareVersions(deviceFirmwareInfo.getVersion(), builtInFirmwareChangelog.getVersion())) {
                        case 1:
                            action = ShotAction.ACTION_UPGRADE_APP;
                            break;

                        case -1:
                            // Check if a forced upgrade is needed
                            if (FirmwareChangelogReader.getInstance().isBelowMinimumVersion(deviceFirmwareInfo))
                                action = ShotAction.ACTION_UPGRADE_DEVICE_FIRMWARE_FORCE;
                            else
                                action = ShotAction.ACTION_UPGRADE_DEVICE_FIRMWARE_SKIPPABLE;
                            break;

                        case 0:
                        default:
                            action = ShotAction.ACTION_NONE;
                            break;
                    }

                    return action;
                })
                .flatMap((Function<ShotAction, SingleSource<ShotAction>>) shotAction -> {
                    // Rejects a recording camera: ACTION_NONE fails with CameraRecordingException
                    // and both device-upgrade actions with UpgradeWhileRecordingException, while
                    // ACTION_UPGRADE_APP passes. After onError, the following onSuccess is ignored
                    // by the emitter.
                    return Single.create((SingleOnSubscribe<ShotAction>) e -> {
                        shotActions[0] = shotAction;
                        switch (shotAction) {
                            case ACTION_NONE:
                                if (isRecording)
                                    e.onError(new CameraRecordingException());
                                break;

                            case ACTION_UPGRADE_DEVICE_FIRMWARE_SKIPPABLE:
                            case ACTION_UPGRADE_DEVICE_FIRMWARE_FORCE:
                                // Check if it's recording
                                if (isRecording)
                                    e.onError(new UpgradeWhileRecordingException());
                                break;
                        }

                        e.onSuccess(shotAction);
                    });
                })
                .flatMap((Function<ShotAction, SingleSource<BatteryInfo>>) shotAction ->
                        deviceManager.getCameraService().getBatteryStatus())
                .flatMap((Function<BatteryInfo, SingleSource<BatteryInfo>>) batteryInfo -> {
                    battery = batteryInfo;

                    Single<BatteryInfo> checkedBattery;
                    // The battery rule applies only to the two device-upgrade actions: level 15
                    // while not charging fails with LowBatteryException, level 15 while charging
                    // passes, and ACTION_NONE passes even at level 5. battery is cached first in
                    // every case.
                    switch (shotActions[0]) {
                        case ACTION_UPGRADE_DEVICE_FIRMWARE_SKIPPABLE:
                        case ACTION_UPGRADE_DEVICE_FIRMWARE_FORCE:
                            checkedBattery = Single.create((SingleOnSubscribe<BatteryInfo>) e -> {
                                if (!battery.isCharging() && battery.getLevel() < 20) {
                                    e.onError(new LowBatteryException());
                                } else {
                                    e.onSuccess(battery);
                                }
                            });
                            break;

                        default:
                            checkedBattery = Single.create((SingleOnSubscribe<BatteryInfo>) e -> e.onSuccess(battery));
                            break;
                    }

                    return checkedBattery;
                })
                .flatMap((Function<BatteryInfo, SingleSource<Callback>>) batteryInfo ->
                        Single.create((SingleOnSubscribe<Callback>) e -> {
                            // Storage check: isReady() false fails with
                            // CameraDisconnectedException, otherwise isFull() false fails with
                            // CameraUnavailableException; cameraInfo is updated before either
                            // check.
                            deviceManager.getCameraService().getStorageStatus().subscribe(new SingleObserver<Callback>() {
                                @Override
                                public void onSuccess(Callback callback) {
                                    cameraInfo = callback;

                                    if (!callback.isReady())
                                        e.onError(new CameraDisconnectedException());
                                    else if (!callback.isFull())
                                        e.onError(new CameraUnavailableException());
                                    else
                                        e.onSuccess(callback);
                                }

                                @Override
                                public void onError(Throwable e1) {
                                    e.onError(e1);
                                }

                                @Override
                                public void onSubscribe(Disposable b) {
                                    subscriptions.add(new WeakReference<>(b));
                                }
                            });
                        }))
                .map(callback -> Preconditions.checkNotNull(shotActions[0]))
                .doOnSuccess(action -> {
                    // Sets the camera clock to the phone's current time without waiting; a failure
                    // is only logged and does not change the emitted action.
                    deviceManager.getCameraService()
                            .setDeviceTime(new Date())
                            .subscribe(new CompletableObserver() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                    subscriptions.add(new WeakReference<>(d));
                                }

                                @Override
                                public void onComplete() {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    Log.e(TAG, "onError: ", e);
                                }
                            });
                })
                .subscribeOn(Schedulers.io())
                .doOnSubscribe((Consumer<Disposable>) disposable -> {
                    // The io subscribeOn nearer the source runs the camera calls; the later
                    // mainThread subscribeOn makes this doOnSubscribe, setting isPreviewing and
                    // the loading text, run on the main thread.
                    isPreviewing = true;
                    view.showLoading(context.getString(R.string.shot_starting_preview_stream));
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    // doFinally runs after success, error or dispose, so the status poll follows
                    // every check; isPreviewing is already true by then.
                    view.hideLoading();
                    requestStatusUpdate();
                });
    }
}
