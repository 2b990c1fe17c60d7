/*
 * Drives a camera screen against the camera that ConnectivityRig starts. A group-formed broadcast
 * points the app at the camera's loopback address, after which the screen's event socket connects,
 * registers the phone and receives camera events. Each test builds a fresh rig in setUp and closes
 * it in tearDown, so the camera, the RxJava clock and the screen's shared socket do not carry over
 * between tests. Every wait goes through ConnectivityRig.await, which also runs the main looper
 * and moves the RxJava test clock, so the app's timers fire without real delays.
 */
package com.taltario.pi.solo.camera.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.taltario.net.http.ServerConfig;
import com.taltario.pi.solo.camera.MyApplication;
import com.taltario.pi.solo.camera.common.CameraConnectivityActivity;
import com.taltario.pi.solo.camera.connectivity.PiSoloConnection.CameraEvent;

import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A camera screen finds the camera from the Wi-Fi Direct state, checks its firmware and holds its event socket. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraConnectivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ConnectivityRig rig;

    @Before
    public void setUp() throws Exception {
        // The temporary folder gives each test an empty directory for the camera's card storage.
        rig = new ConnectivityRig(folder.newFolder("sdcard"));
    }

    @After
    public void tearDown() throws Exception {
        rig.close();
    }

    @Test
    public void joiningTheCameraGroupOpensTheEventSocket() throws Exception {
        ConnectivityRig.Screen screen = rig.open();
        rig.joinGroup();

        // The group-owner address taken from the broadcast must become the app's server address.
        assertEquals(rig.address, ServerConfig.getServerAddress());
        assertTrue(ConnectivityRig.await(() -> screen.connects == 1));
        assertTrue(CameraConnectivityActivity.isSocketConnected());
        // The camera lists the phone by the name the app sent for this device, which here is the
        // string Robolectric.
        assertEquals("Robolectric", rig.camera.phones().get(0));
    }

    @Test
    public void aCameraHeldByAnotherPhoneIsReportedOccupied() throws Exception {
        // A second client registers with the camera and reads its reply before the screen opens,
        // so the camera is already held when the app connects.
        try (Socket other = new Socket(rig.address, rig.camera.eventPort())) {
            other.getOutputStream().write("socket_001_Other-Phone".getBytes());
            other.getInputStream().read(new byte[64]);
            ConnectivityRig.Screen screen = rig.open();
            rig.joinGroup();
            // The camera stays silent; the app gives up waiting for its echo after 10 s.
            assertTrue(ConnectivityRig.await(() -> screen.occupiedBy.contains("Other-Phone")));
            // onCameraConnected never ran, so the occupied notice reached the screen only through
            // onSocketMessage.
            assertEquals(0, screen.connects);
        }
    }

    @Test
    public void cameraEventsReachTheOpenScreen() throws Exception {
        ConnectivityRig.Screen screen = rig.open();
        rig.joinGroup();
        assertTrue(ConnectivityRig.await(() -> screen.connects == 1));
        // The test pushes the messages one at a time and waits for the event count to grow after
        // each. A dropped or merged message therefore fails at its own step, with that wire string
        // as the assertion message.
        String[] wire = {"80:REMOVED", "80:INSERTED", "81:40", "82:PRESS", "82:RECORDING", "82:STOP", "137:TEMP_OVER", "8889:PLAY"};
        for (int i = 0; i < wire.length; i++) {
            rig.camera.pushEvent(wire[i]);
            final int count = i + 1;
            assertTrue(wire[i], ConnectivityRig.await(() -> screen.events.size() == count));
        }

        // The order counts: each pushed wire string must map to exactly one event, in push order.
        assertEquals(Arrays.asList(CameraEvent.SD_CARD_REMOVED, CameraEvent.SD_CARD_INSERTED, CameraEvent.POWER_LEVEL_CHANGED,
                CameraEvent.SHOTING_BUTTON_PRESSED, CameraEvent.CAMERA_RECORDING, CameraEvent.CAMERA_STOP_RECORDING,
                CameraEvent.BATTERY_TEMPERATURE_WARNING, CameraEvent.RTSP_STREAM_PLAY), screen.events);
    }

    @Test
    @Config(application = MyApplication.class)
    public void goingToTheBackgroundDropsTheSocket() throws Exception {
        ConnectivityRig.Screen screen = rig.open();
        rig.joinGroup();
        assertTrue(ConnectivityRig.await(() -> screen.connects == 1));

        // Pausing and saving state sends the screen to the background. The camera's phone list
        // emptying shows that the app closed the socket.
        rig.controller.pause().saveInstanceState(new Bundle());
        assertTrue(ConnectivityRig.await(() -> rig.camera.phones().isEmpty()));
        assertFalse(CameraConnectivityActivity.isSocketConnected());
    }

    @Test
    public void aBrokenSocketIsOpenedAgain() throws Exception {
        ConnectivityRig.Screen screen = rig.open();
        rig.joinGroup();
        assertTrue(ConnectivityRig.await(() -> screen.connects == 1));

        // Cutting the camera's client connections must give at least one shutdown callback and
        // then a reconnect. That brings connects to 2 and leaves the phone registered exactly
        // once.
        rig.camera.breakClients();
        assertTrue(ConnectivityRig.await(() -> screen.shutdowns > 0));
        assertTrue(ConnectivityRig.await(() -> screen.connects == 2));
        assertEquals(Arrays.asList("Robolectric"), rig.camera.phones());
    }
}
