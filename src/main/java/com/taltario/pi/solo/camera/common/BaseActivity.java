/*
 * Gives activities a shared base with three jobs: a reference-counted busy dialog, an optional
 * immersive full-screen mode, and passing the back press to attached fragments first. Each
 * BaseFragment is recorded weakly as it attaches. On back press the visible ones are asked whether
 * they consume it before the default handling runs. showProgress and hideProgress post to the UI
 * thread and share the pendingRequests counter, so the dialog stays up until each show has a
 * matching hide. onCreate must run before showProgress, because it creates the dialog.
 */
package com.taltario.pi.solo.camera.common;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.google.common.collect.Lists;
import com.taltario.pi.solo.camera.common.widget.BusyIndicatorDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseActivity extends AppCompatActivity {

    public static final String CLASS_NAME = BaseActivity.class.getName();

    /**
     * Counts showProgress calls not yet matched by hideProgress; it is changed only inside
     * runnables posted to the UI thread.
     */
    private final AtomicInteger pendingRequests = new AtomicInteger(0);
    private BusyIndicatorDialog progressDialog;
    /**
     * Set by enableImmersiveMode and never cleared here; onWindowFocusChanged checks it to reapply
     * the flags each time focus comes back.
     */
    boolean immersiveMode;

    /**
     * Weak references keep this list from holding detached fragments alive; entries are never
     * removed, and cleared ones are skipped when the list is read.
     */
    private List<WeakReference<BaseFragment>> fragments = Lists.newArrayList();

    protected Handler handler = new Handler();

    /**
     * Builds a fresh list, in attach order, of fragments that are still reachable and currently
     * visible.
     */
    private List<BaseFragment> getVisibleFragments() {

        ArrayList<BaseFragment> availableFragments = Lists.newArrayList();
        BaseFragment fragment = null;
        for(WeakReference<BaseFragment> weakReference: fragments) {
            fragment = weakReference.get();
            if (fragment != null && fragment.isVisible())
                availableFragments.add(fragment);
        }

        return availableFragments;
    }

    private void applyImmersiveMode() {
        // Below API 16 only the window fullscreen flag is set; from 16 on, the decor view flags
        // hide the status and navigation bars and lay content out behind them.
        if (Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
                    View.SYSTEM_UI_FLAG_FULLSCREEN|
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    protected void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The count is only decremented while positive, so an unmatched hide cannot take
                // it below zero.
                if (pendingRequests.get() > 0)
                    pendingRequests.decrementAndGet();
                if (progressDialog != null && progressDialog.isShowing()) {

                    // The dialog closes only when the last outstanding request ends. For example,
                    // two shows then one hide moves the count from 2 to 1 and the dialog stays;
                    // the second hide reaches 0 and dismisses it.
                    if (pendingRequests.get() <= 0)
                        progressDialog.dismiss();
                }
            }
        });
    }

    protected void showProgress(final @NonNull String message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // While the activity is finishing, neither the count nor the dialog changes, so a
                // late show leaves no request pending.
                if (!isFinishing()) {
                    pendingRequests.incrementAndGet();
                    progressDialog.showWithMessage(message);
                }
            }
        });
    }

    protected void enableImmersiveMode() {
        immersiveMode = true;
        applyImmersiveMode();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Only BaseFragment instances are tracked, since only they answer isHandlingBackPress.
        if (fragment instanceof BaseFragment) {
            fragments.add(new WeakReference<BaseFragment>((BaseFragment) fragment));
        }
    }

    @Override
    public void onBackPressed() {

        boolean fragmentOverridesBackPress = false;
        // Stops at the first visible fragment that reports it handles the press; if the loop ends
        // without one, the flag is false and the default back handling runs.
        for(BaseFragment baseFragment: getVisibleFragments()) {
            fragmentOverridesBackPress = baseFragment.isHandlingBackPress();
            if (baseFragment instanceof BaseFragment) {
                fragmentOverridesBackPress = ((BaseFragment)baseFragment).isHandlingBackPress();
                if (fragmentOverridesBackPress)
                    break;
            }
        }
        if (!fragmentOverridesBackPress)
            super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // showProgress uses this dialog directly, so it depends on onCreate having run.
        progressDialog = new BusyIndicatorDialog(this);
    }

    @Override
    protected void onDestroy() {
        // Called on the UI thread here, so the hide runs at once. The count is first forced to
        // zero so the hide dismisses the dialog.
        pendingRequests.set(0);
        hideProgress();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        // Reapplies the flags on every focus gain while immersive mode is on.
        if (hasFocus && immersiveMode)
            applyImmersiveMode();

        super.onWindowFocusChanged(hasFocus);
    }
}
