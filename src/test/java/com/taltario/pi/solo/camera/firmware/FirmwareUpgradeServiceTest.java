/*
 * Runs the firmware upgrade service against a camera the test starts and listens on EventBus for
 * the ZoomSettings events the service posts. It polls for up to 20 seconds until the last event
 * has either flag set, and counts only isFlipped as success. The file the camera received must
 * then equal the bundled a.bin asset byte for byte. The finally block releases the EventBus
 * registration and the camera even when the wait fails.
 */
package com.taltario.pi.solo.camera.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.taltario.device.DeviceManager;
import com.taltario.device.http.CameraDevice;
import com.taltario.pi.solo.camera.data.ZoomSettings;
import com.taltario.stub.camera.StandInCamera;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The firmware upgrade job: started with no firmware directory, the service uploads the bundled firmware. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FirmwareUpgradeServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Events may be added from the thread that posts them while the test thread polls, hence a
     * copy-on-write list.
     */
    private final List<ZoomSettings> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onProgress(ZoomSettings event) {
        events.add(event);
    }

    private boolean ended() {
        // Only the latest event counts, and either flag set ends the wait. The assertion below
        // then tells the two endings apart.
        return !events.isEmpty() && (events.get(events.size() - 1).isFlipped() || events.get(events.size() - 1).isMirrored());
    }

    @Test
    public void uploadsTheBundledFirmware() throws Exception {
        StandInCamera camera = new StandInCamera(folder.newFolder("sdcard")).start(0, 0);
        EventBus.getDefault().register(this);
        try {
            Context context = RuntimeEnvironment.getApplication();
            // start hands the service a device for the camera's URL. The service is then built,
            // and its intent is handled directly on the test thread instead of through the
            // platform's intent queue.
            FirmwareUpgradeService.start(context, DeviceManager.getInstance(new CameraDevice(context, camera.url())));
            Robolectric.buildService(FirmwareUpgradeService.class).create().get().onHandleIntent(new Intent("upgrade"));
            long end = System.currentTimeMillis() + 20000;
            while (!ended() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertTrue(ended() && events.get(events.size() - 1).isFlipped());
            byte[] bundled;
            try (InputStream in = context.getAssets().open("a.bin")) {
                bundled = new byte[in.available()];
                in.read(bundled);
            }
            // The camera keeps uploaded files under upload/ in its root directory.
            assertArrayEquals(bundled, Files.readAllBytes(new File(camera.root(), "upload/a.bin").toPath()));
        } finally {
            EventBus.getDefault().unregister(this);
            camera.stop();
        }
    }
}
