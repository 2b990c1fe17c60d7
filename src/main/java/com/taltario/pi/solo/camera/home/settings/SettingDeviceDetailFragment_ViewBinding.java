/*
 * Looks up the device detail fragment's root container, version label and serial number label in
 * its view tree and assigns them to the fragment; unbind sets all three back to null.
 */
package com.taltario.pi.solo.camera.home.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class SettingDeviceDetailFragment_ViewBinding implements Unbinder {
  private SettingDeviceDetailFragment target;

  @UiThread
  public SettingDeviceDetailFragment_ViewBinding(SettingDeviceDetailFragment target, View source) {
    this.target = target;

    target.mRootContainer = Utils.findRequiredViewAsType(source, R.id.mRootContainer, "field 'mRootContainer'", LinearLayout.class);
    target.mVersionNumber = Utils.findRequiredViewAsType(source, R.id.mVersionNumber, "field 'mVersionNumber'", TextView.class);
    // Each lookup throws if the id is missing or the view has a different type.
    target.mSerialNumber = Utils.findRequiredViewAsType(source, R.id.mSerialNumber, "field 'mSerialNumber'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingDeviceDetailFragment target = this.target;
    // A second unbind throws here, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootContainer = null;
    target.mVersionNumber = null;
    target.mSerialNumber = null;
  }
}
