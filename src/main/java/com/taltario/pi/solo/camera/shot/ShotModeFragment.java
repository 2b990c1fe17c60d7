/*
 * Drives a camera screen's mode strip and shooting controls: it turns label taps and shutter
 * presses into ShotModeListener calls on the parent fragment, and exposes
 * getNextMode/getPreviousMode for stepping through modes. Each select/start method sets
 * modeLocked, runs applyModeUi before assigning currentMode so the reminder icon and strip slide
 * only on a real change, then refreshes the AR options, the shutter icon and the strip's
 * visibility. currentMode, isRecording, modeLocked and viewMode are shared by these methods and by
 * onShootingClicked, which picks the listener call from them. AR graph thumbnails are built by
 * setArGraphs and tracked through the selected state of their buttons.
 */
package com.taltario.pi.solo.camera.shot;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.common.collect.Lists;
import com.google.common.base.Preconditions;
import com.taltario.ive.sdk.IveNativeSdk;
import com.taltario.pi.solo.camera.GlideApp;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.OrientationDetectionFragment;

import java.util.List;

public class ShotModeFragment extends OrientationDetectionFragment implements View.OnClickListener {
    private static final String TAG = ShotModeFragment.class.getName();
    /**
     * Parent fragment cast in bindListener; every user action and mode change is reported through
     * it, so it must be set before onViewCreated runs.
     */
    private ShotModeListener listener;

    @BindView(R.id.mPhotoModeTextView)
    TextView mPhotoModeTextView;
    @BindView(R.id.mVideoModeTextView)
    TextView mVideoModeTextView;
    @BindView(R.id.mARPlanetModeTextView)
    TextView mARPlanetModeTextView;
    @BindView(R.id.mLiveModeTextView)
    TextView mLiveModeTextView;
    @BindView(R.id.mProjectionTypeSwitcher)
    ImageButton mProjectionTypeSwitcher;

    @BindView(R.id.mARGraphs)
    ToggleButton mARGraphs;
    @BindView(R.id.mARStamp)
    ToggleButton mARStamp;
    @BindView(R.id.mShootingButton)
    ImageButton mShootingButton;
    @BindView(R.id.mARGraphContainer)
    LinearLayout mARGraphContainer;
    @BindView(R.id.mAROptionsContainer)
    LinearLayout mAROptionsContainer;
    @BindView(R.id.mShotModeContainer)
    LinearLayout mShotModeContainer;
    @BindView(R.id.mHorizontalScrollView)
    HorizontalScrollView mHorizontalScrollView;
    @BindView(R.id.cameraModeReminder)
    ImageView cameraModeReminder;

