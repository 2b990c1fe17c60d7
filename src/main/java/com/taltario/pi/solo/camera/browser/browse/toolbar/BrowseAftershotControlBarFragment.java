/*
 * Drives the aftershot recording bar under a browsed video. It shows elapsed and total time as
 * mm:ss, a two-thumb slider, a shutter button and a microphone control, and it reports user
 * actions to the parent fragment through AftershotControlListener. The parent feeds it times with
 * setPositionAndDuration and setElapsedTime, and switches it between idle and recording with
 * startRecording and stopRecording. When idle, only the start thumb shows, and ending a drag
 * commits a seek. While recording, the start thumb is frozen and the end thumb follows the elapsed
 * time, with the range between the two highlighted. The views exist only between onCreateView and
 * onDestroyView, so the public methods must be called inside that window.
 */
package com.taltario.pi.solo.camera.browser.browse.toolbar;

import android.Manifest;
import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.runtime.permissions.PermissionChecker;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.browser.View.MultiSlider;
import com.taltario.pi.solo.camera.common.BaseFragment;

import java.util.concurrent.atomic.AtomicBoolean;

public class BrowseAftershotControlBarFragment extends BaseFragment implements MultiSlider.OnTrackingChangeListener {
    private final static String TAG = BrowseAftershotControlBarFragment.class.getName();
    @BindView(R.id.mElapseText) TextView mElapseText;
    @BindView(R.id.mDurationText) TextView mDurationText;
    @BindView(R.id.mAftershotShuttingButton) ImageButton mAftershotShuttingButton;
    @BindView(R.id.mAftershotMuteMicButton) ImageButton mAftershotMuteMicButton;
    @BindView(R.id.mAftershotMuteMicDisabled) ImageButton mAftershotMuteMicDisabled;
    @BindView(R.id.mAftershotMicVolumeAnimation) ImageButton mAftershotMicVolumeAnimation;
    @BindView(R.id.mVideoProgressTrackerBar) MultiSlider mVideoProgressTrackerBar;
    private Unbinder unbinder;
    /**
     * The parent fragment, set in onCreateView; every user action is forwarded here.
     */
    private AftershotControlListener listener;
    private MultiSlider.Thumb startThumb;
    private MultiSlider.Thumb endThumb;
    private PermissionChecker permissionChecker;
    /**
     * True between startRecording and stopRecording; refreshMicControls uses it to pick the live
     * volume animation over the mute button.
     */
    private boolean isRecording;
    /**
     * The last duration passed to setPositionAndDuration, in milliseconds. stopRecording moves the
     * end thumb back to it, and it stays 0 until that method first runs.
     */
    private int duration;
    private AnimationDrawable micVolumeAnimation;
    @BindView(R.id.mProjectionLayout) LinearLayout mRecordingProgressLayout;

    public enum ProjectionMode {
        PROJECTION_PARAMORPH,
        PROJECTION_LITTLE_PLANET,
        PROJECTION_WIDE_ANGLE
    }

    /**
     * Callbacks the parent fragment must implement; attachListener casts the parent to this type.
     */
    public interface AftershotControlListener {
        void onSeekCommitted(int seekedPosition);

        void onMicMuteChanged(boolean muted);

        void onAftershotRequested();

        void onMicPermissionRequested();
    }

    /**
     * Slider thumb positions: index 0 is the start (seek) thumb and index 1 is the end thumb shown
     * while recording.
     */
    private final int startThumbIndex = 0;
    private final int endThumbIndex = 1;
    /**
     * Set and cleared together with isRecording; while it is true, showElapsedTime drags the end
     * thumb to the elapsed position.
     */
    private AtomicBoolean isShutting = new AtomicBoolean(false);

    /**
     * A parent without the interface becomes a ClassCastException naming the parent. A null parent
     * passes the cast and leaves listener null.
     */
    private void attachListener(Fragment parent) {
        try {
            this.listener = (AftershotControlListener) parent;
        } catch (ClassCastException e) {
            throw new ClassCastException(parent.toString() + " must implement BrowseAftershotControlBarListener!");
        }
    }

    /**
     * Integer division drops the milliseconds: 125500 ms gives 125 s, so min = 2, sec = 5 and the
     * text reads 02:05. Minutes are not wrapped into hours, so 3600000 ms shows 60:00.
     */
    private void showElapsedTime(int msec) {
        long min = msec / 1000 / 60;
        long sec = msec / 1000 % 60;

        String elapsedTime = String.format("%02d", min) + ":" + String.format("%02d", sec);
        mElapseText.setText(elapsedTime);

        // Moving the end thumb here is what widens the highlighted range during recording.
        if (isShutting.get())
            endThumb.setValue(msec);
    }

