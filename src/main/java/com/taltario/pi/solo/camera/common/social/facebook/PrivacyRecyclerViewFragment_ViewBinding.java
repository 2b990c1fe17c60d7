/*
 * Binds the list fragment's RecyclerView field to the required view in the layout, and fails if
 * that view is missing or of another type. unbind nulls the field and its own target reference. A
 * second unbind throws IllegalStateException because target is already null.
 */
package com.taltario.pi.solo.camera.common.social.facebook;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class PrivacyRecyclerViewFragment_ViewBinding implements Unbinder {
  private PrivacyRecyclerViewFragment target;

  @UiThread
  public PrivacyRecyclerViewFragment_ViewBinding(PrivacyRecyclerViewFragment target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.mRecyclerView, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PrivacyRecyclerViewFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
  }
}
