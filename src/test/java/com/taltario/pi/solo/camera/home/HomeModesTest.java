/*
 * Checks Home's mode buttons. At start the album shows and settings is hidden; after the camera
 * connects, settings shows a reading of 100%; album mode brings the album back; shoot mode writes
 * the phone's local time to the camera as seconds and opens ShotActivity. A second test recreates
 * the activity and counts Home's child fragments, so that a restore cannot add them twice. The
 * text and collect helpers flatten a view tree into one searchable string.
 */
package com.taltario.pi.solo.camera.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.shot.ShotActivity;

import java.util.TimeZone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Home's modes and the camera's state on them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HomeModesTest {
    @Rule
    public final HomeTestSupport home = new HomeTestSupport();

    @Before
    public void setUp() throws Exception {
        home.start();
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void switchesModesAndShowsTheCameraState() throws Exception {
        HomeTestSupport.waitFor(() -> home.child(R.id.mAlbumFragmentPlaceHolder).isShown());
        View settings = home.child(R.id.mSettingFragmentPlaceHolder);
        assertFalse(settings.isShown());

        home.connect();
        home.activity.findViewById(R.id.mSettingMode).performClick();
        HomeTestSupport.waitFor(() -> settings.isShown() && !home.child(R.id.mAlbumFragmentPlaceHolder).isShown());
        // text() joins every TextView in the settings tree, so the reading can be found wherever
        // it is shown.
        HomeTestSupport.waitFor(() -> text(settings).contains("100%"));

        home.activity.findViewById(R.id.mAlbumMode).performClick();
        HomeTestSupport.waitFor(() -> home.child(R.id.mAlbumFragmentPlaceHolder).isShown() && !settings.isShown());

        // Shoot mode sets the camera's clock to the phone's, written with a dot in any language, and opens the shoot screen.
        home.activity.findViewById(R.id.mShootMode).performClick();
        // Both the launch and the camera's stored value for setting 65 arrive asynchronously, so
        // the test waits for both.
        HomeTestSupport.waitFor(() -> shadowOf(home.activity).peekNextStartedActivity() != null && home.camera.setting(65) != null);
        assertEquals(ShotActivity.class.getName(), shadowOf(home.activity).getNextStartedActivity().getComponent().getClassName());
        // Local milliseconds are UTC plus the zone's current offset; for example, at +3600000 ms
        // the expected value is one hour past UTC, in seconds.
        long local = System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis());
        // parseDouble would throw on a comma decimal; the delta of 60 allows up to a minute of
        // skew.
        assertEquals(local / 1000.0, Double.parseDouble(home.camera.setting(65)), 60);
    }

    @Test
    public void recreatedHomeHoldsEachModeOnce() throws Exception {
        // Recreating replaces the activity instance, so the field is pointed at the new one.
        home.controller.recreate();
        home.activity = home.controller.get();
        HomeTestSupport.waitFor(() -> home.child(R.id.mAlbumFragmentPlaceHolder).isShown());
        // A restore that added the child fragments again would make this count larger than 2.
        assertEquals(2, home.activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame).getChildFragmentManager().getFragments().size());
    }

    /**
     * Texts are joined with a '|' after each one, in depth-first order.
     */
    private static String text(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    /**
     * Subclasses of TextView, such as buttons, count too; ViewGroups are walked child by child.
     */
    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