    /**
     * Picks one of four states. Without audio permission, only the disabled button shows. When
     * muted, the mute button shows unselected. When unmuted and recording, the volume animation
     * shows selected and running. When unmuted and idle, the mute button shows selected.
     * onMuteMicClicked reads the selected flag to choose between mute and unmute. Needs
     * permissionChecker from onCreateView and micVolumeAnimation from onViewCreated.
     */
    private void refreshMicControls() {
        if (permissionChecker.isGranted(Manifest.permission.RECORD_AUDIO)) {
            mAftershotMuteMicDisabled.setVisibility(View.GONE);

            if (micMuted) {
                mAftershotMuteMicButton.setVisibility(View.VISIBLE);
                mAftershotMuteMicButton.setSelected(false);
                mAftershotMicVolumeAnimation.setVisibility(View.GONE);
                mAftershotMicVolumeAnimation.setSelected(false);
                if (micVolumeAnimation.isRunning())
                    micVolumeAnimation.stop();
            } else if (isRecording) {
                mAftershotMuteMicButton.setVisibility(View.GONE);
                mAftershotMicVolumeAnimation.setVisibility(View.VISIBLE);
                mAftershotMicVolumeAnimation.setSelected(true);
                if (!micVolumeAnimation.isRunning())
                    micVolumeAnimation.start();
            } else {
                mAftershotMuteMicButton.setVisibility(View.VISIBLE);
                mAftershotMuteMicButton.setSelected(true);
                mAftershotMicVolumeAnimation.setVisibility(View.GONE);
                if (micVolumeAnimation.isRunning())
                    micVolumeAnimation.stop();
            }
        } else {
            mAftershotMuteMicButton.setVisibility(View.GONE);
            mAftershotMuteMicDisabled.setVisibility(View.VISIBLE);
            mAftershotMicVolumeAnimation.setVisibility(View.GONE);
            if (micVolumeAnimation.isRunning())
                micVolumeAnimation.stop();
        }
    }

    /**
     * Enters recording mode. The start thumb's value is read before setDrawables and written back
     * after it, so the seek position is kept across the drawable change.
     */
    public void startRecording() {
        mAftershotShuttingButton.setSelected(true);
        isShutting.set(true);

        //show the range background between the two indicators
        int startThumbProgress = startThumb.getValue();
        mVideoProgressTrackerBar.setDrawables(getResources().getDrawable(R.drawable.multi_slider_default_thumb),
                getResources().getDrawable(R.drawable.multi_slider_range_background),
                null,
                null
        );
        startThumb.setValue(startThumbProgress);
        // Hidden and disabled, so only the end thumb moves until stopRecording.
        startThumb.setInvisibleThumb(true);
        startThumb.setEnabled(false);

        //show the end indicator at the start position
        endThumb.setValue(startThumb.getValue());
        endThumb.setInvisibleThumb(false);

        isRecording = true;
        refreshMicControls();
    }

    public void setElapsedTime(int msec) {
        showElapsedTime(msec);
    }

    /**
     * Sets the slider range to duration milliseconds, puts the end thumb at the far end and the
     * start thumb at position. Because showElapsedTime runs last, during recording it moves the
     * end thumb again, to position.
     */
    public void setPositionAndDuration(int position, int duration) {
        this.duration = duration;
        mVideoProgressTrackerBar.setMax(duration);
        // Registering here rather than in onCreateView means drags are not reported until the
        // parent first supplies a duration.
        mVideoProgressTrackerBar.setOnTrackingChangeListener(this);
        endThumb.setValue(duration);
        startThumb.setValue(position);
        showElapsedTime(position);
        // Same mm:ss arithmetic as showElapsedTime, applied to the total length.
        long min = duration / 1000 / 60;
        long sec = duration / 1000 % 60;
        String elapsedTime = String.format("%02d", min) + ":" + String.format("%02d", sec);
        mDurationText.setText(elapsedTime);
    }

    @Override
    public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {

    }

