/*
 * Binds the selfie-timer layout to ShotToolbarSelfieFragment and later releases it. The
 * constructor finds the three timer buttons by id, stores each in its fragment field and attaches
 * a debouncing listener that calls onSelfieModeOptionClicked with the clicked view; the label gets
 * only a field. unbind may run once: it clears target, nulls the fragment's fields and then
 * detaches the listeners through the views it kept.
 */
package com.taltario.pi.solo.camera.shot.toolbar;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class ShotToolbarSelfieFragment_ViewBinding implements Unbinder {
  private ShotToolbarSelfieFragment target;

  /**
   * Kept so that unbind can still reach the buttons after the fragment's fields are nulled.
   */
  private View offBtnView;
  private View threeSecBtnView;
  private View tenSecBtnView;

  @UiThread
  public ShotToolbarSelfieFragment_ViewBinding(final ShotToolbarSelfieFragment target, View source) {
    this.target = target;

    View view;
    // A missing id or a view that is not an ImageButton makes these lookups throw, naming the
    // field from the description text.
    view = Utils.findRequiredView(source, R.id.mSelfie_off_btn, "field 'mSelfie_off_btn' and method 'onSelfieModeOptionClicked'");
    target.mSelfie_off_btn = Utils.castView(view, R.id.mSelfie_off_btn, "field 'mSelfie_off_btn'", ImageButton.class);
    offBtnView = view;
    // The anonymous listener captures target and holds the fragment until unbind removes it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View source) {
        target.onSelfieModeOptionClicked(source);
      }
    });
    view = Utils.findRequiredView(source, R.id.mSelfie_three_sec_btn, "field 'mSelfie_three_sec_btn' and method 'onSelfieModeOptionClicked'");
    target.mSelfie_three_sec_btn = Utils.castView(view, R.id.mSelfie_three_sec_btn, "field 'mSelfie_three_sec_btn'", ImageButton.class);
    threeSecBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View source) {
        target.onSelfieModeOptionClicked(source);
      }
    });
    view = Utils.findRequiredView(source, R.id.mSelfie_ten_sec_btn, "field 'mSelfie_ten_sec_btn' and method 'onSelfieModeOptionClicked'");
    target.mSelfie_ten_sec_btn = Utils.castView(view, R.id.mSelfie_ten_sec_btn, "field 'mSelfie_ten_sec_btn'", ImageButton.class);
    tenSecBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View source) {
        target.onSelfieModeOptionClicked(source);
      }
    });
    target.mSelfieModeTextView = Utils.findRequiredViewAsType(source, R.id.mSelfieModeTextView, "field 'mSelfieModeTextView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ShotToolbarSelfieFragment target = this.target;
    // Guards against a second unbind, which would otherwise try to detach listeners from views the
    // binder has already let go.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSelfie_off_btn = null;
    target.mSelfie_three_sec_btn = null;
    target.mSelfie_ten_sec_btn = null;
    target.mSelfieModeTextView = null;

    // Detaching each listener releases the captured fragment from the old buttons.
    offBtnView.setOnClickListener(null);
    offBtnView = null;
    threeSecBtnView.setOnClickListener(null);
    threeSecBtnView = null;
    tenSecBtnView.setOnClickListener(null);
    tenSecBtnView = null;
  }
}
