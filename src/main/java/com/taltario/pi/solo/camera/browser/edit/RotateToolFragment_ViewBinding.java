/*
 * Connects RotateToolFragment to its layout. The constructor finds the dial and indicator views in
 * source, stores them in the fragment's fields and forwards the dial's touches to
 * onRotateToolBtnTouched. unbind undoes all of it.
 */
package com.taltario.pi.solo.camera.browser.edit;

import android.annotation.SuppressLint;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

@SuppressLint("ClickableViewAccessibility")
public class RotateToolFragment_ViewBinding implements Unbinder {
  private RotateToolFragment target;

  private View rotateToolView;

  @UiThread
  public RotateToolFragment_ViewBinding(final RotateToolFragment target, View source) {
    this.target = target;

    View view;
    // A missing view makes Utils fail with the given description rather than leave the field null.
    view = Utils.findRequiredView(source, R.id.mRotateTool, "field 'mRotateTool' and method 'onRotateToolBtnTouched'");
    target.mRotateTool = Utils.castView(view, R.id.mRotateTool, "field 'mRotateTool'", ImageView.class);
    rotateToolView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.onRotateToolBtnTouched(v, event);
      }
    });

    target.mIndicatorLayout = Utils.findRequiredViewAsType(source, R.id.mIndicatorLayout, "field 'mIndicatorLayout'", RelativeLayout.class);
  }

  /**
   * Clears the fragment's view fields and the touch listener so the views no longer reach the
   * fragment; a second call throws because target is already null.
   */
  @Override
  @CallSuper
  public void unbind() {
    RotateToolFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRotateTool = null;
    target.mIndicatorLayout = null;

    rotateToolView.setOnTouchListener(null);
    rotateToolView = null;
  }
}
