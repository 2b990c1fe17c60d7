/*
 * Connects BrowseAftershotControlBarFragment to its inflated layout. The constructor finds each
 * required view by id, casts it, stores it in the fragment's field and attaches click handlers;
 * unbind undoes all of that. The shutter button is routed to onAftershotClicked and the three mic
 * views to onMuteMicClicked. The fragment keeps the returned Unbinder and calls unbind in
 * onDestroyView, after which its view fields are null.
 */
package com.taltario.pi.solo.camera.browser.browse.toolbar;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.browser.View.MultiSlider;

public class BrowseAftershotControlBarFragment_ViewBinding implements Unbinder {
  private BrowseAftershotControlBarFragment target;

  /**
   * Click targets are kept here so unbind can still detach their listeners after the fragment's
   * fields are cleared.
   */
  private View shuttingButtonView;

  private View muteMicButtonView;

  private View muteMicDisabledView;

  private View micVolumeAnimationView;

  @UiThread
  public BrowseAftershotControlBarFragment_ViewBinding(final BrowseAftershotControlBarFragment target,
      View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing from the layout or the view has another type, so a
    // layout mismatch fails when the view is created rather than later.
    target.mRecordingProgressLayout = Utils.findRequiredViewAsType(source, R.id.mProjectionLayout, "field 'mRecordingProgressLayout'", LinearLayout.class);
    target.mElapseText = Utils.findRequiredViewAsType(source, R.id.mElapseText, "field 'mElapseText'", TextView.class);
    target.mDurationText = Utils.findRequiredViewAsType(source, R.id.mDurationText, "field 'mDurationText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.mAftershotShuttingButton, "field 'mAftershotShuttingButton' and method 'onAftershotClicked'");
    target.mAftershotShuttingButton = Utils.castView(view, R.id.mAftershotShuttingButton, "field 'mAftershotShuttingButton'", ImageButton.class);
    shuttingButtonView = view;
    // ButterKnife's DebouncingOnClickListener suppresses clicks that arrive too quickly after
    // another one, so a fast repeat tap does not reach onAftershotClicked a second time.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAftershotClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mAftershotMuteMicButton, "field 'mAftershotMuteMicButton' and method 'onMuteMicClicked'");
    target.mAftershotMuteMicButton = Utils.castView(view, R.id.mAftershotMuteMicButton, "field 'mAftershotMuteMicButton'", ImageButton.class);
    muteMicButtonView = view;
    // All three mic views share onMuteMicClicked, which tells them apart by view id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onMuteMicClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mAftershotMuteMicDisabled, "field 'mAftershotMuteMicDisabled' and method 'onMuteMicClicked'");
    target.mAftershotMuteMicDisabled = Utils.castView(view, R.id.mAftershotMuteMicDisabled, "field 'mAftershotMuteMicDisabled'", ImageButton.class);
    muteMicDisabledView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onMuteMicClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mAftershotMicVolumeAnimation, "field 'mAftershotMicVolumeAnimation' and method 'onMuteMicClicked'");
    target.mAftershotMicVolumeAnimation = Utils.castView(view, R.id.mAftershotMicVolumeAnimation, "field 'mAftershotMicVolumeAnimation'", ImageButton.class);
    micVolumeAnimationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onMuteMicClicked(v);
      }
    });
    target.mVideoProgressTrackerBar = Utils.findRequiredViewAsType(source, R.id.mVideoProgressTrackerBar, "field 'mVideoProgressTrackerBar'", MultiSlider.class);
  }

  /**
   * Can run only once: a second call finds target null and throws IllegalStateException. Removing
   * the listeners as well as the fields stops clicks from reaching a fragment whose views are
   * gone.
   */
  @Override
  @CallSuper
  public void unbind() {
    BrowseAftershotControlBarFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecordingProgressLayout = null;
    target.mElapseText = null;
    target.mDurationText = null;
    target.mAftershotShuttingButton = null;
    target.mAftershotMuteMicButton = null;
    target.mAftershotMuteMicDisabled = null;
    target.mAftershotMicVolumeAnimation = null;
    target.mVideoProgressTrackerBar = null;

    shuttingButtonView.setOnClickListener(null);
    shuttingButtonView = null;
    muteMicButtonView.setOnClickListener(null);
    muteMicButtonView = null;
    muteMicDisabledView.setOnClickListener(null);
    muteMicDisabledView = null;
    micVolumeAnimationView.setOnClickListener(null);
    micVolumeAnimationView = null;
  }
}
