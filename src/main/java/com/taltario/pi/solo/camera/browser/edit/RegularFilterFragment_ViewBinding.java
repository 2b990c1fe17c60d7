/*
 * Binds RegularFilterFragment's fields to its layout and forwards clicks on the two filter buttons
 * and touches on mSeekBarTouchLayout to the fragment. unbind reverses both and may run only once.
 */
package com.taltario.pi.solo.camera.browser.edit;

import android.annotation.SuppressLint;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class RegularFilterFragment_ViewBinding implements Unbinder {
  private RegularFilterFragment target;

  private View beautyBtnView;

  private View enhanceBtnView;

  /**
   * mSeekBarTouchLayout has no field in the fragment, so this saved reference is the only way
   * unbind can reach it to detach its listener.
   */
  private View seekBarTouchLayoutView;

  @UiThread
  @SuppressLint("ClickableViewAccessibility")
  public RegularFilterFragment_ViewBinding(final RegularFilterFragment target, View source) {
    this.target = target;

    View view;
    target.mRegularFilterLayout = Utils.findRequiredViewAsType(source, R.id.mRegularFilterLayout, "field 'mRegularFilterLayout'", LinearLayout.class);
    target.mBeautySeekBar = Utils.findRequiredViewAsType(source, R.id.mBeautySeekBar, "field 'mBeautySeekBar'", SeekBar.class);
    target.mEnhanceSeekBar = Utils.findRequiredViewAsType(source, R.id.mEnhanceSeekBar, "field 'mEnhanceSeekBar'", SeekBar.class);
    view = Utils.findRequiredView(source, R.id.mBeautyBtn, "field 'mBeautyBtn' and method 'onViewClicked'");
    target.mBeautyBtn = Utils.castView(view, R.id.mBeautyBtn, "field 'mBeautyBtn'", ToggleButton.class);
    beautyBtnView = view;
    // Both buttons route to the same onViewClicked, which switches on the view id to tell them
    // apart.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mEnhanceBtn, "field 'mEnhanceBtn' and method 'onViewClicked'");
    target.mEnhanceBtn = Utils.castView(view, R.id.mEnhanceBtn, "field 'mEnhanceBtn'", ToggleButton.class);
    enhanceBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mSeekBarTouchLayout, "method 'onSeekBarTouchLayoutTouch'");
    seekBarTouchLayoutView = view;
    // The fragment's result is returned unchanged, and since onSeekBarTouchLayoutTouch always
    // returns true, the layout consumes every touch.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.onSeekBarTouchLayoutTouch(event);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RegularFilterFragment target = this.target;
    // A repeated call throws because the first call nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRegularFilterLayout = null;
    target.mBeautySeekBar = null;
    target.mEnhanceSeekBar = null;
    target.mBeautyBtn = null;
    target.mEnhanceBtn = null;

    // The saved view references are used here because the fragment fields above were just cleared.
    beautyBtnView.setOnClickListener(null);
    beautyBtnView = null;
    enhanceBtnView.setOnClickListener(null);
    enhanceBtnView = null;
    seekBarTouchLayoutView.setOnTouchListener(null);
    seekBarTouchLayoutView = null;
  }
}
