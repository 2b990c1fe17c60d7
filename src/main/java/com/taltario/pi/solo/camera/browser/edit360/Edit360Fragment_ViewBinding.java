/*
 * Binds the views of an Edit360Fragment layout to the fragment's fields and sends taps on the
 * tutorial confirm button to tutorialConfirmButtonClicked. The constructor looks up each view
 * under the given root and fails if a view is absent or has the wrong type. It keeps the button so
 * that unbind can later detach its listener and null every field it set.
 */
package com.taltario.pi.solo.camera.browser.edit360;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class Edit360Fragment_ViewBinding implements Unbinder {
  private Edit360Fragment target;

  /**
   * Kept only so unbind can remove the click listener, since the fragment has no field for this
   * button.
   */
  private View viewTutorialConfirmButton;

  @UiThread
  public Edit360Fragment_ViewBinding(final Edit360Fragment target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is absent under source or the view is not of the given class,
    // and the quoted text names the member in that error.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mTutorialLayout = Utils.findRequiredViewAsType(source, R.id.mTutorialLayout, "field 'mTutorialLayout'", RelativeLayout.class);
    target.mSharingLayout = Utils.findRequiredViewAsType(source, R.id.mSharingLayout, "field 'mSharingLayout'", RelativeLayout.class);
    target.mEdit360AddonFragmentPlaceHolder = Utils.findRequiredViewAsType(source, R.id.mEdit360AddonFragmentPlaceHolder, "field 'mEdit360AddonFragmentPlaceHolder'", FrameLayout.class);
    target.mEdit360VideoTrimFragmentPlaceHolder = Utils.findRequiredViewAsType(source, R.id.mEdit360VideoTrimFragmentPlaceHolder, "field 'mEdit360VideoTrimFragmentPlaceHolder'", FrameLayout.class);
    view = Utils.findRequiredView(source, R.id.mEdit360TutorialConfirmButton, "method 'tutorialConfirmButtonClicked'");
    viewTutorialConfirmButton = view;
    // The debouncing listener ignores further clicks until the main thread has run once after an
    // accepted click, so a double tap confirms the tutorial only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.tutorialConfirmButtonClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    Edit360Fragment target = this.target;
    // A second unbind throws here, so each binding must be unbound exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.mTutorialLayout = null;
    target.mSharingLayout = null;
    target.mEdit360AddonFragmentPlaceHolder = null;
    target.mEdit360VideoTrimFragmentPlaceHolder = null;

    // Clearing the listener lets go of the anonymous class, which captures the fragment through
    // target.
    viewTutorialConfirmButton.setOnClickListener(null);
    viewTutorialConfirmButton = null;
  }
}
