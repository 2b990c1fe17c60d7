/*
 * Plays a media file inside a surface view that is handed in through newInstance, and shows a seek
 * bar and play/pause toggle for videos. setMediaFile checks the file's media type: a video gets a
 * new MediaPlayerExtendedPlayer with this fragment as its controller listener, and a photo reuses
 * or creates a PhotoIVEPlayer. Player and surface events come back through the listener methods
 * and are passed on to the parent fragment, which must implement PlaybackCallback. While a video
 * plays, a self-reposting runnable on handler2 reads the position once a second to move the seek
 * bar and update the elapsed time. The view must exist before setMediaFile, because it updates the
 * bound controls.
 */
package com.taltario.pi.solo.camera.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.base.Preconditions;
import com.taltario.ive.sdk.IVEPosition;
import com.taltario.ive.sdk.IveNativeSdk;
import com.taltario.ive.view.IVEPlayer;
import com.taltario.ive.view.IVESurfaceView;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.analytics.AnalyticsLogger;
import com.taltario.pi.solo.camera.common.model.ThemeConfig;
import com.taltario.pi.solo.camera.common.widget.ThemedDialog;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;
import com.taltario.pi.solo.camera.player.MediaPlayerExtendedPlayer;
import com.taltario.pi.solo.camera.player.PhotoIVEPlayer;
import com.taltario.pi.solo.camera.player.VideoController;
import com.taltario.pi.solo.camera.player.VideoControllerListener;
import com.taltario.pi.solo.camera.shot.ShotRecord;
import com.taltario.pi.solo.camera.util.VideoMetadataHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class IVEPlaybackFragment extends BaseFragment implements IVESurfaceView.IVEProcessResultListener, VideoControllerListener {
    private static final String TAG = IVEPlaybackFragment.class.getName();
    @BindView(R.id.surface_container)
    FrameLayout mSurfaceViewLayout;
    @BindView(R.id.time_current)
    TextView mElapseText;
    @BindView(R.id.player_control_container)
    RelativeLayout mControllerContainer;
    @BindView(R.id.video_duration)
    TextView mDurationText;
    @BindView(R.id.progress)
    SeekBar mSeekBar;
    @BindView(R.id.view_video_controller)
    LinearLayout mVideoControllerBar;
    @BindView(R.id.view_video_controller_space)
    LinearLayout mControllerViewSpacing;
    @BindView(R.id.video_control_pause)
    ToggleButton mVideoControlButton;
    protected PiSoloMediaFile mediaFile;
    protected IVEPlayer player;
    protected IVESurfaceView surfaceView;
    /**
     * Captured in onAttach and used later to build players, toasts and dialogs.
     */
    protected Context context2;
    protected boolean stabilizedEnabled = false;
    /**
     * Created on the thread that constructs the fragment; it carries the progress polling and the
     * delayed control reset after playback errors.
     */
    protected Handler handler2 = new Handler();
    protected PlaybackCallback playbackCallback;
    protected View.OnTouchListener touchListener;
    private MaterialDialog errorDialog;
    private boolean sensorEnabled = true;
    private boolean vrModeEnabled = false;
    private boolean lockModeEnabled = true;
    /**
     * How many invalid input frames are tolerated before the media is reported as failed. It is
     * reset to 0 for every new file and raised to 5 for videos.
     */
    private int retryCount = 0;
    private boolean muteErrors;
    private int zoomMin = 78;
    private int zoomMax = 180;
    /**
     * Kept even when no player exists, so onReadyToPlay can apply the volume to a player created
     * later.
     */
    private float volumeLeft = 100F;
    private float volumeRight = 100F;
    /**
     * Controls whether setMediaFile re-enables the controls and whether a playback error disables
     * them again after a delay.
     */
    private boolean resetOnComplete = true;
    private Unbinder unbinder;
    /**
     * Reposts itself every 1000 ms whether or not a video player is present, so it runs until
     * removeCallbacks drops it. It is started from onResume and playVideo and stopped on pause,
     * completion, release and view destruction.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (player != null && player instanceof VideoController) {
                int position = ((VideoController) player).getCurrentPosition();
                updateProgress(position);
            }
            handler2.postDelayed(this, 1000);
        }
    };

    /**
     * This is the only place surfaceView is assigned, and checkNotNull throws on null. A fragment
     * created through the default constructor has no surface, so its onCreateView throws.
     */
    public static IVEPlaybackFragment newInstance(IVESurfaceView surfaceView) {
        IVEPlaybackFragment fragment = new IVEPlaybackFragment();
        fragment.surfaceView = Preconditions.checkNotNull(surfaceView);
        return fragment;
    }

    /**
     * Turns a failed cast into a ClassCastException that names the fragment. A null parent casts
     * without error and leaves playbackCallback null, so the later checkNotNull calls on it throw.
     */
    private void attachCallback(Fragment fragment) {
        try {
            playbackCallback = (PlaybackCallback) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString() + " must implement OnIVEPlaybackListener!");
        }
    }

    /**
     * Ignored unless a video player is loaded; the UI and callback are updated at once instead of
     * waiting for the next one-second tick.
     */
    public void seekTo2(int bar) {
        if (player != null && player instanceof VideoController) {
            ((VideoController) player).seekTo(bar);
            updateProgress(bar);
        }
    }

    /**
     * The values are stored before the player check, so a volume set before a video loads still
     * takes effect once the player is ready.
     */
    public void setVolume2(float right, float left) {
        volumeLeft = left;
        volumeRight = right;
        if (player != null && player instanceof VideoController) {
            ((VideoController) player).setVolume(left, right);
        }
    }

    /**
     * Each of these setters records the flag and pushes it to the surface straight away;
     * onCreateView pushes the recorded flags again when the view is rebuilt.
     */
    public void setSensorEnabled(boolean t) {
        sensorEnabled = t;
        surfaceView.setSensorEnabled(t);
    }

    public void setStabilizedEnabled2(boolean t) {
        stabilizedEnabled = t;
        surfaceView.setStabilizedEnabled(t);
    }

    public void setLockModeEnabled(boolean t) {
        lockModeEnabled = t;
        surfaceView.setLockModeEnabled(t);
    }

    public void setPosition(IVEPosition position) {
        Log.d(TAG, "setPosition: " + position);
        surfaceView.setCurrentPosition(position);
    }

    public void setViewMode(IveNativeSdk.ViewMode mode) {
        surfaceView.switchViewType(mode);
    }

    /**
     * The callback is called without a null check, so playbackCallback must already be attached.
     * The view null checks cover calls that arrive after unbinding.
     */
    private void updateProgress(int position) {
        playbackCallback.onSeek(position);
        if (mSeekBar != null)
            mSeekBar.setProgress(position);
        if (mElapseText != null)
            mElapseText.setText(formatTime(position));
    }

    public void setMuteErrors(boolean mute) {
        muteErrors = mute;
    }

    /**
     * Applies the four flags in order: sensor, stabilization, lock mode, then the zoom limit.
     */
    public void configure(boolean s, boolean z, boolean v, boolean w) {
        setSensorEnabled(s);
        setStabilizedEnabled2(z);
        setLockModeEnabled(v);
        applyZoomLimit(w);
    }

    /**
     * The lower bound is always zoomMin; only the upper bound changes, to 90 when wide is set and
     * to zoomMax otherwise.
     */
    public void applyZoomLimit(boolean wide) {
        if (wide) {
            surfaceView.setZoomLimit(zoomMin, 90);
        } else {
            surfaceView.setZoomLimit(zoomMin, zoomMax);
        }
    }

    public void setTouchListener(View.OnTouchListener listener) {
        touchListener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        context2 = context;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The controls stay hidden until setMediaFile loads a video and shows them.
        setControlsHidden(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are bound first because attachCallback and the listener setup below use them;
        // attachCallback needs this fragment to be nested in a parent fragment.
        View root = inflater.inflate(R.layout.common_ive_playback_frag, container, false);
        unbinder = ButterKnife.bind(this, root);
        attachCallback(getParentFragment());
        // The recorded settings are applied before the surface joins the layout, so it starts with
        // the current zoom, lock, sensor, stabilization and VR state.
        Preconditions.checkNotNull(surfaceView).setZoomLimit(zoomMin, zoomMax);
        surfaceView.setLockModeEnabled(isLockModeEnabled());
        surfaceView.setSensorEnabled(isSensorEnabled());
        surfaceView.setStabilizedEnabled(isStabilizedEnabled());
        surfaceView.setVRModeEnabled(isVrModeEnabled());
        surfaceView.setIVEProcessResultListener(this);

        // The same surface instance is added each time the view is created. onDestroyView removes
        // it, because Android's addView throws for a child that still has a parent.
        mSurfaceViewLayout.addView(surfaceView);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; the setProgress calls from updateProgress would
                // otherwise turn into seeks of their own.
                if (fromUser)
                    IVEPlaybackFragment.this.seekTo2(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Consume touches on the controller bar so they don't reach the surface view
        mVideoControllerBar.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // The listener is attached only here, so setTouchListener must be called before the view
        // is created for it to reach the surface.
        if (touchListener != null)
            surfaceView.setOnTouchListener(touchListener);
        return root;
    }

    public void setForegroundImage(File file) {
        if (file != null) {
            surfaceView.setForegroundImageFile("file://" + Preconditions.checkNotNull(file).toString());
        } else {
            surfaceView.setForegroundImageFile(null);
        }
    }

    public void setBackgroundImage(File file) {
        if (file != null) {
            surfaceView.setBackgroundImageFile("file://" + Preconditions.checkNotNull(file).toString());
        } else {
            surfaceView.setBackgroundImageFile(null);
        }
    }
    @OnClick
    void videoPlaySwitch() {
        // A ToggleButton flips its checked state before the click handler runs. A checked state
        // here means the user has just switched to paused, and unchecked means play.
        if (player != null && player instanceof VideoController) {
            VideoController videoController = (VideoController) player;
            if (mVideoControlButton.isChecked()) {
                videoController.pause();
                Preconditions.checkNotNull(playbackCallback).onPlaybackPaused();
                handler2.removeCallbacks(progressUpdater);
            } else {
                playVideo();
            }
        }
    }

    /**
     * Casts without checking, so these two work only while a video player is loaded; a photo
     * player throws ClassCastException and no player throws NullPointerException.
     */
    public int getPlayerPosition() {
        return ((VideoController) player).getCurrentPosition();
    }

    public int getPlayerDuration() {
        return ((VideoController) player).getDuration();
    }

    public void setMediaFile(PiSoloMediaFile mediaFile2) {
        // Files are compared by identity, so passing the same instance again is a no-op, while an
        // equal but distinct instance reloads.
        if (mediaFile == null || mediaFile != mediaFile2) {
            if (resetOnComplete)
                enableControls();
            mediaFile = Preconditions.checkNotNull(mediaFile2);
            retryCount = 0;
            // Files that are local or marked as checked are read from getLocalFile; any other file
            // is loaded from its URI.
            switch (VideoMetadataHelper.getInstance().getMediaType(Preconditions.checkNotNull(mediaFile2).getName())) {
                case VIDEO:
                    // Each new video gets a fresh player, so the previous one is paused and
                    // destroyed first.
                    releasePlayer();
                    // Each invalid frame lowers this by one: 5→4, 3, 2 and 1 each reset the SDK,
                    // and the fifth invalid frame (reaching 0) reports the media as failed.
                    retryCount = 5;
                    setControlsHidden(false);
                    if (mediaFile2.isLocal() || mediaFile2.isChecked()) {
                        player = new MediaPlayerExtendedPlayer(context2, Preconditions.checkNotNull(mediaFile2.getLocalFile()).toURI().toString());
                    } else {
                        player = new MediaPlayerExtendedPlayer(context2, mediaFile2.getUri().toString());
                    }
                    ((VideoController) player).addVideoControllerListener(this);
                    surfaceView.setPlayer(player, 3);
                    break;
                case PHOTO:
                    // An existing photo player is kept and only given the new photo; a new one is
                    // built when coming from a video or from no player.
                    if (player == null || !(player instanceof PhotoIVEPlayer)) {
                        releasePlayer();
                        player = new PhotoIVEPlayer(context2);
                        ((PhotoIVEPlayer) player).setPhotoIVEPlayerListener(new PhotoIVEPlayer.PhotoIVEPlayerListener() {
                            @Override public void onDisplay() {
                                // Marks the surface to reload the displayed frame, then tells the
                                // parent that playback has started.
                                surfaceView.setReloadMarker();
                                Preconditions.checkNotNull(playbackCallback).onStartPlayback();
                            }

                            @Override public void onError(Throwable e) {
                                Log.e(TAG, "onError: ", e);
                            }
                        });
                        // Photos have no timeline, so the video controls are hidden.
                        setControlsHidden(true);
                        surfaceView.setPlayer(player, 0);
                    }
                    // Failures while displaying a photo are only logged; the parent is not told.
                    try {
                        Uri uri;
                        if (mediaFile2.isLocal() || mediaFile2.isChecked()) {
                            uri = Uri.fromFile(Preconditions.checkNotNull(mediaFile2.getLocalFile()));
                        } else {
                            uri = Uri.parse(mediaFile2.getUri().toString());
                        }
                        ((PhotoIVEPlayer) player).displayPhoto(Preconditions.checkNotNull(uri));
                    } catch (Exception e) {
                        Log.e(TAG, "playback: ", e);
                    }
                    break;
                default:
                    // The assert fires only when assertions are enabled. Otherwise the file is
                    // stored and the previous player stays in place.
                    assert false : "Unsupported file type found!";
            }
        }
    }

    public void setControlsHidden(boolean hide) {
        if (hide) {
            // GONE also removes the container from layout, so the surface can use the space.
            mControllerContainer.setVisibility(View.GONE);
        } else {
            mControllerContainer.setVisibility(View.VISIBLE);
        }
    }

    private void disableControls() {
        // Calling onCompletion first stops polling, rewinds the player and sends
        // onPlaybackCompleted to the parent. The bound views are then used without null checks, so
        // this must run while the view exists.
        onCompletion();
        mDurationText.setText(formatTime(0));
        mVideoControlButton.setEnabled(false);
        mSeekBar.setEnabled(false);
        mElapseText.setText(formatTime(0));
    }

    private void enableControls() {
        // Both times are reset to 00:00; the real duration is filled in later by onResume or
        // playVideo.
        mDurationText.setText(formatTime(0));
        mVideoControlButton.setEnabled(true);
        mSeekBar.setEnabled(true);
        mElapseText.setText(formatTime(0));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The surface resumes first and leaves power saving, which onPause turned on.
        if (surfaceView != null) {
            surfaceView.onResume();
            surfaceView.PowerSavingMode = false;
        }
        // A video may have loaded while the fragment was paused, so the duration and seek bar
        // range are read again here. Polling restarts only while the fragment is attached to an
        // activity.
        if (player != null && player instanceof VideoController) {
            int ttl = ((VideoController) player).getDuration();
            mDurationText.setText(formatTime(ttl));
            mSeekBar.setMax(ttl);
            if (isAdded())
                getActivity().runOnUiThread(progressUpdater);
        }
    }

    public void setControllerSpacing(int height) {
        DisplayMetrics displayMetris = getContext().getResources().getDisplayMetrics();
        // Converts dp to pixels and rounds: 25 dp at density 1.5 gives 37.5 + 0.5 = 38 px.
        int padding = (int) (height * displayMetris.density + 0.5f);
        ViewGroup.LayoutParams layoutParams = mControllerViewSpacing.getLayoutParams();
        layoutParams.height = padding;
        mControllerViewSpacing.setLayoutParams(layoutParams);
    }

    @Override
    public void onPause() {
        // The player is paused but kept, so onResume can go on from the same file.
        if (player != null)
            player.onPause();
        if (surfaceView != null) {
            surfaceView.onPause();
            surfaceView.PowerSavingMode = true;
            setKeepScreenOn(false);
        }
        handler2.removeCallbacks(progressUpdater);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The steps run in order: dismiss any dialog, drop every pending handler task (including a
        // delayed disableControls), detach the shared surface, unbind, then release the player.
        if (errorDialog != null && errorDialog.isShowing())
            errorDialog.dismiss();
        handler2.removeCallbacksAndMessages(null);
        mSurfaceViewLayout.removeView(surfaceView);
        // Unbinding clears the bound views. The handler's pending work is dropped above; later
        // calls from the player reach the null checks in updateProgress and onCompletion.
        unbinder.unbind();
        releasePlayer();
        super.onDestroyView();
    }

    protected void releasePlayer() {
        // Polling stops before the player is destroyed, and the field is cleared so every later
        // instanceof check skips the old player.
        if (player != null) {
            handler2.removeCallbacks(progressUpdater);
            player.onPause();
            player.onDestroy();
            player = null;
        }
    }

    @Override
    public void onSnapshotSuccess(Bitmap bitmap) {

    }

    @Override
    public void onInvalidInputImage(long frameTimeStamp) {
        // A zero timestamp is ignored. A photo has a budget of 0, so its first invalid frame takes
        // it to -1 and reports failure at once.
        if (frameTimeStamp != 0) {
            retryCount--;
            if (retryCount <= 0) {
                Log.d(TAG, "onInvalidInputImage: " + frameTimeStamp);
                Preconditions.checkNotNull(playbackCallback).onMediaFailed(mediaFile);
            } else {
                surfaceView.resetSDK();
            }
        }
    }

    @Override
    public void onBrokenFileFound(String file) {
        // The toast can be muted, but the parent is always told of the failure. The controls are
        // then disabled, which also sends onPlaybackCompleted.
        if (!muteErrors)
            Toast.makeText(context2, R.string.browse_error_file_broken_video, Toast.LENGTH_SHORT).show();
        Preconditions.checkNotNull(playbackCallback).onMediaFailed(mediaFile);
        disableControls();
    }

    @Override
    public void onImageFilterCompleted(long frameTimeStamp) {

    }

    @Override
    public void onCompletion() {
        // Afterwards the toggle is checked, meaning paused, so the next click plays again from a
        // zeroed bar. The player is rewound only when its position is past 0.
        Preconditions.checkNotNull(playbackCallback).onPlaybackCompleted();
        handler2.removeCallbacks(progressUpdater);
        if (mVideoControlButton != null)
            mVideoControlButton.setChecked(true);
        if (mSeekBar != null)
            mSeekBar.setProgress(0);
        if (mElapseText != null)
            mElapseText.setText(formatTime(0));
        if (player != null && player instanceof VideoController && ((VideoController) player).getCurrentPosition() > 0) {
            ((VideoController) player).seekTo(0);
        }
    }

    @Override
    public void onReadyToPlay() {
        if (player != null && player instanceof VideoController) {
            ((VideoController) player).setVolume(volumeLeft, volumeRight);
            // On a software decoder, playback goes ahead only when the user confirms the dialog.
            // With errors muted no dialog appears and onStartPlayback is not called. Any older
            // dialog is dismissed first, so only one is showing.
            if (((VideoController) player).isSoftwareDecoder()) {
                if (errorDialog != null && errorDialog.isShowing())
                    errorDialog.dismiss();
                if (!muteErrors)
                    errorDialog = new ThemedDialog.Builder(context2)
                        .content(R.string.alert_not_supported_video_playback_resolution_force_play)
                        .cancelable(false)
                        .positiveText(R.string.alert_dialog_ok)
                        .negativeText(R.string.alert_dialog_cancel)
                        .onPositive((dialog, which) -> Preconditions.checkNotNull(playbackCallback).onStartPlayback())
                        .show();
            } else {
                Preconditions.checkNotNull(playbackCallback).onStartPlayback();
            }
        } else {
            assert false : "mPlayer should be instanceof VideoController!";
        }
    }

    public void playVideo() {
        // Files that are not videos fall to the default branch and nothing happens; for a video,
        // setMediaFile must have created a VideoController player first.
        switch (VideoMetadataHelper.getInstance().getMediaType(Preconditions.checkNotNull(mediaFile).getName())) {
            case VIDEO:
                VideoController videoController = (VideoController) player;
                setKeepScreenOn(true);
                // The resolution check runs only once a capability has been recorded. A file whose
                // resolution is above it is reported as PLAYBACK_ERROR_UNSUPPORTED and not played.
                if (PreferencesHelper.getInstance().getPlaybackCapability() != PreferencesHelper.PlaybackCapability.RES_UNKNOWN) {
                    try {
                        PreferencesHelper.PlaybackCapability playbackCapability = VideoMetadataHelper.getInstance().getVideoResolution(Preconditions.checkNotNull(mediaFile.getLocalFile()).toURI());
                        if (playbackCapability.getResolution() > PreferencesHelper.getInstance().getPlaybackCapability().getResolution()) {
                            onPlaybackError(PlaybackError.PLAYBACK_ERROR_UNSUPPORTED,
                                String.format("Video playback capability is %s, but %s is requested.", PreferencesHelper.getInstance().getPlaybackCapability().getResolution(), playbackCapability.getResolution()));
                            break;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "playVideo: ", e);
                        break;
                    }
                }
                videoController.play();
                Preconditions.checkNotNull(playbackCallback).onPlaybackStarted();
                int duration = videoController.getDuration();
                mDurationText.setText(formatTime(duration));
                // The bar's maximum is the duration in milliseconds, so the positions from polling
                // and seeking map straight onto it.
                mSeekBar.setMax(duration);
                // Unchecked means playing, which matches the toggle handling in videoPlaySwitch.
                mVideoControlButton.setChecked(false);
                if (isAdded())
                    getActivity().runOnUiThread(progressUpdater);
                break;
            default:
                break;
        }
    }

    public void pauseVideo() {
        // Does nothing when no file is loaded or the file is not a video; otherwise it pauses,
        // tells the parent and lets the screen turn off.
        if (mediaFile != null) {
            switch (VideoMetadataHelper.getInstance().getMediaType(Preconditions.checkNotNull(mediaFile).getName())) {
                case VIDEO:
                    ((VideoController) player).pause();
                    Preconditions.checkNotNull(playbackCallback).onPlaybackPaused();
                    mVideoControlButton.setChecked(true);
                    setKeepScreenOn(false);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPlaybackError(PlaybackError error, String message) {
        // The controls are reset one second later rather than at once. onDestroyView drops this
        // task if the view goes away first.
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (resetOnComplete)
                    disableControls();
            }
        }, 1000);
        // Both stay -1 when frame data cannot be read, so no RESOLUTION entry is logged below.
        int width = -1, height = -1;
        try {
            width = player.getFrameData().mWidth;
            height = player.getFrameData().mHeight;
        } catch (Exception e) {
            Log.e(TAG, "onPlaybackError: ", e);
        }
        switch (error) {
            case PLAYBACK_ERROR_MALFORMED:
            case PLAYBACK_ERROR_UNKNOWN:
                // Errors not named in this switch only produce the analytics event below.
                if (!muteErrors)
                    Toast.makeText(context2, getString(R.string.alert_not_supported_video_playback_resolution), Toast.LENGTH_LONG).show();
                Preconditions.checkNotNull(playbackCallback).onPlaybackStopped();
                break;
            case PLAYBACK_ERROR_UNSUPPORTED:
                if (errorDialog != null && errorDialog.isShowing())
                    errorDialog.dismiss();
                if (!muteErrors)
                    errorDialog = new ThemedDialog.Builder(context2)
                        .content(R.string.alert_not_supported_video_playback_resolution)
                        .cancelable(false)
                        .positiveText(R.string.alert_dialog_ok)
                        .onPositive((dialog, which) -> {
                            // After the user confirms, the recorded capability becomes
                            // RES_1440_1440, so later videos above that size are refused in
                            // playVideo before they play.
                            switch (PreferencesHelper.getInstance().getPlaybackCapability()) {
                                case RES_1920_1920:
                                    PreferencesHelper.getInstance().setPlaybackCapability(PreferencesHelper.PlaybackCapability.RES_1440_1440);
                                    break;
                                default:
                                    PreferencesHelper.getInstance().setPlaybackCapability(PreferencesHelper.PlaybackCapability.RES_1440_1440);
                                    break;
                            }
                            Preconditions.checkNotNull(playbackCallback).onPlaybackStopped();
                        })
                        .show();
                Log.w(TAG, "onPlaybackError: " + message);
                break;
        }
        try {
            Map<String, String> parameters = new HashMap<>();
            // Added only when both sizes are positive, as in "3840x1920".
            if (width > 0 && height > 0)
                parameters.put("RESOLUTION", String.format("%dx%d", width, height));
            parameters.put("MANUFACTURER", Build.MANUFACTURER);
            parameters.put("MODEL", Build.MODEL);
            parameters.put("OS_VER", Build.VERSION.RELEASE);
            // Look up the chipset name from the "Hardware" entry of /proc/cpuinfo
            try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/cpuinfo")))) {
                String line;
                while ((line = r.readLine()) != null) {
                    // Removing all whitespace turns "Hardware\t: abc 123" into "Hardware:abc123",
                    // which splits into exactly two parts. A value that itself contains a colon
                    // splits into more parts and is skipped.
                    line = line.replaceAll("\\s+", "");
                    String[] c = line.split(":");
                    if (c.length == 2 && c[0].equalsIgnoreCase("Hardware")) {
                        parameters.put("CHIPSET", c[1]);
                        break;
                    }
                }
            } catch (Exception se) {
                Log.e(TAG, "onPlaybackError: ", se);
            }
            // Errors while building or sending the event are logged and never reach the caller.
            AnalyticsLogger.logEventWithParams("VIEW_VIDEO_ERROR", parameters);
        } catch (Exception e) {
            Log.e(TAG, "onPlaybackError: ", e);
        }
    }

    public void disableArTheme() {
        try {
            // Goes back to the MIRROR background with no image files and a scale of 0.
            surfaceView.setARThemeResource(IveNativeSdk.BackgroundType.MIRROR.getValue(), null, null, null, 0F);
        } catch (Exception e) {
            Log.e(TAG, "disableARTheme: ", e);
        }
    }

    public void applyTheme(ThemeConfig config) {
        // DEFAULT and MIRROR give the same surface setting. Each branch logs its own errors, and a
        // theme without a case leaves the surface unchanged.
        switch (Preconditions.checkNotNull(config).getTheme()) {
            case DEFAULT:
            case MIRROR:
                try {
                    surfaceView.setARThemeResource(IveNativeSdk.BackgroundType.MIRROR.getValue(), null, null, null, 0F);
                } catch (Exception e) {
                    Log.e(TAG, "enableARTheme: ", e);
                }
                break;
            case ALPHA_BLACK:
                try {
                    surfaceView.setARThemeResource(IveNativeSdk.BackgroundType.ALPHA_BLACK.getValue(), null, null, null, 0F);
                } catch (Exception e) {
                    Log.e(TAG, "enableARTheme: ", e);
                }
                break;
            case USER_DEFINED:
                try {
                    // Only the config's file is passed, as the third argument; the other image
                    // slots stay null.
                    surfaceView.setARThemeResource(IveNativeSdk.BackgroundType.IMAGE.getValue(), null, config.getFile(), null, 0F);
                } catch (Exception e) {
                    Log.e(TAG, "enableARTheme: ", e);
                }
                break;
            case AR_THEME:
                applyArTheme(config.getShot());
                break;
        }
    }

    public void applyDefaultTheme() {
        applyTheme(new ThemeConfig(ThemeConfig.Theme.DEFAULT));
    }

    public void applyArTheme(ShotRecord shot) {
        // A null shot throws inside the try block, so it is only logged.
        try {
            surfaceView.setARThemeResource(IveNativeSdk.BackgroundType.IMAGE.getValue(), shot.getThumbFile(),
                shot.getPreviewFile(), shot.getVideoFile(), shot.getScale());
        } catch (Exception e) {
            Log.e(TAG, "enableARTheme: ", e);
        }
    }

    public void setTouchEnabled(boolean t) {
        surfaceView.setTouchEnabled(t);
    }

    public void scrollSurfaceToBack() {
        surfaceView.scrollToBack();
    }

    public IVEPosition getPosition() {
        return surfaceView.getCurrentPosition();
    }

    public boolean isSensorEnabled() {
        return sensorEnabled;
    }

    public boolean isVrModeEnabled() {
        return vrModeEnabled;
    }

    public boolean isStabilizedEnabled() {
        return stabilizedEnabled;
    }

    public boolean isLockModeEnabled() {
        return lockModeEnabled;
    }

    public void setOrientation(Orientation orientation) {
        int orientation2;
        // Maps each quarter turn to the index 0 to 3. A null orientation throws
        // NullPointerException at the switch.
        switch (orientation) {
            case ORIENTATION_0: orientation2 = 0; break;
            case ORIENTATION_90: orientation2 = 1; break;
            case ORIENTATION_180: orientation2 = 2; break;
            case ORIENTATION_270: orientation2 = 3; break;
            default: orientation2 = 0; break;
        }
        Preconditions.checkNotNull(surfaceView).setDeviceOrientation(orientation2);
    }

    private String formatTime(int milliSeconds) {
        // Round to the nearest second before splitting into minutes and seconds
        long totalSeconds = (milliSeconds + 500L) / 1000;
        // For example, 125,400 ms rounds to 125 s and gives 02:05. Minutes are not wrapped, so
        // 3,600,000 ms gives 60:00.
        long mm = totalSeconds / 60;
        long ss = totalSeconds % 60;
        String strTemp = String.format("%02d", mm) + ":" + String.format("%02d", ss);
        return strTemp;
    }

    public enum Orientation {
        ORIENTATION_0,
        ORIENTATION_90,
        ORIENTATION_180,
        ORIENTATION_270
    }

    /**
     * Implemented by the parent fragment. onSeek receives millisecond positions, both from each
     * polling tick and from each seek.
     */
    public interface PlaybackCallback {
        void onSeek(int millis);
        void onMediaFailed(PiSoloMediaFile mediaFile);
        void onStartPlayback();
        void onPlaybackStopped();
        void onPlaybackStarted();
        void onPlaybackPaused();
        void onPlaybackCompleted();
    }
}
