/*
 * Binds the four ShotGlassFragment stamp views by ID and sets those fields back to null on unbind.
 */
package com.taltario.pi.solo.camera.shot;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class ShotGlassFragment_ViewBinding implements Unbinder {
  private ShotGlassFragment target;

  @UiThread
  public ShotGlassFragment_ViewBinding(ShotGlassFragment target, View source) {
    this.target = target;

    target.mStampLayout = Utils.findRequiredViewAsType(source, R.id.mStampLayout, "field 'mStampLayout'", RelativeLayout.class);
    target.mCityTextView = Utils.findRequiredViewAsType(source, R.id.mCityTextView, "field 'mCityTextView'", TextView.class);
    // The divider is looked up without a type check because its field is a plain View.
    target.mStampDivider = Utils.findRequiredView(source, R.id.mStampDivider, "field 'mStampDivider'");
    target.mDateTextView = Utils.findRequiredViewAsType(source, R.id.mDateTextView, "field 'mDateTextView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ShotGlassFragment target = this.target;
    // The target is cleared on the first call, so a second unbind throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mStampLayout = null;
    target.mCityTextView = null;
    target.mStampDivider = null;
    target.mDateTextView = null;
  }
}
