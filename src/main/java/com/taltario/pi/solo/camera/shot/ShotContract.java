/*
 * Defines the contract for the camera shot screen as nested types: two package-private interfaces
 * and several public enums. LiveShotView takes display updates: storage, battery and thermal
 * warnings, recording and countdown state, live broadcast sessions, and paged group, page and
 * event lists. It is typed as a ValueCallback of ShotView. ShotView carries the commands and
 * lifecycle calls, such as capturing photos, starting and stopping video, changing ISO, shutter
 * speed, white balance, zoom and timer, and showing, selecting or hiding live targets. The enums
 * give the shot modes, the photo modes and the states of a live stream connection.
 */
package com.taltario.pi.solo.camera.shot;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.taltario.camera.BatteryInfo;
import com.taltario.camera.CameraApi;
import com.taltario.camera.IsoLevel;
import com.taltario.camera.LiveStatus;
import com.taltario.camera.SelfieTimer;
import com.taltario.camera.ShutterSpeed;
import com.taltario.camera.Callback;
import com.taltario.camera.WhiteBalance;
import com.taltario.device.api.VideoService;
import com.taltario.media.file.MediaFile;
import com.taltario.pi.solo.camera.common.Refreshable;
import com.taltario.pi.solo.camera.common.ValueCallback;
import com.taltario.pi.solo.camera.common.social.FacebookManager;
import com.taltario.pi.solo.camera.common.social.PanoramaMedia;
import com.taltario.pi.solo.camera.common.social.model.Author;
import com.taltario.pi.solo.camera.common.social.model.LiveVideo;
import com.taltario.pi.solo.camera.common.social.model.PagedResult;
import com.taltario.pi.solo.camera.common.social.model.PagingInfo;
import com.taltario.pi.solo.camera.common.social.model.SocialItem;
import com.taltario.pi.solo.camera.common.social.model.item.EventItem;
import com.taltario.pi.solo.camera.common.social.model.item.GroupItem;
import com.taltario.pi.solo.camera.common.social.model.item.PageItem;

import java.io.File;
import java.util.List;

public class ShotContract {

    /**
     * Values passed to ShotView.setConnectionState to report a live view connection;
     * UNABLE_TO_CONNECT is the failure state. The enum is public so code outside the package can
     * name it, while both interfaces stay package-private.
     */
    public enum LiveConnectionState {
        CONNECTING,
        PLAYING,
        FIRST_FRAME_RECEIVED,
        UNABLE_TO_CONNECT
    }

    /**
     * Display side of the contract. Every method is void and only pushes state or a warning into
     * the screen. showLoading accepts a null message, while setUrl requires a non-null one.
     */
    interface LiveShotView extends ValueCallback<ShotView> {

        void showStorageLocked();

        void hideCountdown();

        void playShutterAnimation();

        void showPhotoFailed();

        void showFacebookError();

        void onFacebookLoggedOut();

        void showLiveBroadcastFailed();

        void onPreviewReady();

        void onSnapshotStarted();

        void setElapsed(long elapsedMillis);

        void setBattery(BatteryInfo batteryMode);

        void setTimer(SelfieTimer media);

        void setLayout(Callback state);

        void setLastPhoto(MediaFile media);

        void setGroups(PagedResult<GroupItem> result);

        void setSession(LiveVideo session);

        void saveSession(LiveVideo published, File thumb);

        void setAudience(Author audience);

        void setShotType(ShotMode newType, boolean realTime);

        void setFile(File thumb);

        void setShotModes(List<ShotRecord> shotList);

        void showLoading(@Nullable String message);

        void setDuration(long length);

        void setEvents(PagedResult<EventItem> result);

        void updateSession(LiveVideo session);

        void setThumbnail(File thumb);

        void setUrl(@NonNull String url);

        void setEnabled(boolean enabled);

        void setPreviewBlocked(boolean aPublic);

        void setPages(PagedResult<PageItem> result);

        void setPhoto(File preview);

        void setDescription(String description);

        void hideLoading();

        void onCameraInitFailed();

        void onRecordingStarted();

        void onPreview();

        void onSettingsReset();

        void onInitializing();

        void onRecordingStopped();

        void showResolutionUnsupported();

        void showBatteryLow();

        void showBatteryEmpty();

        void showBatteryLowStopped();

        void showTemperatureWarning();

        void showOverheat();

        void showStorageDisconnected();

        void showStorageFull();

        void showStorageMissing();

    }

    /**
     * Command side of the contract, extending Refreshable. onStart, onResume, onPause and
     * onActivityResult take the same arguments as the Android lifecycle and result callbacks, so a
     * host can forward those calls directly.
     */
    interface ShotView extends Refreshable {

        void onStart();

        void setExposureAreaMetering(int seconds);

        void onActivityResult(int requestCode, int resultCode, Intent intent);

        void onPhotoCaptured(Bitmap bitmap);

        void onImagesComposed(Bitmap bitmap, Bitmap original);

        void setFilter(BatteryInfo.BatteryTemperature thermal);

        void setVideoResolution(CameraApi.DeviceFirmware version);

        void setIsoLevel(IsoLevel iso);

        void setSceneMode(LiveStatus status);

        void setSelfieTimer(SelfieTimer media);

        void setShutterSpeed(ShutterSpeed video);

        void setWhiteBalance(WhiteBalance saved);

        void showTarget(FacebookManager.PagingDirection direction, PagingInfo paging);

        void showLiveSettings(LiveVideo.LiveType type, PanoramaMedia media, VideoService.VideoQuality format, SocialItem target);

        void showLiveView(LiveVideo session);

        void setShotMode(ShotRecord mode);

        void setConnectionState(LiveConnectionState state);

        void setRecording(boolean enabled);

        void unsubscribe();

        void setTimer(int seconds);

        void hideTarget(FacebookManager.PagingDirection direction, PagingInfo paging);

        void hideLiveView(LiveVideo session);

        void setMuted(boolean enabled);

        void onResume();

        void setZoom(int level);

        void selectTarget(FacebookManager.PagingDirection direction, PagingInfo paging);

        void onPause();

        void takeWideAnglePhoto();

        void takePhoto();

        void stopVideoRecording();

        void onFormatSdCard();

        void runSnapshotCountdown();

        void startVideoShooting();

        void stopVideoShooting();

        void onOpen();

        void onClose();

    }

    /**
     * Selects which shooting flow is active; LiveShotView.setShotType receives one of these
     * together with a boolean named realTime.
     */
    public enum ShotMode {
        AR_PLANET_SHOOTING,
        PHOTO_SHOOTING,
        VIDEO_SHOOTING,
        LIVE_BROADCAST,
        LIVE_BROADCAST_SETTING
    }

    /**
     * ShotView offers takeWideAnglePhoto as a separate command next to takePhoto.
     */
    public enum PhotoMode {
        AR_PHOTO,
        WIDE_ANGLE_PHOTO
    }

    /**
     * Public, static and not final, so any class can read or reassign this shared value at
     * runtime.
     */
    public static float SCALE = 1331.2f;

}
