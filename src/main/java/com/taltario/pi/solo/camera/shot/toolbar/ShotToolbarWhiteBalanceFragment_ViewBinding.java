/*
 * Binds the fragment's six toggle buttons from an inflated view and routes their clicks to
 * onWhiteBalanceModeOptionClicked, then undoes both in unbind. The constructor looks up each view
 * by id, casts it into the fragment's field, keeps its own reference, and installs a click
 * listener. unbind clears the fragment's fields and the listeners, and may be called once per
 * instance.
 */
package com.taltario.pi.solo.camera.shot.toolbar;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class ShotToolbarWhiteBalanceFragment_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how a second unbind is detected.
   */
  private ShotToolbarWhiteBalanceFragment target;

  /**
   * Kept apart from the fragment's fields so listeners can still be removed after those fields are
   * set to null.
   */
  private View autoWbBtnView;
  private View tungstenBulbBtnView;
  private View whiteFluorescentBtnView;
  private View daylightBtnView;
  private View cloudyBtnView;
  private View shadeBtnView;

  /**
   * Runs during ButterKnife.bind in onCreateView; any missing or mistyped button stops binding
   * with an exception instead of leaving a null field.
   */
  @UiThread
  public ShotToolbarWhiteBalanceFragment_ViewBinding(final ShotToolbarWhiteBalanceFragment target, View source) {
    this.target = target;

    View view;
    // The description string names the field and method, and appears in the error when the id is
    // absent from the layout.
    view = Utils.findRequiredView(source, R.id.mAutoWbBtn, "field 'mAutoWbBtn' and method 'onWhiteBalanceModeOptionClicked'");
    // Fails when the view found under that id is not a ToggleButton.
    target.mAutoWbBtn = Utils.castView(view, R.id.mAutoWbBtn, "field 'mAutoWbBtn'", ToggleButton.class);
    autoWbBtnView = view;
    // The debouncing listener suppresses a click that follows another too quickly, so a rapid
    // double tap reaches the handler once; each anonymous listener captures target.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onWhiteBalanceModeOptionClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mTungstenBulbBtn, "field 'mTungstenBulbBtn' and method 'onWhiteBalanceModeOptionClicked'");
    target.mTungstenBulbBtn = Utils.castView(view, R.id.mTungstenBulbBtn, "field 'mTungstenBulbBtn'", ToggleButton.class);
    tungstenBulbBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onWhiteBalanceModeOptionClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mWhiteFluorescentBtn, "field 'mWhiteFluorescentBtn' and method 'onWhiteBalanceModeOptionClicked'");
    target.mWhiteFluorescentBtn = Utils.castView(view, R.id.mWhiteFluorescentBtn, "field 'mWhiteFluorescentBtn'", ToggleButton.class);
    whiteFluorescentBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onWhiteBalanceModeOptionClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mDaylightBtn, "field 'mDaylightBtn' and method 'onWhiteBalanceModeOptionClicked'");
    target.mDaylightBtn = Utils.castView(view, R.id.mDaylightBtn, "field 'mDaylightBtn'", ToggleButton.class);
    daylightBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onWhiteBalanceModeOptionClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mCloudyBtn, "field 'mCloudyBtn' and method 'onWhiteBalanceModeOptionClicked'");
    target.mCloudyBtn = Utils.castView(view, R.id.mCloudyBtn, "field 'mCloudyBtn'", ToggleButton.class);
    cloudyBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onWhiteBalanceModeOptionClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mShadeBtn, "field 'mShadeBtn' and method 'onWhiteBalanceModeOptionClicked'");
    target.mShadeBtn = Utils.castView(view, R.id.mShadeBtn, "field 'mShadeBtn'", ToggleButton.class);
    shadeBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onWhiteBalanceModeOptionClicked(v);
      }
    });
  }

  /**
   * Must run at most once per binding, as the fragment does in onDestroyView.
   */
  @Override
  @CallSuper
  public void unbind() {
    ShotToolbarWhiteBalanceFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before anything else so a repeated call fails at the check above instead of touching
    // already-nulled views.
    this.target = null;

    // Nulling the fragment's fields lets the destroyed view hierarchy be collected while a
    // retained fragment lives on.
    target.mAutoWbBtn = null;
    target.mTungstenBulbBtn = null;
    target.mWhiteFluorescentBtn = null;
    target.mDaylightBtn = null;
    target.mCloudyBtn = null;
    target.mShadeBtn = null;

    // Removing the listeners drops the anonymous classes that hold the fragment, so the views no
    // longer keep it reachable.
    autoWbBtnView.setOnClickListener(null);
    autoWbBtnView = null;
    tungstenBulbBtnView.setOnClickListener(null);
    tungstenBulbBtnView = null;
    whiteFluorescentBtnView.setOnClickListener(null);
    whiteFluorescentBtnView = null;
    daylightBtnView.setOnClickListener(null);
    daylightBtnView = null;
    cloudyBtnView.setOnClickListener(null);
    cloudyBtnView = null;
    shadeBtnView.setOnClickListener(null);
    shadeBtnView = null;
  }
}
