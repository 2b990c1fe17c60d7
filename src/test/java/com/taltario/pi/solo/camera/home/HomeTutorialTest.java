package com.taltario.pi.solo.camera.home;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

import com.afollestad.materialdialogs.DialogAction;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.PreferencesHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** First use: Home shows the tutorial videos until the user confirms them, and not after. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HomeTutorialTest {
    @Rule
    public final HomeTestSupport home = new HomeTestSupport();

    @Before
    public void setUp() throws Exception {
        home.tutorialVideos();
        // This overrides the confirmed flag that the rule's before() set, so this test sees a
        // first use.
        PreferencesHelper.getInstance().setBrowseVideoTutorialConfirmed(false);
        home.start();
    }

    @Test
    public void showsTheTutorialsOnFirstUseUntilConfirmed() throws Exception {
        // More than one row shows that the feed was actually loaded into the list.
        HomeTestSupport.waitFor(() -> tutorial() != null && tutorial().getDialog().isShowing()
                && ((RecyclerView) tutorial().getDialog().findViewById(R.id.mRecyclerView)).getAdapter().getItemCount() > 1);

        // "Watch later", then OK on the hint.
        tutorial().getDialog().findViewById(R.id.watchLatterButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The hint is a material dialog that opens after the tap.
        HomeTestSupport.waitFor(() -> HomeTestSupport.dialog() != null);
        HomeTestSupport.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        HomeTestSupport.waitFor(() -> tutorial() == null);
        assertTrue(PreferencesHelper.getInstance().isBrowseVideoTutorialConfirmed());

        // Back on Home: the list is not loaded and shown again (given a second to).
        home.controller.pause().resume();
        long end = System.currentTimeMillis() + 1000;
        // The wait ends either when the tutorial reappears or when the second runs out; the
        // assertion then decides which happened.
        HomeTestSupport.waitFor(() -> tutorial() != null || System.currentTimeMillis() > end);
        assertNull(tutorial());
    }

    /**
     * The tutorial dialog is found by its fragment tag "dd".
     */
    private DialogFragment tutorial() {
        return (DialogFragment) home.activity.getSupportFragmentManager().findFragmentByTag("dd");
    }
}
