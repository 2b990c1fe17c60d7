/*
 * Binds Share180Fragment's annotated fields and click methods to views in a given root. The
 * constructor finds each view by id, casts it to the field's type and assigns it, then attaches
 * debouncing click listeners that call open360Editing and tutorialConfirmed. unbind undoes this
 * once by nulling the fields and removing the listeners.
 */
package com.taltario.pi.solo.camera.browser.share180;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class Share180Fragment_ViewBinding implements Unbinder {
  private Share180Fragment target;

  /**
   * The view is kept so that unbind can remove the listener attached in the constructor.
   */
  private View viewModeChangeBtn;

  private View tutorialConfirmButton;

  @UiThread
  public Share180Fragment_ViewBinding(final Share180Fragment target, View source) {
    this.target = target;

    View view;
    target.mTutorialLayout = Utils.findRequiredViewAsType(source, R.id.mTutorialLayout, "field 'mTutorialLayout'", RelativeLayout.class);
    // Utils.findRequiredView fails with this description if the id is not in source, naming the
    // field and the method that need it.
    view = Utils.findRequiredView(source, R.id.mViewModeChangeBtn, "field 'mViewModeChangeBtn' and method 'open360Editing'");
    target.mViewModeChangeBtn = Utils.castView(view, R.id.mViewModeChangeBtn, "field 'mViewModeChangeBtn'", ImageButton.class);
    viewModeChangeBtn = view;
    // DebouncingOnClickListener drops rapid repeated clicks, so one burst of taps calls the method
    // only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.open360Editing();
      }
    });
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.mShare180Toolbar, "field 'mToolbar'", Toolbar.class);
    target.m180SharingLayout = Utils.findRequiredViewAsType(source, R.id.m180SharingLayout, "field 'm180SharingLayout'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.mShare180TutorialConfirmButton, "method 'tutorialConfirmed'");
    tutorialConfirmButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.tutorialConfirmed();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    Share180Fragment target = this.target;
    // A second unbind finds target already cleared and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTutorialLayout = null;
    target.mViewModeChangeBtn = null;
    target.mToolbar = null;
    target.m180SharingLayout = null;

    // Listeners are removed from the kept views, since the views may outlive the binding.
    viewModeChangeBtn.setOnClickListener(null);
    viewModeChangeBtn = null;
    tutorialConfirmButton.setOnClickListener(null);
    tutorialConfirmButton = null;
  }
}
