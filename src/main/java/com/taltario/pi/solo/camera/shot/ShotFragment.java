/*
 * Runs the camera shooting screen. onCreateView builds the child fragments for the playback
 * surface, status bar, glass overlay, toolbar menu, mode bar, live interaction panel and live
 * settings panel, and this fragment listens to all of them and also serves as the view side of
 * ShotContract. User actions from the children become calls on the presenter held in
 * shootingListener, and the presenter's results come back through the ShotContract methods, which
 * update the children or show a dialog. The current shootingMode decides how preview taps, swipes,
 * snapshots and the status bar behave. setPresenter must run before any path that reaches
 * shootingListener; RxJava Completable subscriptions are tracked weakly and disposed in
 * onDestroyView.
 */
package com.taltario.pi.solo.camera.shot;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.taltario.camera.BatteryInfo;
import com.taltario.camera.Callback;
import com.taltario.camera.CameraApi;
import com.taltario.camera.IsoLevel;
import com.taltario.camera.LiveStatus;
import com.taltario.camera.SelfieTimer;
import com.taltario.camera.ShutterSpeed;
import com.taltario.camera.WhiteBalance;
import com.taltario.media.file.MediaFile;
import com.taltario.media.type.MediaType;
import com.taltario.device.api.VideoService;
import com.taltario.ive.sdk.IVEPosition;
import com.taltario.ive.sdk.IveNativeSdk;
import com.taltario.ive.view.IVESurfaceView;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.IVEPlaybackFragment;
import com.taltario.pi.solo.camera.common.OrientationDetectionFragment;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.common.exception.DownloadException;
import com.taltario.pi.solo.camera.common.exception.MediaException;
import com.taltario.pi.solo.camera.common.exception.QuotaException;
import com.taltario.pi.solo.camera.common.social.FacebookManager;
import com.taltario.pi.solo.camera.common.social.PanoramaMedia;
import com.taltario.pi.solo.camera.common.social.facebook.PrivacyFragment;
import com.taltario.pi.solo.camera.common.social.model.Author;
import com.taltario.pi.solo.camera.common.social.model.LiveVideo;
import com.taltario.pi.solo.camera.common.social.model.PagedResult;
import com.taltario.pi.solo.camera.common.social.model.PagingInfo;
import com.taltario.pi.solo.camera.common.social.model.SocialItem;
import com.taltario.pi.solo.camera.common.social.model.item.EventItem;
import com.taltario.pi.solo.camera.common.social.model.item.GroupItem;
import com.taltario.pi.solo.camera.common.social.model.item.PageItem;
import com.taltario.pi.solo.camera.common.widget.ThemedDialog;
import com.taltario.pi.solo.camera.data.ClassNameHolderSubclass;
import com.taltario.pi.solo.camera.gesture.GridPoint;
import com.taltario.pi.solo.camera.gesture.GridTouchHandler;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;
import com.taltario.pi.solo.camera.shot.live.SettingsSetting;
import com.taltario.pi.solo.camera.shot.live.ShotLiveInteractionFragment;
import com.taltario.pi.solo.camera.shot.live.ShotSocialMediaAssociationFragment;
import com.taltario.pi.solo.camera.shot.toolbar.ShotToolbarManualFragment;
import com.taltario.pi.solo.camera.shot.toolbar.ShotToolbarMenuFragment;
import com.taltario.pi.solo.camera.shot.toolbar.ShotToolbarSceneModeFragment;
import com.taltario.pi.solo.camera.shot.toolbar.ShotToolbarSelfieFragment;
import com.taltario.pi.solo.camera.shot.toolbar.ShotToolbarWhiteBalanceFragment;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Implements every child-fragment listener plus the presenter-facing view interface, so child
 * fragments and the presenter talk to each other only through this class.
 */
