/*
 * Fills the fragment's mSettingRecyclerView field from an inflated view tree and clears it again
 * on unbind; one binding object serves a single bind-and-unbind cycle.
 */
package com.taltario.pi.solo.camera.home.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class HomeSettingFragment_ViewBinding implements Unbinder {
  private HomeSettingFragment target;

  @UiThread
  public HomeSettingFragment_ViewBinding(HomeSettingFragment target, View source) {
    this.target = target;

    // Throws if no view has this id or the view is not a RecyclerView, and names the field in the
    // message.
    target.mSettingRecyclerView = Utils.findRequiredViewAsType(source, R.id.mSettingRecyclerView, "field 'mSettingRecyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HomeSettingFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSettingRecyclerView = null;
  }
}
