/*
 * Fills and clears HomeAlbumFragment's four @BindView fields. The constructor looks up each view
 * by id in the inflated layout and assigns it with the required type, failing if a view is
 * missing. unbind sets the same fields back to null and may run only once.
 */
package com.taltario.pi.solo.camera.home.album;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

import me.xiaopan.psts.PagerSlidingTabStrip;

public class HomeAlbumFragment_ViewBinding implements Unbinder {
    private HomeAlbumFragment target;

    @UiThread
    public HomeAlbumFragment_ViewBinding(HomeAlbumFragment target, View source) {
        this.target = target;

        target.mSlidingTab = Utils.findRequiredViewAsType(source, R.id.mSlidingTab, "field 'mSlidingTab'", PagerSlidingTabStrip.class);
        target.mRemoteAlbumTab = Utils.findRequiredViewAsType(source, R.id.mRemoteAlbumTab, "field 'mRemoteAlbumTab'", RelativeLayout.class);
        target.mLocalAlbumTab = Utils.findRequiredViewAsType(source, R.id.mLocalAlbumTab, "field 'mLocalAlbumTab'", RelativeLayout.class);
        target.mAlbumViewPager = Utils.findRequiredViewAsType(source, R.id.mAlbumViewPager, "field 'mAlbumViewPager'", ViewPager.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        HomeAlbumFragment target = this.target;
        // target is cleared first, so a second unbind throws instead of clearing the fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mSlidingTab = null;
        target.mRemoteAlbumTab = null;
        target.mLocalAlbumTab = null;
        target.mAlbumViewPager = null;
    }
}
