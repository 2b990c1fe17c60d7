package com.taltario.pi.solo.camera.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.firmware.FirmwareUpgradeService;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Firmware: the camera's version against the bundled one, and the upgrade with its progress. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HomeFirmwareTest {
    @Rule
    public final HomeTestSupport home = new HomeTestSupport();

    @Before
    public void setUp() throws Exception {
        home.start();
    }

    @Test
    public void offersTheBundledFirmwareAndUploadsIt() throws Exception {
        home.connect();
        // The camera runs 0.9.20, the app bundles 0.9.21: a skippable update is offered.
        String skip = home.activity.getString(R.string.firmware_upgrade_skip_dialog_skip);
        // The negative button reading "skip" identifies the skippable offer; dialog() gives the
        // newest showing dialog, since another may be open beneath it.
        HomeTestSupport.waitFor(() -> HomeTestSupport.dialog() != null
                && skip.equals(HomeTestSupport.dialog().getActionButton(DialogAction.NEGATIVE).getText().toString()));
        HomeTestSupport.dialog().getActionButton(DialogAction.POSITIVE).performClick();

        // A one-element array lets the lambda keep the intent it polls for.
        Intent[] started = new Intent[1];
        HomeTestSupport.waitFor(() -> (started[0] = shadowOf(home.activity.getApplication()).getNextStartedService()) != null);
        // Robolectric only records the service start, so the test builds the service from that
        // intent and delivers a start command itself (flags 0, start id 1).
        Robolectric.buildService(FirmwareUpgradeService.class, started[0]).create().startCommand(0, 1);

        File uploads = new File(home.camera.root(), "upload");
        // list() is null until the upload folder exists; the wait ends once five files are there.
        HomeTestSupport.waitFor(() -> uploads.list() != null && uploads.list().length == 5);
        String installing = home.activity.getString(R.string.about_camera_firmware_update_title);
        HomeTestSupport.waitFor(() -> HomeTestSupport.dialogText().startsWith(installing));
        // The fifth image's exact content shows that the last file of the sequence was uploaded
        // whole.
        assertEquals("OTA firmware image 5 of 5\n", new String(java.nio.file.Files.readAllBytes(new File(uploads, "OTA_fw5.bin").toPath())));
    }
}
