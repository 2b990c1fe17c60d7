/*
 * Binds the SettingsSetting toolbar and root container from the inflated view, failing at once if
 * either id is missing or holds another view type. unbind sets both fields back to null.
 */
package com.taltario.pi.solo.camera.shot.live;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class SettingsSetting_ViewBinding  implements Unbinder {
    private SettingsSetting target;

    @UiThread
    public SettingsSetting_ViewBinding(SettingsSetting target, View source) {
        this.target = target;

        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.mRootContainer = Utils.findRequiredViewAsType(source, R.id.mRootContainer, "field 'mRootContainer'", RelativeLayout.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        SettingsSetting target = this.target;
        // Unbinding twice throws, since target is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.mRootContainer = null;
    }
}
