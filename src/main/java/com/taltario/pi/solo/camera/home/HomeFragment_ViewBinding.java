/*
 * Connects HomeFragment to its layout. The constructor finds the toolbar and the three mode
 * buttons in source, stores them in the fragment's fields and routes each button's clicks to the
 * matching fragment handler. It keeps its own reference to each clicked view so unbind can detach
 * the listeners after it clears the fragment's fields. unbind may run only once.
 */
package com.taltario.pi.solo.camera.home;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class HomeFragment_ViewBinding implements Unbinder {
  private HomeFragment target;

  private View albumModeView;

  private View settingModeView;

  private View shootModeView;

  @UiThread
  public HomeFragment_ViewBinding(HomeFragment target, View source) {
    this.target = target;

    // The Utils lookups throw if the id is missing or the view has another type, and the quoted
    // text names the field in that error.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.mHomeToolbar, "field 'mToolbar'", Toolbar.class);
    View view;
    view = Utils.findRequiredView(source, R.id.mAlbumMode, "field 'mAlbumMode' and method 'onAlbumModeSelected'");
    target.mAlbumMode = Utils.castView(view, R.id.mAlbumMode, "field 'mAlbumMode'", ToggleButton.class);
    albumModeView = view;
    // The debouncing listener ignores further clicks on any debouncing listener until the main
    // thread re-enables them, so a fast double tap triggers one mode change.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAlbumModeSelected();
      }
    });
    view = Utils.findRequiredView(source, R.id.mSettingMode, "field 'mSettingMode' and method 'onSettingModeSelected'");
    target.mSettingMode = Utils.castView(view, R.id.mSettingMode, "field 'mSettingMode'", ToggleButton.class);
    settingModeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSettingModeSelected();
      }
    });
    view = Utils.findRequiredView(source, R.id.mShootMode, "field 'mShootMode' and method 'onShootModeSelected'");
    // Unlike the two toggles, the shoot control is cast to a plain ImageButton.
    target.mShootMode = Utils.castView(view, R.id.mShootMode, "field 'mShootMode'", ImageButton.class);
    shootModeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShootModeSelected();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    HomeFragment target = this.target;
    // A second unbind throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mAlbumMode = null;
    target.mSettingMode = null;
    target.mShootMode = null;

    // Removing the listeners stops the views from keeping the fragment reachable through the
    // anonymous listener classes.
    albumModeView.setOnClickListener(null);
    albumModeView = null;
    settingModeView.setOnClickListener(null);
    settingModeView = null;
    shootModeView.setOnClickListener(null);
    shootModeView = null;
  }
}
