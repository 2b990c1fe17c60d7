/*
 * Binds EditFragment's views by resource id when the fragment's view is created, and clears those
 * references when the view is torn down. The constructor stores each looked-up view in a field on
 * the target and gives the cancel, back, save and done buttons click listeners. All four listeners
 * call target.onViewClicked, so the fragment must tell the buttons apart by view id. unbind
 * reverses this: it empties the target's fields, detaches the four listeners and may run once per
 * binding.
 */
package com.taltario.pi.solo.camera.browser.edit;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class EditFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment until unbind; it is set to null there, which is how a second unbind call is
   * detected.
   */
  private EditFragment target;

  /**
   * The four clickable views are kept here only so that unbind can remove their listeners after
   * the target's own fields have been cleared.
   */
  private View cancelView;
  private View backView;
  private View saveView;
  private View doneView;

  /**
   * Must run on the UI thread with source being the fragment's inflated root. Each lookup is
   * required: a missing id makes Butter Knife throw, naming the field (and method) in the message.
   */
  @UiThread
  public EditFragment_ViewBinding(final EditFragment target, View source) {
    this.target = target;

    // One scratch variable, reused for each clickable view so it can be cast into the target field
    // and also kept in this binding.
    View view;
    target.mImageToolControlBarPlaceHolder = Utils.findRequiredViewAsType(source, R.id.mImageToolControlBarPlaceHolder, "field 'mImageToolControlBarPlaceHolder'", FrameLayout.class);
    target.mRegularFilterControlBarPlaceHolder = Utils.findRequiredViewAsType(source, R.id.mRegularFilterControlBarPlaceHolder, "field 'mRegularFilterControlBarPlaceHolder'", FrameLayout.class);
    target.mCropFramgmentPlaceHolder = Utils.findRequiredViewAsType(source, R.id.mCropFramgmentPlaceHolder, "field 'mCropFramgmentPlaceHolder'", FrameLayout.class);
    target.mRotateFramgmentPlaceHolder = Utils.findRequiredViewAsType(source, R.id.mRotateFramgmentPlaceHolder, "field 'mRotateFramgmentPlaceHolder'", FrameLayout.class);
    view = Utils.findRequiredView(source, R.id.mCancelBtn, "field 'mCancelBtn' and method 'onViewClicked'");
    target.mCancelBtn = Utils.castView(view, R.id.mCancelBtn, "field 'mCancelBtn'", ImageButton.class);
    cancelView = view;
    // DebouncingOnClickListener drops clicks that arrive in quick succession before passing the
    // view on to the fragment's shared handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.mBackBtn, "field 'mBackBtn' and method 'onViewClicked'");
    target.mBackBtn = Utils.castView(view, R.id.mBackBtn, "field 'mBackBtn'", ImageButton.class);
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.mSaveBtn, "field 'mSaveBtn' and method 'onViewClicked'");
    target.mSaveBtn = Utils.castView(view, R.id.mSaveBtn, "field 'mSaveBtn'", ImageButton.class);
    saveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    target.mToolbarLayout = Utils.findRequiredViewAsType(source, R.id.mToolbarLayout, "field 'mToolbarLayout'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.mDoneBtn, "field 'mDoneBtn' and method 'onViewClicked'");
    target.mDoneBtn = Utils.castView(view, R.id.mDoneBtn, "field 'mDoneBtn'", Button.class);
    doneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
  }

  /**
   * Clears this binding's reference to the target first, so a second call throws
   * IllegalStateException instead of touching views a second time.
   */
  @Override
  @CallSuper
  public void unbind() {
    EditFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImageToolControlBarPlaceHolder = null;
    target.mRegularFilterControlBarPlaceHolder = null;
    target.mCropFramgmentPlaceHolder = null;
    target.mRotateFramgmentPlaceHolder = null;
    target.mCancelBtn = null;
    target.mBackBtn = null;
    target.mSaveBtn = null;
    target.mToolbarLayout = null;
    target.mDoneBtn = null;

    // Detaching the listeners removes the click path from the views back to the fragment through
    // the anonymous listener objects.
    cancelView.setOnClickListener(null);
    cancelView = null;
    backView.setOnClickListener(null);
    backView = null;
    saveView.setOnClickListener(null);
    saveView = null;
    doneView.setOnClickListener(null);
    doneView = null;
  }
}
