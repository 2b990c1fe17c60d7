/*
 * Connects PrivacyFragment's annotated fields to views found in the given layout, and routes
 * clicks on both toolbar buttons to onToolbarBtnClicked. The constructor fails if a required view
 * is missing or has the wrong type. unbind reverses all of this once: it nulls the fragment's
 * fields, detaches the click listeners and drops its own references. A second unbind throws
 * IllegalStateException.
 */
package com.taltario.pi.solo.camera.common.social.facebook;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class PrivacyFragment_ViewBinding implements Unbinder {
  private PrivacyFragment target;

  /**
   * Kept so that unbind can remove the click listener set on the save button.
   */
  private View saveBtnView;

  /**
   * Kept so that unbind can remove the click listener set on the back button.
   */
  private View backBtnView;

  @UiThread
  public PrivacyFragment_ViewBinding(final PrivacyFragment target, View source) {
    this.target = target;

    View view;
    // Throws if the layout lacks the view. The message names the field and the method that need
    // it.
    view = Utils.findRequiredView(source, R.id.mSaveBtn, "field 'mSaveBtn' and method 'onToolbarBtnClicked'");
    target.mSaveBtn = Utils.castView(view, R.id.mSaveBtn, "field 'mSaveBtn'", ImageButton.class);
    saveBtnView = view;
    // The debouncing listener drops repeat clicks that arrive in quick succession, then passes the
    // clicked view on so the fragment can switch on its id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onToolbarBtnClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.mBackBtn, "field 'mCancelBtn' and method 'onToolbarBtnClicked'");
    target.mCancelBtn = Utils.castView(view, R.id.mBackBtn, "field 'mCancelBtn'", ImageButton.class);
    backBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onToolbarBtnClicked(clicked);
      }
    });
    // The other three views only need finding and casting, with no click handling.
    target.mPrivacyToolbarLayout = Utils.findRequiredViewAsType(source, R.id.mPrivacyToolbarLayout, "field 'mPrivacyToolbarLayout'", RelativeLayout.class);
    target.mParentLayout = Utils.findRequiredViewAsType(source, R.id.mParentLayout, "field 'mParentLayout'", LinearLayout.class);
    target.mTitleTextView = Utils.findRequiredViewAsType(source, R.id.mTitleTextView, "field 'mTitleTextView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PrivacyFragment target = this.target;
    // target is cleared on the first call, so this guard catches any repeated unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSaveBtn = null;
    target.mCancelBtn = null;
    target.mPrivacyToolbarLayout = null;
    target.mParentLayout = null;
    target.mTitleTextView = null;

    saveBtnView.setOnClickListener(null);
    saveBtnView = null;
    backBtnView.setOnClickListener(null);
    backBtnView = null;
  }
}
