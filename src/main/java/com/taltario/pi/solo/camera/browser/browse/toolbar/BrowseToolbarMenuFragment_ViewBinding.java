/*
 * Connects BrowseToolbarMenuFragment to its layout. Each switch is found, cast to Switch and
 * stored, then given both a checked-change listener and a click listener, while the calibration
 * layout and the menu container are bound without handlers. unbind clears the fields and removes
 * both listeners from each switch.
 */
package com.taltario.pi.solo.camera.browser.browse.toolbar;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class BrowseToolbarMenuFragment_ViewBinding implements Unbinder {
  private BrowseToolbarMenuFragment target;

  private View gyroSwitchView;

  private View levelCalibrationSwitchView;

  @UiThread
  public BrowseToolbarMenuFragment_ViewBinding(final BrowseToolbarMenuFragment target,
      View source) {
    this.target = target;

    View view;
    // This required lookup throws if the id is missing or the view is not a Switch.
    view = Utils.findRequiredView(source, R.id.mGyroSwitch, "field 'mGyroSwitch', method 'onGyroValueChanged', and method 'onItemClicked'");
    target.mGyroSwitch = Utils.castView(view, R.id.mGyroSwitch, "field 'mGyroSwitch'", Switch.class);
    gyroSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.onGyroValueChanged(isChecked);
      }
    });
    // A tap that flips the switch reaches the fragment twice: through the checked-change callback
    // as the state changes, and through onItemClicked via this debounced click listener.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onItemClicked(v);
      }
    });
    // Wired exactly like the gyro switch, with onLevelCalibrationValueChanged as the change
    // handler.
    view = Utils.findRequiredView(source, R.id.mLevelCalibrationSwitch, "field 'mLevelCalibrationSwitch', method 'onLevelCalibrationValueChanged', and method 'onItemClicked'");
    target.mLevelCalibrationSwitch = Utils.castView(view, R.id.mLevelCalibrationSwitch, "field 'mLevelCalibrationSwitch'", Switch.class);
    levelCalibrationSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.onLevelCalibrationValueChanged(isChecked);
      }
    });
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onItemClicked(v);
      }
    });
    target.mLevelCalibrationLayout = Utils.findRequiredViewAsType(source, R.id.mLevelCalibrationLayout, "field 'mLevelCalibrationLayout'", LinearLayout.class);
    target.mMenuContainer = Utils.findRequiredViewAsType(source, R.id.mMenuContainer, "field 'mMenuContainer'", RelativeLayout.class);
  }

  /**
   * Fails on a second call because target is already null. Removing the checked-change listeners
   * also stops later state changes from reaching the fragment after its fields are cleared.
   */
  @Override
  @CallSuper
  public void unbind() {
    BrowseToolbarMenuFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGyroSwitch = null;
    target.mLevelCalibrationSwitch = null;
    target.mLevelCalibrationLayout = null;
    target.mMenuContainer = null;

    ((CompoundButton) gyroSwitchView).setOnCheckedChangeListener(null);
    gyroSwitchView.setOnClickListener(null);
    gyroSwitchView = null;
    ((CompoundButton) levelCalibrationSwitchView).setOnCheckedChangeListener(null);
    levelCalibrationSwitchView.setOnClickListener(null);
    levelCalibrationSwitchView = null;
  }
}
