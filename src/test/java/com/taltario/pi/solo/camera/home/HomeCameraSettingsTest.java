/*
 * Changes camera settings through the home screen's settings list and checks the value the camera
 * stores, read back by key with camera.setting. setUp puts one 2048-byte photo on the card and
 * presets the button mode. Before the test starts, setUp also waits until the app has read and
 * stored the camera's settings. The Wi-Fi password change comes last because the socket must be
 * down after it.
 */
package com.taltario.pi.solo.camera.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.taltario.camera.CameraApi;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.PreferencesHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Camera settings: sleep time, auto power-off, recording resolution, button mode, card details and format, Wi-Fi password then reboot. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HomeCameraSettingsTest {
    @Rule
    public final HomeTestSupport home = new HomeTestSupport();

    @Before
    public void setUp() throws Exception {
        // This single 2 KB photo is what the free-space check and the format step below look at.
        Files.write(new File(new File(home.camera.root(), "Photo"), "capture_20260101120000.jpg").toPath(), new byte[2048]);
        // The button-mode row is listed for a camera met before (its mode kept from then).
        PreferencesHelper.getInstance().setCameraButtonMode(CameraApi.CameraButtonMode.CAMERA_BUTTON_SETTING_PHOTO_VIDEO);
        home.start();
        home.connect();
        // The camera's settings are read (and stored) after the socket connects.
        HomeTestSupport.waitFor(() -> PreferencesHelper.getInstance().getSleepMode() != null);
    }

    @Test
    public void setsTheCameraAndFormatsItsCard() throws Exception {
        home.tapSetting(R.string.pref_header_camera_auto_sleep);
        // choose picks by index in the dialog the tap opened. Index 1 of the sleep list must reach
        // the camera as 5 under key 135.
        HomeTestSupport.choose(1);
        HomeTestSupport.waitFor(() -> "5".equals(home.camera.setting(135)));

        home.tapSetting(R.string.pref_header_camera_auto_power_off);
        HomeTestSupport.choose(0);
        HomeTestSupport.waitFor(() -> "30".equals(home.camera.setting(85)));

        home.tapSetting(R.string.settings_video_resolution);
        HomeTestSupport.choose(1);
        // Only checks that some resolution value was sent, not which one.
        HomeTestSupport.waitFor(() -> home.camera.setting(13) != null);

        home.tapSetting(R.string.setting_camera_button_mode);
        HomeTestSupport.choose(0);
        HomeTestSupport.waitFor(() -> "1".equals(home.camera.setting(94)));

        home.tapSetting(R.string.pref_header_memory_card_storage);
        HomeTestSupport.waitFor(() -> home.activity.findViewById(R.id.mStorageFormat).isShown());
        // The camera counts the 8 GB card's free space (less the 2 KB photo) in KB.
        assertEquals(home.activity.getString(R.string.setting_storage_free, 8192f),
                ((TextView) home.activity.findViewById(R.id.mStorageFree)).getText().toString());
        // Formatting must empty the camera's Photo folder. Then the success text must appear in a
        // dialog, which is dismissed so the next row's dialog is the latest one.
        home.activity.findViewById(R.id.mStorageFormat).performClick();
        HomeTestSupport.waitFor(() -> new File(home.camera.root(), "Photo").list().length == 0);
        String formatted = home.activity.getString(R.string.sdcard_format_result_success);
        HomeTestSupport.waitFor(() -> HomeTestSupport.dialogText().contains(formatted));
        HomeTestSupport.dialog().dismiss();

        home.tapSetting(R.string.pref_header_change_wifi_password);
        // The wait holds until the password dialog is up with OK disabled, before anything is
        // typed.
        HomeTestSupport.waitFor(() -> HomeTestSupport.dialog() != null && HomeTestSupport.dialog().getCustomView() != null
                && !HomeTestSupport.dialog().getActionButton(DialogAction.POSITIVE).isEnabled());
        EditText password = HomeTestSupport.dialog().getCustomView().findViewById(R.id.mNewPassword);
        password.setText("secret-pass");
        ((EditText) HomeTestSupport.dialog().getCustomView().findViewById(R.id.mNewPasswordReentry)).setText("secret-pass");
        // Changing the first field after the reentry matched takes the OK away again.
        password.setText("secret-pass2");
        assertFalse(HomeTestSupport.dialog().getActionButton(DialogAction.POSITIVE).isEnabled());
        // OK is pressed only after the two fields match again.
        password.setText("secret-pass");
        HomeTestSupport.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        HomeTestSupport.waitFor(() -> "secret-pass".equals(home.camera.setting(88)));
        // After the camera stores the new password under key 88, the home screen's socket must end
        // up disconnected.
        HomeTestSupport.waitFor(() -> !HomeActivity.isSocketConnected());
    }
}
