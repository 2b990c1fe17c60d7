package com.taltario.pi.solo.camera.connectivity;

import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import com.taltario.net.http.ServerConfig;
import com.taltario.pi.solo.camera.ActivityMgr;
import com.taltario.pi.solo.camera.common.CameraConnectivityActivity;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.stub.camera.StandInCamera;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/** Shared setup of the connectivity tests: a stand-in camera on its own loopback address and a camera screen. */
public class ConnectivityRig {
    public final StandInCamera camera;
    public final String address;
    public ActivityController<Screen> controller;
    /** RxJava's timers (delays, timeouts) run on this clock, which await moves on. */
    private static TestScheduler clock;

    /**
     * The phone's Wi-Fi Direct radio: it sees the listed peers and joins the camera's group when the
     * PIN is the camera's own; a wrong PIN forms no group.
     */
    @Implements(WifiP2pManager.class)
    public static class Radio extends ShadowWifiP2pManager {
        public static final List<WifiP2pDevice> peers = new CopyOnWriteArrayList<>();
        public static volatile ConnectivityRig rig;
        public static volatile String lastPin;

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            listener.onSuccess();
            later(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        }

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
            listener.onPeersAvailable(new WifiP2pDeviceList(new ArrayList<>(peers)));
        }

        @Implementation
        @Override
        protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
            listener.onSuccess();
            lastPin = config.wps.pin;
            later(rig.groupChange(rig.camera.pin().equals(config.wps.pin)));
        }

        /** Broadcasts come a moment after the call, once the caller listens. */
        private static void later(Intent intent) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> RuntimeEnvironment.getApplication().sendBroadcast(intent), 500);
        }
    }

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
        public void onCameraConnected() {
            connects++;
        }
    }

    /** Each camera takes port 80 (where the app looks) on an address of its own, so runs side by side do not clash. */
    public ConnectivityRig(File sdcard) throws Exception {
        Random random = new Random();
        address = "127.0." + (1 + random.nextInt(250)) + "." + (2 + random.nextInt(250));
        camera = new StandInCamera(sdcard).start(address, 80, 0);
        ServerConfig.setPort(camera.eventPort());
        // the screens' shared socket and network type outlive an earlier test's screens
        org.robolectric.util.ReflectionHelpers.setStaticField(com.taltario.pi.solo.camera.common.CameraConnectivityActivity.class, "socketClient", null);
        com.taltario.pi.solo.camera.common.CameraConnectivityActivity.networkType = 0;
        new PreferencesHelper(RuntimeEnvironment.getApplication());
        clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        Radio.rig = this;
    }

    /** Opens the screen and makes it the one in front, as the app's lifecycle callbacks do. */
    public Screen open() {
        controller = Robolectric.buildActivity(Screen.class).setup();
        ActivityMgr.getInstanceOf().setContext(controller.get());
        return controller.get();
    }

    /** The phone's radio joins the camera's Wi-Fi Direct group, with the camera as group owner. */
    public void joinGroup() {
        RuntimeEnvironment.getApplication().sendBroadcast(groupChange(true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private Intent groupChange(boolean formed) {
        WifiP2pGroup group = new WifiP2pGroup();
        group.setNetworkName("PiSOLO-1234");
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = formed;
        try {
            info.groupOwnerAddress = formed ? InetAddress.getByName(address) : null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info);
    }

    /** Runs the main looper, its clock moving on 100 ms a step, until the condition holds (or 15 s pass). */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            clock.advanceTimeBy(500, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    public void close() throws Exception {
        if (controller != null) {
            controller.get().disconnectSocket();
            if (controller.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                controller.pause();
            }
            controller.stop().destroy();
        }
        camera.stop();
        RxJavaPlugins.reset();
        Radio.peers.clear();
    }
}
