/*
 * Fills the fragment's view fields by looking up each id in the inflated layout, and routes clicks
 * on the play button to onPlayBtnClicked through a debouncing listener. unbind clears those fields
 * and the click listener, and may be called only once.
 */
package com.taltario.pi.solo.camera.browser.edit360;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class Edit360VideoTrimFragment_ViewBinding implements Unbinder {
  private Edit360VideoTrimFragment target;

  private View playBtnView;

  @UiThread
  public Edit360VideoTrimFragment_ViewBinding(final Edit360VideoTrimFragment target, View source) {
    this.target = target;

    View view;
    // Throws if the layout has no view with this id; the description string appears in the error
    // message.
    view = Utils.findRequiredView(source, R.id.mPlayBtn, "field 'mPlayBtn' and method 'onPlayBtnClicked'");
    target.mPlayBtn = Utils.castView(view, R.id.mPlayBtn, "field 'mPlayBtn'", ImageButton.class);
    playBtnView = view;
    // The debouncing listener drops clicks that arrive too close together, so fast repeated taps
    // do not toggle playback twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onPlayBtnClicked();
      }
    });
    target.mRecycleView = Utils.findRequiredViewAsType(source, R.id.mRecycleView, "field 'mRecycleView'", RecyclerView.class);
    target.mVideoStopTimeTextView = Utils.findRequiredViewAsType(source, R.id.mVideoStopTimeTextView, "field 'mVideoStopTimeTextView'", TextView.class);
    target.mVideoProgressTrackerBar = Utils.findRequiredViewAsType(source, R.id.mVideoProgressTrackerBar, "field 'mVideoProgressTrackerBar'", SeekBar.class);
    target.mTrimVideoInfoTextView = Utils.findRequiredViewAsType(source, R.id.mTrimVideoInfoTextView, "field 'mTrimVideoInfoTextView'", TextView.class);
    target.mVideoStartTimeTextView = Utils.findRequiredViewAsType(source, R.id.mVideoStartTimeTextView, "field 'mVideoStartTimeTextView'", TextView.class);
    target.mRangeSlider = Utils.findRequiredViewAsType(source, R.id.mRangeSlider, "field 'mRangeSlider'", RangeSlider.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Edit360VideoTrimFragment target = this.target;
    // A second call finds the target already null and throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPlayBtn = null;
    target.mRecycleView = null;
    target.mVideoStopTimeTextView = null;
    target.mVideoProgressTrackerBar = null;
    target.mTrimVideoInfoTextView = null;
    target.mVideoStartTimeTextView = null;
    target.mRangeSlider = null;

    // Removes the click listener, so a later click cannot call back into a fragment whose views
    // have been released.
    playBtnView.setOnClickListener(null);
    playBtnView = null;
  }
}
