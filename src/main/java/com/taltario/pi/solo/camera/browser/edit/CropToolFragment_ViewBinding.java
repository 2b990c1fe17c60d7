/*
 * Binds the crop tool's three views by id and routes touches on the layout and on the button to
 * the fragment's handler methods. unbind clears the fields and listeners and may run only once.
 */
package com.taltario.pi.solo.camera.browser.edit;

import android.annotation.SuppressLint;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class CropToolFragment_ViewBinding implements Unbinder {
  private CropToolFragment target;

  private View cropToolLayoutView;
  private View cropToolBtnView;

  @SuppressLint("ClickableViewAccessibility")
  @UiThread
  public CropToolFragment_ViewBinding(final CropToolFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is missing from the inflated layout; the text names the
    // field and method that needed it.
    view = Utils.findRequiredView(source, R.id.mCropToolLayout, "field 'mCropToolLayout' and method 'onCropToolLayoutTouched'");
    target.mCropToolLayout = Utils.castView(view, R.id.mCropToolLayout, "field 'mCropToolLayout'", RelativeLayout.class);
    cropToolLayoutView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onCropToolLayoutTouched(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.mCropToolBtn, "field 'mCropToolBtn' and method 'onCropToolBtnTouched'");
    target.mCropToolBtn = Utils.castView(view, R.id.mCropToolBtn, "field 'mCropToolBtn'", Button.class);
    cropToolBtnView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onCropToolBtnTouched(p0, p1);
      }
    });
    target.mShadowMask = Utils.findRequiredViewAsType(source, R.id.mShadowMask, "field 'mShadowMask'", ImageView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    CropToolFragment target = this.target;
    // A second unbind throws, because target has already been cleared by the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;
    target.mCropToolLayout = null;
    target.mCropToolBtn = null;
    target.mShadowMask = null;
    // Removing the touch listeners drops the views' references to the fragment, so it is not held
    // by its old views.
    cropToolLayoutView.setOnTouchListener(null);
    cropToolLayoutView = null;
    cropToolBtnView.setOnTouchListener(null);
    cropToolBtnView = null;
  }
}
