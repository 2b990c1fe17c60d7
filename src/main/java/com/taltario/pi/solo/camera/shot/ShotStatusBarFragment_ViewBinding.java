/*
 * Binds the status bar fragment's view fields to views in the inflated layout and wires the
 * calibration button click. The constructor looks up each id in the source view, checks its type
 * and assigns the field; a missing view or a wrong type fails right there. unbind nulls every
 * field and removes the click listener, and it can run only once.
 */
package com.taltario.pi.solo.camera.shot;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.taltario.pi.solo.camera.R;

public class ShotStatusBarFragment_ViewBinding implements Unbinder {
  /**
   * Cleared in unbind; a null target marks the bindings as already released.
   */
  private ShotStatusBarFragment target;

  /**
   * Kept separately so unbind can detach the click listener from the same view.
   */
  private View calibrationView;

  @UiThread
  public ShotStatusBarFragment_ViewBinding(final ShotStatusBarFragment target, View source) {
    this.target = target;

    // Each lookup requires the view to exist; the quoted text names the field in the error raised
    // when the id is missing or has the wrong type.
    target.mBatteryCapacityImage = Utils.findRequiredViewAsType(source,R.id.mBatteryCapacityImage, "field 'mBatteryCapacityImage'", ImageView.class);
    target.mSDCapacityImage = Utils.findRequiredViewAsType(source,R.id.mSDCapacityImage, "field 'mSDCapacityImage'", ImageView.class);
    target.mSDCapacityText = Utils.findRequiredViewAsType(source,R.id.mSDCapacityText, "field 'mSDCapacityText'", TextView.class);
    target.mSelfieCountdownLayout = Utils.findRequiredViewAsType(source,R.id.mSelfieCountdownLayout, "field 'mSelfieCountdownLayout'", RelativeLayout.class);
    target.mSelfieCountdownTimer = Utils.findRequiredViewAsType(source,R.id.mSelfieCountdownTimer, "field 'mSelfieCountdownTimer'", TextView.class);
    target.mVideoDurationContainer = Utils.findRequiredViewAsType(source,R.id.mVideoDurationContainer, "field 'mVideoDurationContainer'", RelativeLayout.class);
    target.mVideoDurationLayout = Utils.findRequiredViewAsType(source,R.id.mVideoDurationLayout, "field 'mVideoDurationLayout'", LinearLayout.class);
    target.mVideoRecordingDot = Utils.findRequiredViewAsType(source,R.id.mVideoRecordingDot, "field 'mVideoRecordingDot'", ImageView.class);
    target.mVideoDurationCounter = Utils.findRequiredViewAsType(source,R.id.mVideoDurationCounter, "field 'mVideoDurationCounter'", TextView.class);
    target.mVideoDurationCounterMax = Utils.findRequiredViewAsType(source,R.id.mVideoDurationCounterMax, "field 'mVideoDurationCounterMax'", TextView.class);
    target.mLiveDurationLayout = Utils.findRequiredViewAsType(source,R.id.mLiveDurationLayout, "field 'mLiveDurationLayout'", LinearLayout.class);
    target.mLiveDurationCounter = Utils.findRequiredViewAsType(source,R.id.mLiveDurationCounter, "field 'mLiveDurationCounter'", TextView.class);
    target.mEVSeekBar = Utils.findRequiredViewAsType(source,R.id.mEVSeekBar, "field 'mEVSeekBar'", VerticalSeekBar.class);
    target.mEvTextView = Utils.findRequiredViewAsType(source,R.id.mEvTextView, "field 'mEvTextView'", TextView.class);
    target.mEvSeekBarLayout = Utils.findRequiredViewAsType(source,R.id.mEvSeekBarLayout, "field 'mEvSeekBarLayout'", RelativeLayout.class);
    target.mBatteryLayout = Utils.findRequiredViewAsType(source,R.id.mBatteryLayout, "field 'mBatteryLayout'", LinearLayout.class);
    target.mSDCardLayout = Utils.findRequiredViewAsType(source,R.id.mSDCardLayout, "field 'mSDCardLayout'", LinearLayout.class);
    // Looked up as a plain View first because it serves both the field and the click method, then
    // cast to ImageButton.
    calibrationView = Utils.findRequiredView(source,R.id.mCalibrationBtn, "field 'mCalibrationBtn' and method 'onCalibrationBtnClicked'");
    target.mCalibrationBtn = Utils.castView(calibrationView, R.id.mCalibrationBtn, "field 'mCalibrationBtn'", ImageButton.class);
    // DebouncingOnClickListener forwards a click to onCalibrationBtnClicked and drops rapid repeat
    // clicks.
    calibrationView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCalibrationBtnClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A second call throws IllegalStateException because the first call nulled target.
    ShotStatusBarFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBatteryCapacityImage = null;
    target.mSDCapacityImage = null;
    target.mSDCapacityText = null;
    target.mSelfieCountdownLayout = null;
    target.mSelfieCountdownTimer = null;
    target.mVideoDurationContainer = null;
    target.mVideoDurationLayout = null;
    target.mVideoRecordingDot = null;
    target.mVideoDurationCounter = null;
    target.mVideoDurationCounterMax = null;
    target.mLiveDurationLayout = null;
    target.mLiveDurationCounter = null;
    target.mEVSeekBar = null;
    target.mEvTextView = null;
    target.mEvSeekBarLayout = null;
    target.mBatteryLayout = null;
    target.mSDCardLayout = null;
    target.mCalibrationBtn = null;

    // Removing the listener stops later clicks from reaching a fragment whose view fields are now
    // null.
    calibrationView.setOnClickListener(null);
    calibrationView = null;
  }
}
