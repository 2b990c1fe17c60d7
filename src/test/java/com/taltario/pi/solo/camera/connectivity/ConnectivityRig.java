package com.taltario.pi.solo.camera.connectivity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.taltario.net.http.ServerConfig;
import com.taltario.pi.solo.camera.ActivityMgr;
import com.taltario.pi.solo.camera.common.CameraConnectivityActivity;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.stub.camera.StandInCamera;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Shared setup of the connectivity tests: a stand-in camera on its own loopback address and a camera screen. */
public class ConnectivityRig {
    public final StandInCamera camera;
    public final String address;
    public ActivityController<Screen> controller;

    /** A camera screen that records what reaches it. */
    public static class Screen extends CameraConnectivityActivity {
        public final List<PiSoloConnection.CameraEvent> events = new CopyOnWriteArrayList<>();
        public final List<String> occupiedBy = new CopyOnWriteArrayList<>();
        public volatile int connects;
        public volatile int shutdowns;

        @Override
        public void onData(PiSoloConnection.CameraEvent event, Object data) {
            events.add(event);
        }

        @Override
        public void onSocketMessage(String message) {
            occupiedBy.add(message);
        }

        @Override
        public void onSocketShutdown() {
            shutdowns++;
        }

        @Override
        public void onCameraDisconnected() {
            connects++;
        }
    }

    /** Each camera takes port 80 (where the app looks) on an address of its own, so runs side by side do not clash. */
    public ConnectivityRig(File sdcard) throws Exception {
        Random random = new Random();
        address = "127.0." + (1 + random.nextInt(250)) + "." + (2 + random.nextInt(250));
        camera = new StandInCamera(sdcard).start(address, 80, 0);
        ServerConfig.setPort(camera.eventPort());
        new PreferencesHelper(RuntimeEnvironment.getApplication());
    }

    /** Opens the screen and makes it the one in front, as the app's lifecycle callbacks do. */
    public Screen open() {
        controller = Robolectric.buildActivity(Screen.class).setup();
        ActivityMgr.getInstanceOf().setContext(controller.get());
        return controller.get();
    }

    /** The phone's radio joins the camera's Wi-Fi Direct group, with the camera as group owner. */
    public void joinGroup(String networkName) throws Exception {
        WifiP2pGroup group = new WifiP2pGroup();
        group.setNetworkName(networkName);
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getByName(address);
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Runs the main looper, its clock moving on 100 ms a step, until the condition holds (or 15 s pass). */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    public void close() throws Exception {
        if (controller != null) {
            controller.get().disconnectSocket();
            controller.pause().stop().destroy();
        }
        camera.stop();
    }
}
