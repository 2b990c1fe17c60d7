/*
 * Binds the app detail fragment's root container and version label from its view tree, and routes
 * taps on the license row to onShowLicense through ButterKnife's debouncing listener, which drops
 * rapid repeat clicks. unbind sets the fields to null and detaches the click listener, and it may
 * run only once.
 */
package com.taltario.pi.solo.camera.home.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class SettingAppDetailFragment_ViewBinding implements Unbinder {
  private SettingAppDetailFragment target;

  /**
   * Holds the license row only so unbind can remove its click listener; it is not the fragment's
   * MarkdownView of the same name.
   */
  private View licenseView;

  @UiThread
  public SettingAppDetailFragment_ViewBinding(final SettingAppDetailFragment target, View source) {
    this.target = target;

    View view;
    target.mRootContainer = Utils.findRequiredViewAsType(source, R.id.mRootContainer, "field 'mRootContainer'", LinearLayout.class);
    target.mVersionNumber = Utils.findRequiredViewAsType(source, R.id.mVersionNumber, "field 'mVersionNumber'", TextView.class);
    view = Utils.findRequiredView(source, R.id.mLicense, "method 'onShowLicense'");
    licenseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onShowLicense();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingAppDetailFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootContainer = null;
    target.mVersionNumber = null;

    licenseView.setOnClickListener(null);
    licenseView = null;
  }
}
