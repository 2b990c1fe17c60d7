/*
 * Connects the views of the edit control bar layout to the fields of its fragment, and sends
 * clicks on five of those buttons to that fragment's single onViewClicked handler. The constructor
 * finds each view by id in the inflated source view and casts it to its widget type. For each
 * clickable view it keeps a private reference, so that unbind can later remove the listener from
 * that exact view. unbind reverses everything and may run only once. A second call throws because
 * the target reference has already been cleared.
 */
package com.taltario.pi.solo.camera.browser.edit;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class EditControlBarFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, and cleared at the start of unbind. A null value
   * marks the bindings as already released.
   */
  private EditControlBarFragment target;

  /**
   * These five references exist only so unbind can detach the click listeners. The target's own
   * fields are nulled first, so they cannot be used for that.
   */
  private View mImageToolView1;
  private View mRegularFilterView2;
  private View mRotateCropView3;
  private View mResetView4;
  private View mRotateView5;

  @UiThread
  public EditControlBarFragment_ViewBinding(final EditControlBarFragment target, View source) {
    this.target = target;

    View view;
    target.mImageProcessingControlBar = Utils.findRequiredViewAsType(source, R.id.mImageProcessingControlBar, "field 'mImageProcessingControlBar'", LinearLayout.class);
    target.mRotateCropControlBar = Utils.findRequiredViewAsType(source, R.id.mRotateCropControlBar, "field 'mRotateCropControlBar'", LinearLayout.class);
    target.mManualBtnLayout = Utils.findRequiredViewAsType(source, R.id.mManualBtnLayout, "field 'mManualBtnLayout'", RelativeLayout.class);
    // The description names both the field and the handler method, so a missing view reports both.
    // The found view is held in the shared local so it can be cast, stored and given a listener.
    view = Utils.findRequiredView(source, R.id.mImageToolBtn, "field 'mImageToolBtn' and method 'onViewClicked'");
    target.mImageToolBtn = Utils.castView(view, R.id.mImageToolBtn, "field 'mImageToolBtn'", ImageButton.class);
    mImageToolView1 = view;
    // The debouncing listener drops repeat clicks that arrive before it re-enables itself, so one
    // tap reaches the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        // All five buttons call the same handler with the clicked view. The fragment must tell
        // them apart by the view's id.
        target.onViewClicked(clickedView);
      }
    });
    target.mFilterBtnLayout = Utils.findRequiredViewAsType(source, R.id.mFilterBtnLayout, "field 'mFilterBtnLayout'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.mRegularFilterBtn, "field 'mRegularFilterBtn' and method 'onViewClicked'");
    target.mRegularFilterBtn = Utils.castView(view, R.id.mRegularFilterBtn, "field 'mRegularFilterBtn'", ImageButton.class);
    mRegularFilterView2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    target.mRotateCropBtnLayout = Utils.findRequiredViewAsType(source, R.id.mRotateCropBtnLayout, "field 'mRotateCropBtnLayout'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.mRotateCropBtn, "field 'mRotateCropBtn' and method 'onViewClicked'");
    target.mRotateCropBtn = Utils.castView(view, R.id.mRotateCropBtn, "field 'mRotateCropBtn'", ImageButton.class);
    mRotateCropView3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.mResetBtn, "field 'mResetBtn' and method 'onViewClicked'");
    target.mResetBtn = Utils.castView(view, R.id.mResetBtn, "field 'mResetBtn'", Button.class);
    mResetView4 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.mRotateBtn, "field 'mRotateBtn' and method 'onViewClicked'");
    target.mRotateBtn = Utils.castView(view, R.id.mRotateBtn, "field 'mRotateBtn'", ImageButton.class);
    mRotateView5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EditControlBarFragment target = this.target;
    // The target is nulled just below, so this check turns a second unbind into an immediate error
    // instead of a null dereference further down.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fragment's fields drops its hold on the views once the layout is gone. Any
    // later use of a field then sees null.
    target.mImageProcessingControlBar = null;
    target.mRotateCropControlBar = null;
    target.mManualBtnLayout = null;
    target.mImageToolBtn = null;
    target.mFilterBtnLayout = null;
    target.mRegularFilterBtn = null;
    target.mRotateCropBtnLayout = null;
    target.mRotateCropBtn = null;
    target.mResetBtn = null;
    target.mRotateBtn = null;

    // Removing each listener breaks the link from the view back to the anonymous listener, which
    // captures the target fragment.
    mImageToolView1.setOnClickListener(null);
    mImageToolView1 = null;
    mRegularFilterView2.setOnClickListener(null);
    mRegularFilterView2 = null;
    mRotateCropView3.setOnClickListener(null);
    mRotateCropView3 = null;
    mResetView4.setOnClickListener(null);
    mResetView4 = null;
    mRotateView5.setOnClickListener(null);
    mRotateView5 = null;
  }
}
