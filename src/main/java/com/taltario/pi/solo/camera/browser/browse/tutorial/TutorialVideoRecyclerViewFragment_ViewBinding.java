/*
 * Connects TutorialVideoRecyclerViewFragment's three bound fields to views found by id in its
 * inflated layout, and clears them again on unbind. The fragment's ButterKnife.bind and
 * unbinder.unbind calls lead here.
 */
package com.taltario.pi.solo.camera.browser.browse.tutorial;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class TutorialVideoRecyclerViewFragment_ViewBinding implements Unbinder {
  private TutorialVideoRecyclerViewFragment target;

  @UiThread
  public TutorialVideoRecyclerViewFragment_ViewBinding(TutorialVideoRecyclerViewFragment target,
                                                       View source) {
    this.target = target;

    // Each lookup is required: a missing id, or a view of another type, fails at bind time with
    // the field named in the message.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.mRecyclerView, "field 'mRecyclerView'", RecyclerView.class);
    target.mTutorialContainer = Utils.findRequiredViewAsType(source, R.id.mTutorialContainer, "field 'mTutorialContainer'", ConstraintLayout.class);
    target.topSpace = Utils.findRequiredViewAsType(source, R.id.topSpace, "field 'topSpace'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TutorialVideoRecyclerViewFragment target = this.target;
    // A second unbind throws. Clearing target and the three fields means neither object keeps the
    // other or the destroyed views alive.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mTutorialContainer = null;
    target.topSpace = null;
  }
}