public class ShotFragment extends OrientationDetectionFragment implements IVEPlaybackFragment.PlaybackCallback, RTMPIVEPlaybackFragment.RTMPIVEPlaybackListener, RTMPLiveFragment.RTMPLiveClientListener, ShotGlassFragment.ShotGlassListener, ShotModeFragment.ShotModeListener, ShotStatusBarFragment.ShotStatusBarListener,
        ShotContract.LiveShotView, SettingsSetting.SettingsListener, ShotToolbarMenuFragment.ShotToolbarMenuListener {

    private static final String TAG = ShotFragment.class.getName();

    /**
     * Fixed ISO that refreshToolbar and onSceneModeSelected push back into the toolbar's manual
     * panel, paired with manualShutter below; onSettingsReset uses the same ISO 100 and 1/30 s
     * values directly.
     */
    private final ShotToolbarManualFragment.IsoValue manualIso = ShotToolbarManualFragment.IsoValue.ISO_100;
    private final ShotToolbarManualFragment.ShutterSpeed manualShutter = ShotToolbarManualFragment.ShutterSpeed.SHUTTER_1_30;
    private final int retryCount = 0;
    /**
     * Marker drawn at a tapped preview point when exposure metering is set there; the preview
     * touch handler in onViewCreated positions, animates and hides it.
     */
    @BindView(R.id.mExposureAreaMeteringFocused)
    ImageView mExposureAreaMeteringFocused;
    @BindView(R.id.mPhotoTakenFlash)
    RelativeLayout mPhotoTakenFlash;
    /**
     * Full-screen overlay whose touch listener returns true, so while it is visible it consumes
     * every touch that reaches it; setEnabled toggles it and onViewCreated starts it hidden.
     */
    @BindView(R.id.mTouchEventsBlockLayout)
    RelativeLayout mTouchEventsBlockLayout;
    /**
     * Released in onDestroyView before the superclass call.
     */
    private Unbinder unbinder;
    /**
     * Single dialog slot shared by all dialog methods; most of them dismiss a dialog that is still
     * showing before building the next one, so at most one of theirs stays on screen.
     */
    private MaterialDialog dialog;
    /**
     * Starts as PHOTO_SHOOTING and is rewritten by onModeChanged and setShotType; touch handling,
     * swipes, snapshots and playback start all branch on it.
     */
    private ShotContract.ShotMode shootingMode = ShotContract.ShotMode.PHOTO_SHOOTING;
    /**
     * Kept in step with device orientation by onOrientationChanged and passed to findValue so a
     * touched grid cell maps to the correct metering value for the current rotation.
     */
    private GridTouchHandler.Rotation rotation = GridTouchHandler.Rotation.ROTATION_0;
    /**
     * Weak references so this list never keeps a finished subscription alive; onDestroyView
     * disposes whatever is still live and empties the list.
     */
    private List<WeakReference<Disposable>> disposables = com.google.common.collect.Lists.newArrayList();
    /**
     * The presenter; set by setPresenter and used by nearly every handler, so it must be set
     * before the view starts reporting events.
     */
    private ShotContract.ShotView shootingListener;
    /**
     * Starts empty, so onPreviewReady does nothing until setShotModes supplies records;
     * onGraphSelected indexes into it.
     */
    private List<ShotRecord> shotList = com.google.common.collect.Lists.newArrayList();
    /**
     * Chosen by onGraphSelected; onArPlanetShootClicked requires it to be non-null.
     */
    private ShotRecord currentShot;
    private ShotModeFragment modeFragment;
    private ShotToolbarMenuFragment toolbarMenu;
    private ShotGlassFragment glassFragment;
    private ShotStatusBarFragment statusBarFragment;
    private RTMPLiveFragment liveFragment;
    private ShotLiveInteractionFragment liveInteraction;
    private SettingsSetting settingsFragment;
    /**
     * Cached battery state; together with latestConfig it lets a mode change redraw the status bar
     * without waiting for new data.
     */
    private BatteryInfo latestStatus;
    private Callback latestConfig;
    /**
     * View position captured when an AR planet shot starts and restored in onStartPlayback before
     * the capture runs.
     */
    private IVEPosition lastPosition;
    private Animation exposureAnimation;
    /**
     * Set to LIVE_TARGET_FACEBOOK by onTargetChosen; onLiveBroadcastClicked checks it for null, so
     * ending a broadcast before a target was chosen throws.
     */
    private ShotSocialMediaAssociationFragment.LiveTarget liveTarget;
    /**
     * Stored by setUrl; setSession, setPhoto and setThumbnail pass it to the live fragment again
     * and fail with NullPointerException if it was never set.
     */
    private String rtmpUrl;
    /**
     * The live video handed to saveSession, given back to the presenter when the user ends the
     * broadcast.
     */
    private LiveVideo facebookLiveTarget;
    /**
     * Set by setAudience and cleared on logout.
     */
    private Author selectedAudience;

    /**
     * Android recreates fragments through a public no-argument constructor, so no state is passed
     * here; newInstance is the factory.
     */
    public ShotFragment() {
    }

    public static ShotFragment newInstance() {
        return new ShotFragment();
    }

    /**
     * Resets the toolbar to the fixed manual ISO and shutter values, clears scene mode and white
     * balance, then zeroes the EV slider through onPreview; used after mode switches, live start
     * and stop, failures and saves.
     */
    private void refreshToolbar() {
        toolbarMenu.applyManualSettings(this.manualIso, this.manualShutter);
        toolbarMenu.resetSceneMode();
        toolbarMenu.resetWhiteBalance();
        onPreview();
    }

    /**
     * Showing and hiding happen in one child transaction; refreshSocial runs before show so the
     * panel's social content is current when it appears, and animated=false is used on resume so
     * the panel hides instantly.
     */
    private void setSettingsVisible(boolean visible, boolean animated) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (animated) {
            transaction.setCustomAnimations(R.anim.slide_up_animation, R.anim.slide_down_animation);
        }
        if (visible) {
            this.settingsFragment.refreshSocial();
            transaction.show(checkNotNull(settingsFragment));
        } else {
            transaction.hide(checkNotNull(settingsFragment));
        }
        transaction.commit();
    }

    /**
     * Only toggles the EV seek bar inside the status bar, not the whole status bar; photo paths
     * hide it while capturing and the result paths show it again.
     */
    private void setStatusBarVisible(boolean visible) {
        this.statusBarFragment.setEvSeekBarVisible(visible);
    }

    /**
     * Hides the menu, puts the status bar and mode bar into their recording state and then tells
     * the presenter; onVideoStartClicked passes true and the resolution dialog's negative button
     * passes false.
     */
    private void startVideoRecording(boolean streaming) {
        this.toolbarMenu.setMenuVisibility(false, false, false);
        this.statusBarFragment.setShotMode(ShotContract.ShotMode.VIDEO_SHOOTING);
        this.modeFragment.startVideoRecording();
        this.shootingListener.setRecording(streaming);
    }

    /**
     * true moves every child into broadcasting state: settings slide away, toolbar, status bar and
     * interaction panel enter recording mode, and the mode bar starts the live layout. false
     * reverses those, clears the duration and returns the mode bar to the live settings screen.
     * Both end in refreshToolbar.
     */
    private void setLiveBroadcasting(boolean broadcasting) {
        if (broadcasting) {
            setSettingsVisible(false, true);
            this.toolbarMenu.setRecordingMode(true);
            this.statusBarFragment.setRecordingMode(true);
            this.liveInteraction.setRecordingMode(true);
            this.toolbarMenu.setMenuVisibility(false, false, false);
            this.statusBarFragment.setShotMode(ShotContract.ShotMode.LIVE_BROADCAST);
            this.modeFragment.startLiveBroadcast();
            setLiveInteractionVisible(true);
            refreshToolbar();
        } else {
            this.toolbarMenu.setRecordingMode(false);
            this.statusBarFragment.setRecordingMode(false);
            this.liveInteraction.setRecordingMode(false);
            setLiveInteractionVisible(false);
            Log.d(TAG, "onStopLiveStreaming: ");
            this.statusBarFragment.resetDurationDisplay();
            this.modeFragment.startLiveSetting();
            refreshToolbar();
        }
    }

    /**
     * reset clears the panel before it is shown, so figures from an earlier broadcast are not
     * displayed again.
     */
    private void setLiveInteractionVisible(boolean visible) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (visible) {
            this.liveInteraction.reset();
            transaction.show(checkNotNull(liveInteraction));
        } else {
            transaction.hide(checkNotNull(liveInteraction));
        }
        transaction.commit();
    }

    /**
     * Non-cancelable dialog whose OK button only closes it; the other storage and warning dialogs
     * below follow the same dismiss-then-build pattern.
     */
    @Override
    public void showStorageLocked() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new ThemedDialog.Builder(this.context)
                .setMessage(R.string.common_sd_read_only_message)
                .setCancelable(false)
                .setPositiveText(R.string.alert_dialog_ok)
                .setPositiveCallback(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                    }
                })
                .show();
    }

    @Override
    public void hideCountdown() {
        this.statusBarFragment.hideSelfieCountdown();
    }

    /**
     * Shows the white flash overlay and removes it 200 ms later through the inherited handler.
     */
    @Override
    public void playShutterAnimation() {
        mPhotoTakenFlash.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPhotoTakenFlash.setVisibility(View.GONE);
            }
        }, 200);
    }

    /**
     * Restores the EV bar hidden when the shot began and resets the toolbar before reporting the
     * failure, so the screen is usable again once the dialog closes.
     */
    @Override
    public void showPhotoFailed() {
        setStatusBarVisible(true);
        refreshToolbar();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new ThemedDialog.Builder(this.context)
                .setMessage(R.string.shot_photo_fail_message)
                .setCancelable(false)
                .setPositiveText(R.string.alert_dialog_ok)
                .setPositiveCallback(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                    }
                })
                .show();
    }

    @Override
    public void showFacebookError() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new ThemedDialog.Builder(this.context)
                .setMessage(R.string.alert_internet_disconnected)
                .setCancelable(false)
                .setPositiveText(R.string.alert_dialog_ok)
                .show();
    }

    /**
     * Forgets the chosen audience and reloads the settings panel's social content so it reflects
     * the logged-out state.
     */
    @Override
    public void onFacebookLoggedOut() {
        this.selectedAudience = null;
        this.settingsFragment.reloadSocial();
    }

    /**
     * The OK button drops the broadcasting UI via setLiveBroadcasting(false) and returns the mode
     * bar to the live settings screen.
     */
    @Override
    public void showLiveBroadcastFailed() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new ThemedDialog.Builder(this.context)
                .setMessage(R.string.shot_live_warn_live_fail)
                .setCancelable(false)
                .setPositiveText(R.string.alert_dialog_ok)
                .setPositiveCallback((dialog, which) -> {
                    setLiveBroadcasting(false);
                    ShotFragment.this.modeFragment.startLiveSetting();
                })
                .show();
    }

    /**
     * With at least one AR record loaded, selects index 0 both in the mode bar and on the preview
     * through onGraphSelected; an empty list leaves the preview unthemed.
     */
    @Override
    public void onPreviewReady() {
        Log.d(TAG, "showARMode: ");
        if (this.shotList.size() > 0) {
            this.modeFragment.selectGraphById(0);
            onGraphSelected(0);
        }
    }

    @Override
    public void onSnapshotStarted() {
        setStatusBarVisible(false);
    }

    /**
     * One-time hint: shown only while the preference flag is false, and pressing OK sets the flag
     * so later saves skip it.
     */
    public void showWideAngleSaveDialog() {
        if (!PreferencesHelper.getInstance().isShotWideAngleSaveHint()) {
            dialog = new ThemedDialog.Builder(this.context)
                    .setMessage(R.string.shot_mode_wide_angle_save_photo_message)
                    .setCancelable(false)
                    .setPositiveText(R.string.alert_dialog_ok)
                    .setPositiveCallback((dialog, which) -> PreferencesHelper.getInstance().setShotWideAngleSaveHint(true))
                    .show();
        }
    }

    /**
     * The screen opens in photo mode; the second argument is passed through to the mode bar's
     * selectMode.
     */
    @Override
    public void onFragmentViewReady() {
        this.modeFragment.selectMode(ShotContract.ShotMode.PHOTO_SHOOTING, true);
    }

    /**
     * Acts only in AR planet mode. The live fragment's current position is saved for
     * onStartPlayback, and currentShot is handed to the presenter, so a record must have been
     * selected through onGraphSelected first or checkNotNull throws.
     */
    @Override
    public void onArPlanetShootClicked() {
        switch (this.shootingMode) {
            case AR_PLANET_SHOOTING:
                Log.d(TAG, "onTakeARPhoto: ");
                toolbarMenu.setMenuVisibility(true, false, true);
                this.modeFragment.selectArPlanet(false);
                this.lastPosition = checkNotNull(liveFragment).getPosition();
                setStatusBarVisible(false);
                onPreview();
                this.shootingListener.setShotMode(checkNotNull(currentShot));
                break;
        }
    }

    /**
     * Hides the EV bar and puts menu and mode bar into photo state before the presenter takes the
     * picture; showPhotoFailed and setLastPhoto show the bar again.
     */
    @Override
    public void onPhotoClicked() {
        Log.d(TAG, "onTakePhoto: ");
        setStatusBarVisible(false);
        toolbarMenu.setMenuVisibility(true, false, true);
        this.modeFragment.selectPhotoMode();
        this.shootingListener.takePhoto();
    }

    /**
     * Like onPhotoClicked but also zeroes the EV slider and asks the presenter for the wide angle
     * capture path.
     */
    @Override
    public void onWideAnglePhotoClicked() {
        setStatusBarVisible(false);
        onPreview();
        toolbarMenu.setMenuVisibility(true, false, true);
        this.modeFragment.selectPhotoMode();
        this.shootingListener.takeWideAnglePhoto();
    }

    @Override
    public void onVideoStartClicked() {
        Log.d(TAG, "onStartVideoRecording: ");
        startVideoRecording(true);
    }

    /**
     * Puts status bar and mode bar back into idle video state before the presenter stops
     * recording.
     */
    @Override
    public void onVideoStopClicked() {
        Log.d(TAG, "onStopVideoRecording: ");
        this.statusBarFragment.setShotMode(ShotContract.ShotMode.VIDEO_SHOOTING);
        this.statusBarFragment.resetDurationDisplay();
        this.modeFragment.startVideo();
        this.shootingListener.stopVideoRecording();
    }

    /**
     * Opening and closing the settings panel are paired with the presenter's onOpen and onClose.
     */
    @Override
    public void onLiveSettingClicked() {
        Log.d(TAG, "onEnterLiveSettings: ");
        setSettingsVisible(true, true);
        this.shootingListener.onOpen();
    }

    @Override
    public void onClose() {
        setSettingsVisible(false, true);
        shootingListener.onClose();
    }

    /**
     * Leaves the broadcasting UI and stops the stream first; for a Facebook target the saved
     * LiveVideo then goes to the presenter, and other targets take no further step. A null
     * liveTarget throws.
     */
    @Override
    public void onLiveBroadcastClicked() {
        setLiveBroadcasting(false);
        this.liveFragment.stopLive();

        switch (checkNotNull(this.liveTarget)) {
            case LIVE_TARGET_FACEBOOK:
                this.shootingListener.showLiveView(this.facebookLiveTarget);
                break;
            default:
                break;
        }
        onPreview();
    }

    @Override
    public void onGraphDeselected() {
        this.liveFragment.disableArTheme();
    }

    /**
     * Outside AR planet mode a stamp update turns the glass overlay off; in AR mode the overlay
     * stays as it is.
     */
    @Override
    public void onStampUpdated() {
        switch (this.shootingMode) {
            case AR_PLANET_SHOOTING:
                break;

            default:
                setStampChecked(false);

                break;
        }
    }

    /**
     * After the live fragment gives up retrying, control goes back to the presenter through
     * onStart; individual retries are only logged.
     */
    @Override
    public void onRetryLimitReached() {
        Log.d(TAG, "onRTMPServerConnectionError: ");
        this.shootingListener.onStart();
    }

    @Override
    public void onRetry(int retriedCount) {
        Log.d(TAG, "onRTMPServerConnectionRestart: retry " + retriedCount);
    }

    /**
     * Maps the device orientation to both the touch grid rotation and the playback orientation;
     * ORIENTATION_90_NEGATIVE is treated exactly like 270, and any orientation not listed leaves
     * both unchanged.
     */
    @Override
    protected void onOrientationChanged(int angle, Orientation previous, Orientation current) {
        switch (current) {
            case ORIENTATION_0:
                this.rotation = GridTouchHandler.Rotation.ROTATION_0;
                this.liveFragment.setOrientation(IVEPlaybackFragment.Orientation.ORIENTATION_0);
                break;
            case ORIENTATION_90:
                this.rotation = GridTouchHandler.Rotation.ROTATION_90;
                this.liveFragment.setOrientation(IVEPlaybackFragment.Orientation.ORIENTATION_90);
                break;
            case ORIENTATION_270:
                this.rotation = GridTouchHandler.Rotation.ROTATION_270;
                this.liveFragment.setOrientation(IVEPlaybackFragment.Orientation.ORIENTATION_270);
                break;

            case ORIENTATION_90_NEGATIVE:
                this.rotation = GridTouchHandler.Rotation.ROTATION_270;
                this.liveFragment.setOrientation(IVEPlaybackFragment.Orientation.ORIENTATION_270);
                break;
        }
    }

    @Override
    public void setElapsed(long duration) {
        this.statusBarFragment.setVideoDuration(duration);
    }

    /**
     * Photo mode forwards the snapshot as the captured photo; AR planet mode pairs the glass
     * overlay's stamp bitmap with it for composing. Other modes ignore the bitmap, and a null
     * bitmap throws in the two handled modes.
     */
    @Override
    public void onSnapshotReady(Bitmap bitmap) {
        switch (shootingMode) {
            case PHOTO_SHOOTING:
                this.shootingListener.onPhotoCaptured(checkNotNull(bitmap));
                break;
            case AR_PLANET_SHOOTING:
                this.shootingListener.onImagesComposed(checkNotNull(glassFragment).createStampBitmap(), checkNotNull(bitmap));
                break;
        }
    }


    @Override
    public void setBattery(BatteryInfo status) {
        // Cached so onModeChanged and setShotType can redraw the status bar later.
        this.latestStatus = status;
        this.statusBarFragment.setBatteryInfo(this.latestStatus);
    }

    /**
     * Converts the camera's timer value into the toolbar's own enum; onSelfieTimerSelected does
     * the reverse mapping.
     */
    @Override
    public void setTimer(SelfieTimer selfieTimer) {
        switch (checkNotNull(selfieTimer)) {
            case SECOND_3:
                this.toolbarMenu.setSelfieTimer(ShotToolbarSelfieFragment.SelfieTimer.THREE);
                break;
            case SECOND_10:
                this.toolbarMenu.setSelfieTimer(ShotToolbarSelfieFragment.SelfieTimer.TEN);
                break;
            case NONE:
                this.toolbarMenu.setSelfieTimer(ShotToolbarSelfieFragment.SelfieTimer.DEFAULT);
                break;
        }
    }

    @Override
    public void setLayout(Callback config) {
        // Cached for later redraws; SD card status is drawn for the current shooting mode.
        this.latestConfig = config;
        statusBarFragment.setSdCardStatus(this.latestConfig, this.shootingMode);
    }

    @Override
    public void setLastPhoto(MediaFile mediaFile) {
        setStatusBarVisible(true);
    }

    @Override
    public void onViewModeChanged(IveNativeSdk.ViewMode viewMode) {
        this.liveFragment.setViewMode(viewMode);
    }

    /**
     * Passes the loaded groups page to the settings panel's addPrivacyObserver.
     */
    @Override
    public void setGroups(PagedResult<GroupItem> pagedResult) {
        this.settingsFragment.addPrivacyObserver(pagedResult);
    }

    /**
     * Enters the broadcasting UI, records Facebook as the target, then asks the presenter to
     * prepare the live session at the fixed R_960_WITH_MARKER quality; a null recipient throws.
     */
    @Override
    public void onTargetChosen(LiveVideo.LiveType liveType, PanoramaMedia panoramaMedia, SocialItem recipient) {
        setLiveBroadcasting(true);
        setRecordingMode(true);
        this.liveTarget = ShotSocialMediaAssociationFragment.LiveTarget.LIVE_TARGET_FACEBOOK;
        this.shootingListener.showLiveSettings(liveType, panoramaMedia, VideoService.VideoQuality.R_960_WITH_MARKER, checkNotNull(recipient));
    }

    @Override
    public void updateSession(LiveVideo video) {
        this.liveInteraction.updateStats(video);
    }

    /**
     * A wide angle target switches the preview to wide angle view before the Facebook stream
     * starts, so the stream starts from that view; the LiveVideo is kept for
     * onLiveBroadcastClicked.
     */
    @Override
    public void saveSession(LiveVideo live, File thumbnail) {
        Log.d(TAG, "connectToFacebookLiveServer: " + checkNotNull(live).getTitle());
        if (this.settingsFragment.getTargetType() == PanoramaMedia.Projection.WIDE_ANGLE) {
            this.liveFragment.setViewMode(IveNativeSdk.ViewMode.WIDE_ANGLE);
        }
        this.liveFragment.startFacebookLive(live.getTitle(), this.settingsFragment.getTargetType(), thumbnail);
        this.facebookLiveTarget = live;
    }

    /**
     * Three presenter requests are sent with null direction and paging info, one per target tab;
     * onPrivacyChosen later calls the same methods with DIRECTION_AFTER and the tab's paging info.
     */
    @Override
    public void setAudience(Author audience) {
        this.selectedAudience = audience;
        this.settingsFragment.onAudienceSelected(checkNotNull(audience));
        // The audience picker lists the user's groups, pages and events from their first page.
        this.shootingListener.showTarget(null, null);
        this.shootingListener.selectTarget(null, null);
        this.shootingListener.hideTarget(null, null);
    }

    /**
     * Each tab maps to one presenter call: GROUPS to showTarget, PAGES to selectTarget, EVENTS to
     * hideTarget, all paging forward.
     */
    @Override
    public void onPrivacyChosen(PrivacyFragment.Tab tab, PagingInfo pagingInfo) {
        switch (tab) {
            case GROUPS:
                this.shootingListener.showTarget(FacebookManager.PagingDirection.DIRECTION_AFTER, pagingInfo);
                break;
            case PAGES:
                this.shootingListener.selectTarget(FacebookManager.PagingDirection.DIRECTION_AFTER, pagingInfo);
                break;
            case EVENTS:
                this.shootingListener.hideTarget(FacebookManager.PagingDirection.DIRECTION_AFTER, pagingInfo);
                break;
        }
    }

    @Override
    public void onLiveStarted(RTMPLiveFragment.LiveType liveMode, PanoramaMedia.Projection recentProjection) {

    }

    /**
     * Leaving AR planet mode resets the toolbar, pauses the presenter's AR work and removes the AR
     * theme before the new mode is stored. Example: AR to PHOTO runs refreshToolbar, onPause and
     * disableArTheme, then the PHOTO branch restores ball view with touch off. Entering AR calls
     * the presenter's onResume, which pairs with that onPause.
     */
    @Override
    public void onModeChanged(ShotContract.ShotMode shootingMode) {
        Log.d(TAG, "onShootingModeChanged: " + shootingMode);
        if (this.shootingMode == ShotContract.ShotMode.AR_PLANET_SHOOTING && shootingMode != ShotContract.ShotMode.AR_PLANET_SHOOTING) {
            refreshToolbar();
            this.shootingListener.onPause();
            this.liveFragment.disableArTheme();
        }
        this.shootingMode = shootingMode;
        // The status bar is redrawn only after both battery and config have arrived at least once;
        // until then the setBattery and setLayout calls draw it.
        if (this.latestStatus != null & this.latestConfig != null) {
            statusBarFragment.setBatteryInfo(this.latestStatus);
            statusBarFragment.setSdCardStatus(this.latestConfig, this.shootingMode);
        }

        switch (this.shootingMode) {
            case PHOTO_SHOOTING:
                this.liveFragment.setTouchEnabled(false);
                this.liveFragment.setViewMode(IveNativeSdk.ViewMode.BALL);
                this.modeFragment.setViewMode(IveNativeSdk.ViewMode.BALL);
                this.statusBarFragment.resetDurationDisplay();
                this.toolbarMenu.setMenuVisibility(true, false, true);
                this.statusBarFragment.setSdCardVisible(false);
                this.glassFragment.setGlassEnabled(false);
                this.modeFragment.setProjectionSwitcherVisible(true);
                break;
            case VIDEO_SHOOTING:
                this.liveFragment.setTouchEnabled(false);
                this.liveFragment.setViewMode(IveNativeSdk.ViewMode.BALL);
                this.toolbarMenu.setMenuVisibility(false, false, true);
                this.statusBarFragment.setSdCardVisible(false);
                this.glassFragment.setGlassEnabled(false);
                this.modeFragment.setProjectionSwitcherVisible(false);
                break;
            // Live setting and live broadcast share one layout: ball view, no menu controls, SD
            // card status shown.
            case LIVE_BROADCAST_SETTING:
            case LIVE_BROADCAST:
                this.liveFragment.setTouchEnabled(false);
                this.liveFragment.setViewMode(IveNativeSdk.ViewMode.BALL);
                this.toolbarMenu.setMenuVisibility(false, false, true);
                this.statusBarFragment.setSdCardVisible(true);
                this.glassFragment.setGlassEnabled(false);
                this.modeFragment.setProjectionSwitcherVisible(false);
                break;
            // AR planet mode is the one case here that enables preview touch, so the user can move
            // the little planet view before shooting.
            case AR_PLANET_SHOOTING:
                this.liveFragment.applyZoomLimit(false);
                this.liveFragment.setTouchEnabled(true);
                this.liveFragment.setViewMode(IveNativeSdk.ViewMode.LITTLEPLANET);
                this.statusBarFragment.resetDurationDisplay();

                this.toolbarMenu.setMenuVisibility(true, false, true);
                this.statusBarFragment.setSdCardVisible(true);

                this.modeFragment.setProjectionSwitcherVisible(false);
                this.shootingListener.onResume();
                this.refreshToolbar();
                break;
        }
    }

    /**
     * Presenter-driven variant of onModeChanged that restores a known state, for example photo
     * mode on resume. For video and live broadcast, recording picks between the active layout and
     * the idle one; it does not change the live fragment's touch state.
     */
    @Override
    public void setShotType(ShotContract.ShotMode shootingMode, boolean recording) {
        this.shootingMode = shootingMode;
        if (this.latestStatus != null & this.latestConfig != null) {
            statusBarFragment.setBatteryInfo(this.latestStatus);
            statusBarFragment.setSdCardStatus(this.latestConfig, this.shootingMode);
        }
        this.glassFragment.setGlassEnabled(false);

        switch (shootingMode) {
            case PHOTO_SHOOTING:
                this.shootingMode = shootingMode;
                this.statusBarFragment.resetDurationDisplay();
                this.statusBarFragment.setSdCardVisible(false);
                this.toolbarMenu.setMenuVisibility(true, false, true);
                this.modeFragment.selectPhotoMode();
                this.liveFragment.setViewMode(IveNativeSdk.ViewMode.BALL);
                this.liveFragment.disableArTheme();
                break;
            case VIDEO_SHOOTING:
                this.shootingMode = shootingMode;
                if (recording) {
                    this.toolbarMenu.setMenuVisibility(false, false, false);
                    this.statusBarFragment.setShotMode(ShotContract.ShotMode.VIDEO_SHOOTING);
                    this.statusBarFragment.setSdCardVisible(false);
                    this.modeFragment.startVideoRecording();
                } else {
                    this.toolbarMenu.setMenuVisibility(false, false, true);
                    this.statusBarFragment.resetDurationDisplay();
                    this.statusBarFragment.setSdCardVisible(false);

                    this.modeFragment.startVideo();
                }
                this.liveFragment.setViewMode(IveNativeSdk.ViewMode.BALL);
                this.liveFragment.disableArTheme();
                break;
            case AR_PLANET_SHOOTING:
                this.shootingMode = shootingMode;
                this.statusBarFragment.resetDurationDisplay();
                this.statusBarFragment.setSdCardVisible(true);
                this.toolbarMenu.setMenuVisibility(true, false, true);
                break;
            case LIVE_BROADCAST:
                if (recording) {
                    this.toolbarMenu.setMenuVisibility(false, false, false);
                    this.statusBarFragment.setShotMode(ShotContract.ShotMode.LIVE_BROADCAST);
                    this.statusBarFragment.setSdCardVisible(true);
                    this.modeFragment.showLiveSettingMode();
                } else {
                    this.toolbarMenu.setMenuVisibility(false, false, true);
                    this.statusBarFragment.resetDurationDisplay();
                    this.statusBarFragment.setSdCardVisible(true);
                    this.modeFragment.startLiveSetting();
                    // An idle live broadcast state also clears recording mode and the broadcasting
                    // UI, so a stale broadcast layout cannot remain.
                    setRecordingMode(false);
                    setLiveBroadcasting(false);
                }
                this.liveFragment.setViewMode(IveNativeSdk.ViewMode.BALL);
                this.liveFragment.disableArTheme();
                break;
            // Live settings hide the whole menu and show the mode bar's settings layout.
            case LIVE_BROADCAST_SETTING:

                this.shootingMode = shootingMode;
                this.toolbarMenu.setMenuVisibility(false, false, false);
                this.modeFragment.showLiveSettingMode();
                break;

        }
    }

    @Override
    public void setPresenter(ShotContract.ShotView view) {
        this.shootingListener = checkNotNull(view);
    }

    /**
     * Maps the toolbar's ISO to the camera's IsoLevel, falling back to ISO 100, then clears the
     * scene mode selection since a manual value was chosen; a null value throws.
     */
    @Override
    public void onModeChanged(ShotToolbarManualFragment.IsoValue selected) {
        IsoLevel isoLevel = null;

        switch (checkNotNull(selected)) {
            case ISO_100:
                isoLevel = IsoLevel.ISO_100;
                break;
            case ISO_200:
                isoLevel = IsoLevel.ISO_200;

                break;
            case ISO_400:
                isoLevel = IsoLevel.ISO_400;
                break;
            case ISO_800:
                isoLevel = IsoLevel.ISO_800;

                break;
            case ISO_1600:
                isoLevel = IsoLevel.ISO_1600;

                break;
            case ISO_3200:
                isoLevel = IsoLevel.ISO_3200;

                break;
            default:
                isoLevel = IsoLevel.ISO_100;
                break;
        }

        if (isoLevel != null) {
            this.shootingListener.setIsoLevel(isoLevel);
        }
        this.toolbarMenu.resetSceneMode();
    }

    /**
     * Maps shutter fractions to the camera's millisecond constants, for example SHUTTER_1_30 gives
     * MILLISECOND_33 because 1/30 s is about 33 ms; anything unlisted sends DEFAULT. Like the ISO
     * handler it then clears the scene mode.
     */
    @Override
    public void onManualShutterSelected(ShotToolbarManualFragment.ShutterSpeed selected) {
        ShutterSpeed shutterSpeed = null;
        switch (selected) {
            case SHUTTER_1_1000:
                shutterSpeed = ShutterSpeed.MILLISECOND_1;
                break;
            case SHUTTER_1_500:
                shutterSpeed = ShutterSpeed.MILLISECOND_2;
                break;
            case SHUTTER_1_250:
                shutterSpeed = ShutterSpeed.MILLISECOND_4;
                break;
            case SHUTTER_1_125:
                shutterSpeed = ShutterSpeed.MILLISECOND_8;
                break;
            case SHUTTER_1_60:
                shutterSpeed = ShutterSpeed.MILLISECOND_16;
                break;
            case SHUTTER_1_30:
                shutterSpeed = ShutterSpeed.MILLISECOND_33;
                break;
            case SHUTTER_1_15:
                shutterSpeed = ShutterSpeed.MILLISECOND_66;
                break;
            case SHUTTER_1_8:
                shutterSpeed = ShutterSpeed.MILLISECOND_125;
                break;
            case SHUTTER_1_4:
                shutterSpeed = ShutterSpeed.MILLISECOND_250;
                break;
            case SHUTTER_1_2:
                shutterSpeed = ShutterSpeed.MILLISECOND_500;
                break;
            case SHUTTER_1:
                shutterSpeed = ShutterSpeed.SECOND_1;
                break;
            case SHUTTER_2:
                shutterSpeed = ShutterSpeed.SECOND_2;
                break;
            case SHUTTER_3:
                shutterSpeed = ShutterSpeed.SECOND_3;
                break;
            case SHUTTER_4:
                shutterSpeed = ShutterSpeed.SECOND_4;
                break;
            case SHUTTER_5:
                shutterSpeed = ShutterSpeed.SECOND_5;
                break;
            default:
                shutterSpeed = ShutterSpeed.DEFAULT;
                break;
        }

        if (shutterSpeed != null) {
            this.shootingListener.setShutterSpeed(shutterSpeed);
        }
        this.toolbarMenu.resetSceneMode();
    }

    /**
     * Sends the scene mode and then puts the manual controls back to ISO 100 and 1/30 s, so in the
     * toolbar a scene mode and manual values replace each other.
     */
    @Override
    public void onSceneModeSelected(ShotToolbarSceneModeFragment.SceneMode selected) {
        LiveStatus camLiveStatus = null;
        switch (checkNotNull(selected)) {

            case AUTO:
                camLiveStatus = LiveStatus.AUTO;
                break;

            case NIGHT:
                camLiveStatus = LiveStatus.NIGHT;

                break;

            case PORTRAIT:
                camLiveStatus = LiveStatus.PORTRAIT;

                break;
            case OUTDOOR:
                camLiveStatus = LiveStatus.OUTDOOR;

                break;
            case INDOOR:
                camLiveStatus = LiveStatus.INDOOR;
                break;
        }

        if (camLiveStatus != null) {
            this.shootingListener.setSceneMode(camLiveStatus);
        }
        this.toolbarMenu.applyManualSettings(this.manualIso, this.manualShutter);
    }

    /**
     * Reverse of setTimer: toolbar choice to camera timer; a null value throws.
     */
    @Override
    public void onSelfieTimerSelected(ShotToolbarSelfieFragment.SelfieTimer selfieTimer) {
        SelfieTimer timer = null;
        switch (checkNotNull(selfieTimer)) {
            case DEFAULT:
                timer = SelfieTimer.NONE;
                break;
            case THREE:
                timer = SelfieTimer.SECOND_3;
                break;
            case TEN:
                timer = SelfieTimer.SECOND_10;
                break;
        }

        if (timer != null) {
            this.shootingListener.setSelfieTimer(timer);
        }
    }

    /**
     * One-to-one mapping of toolbar white balance to the camera's WhiteBalance; a null value
     * throws.
     */
    @Override
    public void onWhiteBalanceSelected(ShotToolbarWhiteBalanceFragment.WhiteBalanceMode selected) {
        WhiteBalance whiteBalance = null;
        switch (checkNotNull(selected)) {
            case AUTO:
                whiteBalance = WhiteBalance.AUTO;
                break;
            case TUNGSTEN_BULB:
                whiteBalance = WhiteBalance.TUNGSTEN_BULB;

                break;
            case WHITE_FLUORESCENT:
                whiteBalance = WhiteBalance.WHITE_FLUORESCENT;

                break;

            case DAYLIGHT:
                whiteBalance = WhiteBalance.DAYLIGHT;

                break;
            case CLOUDY:
                whiteBalance = WhiteBalance.CLOUDY;

                break;
            case SHADE:
                whiteBalance = WhiteBalance.SHADE;

                break;
        }
        if (whiteBalance != null) {
            this.shootingListener.setWhiteBalance(whiteBalance);
        }
    }

    /**
     * Shows the EV bar again, then runs a chain that first disables the live fragment's controls
     * and afterwards, on the main thread, hands it a media entry for the new file marked not
     * local, not available and checked.
     */
    @Override
    public void setFile(final File file) {
        setStatusBarVisible(true);
        Log.d(ShotFragment.TAG, "showWideAngleImageTaken: " + file.getPath());
        Completable.complete().subscribeOn(AndroidSchedulers.mainThread());
        Completable.create(emitter -> {
            liveFragment.disableControls();
            emitter.onComplete();
        }).observeOn(AndroidSchedulers.mainThread()).andThen(new Completable() {
            @Override
            protected void subscribeActual(CompletableObserver observer) {
                PiSoloMediaFile media = new PiSoloMediaFile(file.getName(), MediaType.PHOTO);
                media.setLocal(false);
                media.setAvailable(false);
                media.setChecked(true);
                media.setLocalFile(file);
                checkNotNull(liveFragment).setMediaFile(media);
                observer.onComplete();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new CompletableObserver() {
            @Override
            public void onComplete() {
                Log.d(TAG, "onComplete: ");
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e(TAG, "onError: ", throwable);

            }

            @Override
            public void onSubscribe(Disposable d) {
                // Tracked weakly so onDestroyView can dispose the chain if the view goes away
                // first.
                disposables.add(new WeakReference(d));
            }
        });
    }

    /**
     * Clears the mode bar's stamp and shows a short toast whatever the error type.
     */
    @Override
    public void onFatalError(Throwable throwable) {
        checkNotNull(modeFragment).resetStamp();
        if (throwable instanceof QuotaException) {
            Toast.makeText(this.context, getResources().getString(R.string.shot_mode_ar_fail_to_get_location), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this.context, getResources().getString(R.string.shot_mode_ar_fail_to_get_location), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces the AR record list and gives it to the mode bar; a null list throws.
     */
    @Override
    public void setShotModes(List<ShotRecord> shotRecords) {
        this.shotList = shotRecords;
        this.modeFragment.setArGraphs(checkNotNull(shotList));
    }

    /**
     * A non-null text replaces the title with animation; null falls back to the inherited default
     * loading display.
     */
    @Override
    public void showLoading(@Nullable String loadingText) {
        if (loadingText != null) {
            super.setTitleAnimated(loadingText, true);

        } else {
            super.showDefaultLoading();
        }
    }

    /**
     * The first received frame moves the presenter's connection state to FIRST_FRAME_RECEIVED;
     * onStreamStopped sets UNABLE_TO_CONNECT.
     */
    @Override
    public void onStreamReady() {
        Log.i(TAG, "onRTMPReceiveFirstFrame: starting play preview stream");
        this.shootingListener.setConnectionState(ShotContract.LiveConnectionState.FIRST_FRAME_RECEIVED);
    }


    @Override
    public void onSeek(int seekBarProgress) {

    }

    @Override
    public void setDuration(long duration) {
        this.statusBarFragment.setLiveDuration(duration);
    }

    @Override
    public void setEvents(PagedResult<EventItem> pagedResult) {
        this.settingsFragment.addSocialObserver(pagedResult);
    }

    /**
     * Shows the session summary in the settings panel, opens it and gives the live fragment the
     * stored RTMP URL again, so setUrl must have run before.
     */
    @Override
    public void setSession(LiveVideo video) {
        this.settingsFragment.showSummary(checkNotNull(video));
        this.setSettingsVisible(true, true);
        checkNotNull(liveFragment).setRtmpUrl(checkNotNull(rtmpUrl));
    }

    /**
     * The chain runs at subscription with no scheduler. On completion the toolbar is reset, a
     * saved toast shown and an event naming this class posted on the default EventBus;
     * applyZoomLimit(false) runs in doFinally, on completion or error.
     */
    @Override
    public void setPhoto(final File file) {
        Completable.create(emitter -> {
            checkNotNull(liveFragment).setRtmpUrl(checkNotNull(rtmpUrl));
            emitter.onComplete();
        }).doFinally(new Action() {
            @Override
            public void run() throws Exception {
                liveFragment.applyZoomLimit(false);
            }
        }).subscribe(new CompletableObserver() {
            @Override
            public void onComplete() {
                refreshToolbar();
                Toast.makeText(ShotFragment.this.context, getResources()
                        .getString(R.string.shot_mode_ar_save_photo_message), Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(new ClassNameHolderSubclass(ShotFragment.class));
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e(TAG, "onError: ", throwable);
            }

            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(new WeakReference(d));
            }
        });
    }

    /**
     * The URL goes to the live fragment and is stored for later calls; a null URL throws before
     * either happens.
     */
    @Override
    public void setUrl(String url) {
        Log.d(TAG, "connectToRTMPServer: " + url);
        checkNotNull(liveFragment).setRtmpUrl(checkNotNull(url));
        this.rtmpUrl = url;
    }

    /**
     * The stamp is reset for every error; a MediaException additionally shows a dialog whose
     * positive button opens this app's system details screen, and other error types show nothing.
     */
    @Override
    public void onRecoverableError(Throwable throwable) {
        checkNotNull(modeFragment).resetStamp();

        if (throwable instanceof MediaException) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            dialog = new ThemedDialog.Builder(this.context)
                    .setMessage(R.string.shot_mode_ar_grant_location_access)
                    .setCancelable(true)
                    .setPositiveText(R.string.settings)
                    .setNegativeText(R.string.alert_dialog_ok)
                    .setPositiveCallback(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            Intent intent = new Intent();
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                            intent.setData(uri);
                            context.startActivity(intent);
                        }
                    })
                    .setNegativeCallback(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        }
                    })
                    .show();
        } else if (throwable instanceof DownloadException) {

        }
    }

    /**
     * true makes the touch-consuming overlay visible and false removes it.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            mTouchEventsBlockLayout.setVisibility(View.VISIBLE);
        } else {
            mTouchEventsBlockLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the flag through to the live fragment's setScreenFrozen.
     */
    @Override
    public void setPreviewBlocked(boolean isPublic) {
        this.liveFragment.setScreenFrozen(isPublic);
    }

    @Override
    public void onStreamStopped() {
        Log.i(TAG, "onRTMPNoInternetConnection: please make sure internet connection is available!");
        this.shootingListener.setConnectionState(ShotContract.LiveConnectionState.UNABLE_TO_CONNECT);
    }

    /**
     * Forwards the EV slider progress to the presenter's setTimer.
     */
    @Override
    public void onEvChanged(int evProgress) {
        this.shootingListener.setTimer(evProgress);
    }

    @Override
    public void onMediaFailed(PiSoloMediaFile media) {
    }

    /**
     * Passes the loaded pages page to the settings panel's removePrivacyObserver.
     */
    @Override
    public void setPages(PagedResult<PageItem> pagedResult2) {
        this.settingsFragment.removePrivacyObserver(pagedResult2);
    }


    /**
     * Tells the presenter the live view is gone and closes the settings panel; a null video
     * throws.
     */
    @Override
    public void onLiveDismiss(LiveVideo liveVideo) {
        this.shootingListener.hideLiveView(checkNotNull(liveVideo));
        this.setSettingsVisible(false, true);
    }

    /**
     * Wide angle save path, built like setPhoto but with an empty doFinally. On completion it
     * shows the one-time hint, resets the toolbar, shows a toast and posts the same EventBus
     * event.
     */
    @Override
    public void setThumbnail(final File file) {
        Completable.create(emitter -> {
            checkNotNull(liveFragment).setRtmpUrl(checkNotNull(rtmpUrl));
            emitter.onComplete();
        }).doFinally(new Action() {
            @Override
            public void run() throws Exception {
            }
        }).subscribe(new CompletableObserver() {
            @Override
            public void onComplete() {
                showWideAngleSaveDialog();
                refreshToolbar();
                Toast.makeText(ShotFragment.this.context, getResources()
                        .getString(R.string.shot_mode_wide_angle_save_photo_message), Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(new ClassNameHolderSubclass(ShotFragment.class));

            }

            @Override
            public void onError(Throwable throwable) {
                Log.e(TAG, "onError: ", throwable);
            }

            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(new WeakReference(d));
            }
        });
    }

    /**
     * The text goes to the status bar as the selfie countdown; hideCountdown removes it.
     */
    @Override
    public void setDescription(String description) {
        this.statusBarFragment.showSelfieCountdown(description);
    }

    @Override
    public void onCalibrationChanged(boolean calibrated) {
        // Forwards the calibration flag to the live fragment's setStabilizedEnabled2.
        this.liveFragment.setStabilizedEnabled2(calibrated);
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
    }

    /**
     * Loading appears on subscribe and currentShot is chosen and its AR theme applied at once;
     * completion is then delayed one second and hideLoading runs in doFinally. An index outside
     * shotList makes get throw, which reaches onError and is logged.
     */
    @Override
    public void onGraphSelected(final int index) {

        Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                currentShot = checkNotNull(shotList).get(index);
                liveFragment.applyArTheme(currentShot);
                emitter.onComplete();
            }
        })
                .delay(1L, TimeUnit.SECONDS)
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        showDefaultLoading();
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        hideLoading();
                    }
                })
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable throwable) {

                        Log.e(TAG, "onError: ", throwable);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(new WeakReference(d));
                    }
                });

    }

    @Override
    public void onLiveStopped() {

    }

    /**
     * Turns the glass overlay on or off; onStampUpdated calls it with false outside AR mode.
     */
    @Override
    public void setStampChecked(boolean isChecked) {
        this.glassFragment.setGlassEnabled(isChecked);
    }

    @Override
    public void onLiveStopping() {

    }

    /**
     * The OK button runs the activity's back action to leave the screen.
     */
    @Override
    public void onCameraInitFailed() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new ThemedDialog.Builder(this.context)
                .setMessage("Can't connect with Pi SOLO.")
                .setCancelable(false)
                .setPositiveText(R.string.alert_dialog_ok)
                .setPositiveCallback(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        ShotFragment.this.getActivity().onBackPressed();
                    }
                })
                .show();
    }

    @Override
    public void onRecordingStarted() {

    }

    /**
     * Zeroes the EV slider; refreshToolbar and several photo paths call it.
     */
    @Override
    public void onPreview() {
        this.statusBarFragment.setEvProgress(0);

    }

    /**
     * Puts the manual controls back to ISO 100 and 1/30 s and shows the menu in its photo layout.
     */
    @Override
    public void onSettingsReset() {
        this.toolbarMenu.applyManualSettings(ShotToolbarManualFragment.IsoValue.ISO_100, ShotToolbarManualFragment.ShutterSpeed.SHUTTER_1_30);
        this.toolbarMenu.setMenuVisibility(true, false, true);
    }

    @Override
    public void onInitializing() {

    }

    /**
     * Returns the UI to idle video and reruns onModeChanged with VIDEO_SHOOTING so toolbar, status
     * bar and preview are set up for that mode again.
     */
    @Override
    public void onRecordingStopped() {
        this.statusBarFragment.resetDurationDisplay();
        this.modeFragment.startVideo();
        onModeChanged(ShotContract.ShotMode.VIDEO_SHOOTING);
    }

    /**
     * OK asks the presenter to switch to the 1440 resolution; Cancel starts recording anyway with
     * streaming set to false.
     */
    @Override
    public void showResolutionUnsupported() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new ThemedDialog.Builder(this.context)
                .setMessage(R.string.alert_not_supported_video_playback_resolution_change_to_1440)
                .setCancelable(false)
                .setPositiveText(R.string.alert_dialog_ok)
                .setNegativeText(R.string.alert_dialog_cancel)
                .setPositiveCallback(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        shootingListener.setVideoResolution(CameraApi.DeviceFirmware.RESOLUTION_1440);
                    }
                })
                .setNegativeCallback(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        startVideoRecording(false);
                    }
                })
                .show();
    }

    @Override
    public void showBatteryLow() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new ThemedDialog.Builder(this.context)
                .setMessage(context.getResources().getString(R.string.alert_low_battery_disable_recording))
                .setCancelable(false)
                .setPositiveText(R.string.alert_dialog_ok)
                .show();
    }

    @Override
    public void showBatteryEmpty() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new ThemedDialog.Builder(this.context)
                .setMessage(context.getResources().getString(R.string.shot_low_battery_disable_take_photo))
                .setCancelable(false)
                .setPositiveText(R.string.alert_dialog_ok)
                .show();
    }

    /**
     * One child transaction adds all seven children; status bar and toolbar menu share the same
     * placeholder, and settings starts hidden. Fields are assigned at once while commit runs
     * later, so the children's own views may not exist yet when this method returns.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shot_frag, container, false);
        unbinder = ButterKnife.bind(this, view);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        this.liveFragment = RTMPLiveFragment.createInstance(new IVESurfaceView(this.context));
        transaction.add(R.id.mIVEPlaybackFragmentPlaceHolder, this.liveFragment);
        transaction.addToBackStack("A");
        this.statusBarFragment = ShotStatusBarFragment.newInstance();
        transaction.add(R.id.mShotToolbarMenuFragmentPlaceHolder, this.statusBarFragment);
        transaction.addToBackStack("B");
        this.glassFragment = ShotGlassFragment.newInstance();
        transaction.add(R.id.mShotGlassFragmentPlaceHolder, this.glassFragment);
        transaction.addToBackStack("C");


        this.toolbarMenu = new ShotToolbarMenuFragment();
        transaction.add(R.id.mShotToolbarMenuFragmentPlaceHolder, this.toolbarMenu);
        transaction.addToBackStack("D");
        this.modeFragment = new ShotModeFragment();
        transaction.add(R.id.mShotMenuFragmentPlaceHolder, this.modeFragment);
        transaction.addToBackStack("E");
        this.liveInteraction = ShotLiveInteractionFragment.newInstance();
        transaction.add(R.id.mShotLiveInteractionFragmentPlaceHolder, this.liveInteraction);
        transaction.addToBackStack("F");
        this.settingsFragment = SettingsSetting.newInstance();
        transaction.add(R.id.mShotLiveSettingsFragmentPlaceHolder, this.settingsFragment);
        transaction.addToBackStack("G");
        transaction.hide(this.settingsFragment);
        transaction.commit();

        return view;
    }

    /**
     * Dialog and subscriptions are cleaned up before unbinding; the loop walks a copy so removing
     * entries from disposables inside it cannot break the iteration.
     */
    @Override
    public void onDestroyView() {
        setKeepScreenOn(false);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        for (WeakReference<Disposable> ref : new CopyOnWriteArrayList<>(disposables)) {
            Disposable disposable = ref.get();
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
            disposables.remove(ref);
        }
        unbinder.unbind();

        super.onDestroyView();
    }

    /**
     * The presenter unsubscribes whenever the fragment pauses, matching the refresh in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.shootingListener.unsubscribe();
    }

    /**
     * Without the RECORD_AUDIO permission nothing is refreshed. With it, the presenter refreshes,
     * settings close without animation and the UI returns to idle photo mode.
     */
    @Override
    public void onResume() {
        super.onResume();

        com.runtime.permissions.PermissionChecker permissionChecker = new com.runtime.permissions.PermissionChecker(getActivity());
        if (permissionChecker.isGranted(Manifest.permission.RECORD_AUDIO)) {
            this.shootingListener.refresh();
            setSettingsVisible(false, false);
            setShotType(ShotContract.ShotMode.PHOTO_SHOOTING, false);
        }
    }

    /**
     * Keeps the screen on until onDestroyView, hides the interaction panel, loads the metering
     * marker animation and wires the overlay and the preview touch handler.
     */
    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        setKeepScreenOn(true);
        setLiveInteractionVisible(false);
        this.exposureAnimation = AnimationUtils.loadAnimation(this.context, R.anim.anim_transparent);

        mTouchEventsBlockLayout.setVisibility(View.GONE);
        mTouchEventsBlockLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mTouchEventsBlockLayout.getVisibility() == View.VISIBLE) {
                    Log.v(TAG, "Touch events is eaten by : TouchEventsBlockLayout");
                }
                return true;
            }
        });
        // Taps meter exposure only in photo or video mode outside wide angle view, and only when
        // findValue gives a value above 0. The marker is centered on the tap: a 60 px wide marker
        // tapped at x 300 gets setX 270. It is marked selected after 400 ms and hidden after 800
        // ms.
        liveFragment.setTouchListener(new GridTouchHandler() {
            @Override
            public void onCellTouched(GridPoint point, float x, float y) {
                switch (shootingMode) {
                    case PHOTO_SHOOTING:
                    case VIDEO_SHOOTING:
                        if (modeFragment.getViewMode() != IveNativeSdk.ViewMode.WIDE_ANGLE) {
                            int timerValue = findValue(rotation, point);
                            if (timerValue > 0) {
                                shootingListener.setExposureAreaMetering(timerValue);
                                mExposureAreaMeteringFocused.clearAnimation();
                                mExposureAreaMeteringFocused.setSelected(false);

                                mExposureAreaMeteringFocused.setX(x - mExposureAreaMeteringFocused.getWidth() / 2);
                                mExposureAreaMeteringFocused.setY(y - mExposureAreaMeteringFocused.getHeight() / 2);
                                mExposureAreaMeteringFocused.setVisibility(View.VISIBLE);
                                mExposureAreaMeteringFocused.startAnimation(exposureAnimation);
                                mExposureAreaMeteringFocused.postOnAnimationDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mExposureAreaMeteringFocused.setSelected(true);
                                    }
                                }, 400);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mExposureAreaMeteringFocused.setVisibility(View.GONE);
                                    }
                                }, 800);
                                return;
                            }
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }

            // A right swipe moves to the mode bar's previous mode when it differs from the current
            // one.
            @Override
            public boolean onSwipeRight() {
                if (shootingMode != modeFragment.getPreviousMode(shootingMode)) {
                    modeFragment.selectMode(modeFragment.getPreviousMode(shootingMode), true);
                }
                return super.onSwipeRight();
            }

            // Left swipes are ignored in AR planet mode; elsewhere they move to the next mode when
            // it differs.
            @Override
            public boolean onSwipeLeft() {
                switch (shootingMode) {
                    case AR_PLANET_SHOOTING:
                        break;
                    default:
                        if (shootingMode != modeFragment.getNextMode(shootingMode)) {
                            modeFragment.selectMode(modeFragment.getNextMode(shootingMode), true);
                            break;
                        }
                        break;
                }
                return super.onSwipeLeft();
            }
        });
    }

    @Override
    public void showBatteryLowStopped() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new ThemedDialog.Builder(this.context)
                .setMessage(context.getResources().getString(R.string.alert_low_battery_disable_recording))
                .setCancelable(false)
                .setPositiveText(R.string.alert_dialog_ok)
                .show();
    }

    @Override
    public void showTemperatureWarning() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new ThemedDialog.Builder(this.context)
                .setMessage(R.string.shot_warn_camera_overheated_message)
                .setCancelable(false)
                .setPositiveText(R.string.alert_dialog_ok)
                .show();
    }

    /**
     * Photo mode in wide angle view captures one second after playback starts; AR planet mode
     * restores the saved position and captures after 3000 ms. Every other mode and view takes no
     * action.
     */
    @Override
    public void onStartPlayback() {
        switch (this.shootingMode) {
            case PHOTO_SHOOTING:
                switch (this.modeFragment.getViewMode()) {
                    case WIDE_ANGLE:
                        Completable.complete().delay(1L, TimeUnit.SECONDS).andThen(new Completable() {
                            @Override
                            protected void subscribeActual(CompletableObserver observer) {
                                checkNotNull(liveFragment).captureWideAngle();
                                observer.onComplete();
                            }
                        }).subscribe(new CompletableObserver() {
                            @Override
                            public void onComplete() {

                            }

                            @Override
                            public void onError(Throwable throwable) {
                                Log.e(TAG, "onError: ", throwable);
                            }

                            @Override
                            public void onSubscribe(Disposable d) {
                                disposables.add(new WeakReference(d));
                            }
                        });
                        return;
                    default:
                        return;
                }
            case AR_PLANET_SHOOTING:
                this.liveFragment.setPosition(this.lastPosition);
                Completable.complete().delay(3000L, TimeUnit.MILLISECONDS).andThen(new Completable() {
                    @Override
                    protected void subscribeActual(CompletableObserver observer) {
                        checkNotNull(liveFragment).captureWideAngle();
                        observer.onComplete();
                    }
                }).subscribe(new CompletableObserver() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Log.e(TAG, "onError: ", throwable);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(new WeakReference(d));
                    }
                });
                break;

        }

    }

    @Override
    public void onPlaybackStopped() {

    }

    @Override
    public void onPlaybackStarted() {

    }

    @Override
    public void onPlaybackPaused() {

    }

    @Override
    public void onPlaybackCompleted() {

    }

    /**
     * Unlike showTemperatureWarning, which shows the same message, the OK button here finishes the
     * activity.
     */
    @Override
    public void showOverheat() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new ThemedDialog.Builder(this.context)
                .setMessage(R.string.shot_warn_camera_overheated_message)
                .setCancelable(false)
                .setPositiveText(R.string.alert_dialog_ok)
                .setPositiveCallback((dialog, action) -> ShotFragment.this.getActivity().finish())
                .show();
    }

    @Override
    public void showStorageDisconnected() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new ThemedDialog.Builder(this.context)
                .setMessage(R.string.alert_no_sd_card_inserted)
                .setCancelable(false)
                .setPositiveText(R.string.alert_dialog_ok)
                .setPositiveCallback(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {

                    }
                })
                .show();
    }

    @Override
    public void showStorageFull() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new ThemedDialog.Builder(this.context)
                .setMessage(R.string.common_sd_full_message)
                .setCancelable(false)
                .setPositiveText(R.string.alert_dialog_ok)
                .setPositiveCallback(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                    }
                })
                .show();
    }

    /**
     * OK asks the presenter to format the SD card; Cancel has no callback and only closes the
     * dialog.
     */
    @Override
    public void showStorageMissing() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new ThemedDialog.Builder(this.context)
                .setMessage(R.string.alert_unsupported_sd_card_format_message)
                .setCancelable(false)
                .setPositiveText(R.string.alert_dialog_ok)
                .setNegativeText(R.string.alert_dialog_cancel)
                .setPositiveCallback(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        shootingListener.onFormatSdCard();
                    }
                })
                .show();
    }

    /**
     * The camera's own shutter button acts like the shoot button of the mode bar.
     */
    public void onShootingButtonPressed() {
        // The mode bar's own shooting button is passed in, so the mode bar handles it like a tap
        // on that button; modeFragment is set in onCreateView, so this must not run before the
        // view exists.
        modeFragment.onShootingClicked(modeFragment.mShootingButton);
    }

}