    /**
     * Fires when a drag on either thumb ends. The value is in milliseconds because the slider's
     * max is the duration.
     */
    @Override
    public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, final int value) {
        listener.onSeekCommitted(value);

        Log.d(TAG, "onStopTrackingTouch: " + value);
    }
    /**
     * Returns to idle. The range highlight is dropped, the start thumb is re-enabled at 0, the end
     * thumb is hidden at the stored duration, and the mic controls are redrawn for the
     * non-recording state.
     */
    public void stopRecording() {
        mAftershotShuttingButton.setSelected(false);
        isShutting.set(false);

        //drop the range background
        mVideoProgressTrackerBar.setDrawables(
                getResources().getDrawable(R.drawable.multi_slider_default_thumb),
                null,
                null,
                null
        );

        //reset two indicators
        startThumb.setEnabled(true);
        startThumb.setValue(0);
        startThumb.setInvisibleThumb(false);
        endThumb.setValue(duration);
        endThumb.setInvisibleThumb(true);

        isRecording = false;
        refreshMicControls();
    }

    /**
     * Starts muted, so with permission granted the first refresh shows the unselected mute button.
     */
    private boolean micMuted = true;

    public void setRecordingProgressVisible(boolean visible) {
        if (visible)
            mRecordingProgressLayout.setVisibility(View.VISIBLE);
        else
            mRecordingProgressLayout.setVisibility(View.GONE);
    }

    /**
     * Only forwards the request; the shutter button's look changes when the parent calls
     * startRecording or stopRecording.
     */
    @OnClick
    void onAftershotClicked(View v) {
        listener.onAftershotRequested();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Binding fills every view field, so the thumbs can only be fetched after this call.
        View view = inflater.inflate(R.layout.browse_aftershot_coltrol_frag, container, false);
        unbinder = ButterKnife.bind(this, view);
        attachListener(getParentFragment());

        startThumb = mVideoProgressTrackerBar.getThumb(startThumbIndex);
        endThumb = mVideoProgressTrackerBar.getThumb(endThumbIndex);

        //setup recording indicator
        mVideoProgressTrackerBar.setDrawables(
                getResources().getDrawable(R.drawable.multi_slider_default_thumb),
                null,
                null,
                null
        );
        endThumb.setInvisibleThumb(true);
        endThumb.setEnabled(false);

        // context comes from BaseFragment and must be an Activity for this cast to succeed.
        permissionChecker = new PermissionChecker((Activity) context);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * A selected mute button or animation means the mic is live, so a click on it mutes; a click
     * on an unselected one unmutes. Each branch tells the parent and then redraws. The disabled
     * button, shown while audio permission is missing, asks the parent to request the permission
     * instead.
     */
    @OnClick
    void onMuteMicClicked(View v) {
        switch (v.getId()) {
            case R.id.mAftershotMuteMicButton:
            case R.id.mAftershotMicVolumeAnimation:
                if (v.isSelected()) {
                    micMuted = true;
                    listener.onMicMuteChanged(micMuted);
                    refreshMicControls();
                } else {
                    micMuted = false;
                    listener.onMicMuteChanged(micMuted);
                    refreshMicControls();
                }
                return;
            case R.id.mAftershotMuteMicDisabled:
                listener.onMicPermissionRequested();
                return;
            default:
                return;
        }
    }
    /**
     * After refreshing, visibility is set again from the permission alone. The animation is hidden
     * and either the mute button or the disabled button is shown, and the shutter button is
     * deselected.
     */
    @Override
    public void onResume() {
        super.onResume();

        refreshMicControls();

        mAftershotShuttingButton.setSelected(false);

        if (permissionChecker.isGranted(Manifest.permission.RECORD_AUDIO)) {
            mAftershotMuteMicButton.setVisibility(View.VISIBLE);
            mAftershotMuteMicDisabled.setVisibility(View.GONE);
            mAftershotMicVolumeAnimation.setVisibility(View.GONE);
        } else {
            mAftershotMuteMicButton.setVisibility(View.GONE);
            mAftershotMuteMicDisabled.setVisibility(View.VISIBLE);
            mAftershotMicVolumeAnimation.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The recording progress row starts hidden until setRecordingProgressVisible(true) is
        // called.
        mRecordingProgressLayout.setVisibility(View.GONE);

        // The cast needs this resource to inflate to an AnimationDrawable. refreshMicControls uses
        // the field, so it must not run before this point.
        mAftershotMicVolumeAnimation.setBackgroundResource(R.drawable.browse_aftershot_mic_volumn_indicator);
        micVolumeAnimation = (AnimationDrawable)mAftershotMicVolumeAnimation.getBackground();
    }
}
