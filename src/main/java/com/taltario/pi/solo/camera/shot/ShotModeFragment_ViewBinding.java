/*
 * Binds views in a shot-mode fragment's layout to the fragment's fields and wires their click
 * handlers, then undoes both in unbind. The constructor finds each view by id in the source view,
 * casts it to the expected widget type and stores it on the target. For each view that gets a
 * listener, it also keeps the untyped view here so the listener can be removed later. All four
 * mode labels share one handler and both AR toggles share another, while the shooting button and
 * projection switcher each have their own. unbind may run only once after construction; a second
 * call throws.
 */
package com.taltario.pi.solo.camera.shot;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class ShotModeFragment_ViewBinding implements Unbinder {
  /**
   * Held until unbind runs; null afterwards marks the bindings as cleared.
   */
  private ShotModeFragment target;

  /**
   * This field and the seven below keep the untyped view for each view that has a listener, so
   * unbind can detach it while the target's typed fields are nulled separately.
   */
  private View mARPlanetModeTextView;

  private View mPhotoModeTextView;

  private View mVideoModeTextView;

  private View mLiveModeTextView;

  private View mShootingButton;

  private View mARGraphs;

  private View mARStamp;

  private View mProjectionTypeSwitcher;

  @UiThread
  public ShotModeFragment_ViewBinding(final ShotModeFragment target, View source) {
    this.target = target;

    // Reused for each view that needs both a typed field and a listener.
    View view;
    // Looks up and casts in one step; Butterknife throws IllegalStateException, using the
    // description string, if the id is absent or the view has the wrong type.
    target.cameraModeReminder = Utils.findRequiredViewAsType(source, R.id.cameraModeReminder, "field 'cameraModeReminder'", ImageView.class);
    target.mHorizontalScrollView = Utils.findRequiredViewAsType(source, R.id.mHorizontalScrollView, "field 'mHorizontalScrollView'", HorizontalScrollView.class);
    target.mShotModeContainer = Utils.findRequiredViewAsType(source, R.id.mShotModeContainer, "field 'mShotModeContainer'", LinearLayout.class);

    // Split into lookup then cast because the untyped view is also needed for the listener and for
    // this binding's own field.
    view = Utils.findRequiredView(source, R.id.mARPlanetModeTextView, "field 'mARPlanetModeTextView' and method 'onModeSelectTextClicked'");
    target.mARPlanetModeTextView = Utils.castView(view, R.id.mARPlanetModeTextView, "field 'mARPlanetModeTextView'", TextView.class);
    mARPlanetModeTextView = view;
    // Butterknife's debouncing listener drops a click that arrives before the previous click on
    // any such listener has been handled, then forwards to doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Passes the clicked view so the single handler can tell which of the four mode labels was
        // tapped.
        target.onModeSelectTextClicked(v);
      }
    });

    view = Utils.findRequiredView(source, R.id.mPhotoModeTextView, "field 'mPhotoModeTextView' and method 'onModeSelectTextClicked'");
    target.mPhotoModeTextView = Utils.castView(view, R.id.mPhotoModeTextView, "field 'mPhotoModeTextView'", TextView.class);
    mPhotoModeTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onModeSelectTextClicked(v);
      }
    });

    view = Utils.findRequiredView(source, R.id.mVideoModeTextView, "field 'mVideoModeTextView' and method 'onModeSelectTextClicked'");
    target.mVideoModeTextView = Utils.castView(view, R.id.mVideoModeTextView, "field 'mVideoModeTextView'", TextView.class);
    mVideoModeTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onModeSelectTextClicked(v);
      }
    });

    view = Utils.findRequiredView(source, R.id.mLiveModeTextView, "field 'mLiveModeTextView' and method 'onModeSelectTextClicked'");
    target.mLiveModeTextView = Utils.castView(view, R.id.mLiveModeTextView, "field 'mLiveModeTextView'", TextView.class);
    mLiveModeTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onModeSelectTextClicked(v);
      }
    });

    view = Utils.findRequiredView(source, R.id.mShootingButton, "field 'mShootingButton' and method 'onShootingClicked'");
    target.mShootingButton = Utils.castView(view, R.id.mShootingButton, "field 'mShootingButton'", ImageButton.class);
    mShootingButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShootingClicked(v);
      }
    });

    view = Utils.findRequiredView(source, R.id.mARGraphs, "field 'mARGraphs' and method 'onAROptionsClicked'");
    target.mARGraphs = Utils.castView(view, R.id.mARGraphs, "field 'mARGraphs'", ToggleButton.class);
    mARGraphs = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Both AR toggles route here, and the toggled view tells them apart.
        target.onAROptionsClicked(v);
      }
    });

    view = Utils.findRequiredView(source, R.id.mARStamp, "field 'mARStamp' and method 'onAROptionsClicked'");
    target.mARStamp = Utils.castView(view, R.id.mARStamp, "field 'mARStamp'", ToggleButton.class);
    mARStamp = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAROptionsClicked(v);
      }
    });

    // Containers get no listener, so no untyped reference is kept for them.
    target.mAROptionsContainer = Utils.findRequiredViewAsType(source, R.id.mAROptionsContainer, "field 'mAROptionsContainer'", LinearLayout.class);
    target.mARGraphContainer = Utils.findRequiredViewAsType(source, R.id.mARGraphContainer, "field 'mARGraphContainer'", LinearLayout.class);

    view = Utils.findRequiredView(source, R.id.mProjectionTypeSwitcher, "field 'mProjectionTypeSwitcher' and method 'changeShotProjection'");
    target.mProjectionTypeSwitcher = Utils.castView(view, R.id.mProjectionTypeSwitcher, "field 'mProjectionTypeSwitcher'", ImageButton.class);
    mProjectionTypeSwitcher = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // This handler takes no argument, so the clicked view is not passed on.
        target.changeShotProjection();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ShotModeFragment target = this.target;
    // Makes unbind single-use, because target is the only record of whether bindings are live.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields below so that any later call hits the guard above.
    this.target = null;

    // Nulling the fragment's fields drops its references to the layout's views.
    target.cameraModeReminder = null;
    target.mHorizontalScrollView = null;
    target.mShotModeContainer = null;
    target.mARPlanetModeTextView = null;
    target.mPhotoModeTextView = null;
    target.mVideoModeTextView = null;
    target.mLiveModeTextView = null;
    target.mShootingButton = null;
    target.mARGraphs = null;
    target.mARStamp = null;
    target.mAROptionsContainer = null;
    target.mARGraphContainer = null;
    target.mProjectionTypeSwitcher = null;

    // The constructor set every one of these fields, so none is null here; removing each listener
    // also drops the anonymous listener's reference to the fragment.
    mARPlanetModeTextView.setOnClickListener(null);
    mARPlanetModeTextView = null;
    mPhotoModeTextView.setOnClickListener(null);
    mPhotoModeTextView = null;
    mVideoModeTextView.setOnClickListener(null);
    mVideoModeTextView = null;
    mLiveModeTextView.setOnClickListener(null);
    mLiveModeTextView = null;
    mShootingButton.setOnClickListener(null);
    mShootingButton = null;
    mARGraphs.setOnClickListener(null);
    mARGraphs = null;
    mARStamp.setOnClickListener(null);
    mARStamp = null;
    mProjectionTypeSwitcher.setOnClickListener(null);
    mProjectionTypeSwitcher = null;
  }
}