    private Unbinder unbinder;
    /**
     * True while a video or live recording is shown as running; onShootingClicked reads it to
     * choose between start and stop for video, and updateShootingButton stores the value it draws.
     */
    private boolean isRecording;
    /**
     * While true, label taps are ignored and getNextMode/getPreviousMode return their input
     * unchanged; only startVideoRecording and startLiveBroadcast set it, while selectPhotoMode,
     * startVideo, startLiveSetting, showLiveSettingMode and selectArPlanet clear it.
     */
    private boolean modeLocked = false;
    /**
     * Null until a select/start method runs, and onShootingClicked switches on it, so a mode must
     * be selected before the shutter can be pressed.
     */
    private ShotContract.ShotMode currentMode;
    /**
     * Half the screen width in pixels, set in onViewCreated; updateModeSelection shifts the strip
     * so the chosen label's center sits here.
     */
    private int centerX = 0;
    private int containerThirdWidth = 0;
    private Handler handler = new Handler();
    /**
     * Pending task that hides the reminder icon; kept so a newer reminder can cancel the older
     * one's timer.
     */
    private Runnable hideReminderRunnable;
    /**
     * Order used by getNextMode/getPreviousMode, from first to last; LIVE_BROADCAST is not in it.
     */
    private List<ShotContract.ShotMode> modes = Lists.newArrayList(
            new ShotContract.ShotMode[]{ShotContract.ShotMode.AR_PLANET_SHOOTING, ShotContract.ShotMode.PHOTO_SHOOTING, ShotContract.ShotMode.VIDEO_SHOOTING, ShotContract.ShotMode.LIVE_BROADCAST_SETTING});
    private List<ShotRecord> arGraphs = Lists.newArrayList();
    /**
     * Starts as BALL and is flipped between BALL and WIDE_ANGLE by changeShotProjection;
     * onShootingClicked uses it to pick the photo callback.
     */
    private IveNativeSdk.ViewMode viewMode = IveNativeSdk.ViewMode.BALL;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shot_mode_frag, container, false);
        unbinder = ButterKnife.bind(this, view);
        // Runs here so listener exists before onViewCreated calls onFragmentViewReady; the
        // fragment has to be hosted as a child of a fragment implementing ShotModeListener.
        bindListener(getParentFragment());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After unbinding, the bound view fields are cleared, which is why the delayed reminder
        // hider checks cameraModeReminder for null.
        unbinder.unbind();
    }

    /**
     * Re-enables all four labels, then disables those passed in current; hideModeContainer passes
     * none, so every label ends up enabled. INVISIBLE keeps the strip's layout space while hidden,
     * so the screen does not reflow when it hides or reappears.
     */
    private void updateModeViews(boolean hide, ShotContract.ShotMode... current) {
        mARPlanetModeTextView.setEnabled(true);
        mPhotoModeTextView.setEnabled(true);
        mVideoModeTextView.setEnabled(true);
        mLiveModeTextView.setEnabled(true);

        for (ShotContract.ShotMode mode : Preconditions.checkNotNull(current)) {
            //noinspection EnumSwitchStatementWhichMissesCases
            switch (mode) {
                case VIDEO_SHOOTING:
                    mVideoModeTextView.setEnabled(false);
                    break;
                case PHOTO_SHOOTING:
                    mPhotoModeTextView.setEnabled(false);
                    break;
                case AR_PLANET_SHOOTING:
                    mARPlanetModeTextView.setEnabled(false);
                    break;
                // LIVE_BROADCAST and LIVE_BROADCAST_SETTING share one label.
                case LIVE_BROADCAST:
                case LIVE_BROADCAST_SETTING:
                    mLiveModeTextView.setEnabled(false);
                    break;
            }
        }
        if (hide) {
            mShotModeContainer.setVisibility(View.INVISIBLE);
        } else {
            mShotModeContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For AR_PLANET_SHOOTING this resets the toggles to graphs on and stamp off, without telling
     * the listener about the stamp; every other mode removes both toggles and their container from
     * layout with GONE.
     */
    private void updateArGraphOptions(ShotContract.ShotMode mode) {
        switch (mode) {
            case AR_PLANET_SHOOTING:
                mARGraphs.setChecked(true);
                mARStamp.setChecked(false);
                mARGraphs.setVisibility(View.VISIBLE);
                mARStamp.setVisibility(View.VISIBLE);
                mAROptionsContainer.setVisibility(View.VISIBLE);
                break;
            default:
                mARGraphs.setVisibility(View.GONE);
                mARStamp.setVisibility(View.GONE);
                mAROptionsContainer.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Stores isRecording as a side effect, so calling it also updates the state onShootingClicked
     * reads next. Video and live broadcast show a stop icon while recording; photo and AR share
     * the shooting icon, and live setting always shows the streaming icon.
     */
    private void updateShootingButton(ShotContract.ShotMode mode, boolean isRecording) {
        this.isRecording = isRecording;
        switch (mode) {
            case PHOTO_SHOOTING:
                mShootingButton.setImageResource(R.mipmap.icn_shooting);
                break;
            case VIDEO_SHOOTING:
                if (isRecording) {
                    mShootingButton.setImageResource(R.mipmap.icn_recording_stop);
                } else {
                    mShootingButton.setImageResource(R.mipmap.icn_recording);
                }
                break;
            case AR_PLANET_SHOOTING:
                mShootingButton.setImageResource(R.mipmap.icn_shooting);
                break;
            case LIVE_BROADCAST:
                if (isRecording) {
                    mShootingButton.setImageResource(R.mipmap.icn_recording_stop);
                } else {
                    mShootingButton.setImageResource(R.mipmap.icn_live_streaming);
                }
                break;
            case LIVE_BROADCAST_SETTING:
                mShootingButton.setImageResource(R.mipmap.icn_live_streaming);
                break;
        }
    }


    /**
     * Clears the selected state of all labels, marks the chosen one, and slides the whole strip by
     * translationX so the chosen label is centered on screen. The offset is centerX minus the
     * widths of the labels before it minus half its own width, following the layout order AR,
     * photo, video, live. Example: centerX 540, AR 200 px wide, photo 160 px wide, photo selected
     * gives 540 - 200 - 80 = 260.
     */
    private void updateModeSelection(ShotContract.ShotMode mode) {
        mARPlanetModeTextView.setSelected(false);
        mPhotoModeTextView.setSelected(false);
        mVideoModeTextView.setSelected(false);
        mLiveModeTextView.setSelected(false);

        //noinspection EnumSwitchStatementWhichMissesCases
        switch (Preconditions.checkNotNull(mode)) {
            case AR_PLANET_SHOOTING:
                // The AR and photo cases are posted to the label's message queue, so their widths
                // are read after pending layout; the video and live cases read the widths right
                // away.
                mARPlanetModeTextView.post(new Runnable() {
                    @Override
                    public void run() {
                        mShotModeContainer.setTranslationX(
                                centerX - mARPlanetModeTextView.getWidth() / 2);
                    }
                });
                mARPlanetModeTextView.setSelected(true);
                break;
            case PHOTO_SHOOTING:
                mPhotoModeTextView.post(new Runnable() {
                    @Override
                    public void run() {
                        mShotModeContainer.setTranslationX(
                                centerX - mARPlanetModeTextView.getWidth()
                                        - mPhotoModeTextView.getWidth() / 2);
                    }
                });
                mPhotoModeTextView.setSelected(true);
                break;
            case VIDEO_SHOOTING:
                mShotModeContainer.setTranslationX(
                        centerX - mARPlanetModeTextView.getWidth() - mPhotoModeTextView.getWidth() - mVideoModeTextView.getWidth() / 2);
                mVideoModeTextView.setSelected(true);
                break;
            case LIVE_BROADCAST:
            case LIVE_BROADCAST_SETTING:
                mShotModeContainer.setTranslationX(
                        centerX - mARPlanetModeTextView.getWidth() - mPhotoModeTextView.getWidth() - mVideoModeTextView.getWidth() - mLiveModeTextView.getWidth() / 2);
                mLiveModeTextView.setSelected(true);
                break;

        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Example: a 1080-pixel-wide display gives centerX 540.
        centerX = displayMetrics.widthPixels / 2;
        // The container's width is only known after layout, so it is read in a posted task.
        mShotModeContainer.post(new Runnable() {
            @Override
            public void run() {
                containerThirdWidth = mShotModeContainer.getWidth() / 3;
            }
        });
        // Returning true consumes touches handled by the scroll view itself, so it does not scroll
        // under a drag; the strip moves only through the translation set in updateModeSelection.
        mHorizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Called last so centerX is set and every view is bound, letting the host call selectMode
        // from this callback and get a centered strip.
        listener.onFragmentViewReady();
    }

    @OnClick
    void onModeSelectTextClicked(View view) {
        // Taps are dropped while recording or broadcasting locks the mode.
        if (modeLocked) {
            return;
        }
        switch (view.getId()) {
            case R.id.mPhotoModeTextView:
                selectMode(ShotContract.ShotMode.PHOTO_SHOOTING, true);
                break;
            case R.id.mVideoModeTextView:
                selectMode(ShotContract.ShotMode.VIDEO_SHOOTING, true);
                break;
            case R.id.mARPlanetModeTextView:
                selectMode(ShotContract.ShotMode.AR_PLANET_SHOOTING, true);
                break;
            case R.id.mLiveModeTextView:
                // The live label selects the settings stage; going live is done only by
                // startLiveBroadcast.
                selectMode(ShotContract.ShotMode.LIVE_BROADCAST_SETTING, true);
                break;
        }
    }

    /**
     * Toggles between BALL and WIDE_ANGLE; the listener hears the new mode before setViewMode
     * updates the icon. Any other ViewMode leaves everything unchanged.
     */
    @OnClick
    void changeShotProjection() {
        //noinspection EnumSwitchStatementWhichMissesCases
        switch (viewMode) {
            case BALL:
                viewMode = IveNativeSdk.ViewMode.WIDE_ANGLE;
                listener.onViewModeChanged(IveNativeSdk.ViewMode.WIDE_ANGLE);
                setViewMode(IveNativeSdk.ViewMode.WIDE_ANGLE);
                break;
            case WIDE_ANGLE:
                viewMode = IveNativeSdk.ViewMode.BALL;
                listener.onViewModeChanged(IveNativeSdk.ViewMode.BALL);
                setViewMode(IveNativeSdk.ViewMode.BALL);
                break;
        }
    }

    @OnClick
    void onShootingClicked(View view) {
        // A disabled shutter ignores the press.
        if (view.isEnabled()) {
            //noinspection EnumSwitchStatementWhichMissesCases
            switch (currentMode) {
                // Photo picks its callback from viewMode: BALL calls onPhotoClicked, WIDE_ANGLE
                // calls onWideAnglePhotoClicked.
                case PHOTO_SHOOTING:
                    isRecording = false;

                    //noinspection EnumSwitchStatementWhichMissesCases
                    switch (viewMode) {

                        case BALL:

                            listener.onPhotoClicked();
                            break;
                        case WIDE_ANGLE:

                            listener.onWideAnglePhotoClicked();
                            break;
                    }
                    break;
                case LIVE_BROADCAST:
                    listener.onLiveBroadcastClicked();
                    isRecording = false;
                    break;
                // Video toggles: one press calls onVideoStartClicked and sets isRecording, the
                // next calls onVideoStopClicked and clears it. This path does not set modeLocked;
                // only startVideoRecording does.
                case VIDEO_SHOOTING:
                    if (isRecording) {
                        listener.onVideoStopClicked();
                        isRecording = false;
                    } else {
                        listener.onVideoStartClicked();
                        isRecording = true;
                    }
                    break;
                case LIVE_BROADCAST_SETTING:
                    isRecording = false;
                    listener.onLiveSettingClicked();
                    break;
                case AR_PLANET_SHOOTING:
                    isRecording = false;
                    listener.onArPlanetShootClicked();
                    break;

            }
            // Redraws the shutter from the state just updated, e.g. the stop icon after a video
            // start.
            updateShootingButton(currentMode, isRecording);
        }
    }

    @OnClick
    void onAROptionsClicked(View view) {
        switch (view.getId()) {
            case R.id.mARGraphs:
                // Checking graphs shows the option container; unchecking re-shows the mode strip
                // with every label enabled and removes the container.
                if (mARGraphs.isChecked()) {
                    mAROptionsContainer.setVisibility(View.VISIBLE);
                } else {
                    hideModeContainer(false);
                    mAROptionsContainer.setVisibility(View.GONE);
                }
                break;
            case R.id.mARStamp:
                // Forwards the stamp toggle's new checked state as is.
                if (mARStamp.isChecked()) {
                    listener.setStampChecked(true);
                } else {
                    listener.setStampChecked(false);
                }
                break;
        }

    }

    /**
     * Callbacks the parent fragment implements; shutter presses, projection flips, mode changes,
     * graph picks and stamp toggles from this fragment are delivered here.
     */
    public interface ShotModeListener {
        void onFragmentViewReady();


        void onPhotoClicked();

        void onWideAnglePhotoClicked();

        void onVideoStartClicked();

        void onVideoStopClicked();

        void onLiveSettingClicked();

        void onLiveBroadcastClicked();

        void onArPlanetShootClicked();

        void onViewModeChanged(IveNativeSdk.ViewMode viewMode);

        void onModeChanged(ShotContract.ShotMode mode);

        void onGraphSelected(int selectedGraphId);

        void onGraphDeselected();

        void setStampChecked(boolean checked);
    }

    /**
     * Converts density-independent pixels to pixels using the display metrics, truncating the
     * fraction; e.g. 40 dp at density 2.0 gives 80 px.
     */
    private int dpToPx(int i) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, i, r.getDisplayMetrics());
    }

    /**
     * Rebuilds the graph row from scratch, so repeated calls replace rather than add buttons. Each
     * button gets its list index as its view id, and onClick reports that id through
     * onGraphSelected, so the host can map it back to the list entry.
     */
    public void setArGraphs(List<ShotRecord> arGraphs) {
        this.arGraphs = arGraphs;
        mARGraphContainer.removeAllViews();
        // One LayoutParams object is shared by every button: 40 dp square with a 20 dp left
        // margin; the MATCH_PARENT sizes are overwritten below.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(dpToPx(20), 0, 0, 0);
        params.height = dpToPx(40);
        params.width = dpToPx(40);

        for (int i = 0; i < arGraphs.size(); i++) {
            ImageButton button = new ImageButton(context);
            // Padding is in raw pixels, not dp.
            button.setPadding(8, 8, 8, 8);
            button.setLayoutParams(params);
            button.setBackgroundResource(R.drawable.shot_mode_ar_graph_item);
            button.setId(i);
            GlideApp.with(context)
                    .load(arGraphs.get(i).getPhotoFile())
                    .fitCenter()
                    .into(button);
            // Clicks go to this fragment's onClick, which runs the single-selection logic.
            button.setOnClickListener(this);
            mARGraphContainer.addView(button);
        }
    }

    /**
     * A parent that does not implement ShotModeListener fails here with a ClassCastException
     * naming it, rather than at the first callback.
     */
    private void bindListener(Fragment fragment) {
        try {
            listener = (ShotModeListener) fragment;
        } catch (ClassCastException ex) {
            throw new ClassCastException(fragment.toString() + " must implement ShotModeListener!");
        }
    }

    /**
     * Shows or hides the strip with no label disabled.
     */
    private void hideModeContainer(boolean toHide) {
        updateModeViews(toHide);
    }

    /**
     * Returns the position of mode in modes; a null mode throws from checkNotNull. A mode not in
     * the list, such as LIVE_BROADCAST, fails the assert only when assertions are enabled and
     * otherwise yields 0.
     */
    private int indexOfMode(ShotContract.ShotMode mode) {
        for (int i = 0; i < modes.size(); i++) {
            if (modes.get(i) == Preconditions.checkNotNull(mode)) {
                return i;
            }
        }
        assert false : "should not reach this line";

        return 0;
    }

    /**
     * Clamps at the end of modes: VIDEO_SHOOTING gives LIVE_BROADCAST_SETTING, which gives itself.
     * When locked, the input comes back unchanged.
     */
    public ShotContract.ShotMode getNextMode(ShotContract.ShotMode mode) {
        if (!modeLocked) {
            int indexOfMode = indexOfMode(mode);

            if (indexOfMode < modes.size() - 1) {
                mode = modes.get(indexOfMode + 1);
            }
        }

        return mode;
    }

    /**
     * Mirror of getNextMode: PHOTO_SHOOTING gives AR_PLANET_SHOOTING, which, being first, gives
     * itself.
     */
    public ShotContract.ShotMode getPreviousMode(ShotContract.ShotMode mode) {
        if (!modeLocked) {
            int indexOfMode = indexOfMode(mode);

            if (indexOfMode > 0) {
                mode = modes.get(indexOfMode - 1);
            }
        }

        return mode;
    }

    /**
     * Compares against currentMode, so callers must run it before assigning currentMode; reversing
     * that order would skip the reminder and leave the strip where it was.
     */
    private void applyModeUi(ShotContract.ShotMode targetMode) {
        if (targetMode != currentMode) {
            showCameraModeReminder(targetMode);
            updateModeSelection(targetMode);
        }
    }

    private void showCameraModeReminder(ShotContract.ShotMode mode) {
        //noinspection EnumSwitchStatementWhichMissesCases
        switch (Preconditions.checkNotNull(mode)) {
            case PHOTO_SHOOTING:
                cameraModeReminder.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.icn_camera));
                break;

            case VIDEO_SHOOTING:
                cameraModeReminder.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.icn_recorder));
                break;
            case LIVE_BROADCAST:
            case LIVE_BROADCAST_SETTING:
                cameraModeReminder.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.icn_live));
                break;
            case AR_PLANET_SHOOTING:
                cameraModeReminder.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.icn_camera));
                break;
        }
        // Clears any running animation and shows the icon even if it was already visible.
        cameraModeReminder.clearAnimation();
        cameraModeReminder.setVisibility(View.VISIBLE);
        // Cancelling the earlier hider lets each mode change keep the icon for a full second, e.g.
        // two changes 600 ms apart hide it 1000 ms after the second.
        if (hideReminderRunnable != null) {
            handler.removeCallbacks(hideReminderRunnable);
        }
        hideReminderRunnable = new Runnable() {
            @Override
            public void run() {
                // The view may have been unbound by onDestroyView before this runs.
                if (cameraModeReminder != null) {
                    cameraModeReminder.clearAnimation();
                    cameraModeReminder.setVisibility(View.GONE);
                }
            }
        };

        handler.postDelayed(hideReminderRunnable, 1000);
    }

    @Override
    protected void onOrientationChanged(int orientation, Orientation fromOrientation, Orientation toOrientation) {
        // Only the reminder icon is passed to rotateViews, with the old and new orientations in
        // degrees.
        rotateViews(fromOrientation.getDegrees(), toOrientation.getDegrees(), cameraModeReminder);
    }

    public void setProjectionSwitcherVisible(boolean isVisible) {
        mProjectionTypeSwitcher.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Routes each mode to its select/start method; LIVE_BROADCAST goes to startLiveSetting too, so
     * this path never starts a broadcast or locks the mode. Any other mode only updates
     * currentMode. Graph selection is always cleared, which calls onGraphDeselected, while
     * onModeChanged is sent only when notifyListener is true; label taps pass true.
     */
    public void selectMode(ShotContract.ShotMode mode, boolean notifyListener) {
        //noinspection EnumSwitchStatementWhichMissesCases
        switch (Preconditions.checkNotNull(mode)) {
            case PHOTO_SHOOTING:
                selectPhotoMode();
                break;

            case VIDEO_SHOOTING:
                startVideo();
                break;

            case AR_PLANET_SHOOTING:
                selectArPlanet(true);
                break;
            case LIVE_BROADCAST:
            case LIVE_BROADCAST_SETTING:
                startLiveSetting();
                break;

            default:
                currentMode = mode;
                break;
        }
        resetGraphSelection();
        if (notifyListener) {
            listener.onModeChanged(mode);
        }
    }


    public void selectPhotoMode() {
        modeLocked = false;
        ShotContract.ShotMode targetMode = ShotContract.ShotMode.PHOTO_SHOOTING;
        applyModeUi(targetMode);
        updateArGraphOptions(targetMode);
        currentMode = targetMode;
        updateShootingButton(targetMode, false);
        hideModeContainer(false);
    }

    /**
     * Enters video mode idle: unlocked, not recording, and with the projection switcher hidden;
     * within this class only setProjectionSwitcherVisible(true) brings it back.
     */
    public void startVideo() {
        modeLocked = false;
        isRecording = false;
        ShotContract.ShotMode targetMode = ShotContract.ShotMode.VIDEO_SHOOTING;
        applyModeUi(targetMode);
        updateArGraphOptions(targetMode);
        currentMode = targetMode;
        updateShootingButton(targetMode, false);
        setProjectionSwitcherVisible(false);
        hideModeContainer(false);
    }

    /**
     * Same as startVideo but locks the mode, marks recording, shows the stop icon and hides the
     * strip, so neither taps nor getNextMode/getPreviousMode change mode until an unlocking method
     * runs.
     */
    public void startVideoRecording() {
        modeLocked = true;
        isRecording = true;
        ShotContract.ShotMode targetMode = ShotContract.ShotMode.VIDEO_SHOOTING;
        applyModeUi(targetMode);
        updateArGraphOptions(targetMode);
        currentMode = targetMode;
        updateShootingButton(targetMode, true);
        setProjectionSwitcherVisible(false);
        hideModeContainer(true);
    }

    public void startLiveSetting() {
        modeLocked = false;
        ShotContract.ShotMode targetMode = ShotContract.ShotMode.LIVE_BROADCAST_SETTING;
        applyModeUi(targetMode);
        updateArGraphOptions(targetMode);
        currentMode = targetMode;
        updateShootingButton(targetMode, false);
        hideModeContainer(false);
    }

    /**
     * Like startLiveSetting but skips applyModeUi, so the reminder icon and strip position are
     * left untouched.
     */
    public void showLiveSettingMode() {
        modeLocked = false;
        ShotContract.ShotMode targetMode = ShotContract.ShotMode.LIVE_BROADCAST_SETTING;
        currentMode = targetMode;
        updateArGraphOptions(targetMode);
        updateShootingButton(targetMode, false);
        hideModeContainer(false);
    }

    /**
     * Locks the mode, shows the stop icon and hides the strip; like showLiveSettingMode it skips
     * applyModeUi, so no reminder appears.
     */
    public void startLiveBroadcast() {
        modeLocked = true;
        ShotContract.ShotMode targetMode = ShotContract.ShotMode.LIVE_BROADCAST;
        currentMode = targetMode;
        updateArGraphOptions(targetMode);
        updateShootingButton(targetMode, true);
        hideModeContainer(true);
    }

    /**
     * Selects the button whose id equals arGraphId and deselects the rest, without calling the
     * listener; an id with no button leaves all deselected.
     */
    public void selectGraphById(int arGraphId) {
        for (int i = 0; i < Preconditions.checkNotNull(mARGraphContainer).getChildCount(); i++) {
            if (mARGraphContainer.getChildAt(i).getId() == arGraphId) {
                Preconditions.checkNotNull(mARGraphContainer).getChildAt(i).setSelected(true);
            } else {
                Preconditions.checkNotNull(mARGraphContainer).getChildAt(i).setSelected(false);
            }
        }
    }

    /**
     * Always notifies onGraphDeselected, even when no button was selected.
     */
    private void resetGraphSelection() {
        for (int i = 0; i < Preconditions.checkNotNull(mARGraphContainer).getChildCount(); i++) {
            Preconditions.checkNotNull(mARGraphContainer).getChildAt(i).setSelected(false);
        }

        listener.onGraphDeselected();
    }

    public IveNativeSdk.ViewMode getViewMode() {
        return viewMode;
    }

    /**
     * Updates the field and switcher icon without notifying the listener; other ViewMode values
     * are ignored.
     */
    public void setViewMode(IveNativeSdk.ViewMode viewMode) {
        //noinspection EnumSwitchStatementWhichMissesCases
        switch (viewMode) {
            case BALL:
                this.viewMode = IveNativeSdk.ViewMode.BALL;
                mProjectionTypeSwitcher.setImageResource(R.mipmap.icn_default);
                break;
            case WIDE_ANGLE:
                this.viewMode = IveNativeSdk.ViewMode.WIDE_ANGLE;
                mProjectionTypeSwitcher.setImageResource(R.mipmap.icn_rectilinear);
                break;
        }
    }

    /**
     * Unchecks the stamp toggle and tells the listener, unlike updateArGraphOptions which only
     * unchecks it.
     */
    public void resetStamp() {
        mARStamp.setChecked(false);
        listener.setStampChecked(false);
    }

    /**
     * hideContainer only decides whether the reminder, strip slide and AR toggle reset run; the
     * mode strip is shown in both cases.
     */
    public void selectArPlanet(boolean hideContainer) {
        modeLocked = false;
        if (hideContainer) {

            ShotContract.ShotMode targetMode = ShotContract.ShotMode.AR_PLANET_SHOOTING;
            applyModeUi(targetMode);
            updateArGraphOptions(targetMode);
        }
        ShotContract.ShotMode targetMode = ShotContract.ShotMode.AR_PLANET_SHOOTING;
        currentMode = targetMode;
        updateShootingButton(targetMode, false);
        hideModeContainer(false);
    }

    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick: " + view.getId());
        for (int i = 0; i < Preconditions.checkNotNull(mARGraphContainer).getChildCount(); i++) {
            if (mARGraphContainer.getChildAt(i).getId() != view.getId()) {
                Preconditions.checkNotNull(mARGraphContainer).getChildAt(i).setSelected(false);
            }
        }

        if (Preconditions.checkNotNull(view).isSelected()) {
            Preconditions.checkNotNull(view).setSelected(false);
            listener.onGraphDeselected();
        } else {
            Preconditions.checkNotNull(view).setSelected(true);
            listener.onGraphSelected(Preconditions.checkNotNull(view.getId()));
        }
    }
}
