/*
 * Assigns the dialog fragment's three bound views from the inflated layout and clears them on
 * unbind. Each lookup fails with the quoted field description if the id is missing or the view has
 * another type. No listeners are attached, so unbinding only nulls fields. unbind works once; a
 * second call throws because target has already been cleared.
 */
package com.taltario.pi.solo.camera.common;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class TutorialVideoRecyclerViewDialogFragment_ViewBinding implements Unbinder {
  private TutorialVideoRecyclerViewDialogFragment target;

  @UiThread
  public TutorialVideoRecyclerViewDialogFragment_ViewBinding(TutorialVideoRecyclerViewDialogFragment target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.mRecyclerView, "field 'mRecyclerView'", RecyclerView.class);
    target.mTutorialContainer = Utils.findRequiredViewAsType(source, R.id.mTutorialContainer, "field 'mTutorialContainer'", ConstraintLayout.class);
    target.topSpace = Utils.findRequiredViewAsType(source, R.id.topSpace, "field 'topSpace'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TutorialVideoRecyclerViewDialogFragment target = this.target;
    // Clearing target right after this check is what makes a second call throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mTutorialContainer = null;
    target.topSpace = null;
  }
}
