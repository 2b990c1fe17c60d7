/*
 * Wires the views of the shot toolbar menu layout into ShotToolbarMenuFragment and later detaches
 * them. The constructor looks up each view by id in the given source view and stores it in the
 * fragment's field. For the five image buttons it also installs a debouncing click listener that
 * forwards the clicked view to onMenuClicked, so that one handler must tell the buttons apart by
 * id. The binder keeps its own reference to each clickable view because unbind nulls the
 * fragment's fields first and still needs those views to remove their listeners. Construction is
 * marked for the UI thread, and unbind may run only once per binder.
 */
package com.taltario.pi.solo.camera.shot.toolbar;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class ShotToolbarMenuFragment_ViewBinding implements Unbinder {
  /**
   * Holds the bound fragment until unbind; a null value here marks the binder as already cleared.
   */
  private ShotToolbarMenuFragment target;

  /**
   * Views that carry listeners are kept apart from the fragment's fields, since unbind clears
   * those fields before it detaches the listeners.
   */
  private View backBtnView;
  private View manualBtnView;
  private View sceneBtnView;
  private View whiteBalanceBtnView;
  private View selfieTimerBtnView;

  @UiThread
  public ShotToolbarMenuFragment_ViewBinding(final ShotToolbarMenuFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is absent from source or the view is not a
    // RelativeLayout; the quoted text only names the field in that error.
    target.mTitleLayout = Utils.findRequiredViewAsType(source, R.id.mTitleLayout, "field 'mTitleLayout'", RelativeLayout.class);
    // The view is fetched untyped first because the same instance serves both as the cast field
    // and as the holder of the click listener.
    view = Utils.findRequiredView(source, R.id.mBackBtn, "field 'mBackBtn' and method 'onMenuClicked'");
    target.mBackBtn = Utils.castView(view, R.id.mBackBtn, "field 'mBackBtn'", ImageButton.class);
    backBtnView = view;
    // DebouncingOnClickListener drops any click that arrives before the previous click's posted
    // re-enable has run on the view's message queue.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View source) {
        target.onMenuClicked(source);
      }
    });
    // The field name and the id differ here: mManualBtn is filled from mImageToolBtn, and in the
    // same way mWhiteBalanceBtn below is filled from mAutoWbBtn.
    view = Utils.findRequiredView(source, R.id.mImageToolBtn, "field 'mManualBtn' and method 'onMenuClicked'");
    target.mManualBtn = Utils.castView(view, R.id.mImageToolBtn, "field 'mManualBtn'", ImageButton.class);
    manualBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View source) {
        target.onMenuClicked(source);
      }
    });
    view = Utils.findRequiredView(source, R.id.mSceneBtn, "field 'mSceneBtn' and method 'onMenuClicked'");
    target.mSceneBtn = Utils.castView(view, R.id.mSceneBtn, "field 'mSceneBtn'", ImageButton.class);
    sceneBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View source) {
        target.onMenuClicked(source);
      }
    });
    view = Utils.findRequiredView(source, R.id.mAutoWbBtn, "field 'mWhiteBalanceBtn' and method 'onMenuClicked'");
    target.mWhiteBalanceBtn = Utils.castView(view, R.id.mAutoWbBtn, "field 'mWhiteBalanceBtn'", ImageButton.class);
    whiteBalanceBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View source) {
        target.onMenuClicked(source);
      }
    });
    view = Utils.findRequiredView(source, R.id.mSelfieTimerBtn, "field 'mSelfieTimerBtn' and method 'onMenuClicked'");
    target.mSelfieTimerBtn = Utils.castView(view, R.id.mSelfieTimerBtn, "field 'mSelfieTimerBtn'", ImageButton.class);
    selfieTimerBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View source) {
        target.onMenuClicked(source);
      }
    });
    // The four placeholder frames are bound without listeners, so unbind only nulls their fields.
    target.mSelfieModeOptionsPlaceHolder = Utils.findRequiredViewAsType(source, R.id.mSelfieModeOptionsPlaceHolder, "field 'mSelfieModeOptionsPlaceHolder'", FrameLayout.class);
    target.mWhiteBalanceModeOptionsPlaceHolder = Utils.findRequiredViewAsType(source, R.id.mWhiteBalanceModeOptionsPlaceHolder, "field 'mWhiteBalanceModeOptionsPlaceHolder'", FrameLayout.class);
    target.mSceneModeOptionsPlaceHolder = Utils.findRequiredViewAsType(source, R.id.mSceneModeOptionsPlaceHolder, "field 'mSceneModeOptionsPlaceHolder'", FrameLayout.class);
    target.mManualModeOptionsPlaceHolder = Utils.findRequiredViewAsType(source, R.id.mManualModeOptionsPlaceHolder, "field 'mManualModeOptionsPlaceHolder'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Reads and clears target before touching anything else, so a second call hits the null check
    // and throws instead of nulling the fields twice.
    ShotToolbarMenuFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fragment's references lets the destroyed view hierarchy be collected while the
    // fragment itself lives on.
    target.mTitleLayout = null;
    target.mBackBtn = null;
    target.mManualBtn = null;
    target.mSceneBtn = null;
    target.mWhiteBalanceBtn = null;
    target.mSelfieTimerBtn = null;
    target.mSelfieModeOptionsPlaceHolder = null;
    target.mWhiteBalanceModeOptionsPlaceHolder = null;
    target.mSceneModeOptionsPlaceHolder = null;
    target.mManualModeOptionsPlaceHolder = null;

    // Removing each listener drops the anonymous class's captured reference to the fragment, which
    // would otherwise keep the fragment reachable from the old views.
    backBtnView.setOnClickListener(null);
    backBtnView = null;
    manualBtnView.setOnClickListener(null);
    manualBtnView = null;
    sceneBtnView.setOnClickListener(null);
    sceneBtnView = null;
    whiteBalanceBtnView.setOnClickListener(null);
    whiteBalanceBtnView = null;
    selfieTimerBtnView.setOnClickListener(null);
    selfieTimerBtnView = null;
  }
}
