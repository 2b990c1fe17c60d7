/*
 * Drives a status overlay that shows battery, SD card capacity, a selfie countdown, video or live
 * duration, an EV seek bar and a calibration toggle. The host pushes state in through the public
 * setters. The parent fragment must implement ShotStatusBarListener, which receives EV changes
 * when the user releases the seek bar and each calibration toggle. onCreateView binds the views
 * and records the screen size. onViewCreated wires the listeners and builds the list of groups
 * that onOrientationChanged rotates and shifts. Setters touch bound views directly, so they are
 * only valid between onCreateView and onDestroyView, which unbinds them.
 */
package com.taltario.pi.solo.camera.shot;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.common.collect.Lists;
import com.google.common.base.Preconditions;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.taltario.camera.BatteryInfo;
import com.taltario.camera.Callback;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.OrientationDetectionFragment;
import com.taltario.pi.solo.camera.util.BatteryIconMapper;

import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShotStatusBarFragment extends OrientationDetectionFragment {
    private static final String TAG = ShotStatusBarFragment.class.getName();

    // Interfaces
    public interface ShotStatusBarListener {
        /**
         * Receives the seek bar progress minus 5, sent once when the user lets go of the bar.
         */
        void onEvChanged(int value);

        /**
         * Receives the new toggle state after each calibration button click.
         */
        void onCalibrationChanged(boolean on);
    }

    /**
     * Set in onCreateView from the parent fragment; the click and seek bar handlers call it
     * without a null check.
     */
    private ShotStatusBarListener mListener;

    private Unbinder unbinder;

    @BindView(R.id.mBatteryCapacityImage)
    ImageView mBatteryCapacityImage;

    @BindView(R.id.mSDCapacityImage)
    ImageView mSDCapacityImage;

    @BindView(R.id.mSDCapacityText)
    TextView mSDCapacityText;

    @BindView(R.id.mSelfieCountdownLayout)
    RelativeLayout mSelfieCountdownLayout;

    @BindView(R.id.mSelfieCountdownTimer)
    TextView mSelfieCountdownTimer;

    @BindView(R.id.mVideoDurationContainer)
    RelativeLayout mVideoDurationContainer;

    @BindView(R.id.mVideoDurationLayout)
    LinearLayout mVideoDurationLayout;

    @BindView(R.id.mVideoRecordingDot)
    ImageView mVideoRecordingDot;

    @BindView(R.id.mVideoDurationCounter)
    TextView mVideoDurationCounter;

    @BindView(R.id.mVideoDurationCounterMax)
    TextView mVideoDurationCounterMax;

    @BindView(R.id.mLiveDurationLayout)
    LinearLayout mLiveDurationLayout;

    @BindView(R.id.mLiveDurationCounter)
    TextView mLiveDurationCounter;

    @BindView(R.id.mEVSeekBar)
    VerticalSeekBar mEVSeekBar;

    @BindView(R.id.mEvTextView)
    TextView mEvTextView;

    @BindView(R.id.mEvSeekBarLayout)
    RelativeLayout mEvSeekBarLayout;

    @BindView(R.id.mBatteryLayout)
    LinearLayout mBatteryLayout;

    @BindView(R.id.mSDCardLayout)
    LinearLayout mSDCardLayout;

    @BindView(R.id.mCalibrationBtn)
    ImageButton mCalibrationBtn;

    /**
     * Last mode passed to setSdCardStatus; starts as photo shooting.
     */
    private ShotContract.ShotMode shotMode = ShotContract.ShotMode.PHOTO_SHOOTING;
    /**
     * Reused for every countdown; animates the countdown text scale from 2.5 down to 0.3.
     */
    private ValueAnimator countdownAnimator =
        ValueAnimator.ofFloat(2.5f, 0.3f);
    /**
     * True once the recording dot's blink has been started; setShotMode clears it so the next
     * setVideoDuration starts the blink again.
     */
    private boolean blinking;
    /**
     * EV state shared by setEvProgress and the seek bar listener.
     */
    private int evValue = 0;
    /**
     * Display size in pixels, captured once in onCreateView and used for the EV seek bar offsets
     * in onOrientationChanged.
     */
    private int screenHeight = 0;
    private int screenWidth = 0;
    /**
     * Calibration toggle state, flipped on each button click; starts off.
     */
    private boolean calibrationOn = false;
    private BatteryInfo batteryInfo;
    private ArrayList<ViewGroup> rotatableViews;
    /**
     * onDestroyView disposes each entry whose subscription is still alive and empties the list.
     */
    private List<WeakReference<Disposable>> observers = Lists.newArrayList();

    /**
     * Multiplies by the display density and truncates, e.g. 66 dp at density 2.625 gives 173.25,
     * stored as 173 px.
     */
    private int dpToPx(float dp) {
        float density = getDensity();
        return (int) (density * dp);
    }

    public static ShotStatusBarFragment newInstance() {
        return new ShotStatusBarFragment();
    }

    /**
     * A parent that does not implement the listener fails here with a ClassCastException naming
     * that parent.
     */
    private void attachListener(Fragment parentFragment) {
        try {
            mListener = (ShotStatusBarListener) parentFragment;
        } catch(ClassCastException e) {
            throw new ClassCastException(parentFragment.toString() + " must implement ShotStatusBarListener!");
        }
    }

    private float getDensity() {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        return displayMetrics.density;
    }

    /**
     * Adds 5 to get seek bar progress, so -2 becomes 3 and 0 becomes 5; the null checks let this
     * run before the views are bound or after they are cleared.
     */
    public void setEvProgress(int value) {
        evValue = value + 5;

        if(null != mEvTextView)
            mEvTextView.setVisibility(View.VISIBLE);

        if (null != mEVSeekBar)
            mEVSeekBar.setProgress(evValue);
    }

    /**
     * Applies one layout per orientation index 0 to 3 to each group in rotatableViews.
     * Translations that depend on a view's measured size are posted to the view, so they run after
     * the pending layout pass and see real sizes.
     */
    @Override
    protected void onOrientationChanged(int degree, Orientation previousOrientation, Orientation newOrientation) {
        for (ViewGroup viewGroup: rotatableViews) {
            switch (degree) {
            case 0:
                viewGroup.setRotation(Orientation.ORIENTATION_0.getDegrees());
                viewGroup.setTranslationX(0);
                viewGroup.setTranslationY(0);
                if(viewGroup.getId() == R.id.mVideoDurationContainer) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewGroup
                            .getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    // Restores the full-width 66 dp strip and removes every positioning rule the
                    // rotated layouts add, so the layout falls back to its default placement.
                    layoutParams.height = dpToPx(66);
                    layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                    layoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    viewGroup.setLayoutParams(layoutParams);
                }
                break;
            case 1:
                switch (viewGroup.getId()) {
                case R.id.mEvSeekBarLayout:
                    // Integer division on each term; with a 1080x1920 screen and a 100x400 group,
                    // X shifts by -540+50 = -490 and Y by 960-200 = 760 pixels.
                    viewGroup.post(new Runnable() {
                        @Override
                        public void run() {
                            viewGroup.setRotation(Orientation.ORIENTATION_270.getDegrees());

                            viewGroup.setTranslationX(-screenWidth/2 + viewGroup.getWidth()/2);
                            viewGroup.setTranslationY(screenHeight/2 - viewGroup.getHeight()/2);
                        }
                    });
                    break;
                case R.id.mBatteryLayout:
                    viewGroup.post(new Runnable() {
                        @Override
                        public void run() {
                            viewGroup.setRotation(Orientation.ORIENTATION_90_NEGATIVE.getDegrees());
                            viewGroup.setTranslationX(-viewGroup.getWidth() / 2);
                        }
                    });
                    break;
                case R.id.mSDCardLayout:
                    viewGroup.post(new Runnable() {
                        @Override
                        public void run() {
                            viewGroup.setRotation(Orientation.ORIENTATION_90_NEGATIVE.getDegrees());
                            viewGroup.setTranslationX(viewGroup.getWidth() / 2);
                        }});
                        break;
                case R.id.mVideoDurationContainer:
                    // Shrinks the container to 130x40 dp, rotates it and anchors it vertically
                    // centred at the start edge; the half-height shift is posted so it uses the
                    // height after the new params are laid out.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewGroup.getLayoutParams();
                    layoutParams.width = dpToPx(130);
                    layoutParams.height = dpToPx(40);

                    viewGroup.setRotation(Orientation.ORIENTATION_90_NEGATIVE.getDegrees());

                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                    layoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    viewGroup.setLayoutParams(layoutParams);

                    viewGroup.post(new Runnable() {
                        @Override
                        public void run() {
                            viewGroup.setTranslationX(-viewGroup.getHeight() / 2);
                        }
                    });
                    break;
                }
                break;
            case 2:
                switch (viewGroup.getId()) {
                case R.id.mEvSeekBarLayout:
                    viewGroup.post(new Runnable() {
                        @Override
                        public void run() {
                            viewGroup.setRotation(Orientation.ORIENTATION_180.getDegrees());

                            // Shifts X by the full screen width minus the group width; the Y shift
                            // is half the group's width, e.g. 50 px for a 100 px wide group.
                            viewGroup.setTranslationX(-screenWidth + viewGroup.getWidth());
                            viewGroup.setTranslationY(viewGroup.getWidth() / 2);
                        }});
                        break;
                case R.id.mBatteryLayout:
                    viewGroup.post(new Runnable() {
                        @Override
                        public void run() {
                            // In this orientation the battery group is left unrotated and
                            // unshifted.
                            viewGroup.setRotation(Orientation.ORIENTATION_0.getDegrees());
                            viewGroup.setTranslationX(0);
                            viewGroup.setTranslationY(0);
                        }});
                        break;
                case R.id.mSDCardLayout:
                    viewGroup.post(new Runnable() {
                        @Override
                        public void run() {
                            viewGroup.setRotation(Orientation.ORIENTATION_180.getDegrees());
                            viewGroup.setTranslationX(-viewGroup.getHeight() / 2);
                        }});
                        break;
                case R.id.mVideoDurationContainer:
                    // Same full-width reset as orientation 0.
                    viewGroup.setRotation(Orientation.ORIENTATION_0.getDegrees());
                    viewGroup.setTranslationX(0);
                    viewGroup.setTranslationY(0);
                    if(viewGroup.getId() == R.id.mVideoDurationContainer) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewGroup.getLayoutParams();
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        layoutParams.height = dpToPx(66);
                        layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                        layoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                        viewGroup.setLayoutParams(layoutParams);
                    }
                    break;
                }
                break;
            case 3:
                switch (viewGroup.getId()) {
                case R.id.mEvSeekBarLayout:
                    viewGroup.post(new Runnable() {
                        @Override
                        public void run() {
                            // Same translation formula as orientation 1, but with the opposite
                            // rotation.
                            viewGroup.setRotation(Orientation.ORIENTATION_90.getDegrees());

                            viewGroup.setTranslationX(-screenWidth/2 + viewGroup.getWidth()/2);
                            viewGroup.setTranslationY(screenHeight/2 - viewGroup.getHeight()/2);

                        }});
                        break;
                case R.id.mBatteryLayout:
                    viewGroup.post(new Runnable() {
                        @Override
                        public void run() {
                            // Rotated, moved down by its own height and shifted left by half its
                            // width; the SD group below gets the matching shift to the right.
                            viewGroup.setRotation(Orientation.ORIENTATION_90.getDegrees());
                            viewGroup.setTranslationX(-viewGroup.getWidth() / 2);
                            viewGroup.setTranslationY(viewGroup.getHeight());
                        }});
                        break;
                case R.id.mSDCardLayout:
                    viewGroup.post(new Runnable() {
                        @Override
                        public void run() {
                            viewGroup.setRotation(Orientation.ORIENTATION_90.getDegrees());
                            viewGroup.setTranslationX(90);

                            viewGroup.setTranslationX(viewGroup.getWidth() / 2);
                            viewGroup.setTranslationY(viewGroup.getHeight());
                        }});
                        break;
                case R.id.mVideoDurationContainer:
                    // Mirror of orientation 1: anchored to the end edge instead of the start, and
                    // shifted by plus half the height instead of minus.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewGroup.getLayoutParams();
                    layoutParams.width = dpToPx(130);
                    layoutParams.height = dpToPx(40);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    layoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    viewGroup.setLayoutParams(layoutParams);
                    viewGroup.setRotation(Orientation.ORIENTATION_90.getDegrees());
                    viewGroup.post(new Runnable() {
                        @Override
                        public void run() {
                            viewGroup.setTranslationX(viewGroup.getHeight() / 2);
                        }
                    });
                    break;
                }
            }
        }
    }

    public void setLiveDuration(long seconds) {
        // Splits the total into whole minutes and remaining seconds, e.g. 125 gives 2 and 5.
        long min = seconds / 60;
        long sec = seconds % 60;

        String timeStamp = String.format("",min)
            + ":"
            + String.format("",sec);

        mLiveDurationCounter.setText(timeStamp);
    }

    public void setBatteryInfo(@NonNull BatteryInfo batteryInfo) {
        // A null battery info throws NullPointerException here before any state changes.
        Preconditions.checkNotNull(batteryInfo);
        this.batteryInfo = batteryInfo;
        // BatteryIconMapper picks the drawable from the given info.
        mBatteryCapacityImage.setImageDrawable(
            ContextCompat.getDrawable(context, BatteryIconMapper.getIconRes(batteryInfo))
        );
    }

    public void setSdCardStatus(Callback callback, ShotContract.ShotMode shotMode) {
        Preconditions.checkNotNull(callback);
        this.shotMode = shotMode;

        // The icon is made visible first; the live and AR branches below hide it again.
        mSDCapacityImage.setVisibility(View.VISIBLE);

        if (callback.isReady()) {
            mSDCapacityImage.setImageDrawable(
                ContextCompat.getDrawable(context, R.mipmap.icn_memory_card)
            );
            mSDCapacityText.setVisibility(View.VISIBLE);
            switch (shotMode) {
            case PHOTO_SHOOTING:
                // Total bytes divided by ShotContract.SCALE and cast to int, so any fraction is
                // dropped.
                int photoCount = (int) (callback.getTotalBytes() / ShotContract.SCALE);
                mSDCapacityText.setText(String.valueOf(photoCount));
                break;
            case VIDEO_SHOOTING:
                // Integer arithmetic: subtracts 307200/4 from the total bytes, divides by the same
                // amount with truncation, then appends the minutes label.
                String leftVideoTime = String.valueOf((callback.getTotalBytes() - 307200 / 4) / (307200 / 4));
                leftVideoTime += getString(R.string.camera_activity_mins);
                mSDCapacityText.setText(leftVideoTime);
                break;
            // Live broadcast and AR planet modes show no SD capacity at all.
            case LIVE_BROADCAST: {
                mSDCapacityImage.setVisibility(View.INVISIBLE);
                mSDCapacityText.setVisibility(View.INVISIBLE);
            }
            break;
            case AR_PLANET_SHOOTING: {
                mSDCapacityImage.setVisibility(View.INVISIBLE);
                mSDCapacityText.setVisibility(View.INVISIBLE);
            }
            break;
            default:
                break;
            }
        } else {
            // When the card is not ready, the text is cleared and hidden whatever the mode.
            mSDCapacityImage.setImageDrawable(
                ContextCompat.getDrawable(context, R.mipmap.icn_memory_card_undetect)
            );
            mSDCapacityText.setText("");
            mSDCapacityText.setVisibility(View.INVISIBLE);
        }
    }

    public void setShotMode(ShotContract.ShotMode shotMode) {
        // Hides the duration layouts and calibration button first, so only the chosen mode's views
        // end up visible; other modes leave them hidden.
        mVideoDurationLayout.setVisibility(View.INVISIBLE);
        mLiveDurationLayout.setVisibility(View.INVISIBLE);
        mCalibrationBtn.setVisibility(View.INVISIBLE);
        blinking = false;

        switch (shotMode) {
        case VIDEO_SHOOTING:
            mVideoDurationLayout.setVisibility(View.VISIBLE);
            mVideoDurationContainer.setVisibility(View.VISIBLE);
            // Resets the counter to zero; because blinking was just cleared, this call also starts
            // the dot's blink.
            setVideoDuration(0);
            mVideoRecordingDot.clearAnimation();
            break;
        case LIVE_BROADCAST:
            mVideoDurationContainer.setVisibility(View.VISIBLE);
            mLiveDurationLayout.setVisibility(View.VISIBLE);
            // Live broadcast is the only mode that shows the calibration button.
            mCalibrationBtn.setVisibility(View.VISIBLE);
            setLiveDuration(0);
            break;
        default:
            break;
        }
    }


    public void setVideoDuration(long seconds) {
        // The blink starts at most once until setShotMode clears the flag; the start is posted
        // through handler rather than run inline.
        if(!blinking) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mVideoRecordingDot.startAnimation(AnimationUtils.loadAnimation(context, R.anim.twinkling));
                }});

            blinking = true;
        }
        long min = seconds / 60;
        long sec = seconds % 60;

        String timeStamp = String.format("",min)
            + ":"
            + String.format("",sec);

        mVideoDurationCounter.setText(timeStamp);
    }

    /**
     * Calling this while a countdown is running cancels that run and drops its update listeners
     * before the new listener is added. Each call then runs a fresh 900 ms linear shrink of the
     * text from 2.5x to 0.3x.
     */
    public void showSelfieCountdown(String count) {
        if ( countdownAnimator.isRunning() ) {
            countdownAnimator.removeAllUpdateListeners();
            countdownAnimator.cancel();
        }
        mSelfieCountdownTimer.setText(count);
        mSelfieCountdownLayout.setVisibility(View.VISIBLE);
        mSelfieCountdownTimer.setVisibility(View.VISIBLE);
        countdownAnimator.addUpdateListener(
            new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float scale = (float) animation.getAnimatedValue();
                    mSelfieCountdownTimer.setScaleX(scale);
                    mSelfieCountdownTimer.setScaleY(scale);
                }
            }
        );
        countdownAnimator.setInterpolator(new LinearInterpolator());
        countdownAnimator.setDuration(900);
        countdownAnimator.start();
    }

    public void setEvSeekBarVisible(boolean flag) {
        if ( flag ) {
            // INVISIBLE keeps the layout's space reserved, unlike GONE.
            mEvSeekBarLayout.setVisibility(View.VISIBLE);
        } else {
            mEvSeekBarLayout.setVisibility(View.INVISIBLE);
        }
    }

    public void resetDurationDisplay() {
        // Hides every duration view and the calibration button, stops the dot animation and sets
        // the counter text to 00:00.
        mVideoRecordingDot.clearAnimation();
        mVideoDurationLayout.setVisibility(View.INVISIBLE);
        mLiveDurationLayout.setVisibility(View.INVISIBLE);
        mCalibrationBtn.setVisibility(View.INVISIBLE);
        mVideoDurationContainer.setVisibility(View.INVISIBLE);
        mVideoDurationCounter.setText("00:00");
    }

    // Passing true hides the SD card icon and text.
    public void setSdCardVisible(boolean flag) {
        if ( flag ) {
            mSDCapacityImage.setVisibility(View.INVISIBLE);
            mSDCapacityText.setVisibility(View.INVISIBLE);
        } else {
            mSDCapacityImage.setVisibility(View.VISIBLE);
            mSDCapacityText.setVisibility(View.VISIBLE);
        }
    }

    public void hideSelfieCountdown() {
        // Uses GONE rather than INVISIBLE, so the countdown layout takes no space and receives no
        // touches.
        mSelfieCountdownLayout.setVisibility(View.GONE);
        mSelfieCountdownTimer.setVisibility(View.GONE);
    }

    @OnClick(R.id.mCalibrationBtn)
    public void onCalibrationBtnClicked() {
        // Flips the state, mirrors it in the button's selected state and tells the listener, then
        // shows a short toast for the new state.
        calibrationOn = !calibrationOn;
        mCalibrationBtn.setSelected(calibrationOn);
        mListener.onCalibrationChanged(calibrationOn);

        if ( calibrationOn ) {
            Toast toast = Toast.makeText(context, getString(R.string.browse_calibration_on), Toast.LENGTH_SHORT);
            toast.show();
        } else {
            Toast toast = Toast.makeText(context, getString(R.string.browse_calibration_off), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment system adds the
        // returned root itself.
        View root = inflater.inflate(R.layout.shot_status_bar_frag, container, false);
        unbinder = ButterKnife.bind(this, root);
        // The listener comes from the parent fragment, so this fragment must be nested inside one
        // that implements ShotStatusBarListener.
        attachListener(getParentFragment());
        // Screen size is read only here; later orientation changes reuse these values.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;

        return root;
    }

    @Override
    public void onDestroyView() {
        // Stops a running countdown so its update listener no longer touches the timer view after
        // unbinding.
        if ( countdownAnimator.isRunning() ) {
            countdownAnimator.removeAllUpdateListeners();
            countdownAnimator.cancel();
        }

        // Iterates over a copy so entries can be removed from observers inside the same loop;
        // cleared references are just removed, while live, undisposed ones are disposed first.
        for (WeakReference<Disposable> observerWeakRef : new CopyOnWriteArrayList<>(observers)) {
            Disposable observer = observerWeakRef.get();
            if (observer != null && !observer.isDisposed()) {
                observer.dispose();
            }
            observers.remove(observerWeakRef);
        }

        // Unbinding nulls every bound view field, so no setter may run after this.
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The countdown starts hidden, and resetDurationDisplay then hides every duration view.
        mSelfieCountdownLayout.setVisibility(View.GONE);

        mVideoDurationCounterMax.setText(
            String.format("",20)
                + ":"
                + String.format("",0)
        );
        resetDurationDisplay();

        // Always returns true, so touches landing on the countdown layout are consumed and do not
        // reach views beneath it; the log fires only while the layout is visible.
        mSelfieCountdownLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mSelfieCountdownLayout.getVisibility() == View.VISIBLE)
                    Log.v(TAG, "Touch events is eaten by : SelfieCountdownLayout");
                return true;
            }
        });

        mEVSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Undoes the +5 offset, e.g. progress 3 gives EV -2; the EV text stays shown while
                // the value moves.
                evValue = progress - 5;
                mEvTextView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The listener receives the EV once per drag, when it ends, using the last value
                // from onProgressChanged.
                mEvTextView.setVisibility(View.GONE);
                mListener.onEvChanged(evValue);
            }
        });

        // Built last, after all views are bound; onOrientationChanged iterates this list, so it
        // has nothing to iterate before this line runs.
        rotatableViews = Lists.newArrayList(new ViewGroup[]{mEvSeekBarLayout, mBatteryLayout, mSDCardLayout, mVideoDurationContainer});
    }
}
