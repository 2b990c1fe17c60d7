/*
 * Works the view controls of a browsed photo. Under the ball projection, the gyro and level
 * switches flip their stored preferences. Choosing little planet selects it, clears the ball and
 * unchecks both switches, and the background panel moves the selection from mirror to alpha black.
 */
package com.taltario.pi.solo.camera.browser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.Switch;
import com.google.common.collect.Lists;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.browser.browse.BrowseActivity;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Projection, little-planet theme, gyro and level calibration of the browsed photo. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BrowseViewTest {
    @Test
    public void switchesProjectionThemeGyroAndLevel() throws Exception {
        BrowseActivity activity = BrowseScreen.open(new Intent()
                .putExtra("BROWSER_REQUEST_SHARE_FILES", Lists.newArrayList(BrowseScreen.localPhoto("capture_20260101120000.jpg")))
                .putExtra("BROWSER_REQUEST_SHARE_SELECTED_FILE_INDEX", 0));
        Switch gyro = activity.findViewById(R.id.mGyroSwitch);
        Switch level = activity.findViewById(R.id.mLevelCalibrationSwitch);

        // Ball projection is clicked first so the switches are toggled in that mode.
        BrowseScreen.click(activity, R.id.mProjectionBall);
        // The preference is read before the click rather than compared to a fixed value, so the
        // check holds whatever the stored default is.
        boolean gyroOn = PreferencesHelper.getInstance().isBrowseGyroEnabled();
        BrowseScreen.click(activity, R.id.mGyroSwitch);
        assertTrue(gyroOn != PreferencesHelper.getInstance().isBrowseGyroEnabled());
        boolean levelOn = PreferencesHelper.getInstance().isBrowseLevelCalibrationEnabled();
        BrowseScreen.click(activity, R.id.mLevelCalibrationSwitch);
        assertTrue(levelOn != PreferencesHelper.getInstance().isBrowseLevelCalibrationEnabled());

        BrowseScreen.click(activity, R.id.mProjectionLittlePlanet);
        assertTrue(activity.findViewById(R.id.mProjectionLittlePlanet).isSelected());
        assertFalse(activity.findViewById(R.id.mProjectionBall).isSelected());
        // The switch views were looked up before the projection change, so these checks read the
        // same widgets that were clicked.
        assertFalse(gyro.isChecked());
        assertFalse(level.isChecked());

        BrowseScreen.click(activity, R.id.mLittlePlanetBackgroundBtn);
        assertTrue(activity.findViewById(R.id.mLittlePlanetBackgroundLayout).isShown());
        // Mirror is expected to be selected as soon as the panel opens, before any background is
        // chosen.
        assertTrue(activity.findViewById(R.id.mMirrorBtn).isSelected());
        BrowseScreen.click(activity, R.id.mAlphaBlackBtn);
        assertTrue(activity.findViewById(R.id.mAlphaBlackBtn).isSelected());
        assertFalse(activity.findViewById(R.id.mMirrorBtn).isSelected());
    }
}
