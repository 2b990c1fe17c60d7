/*
 * Walks the app-settings rows of the home screen through HomeTestSupport. setUp prepares tutorial
 * videos, starts the home screen and connects it to the camera, in that order. The single test
 * checks the version text and licence HTML, opens and closes the tutorial dialog fragment, then
 * reveals a hidden row whose switch must turn the analytics log preference off.
 */
package com.taltario.pi.solo.camera.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.PreferencesHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** App settings: app info and licence text, the tutorials, the hidden switch that turns analytics off. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HomeAppSettingsTest {
    @Rule
    public final HomeTestSupport home = new HomeTestSupport();

    @Before
    public void setUp() throws Exception {
        home.tutorialVideos();
        home.start();
        home.connect();
    }

    @Test
    public void showsAppInfoLicenceTutorialsAndTurnsAnalyticsOff() throws Exception {
        home.tapSetting(R.string.pref_header_about_app);
        TextView version = home.activity.findViewById(R.id.mVersionNumber);
        HomeTestSupport.waitFor(() -> version.isShown() && version.getText().length() > 0);
        home.activity.findViewById(R.id.mLicense).performClick();
        MaterialDialog licence = HomeTestSupport.shown(d -> d.getCustomView() instanceof WebView);
        // The licence is loaded into the WebView as data with a base URL. The shadow keeps the
        // last such call, and its HTML must contain the heading.
        String html = shadowOf((WebView) licence.getCustomView()).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h1>Licences</h1>"));
        licence.dismiss();

        home.tapSetting(R.string.settings_group_about_guide);
        // The guide is a DialogFragment tagged "dd". The wait needs both the fragment and its
        // dialog showing before the test dismisses it.
        HomeTestSupport.waitFor(() -> home.activity.getSupportFragmentManager().findFragmentByTag("dd") != null
                && ((DialogFragment) home.activity.getSupportFragmentManager().findFragmentByTag("dd")).getDialog().isShowing());
        ((DialogFragment) home.activity.getSupportFragmentManager().findFragmentByTag("dd")).dismiss();

        // After seven taps on the power-status row, the test expects the switch in the list's last
        // row.
        for (int i = 0; i < 7; i++) {
            home.tapSetting(R.string.pref_header_camera_power_status);
        }
        RecyclerView list = home.child(R.id.mSettingFragmentPlaceHolder).findViewById(R.id.mSettingRecyclerView);
        ((Switch) HomeTestSupport.scrollTo(list, list.getAdapter().getItemCount() - 1).itemView.findViewById(R.id.mWidgetSwitch)).setChecked(true);
        assertFalse(PreferencesHelper.getInstance().isFlurryAnalyticLogEnabled());
    }
}
