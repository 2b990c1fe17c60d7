/*
 * Binds the playback fragment's views from its layout into its fields and wires the play-switch
 * button to videoPlaySwitch; unbind undoes both. The constructor looks up each required id in the
 * source view and fails with the quoted field description if a view is missing or has another
 * type. The button view is kept in videoControlView so unbind can remove its click listener.
 * unbind works once; a second call throws.
 */
package com.taltario.pi.solo.camera.common;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class IVEPlaybackFragment_ViewBinding implements Unbinder {
  private IVEPlaybackFragment target;

  private View videoControlView;

  @UiThread
  public IVEPlaybackFragment_ViewBinding(final IVEPlaybackFragment target, View source) {
    this.target = target;

    target.mControllerContainer = Utils.findRequiredViewAsType(source, R.id.mControllerContainer, "field 'mControllerContainer'", RelativeLayout.class);
    target.mSurfaceViewLayout = Utils.findRequiredViewAsType(source, R.id.mSurfaceViewLayout, "field 'mSurfaceViewLayout'", FrameLayout.class);
    target.mControllerViewSpacing = Utils.findRequiredViewAsType(source, R.id.mControllerViewSpacing, "field 'mControllerViewSpacing'", LinearLayout.class);
    target.mVideoControllerBar = Utils.findRequiredViewAsType(source, R.id.mVideoControllerBar, "field 'mVideoControllerBar'", LinearLayout.class);
    View view;
    // The button is fetched as a plain View first so the same reference serves the click listener,
    // the cast field and the saved videoControlView.
    view = Utils.findRequiredView(source, R.id.mVideoControlBtn, "field 'mVideoControlButton' and method 'videoPlaySwitch'");
    target.mVideoControlButton = Utils.castView(view, R.id.mVideoControlBtn, "field 'mVideoControlButton'", ToggleButton.class);
    videoControlView = view;
    // The debouncing listener filters rapid repeated clicks before doClick forwards to the
    // fragment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.videoPlaySwitch();
      }
    });
    target.mElapseText = Utils.findRequiredViewAsType(source, R.id.mElapseText, "field 'mElapseText'", TextView.class);
    target.mDurationText = Utils.findRequiredViewAsType(source, R.id.mDurationText, "field 'mDurationText'", TextView.class);
    // The seek bar field is bound from the id mVideoProgressTrackerBar, whose name differs from
    // the field name.
    target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.mVideoProgressTrackerBar, "field 'mSeekBar'", SeekBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    IVEPlaybackFragment target = this.target;
    // Clearing target first makes this check reject a second unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mControllerContainer = null;
    target.mSurfaceViewLayout = null;
    target.mControllerViewSpacing = null;
    target.mVideoControllerBar = null;
    target.mVideoControlButton = null;
    target.mElapseText = null;
    target.mDurationText = null;
    target.mSeekBar = null;

    // Removing the listener drops the anonymous listener's reference to the fragment along with
    // the stored view.
    videoControlView.setOnClickListener(null);
    videoControlView = null;
  }
}
