/*
 * Binds the three ShotFragment view fields by ID from the inflated root and sets them back to null
 * on unbind.
 */
package com.taltario.pi.solo.camera.shot;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class ShotFragment_ViewBinding implements Unbinder {
  private ShotFragment target;

  @UiThread
  public ShotFragment_ViewBinding(ShotFragment target, View source) {
    this.target = target;

    // Each lookup throws if the view with that ID is missing or of another type, and the quoted
    // field name goes into the error message.
    target.mPhotoTakenFlash = Utils.findRequiredViewAsType(source, R.id.mPhotoTakenFlash, "field 'mPhotoTakenFlash'", RelativeLayout.class);
    target.mExposureAreaMeteringFocused = Utils.findRequiredViewAsType(source, R.id.mExposureAreaMeteringFocused, "field 'mExposureAreaMeteringFocused'", ImageView.class);
    target.mTouchEventsBlockLayout = Utils.findRequiredViewAsType(source, R.id.mTouchEventsBlockLayout, "field 'mTouchEventsBlockLayout'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ShotFragment target = this.target;
    // The target is cleared first, so a second unbind throws IllegalStateException instead of
    // clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPhotoTakenFlash = null;
    target.mExposureAreaMeteringFocused = null;
    target.mTouchEventsBlockLayout = null;
  }
}
