/*
 * Connects CropImageFragment's crop view and two buttons to views in its layout, and routes button
 * clicks to onCancelBtnClick and onConfirmBtnClick. The button views are kept in fields so unbind
 * can remove their click listeners as well as clear the fragment's fields.
 */
package com.taltario.pi.solo.camera.browser.cropimage;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;
import com.theartofdev.edmodo.cropper.CropImageView;

public class CropImageFragment_ViewBinding implements Unbinder {
  private CropImageFragment target;

  private View cancelButtonView;

  private View confirmButtonView;

  @UiThread
  public CropImageFragment_ViewBinding(final CropImageFragment target, View source) {
    this.target = target;

    target.mCropImageView = Utils.findRequiredViewAsType(source, R.id.cropImageView, "field 'mCropImageView'", CropImageView.class);
    View view;
    // The description names both the field and the method, so a missing view fails with a message
    // pointing at each.
    view = Utils.findRequiredView(source, R.id.mBackBtn, "field 'mCancelBtn' and method 'onCancelBtnClick'");
    target.mCancelBtn = Utils.castView(view, R.id.mBackBtn, "field 'mCancelBtn'", ImageButton.class);
    cancelButtonView = view;
    // After a click, DebouncingOnClickListener ignores clicks on any bound button until the main
    // thread runs the reset it posts. A quick double tap therefore calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCancelBtnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.mConfirmBtn, "field 'mConfirmBtn' and method 'onConfirmBtnClick'");
    target.mConfirmBtn = Utils.castView(view, R.id.mConfirmBtn, "field 'mConfirmBtn'", ImageButton.class);
    confirmButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onConfirmBtnClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CropImageFragment target = this.target;
    // Unbinding twice throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCropImageView = null;
    target.mCancelBtn = null;
    target.mConfirmBtn = null;

    // The anonymous listeners capture target, so removing them stops the buttons from holding the
    // fragment.
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
    confirmButtonView.setOnClickListener(null);
    confirmButtonView = null;
  }
}
