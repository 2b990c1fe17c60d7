package com.taltario.pi.solo.camera.shot;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.taltario.net.http.ServerConfig;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.CameraConnectivityActivity;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.stub.camera.StandInCamera;

import java.io.File;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Shared setup of the shoot screen's tests: the stand-in camera, the screen started against it, waits and taps. */
final class ShotScreen {

    /** Starts the stand-in camera on port 80 of a loopback address of its own (so runs side by side do not clash) and points the app at it. */
    static StandInCamera startCamera(File sdcard) throws Exception {
        // ButterKnife's debounce, the screens' shared socket and network type outlive an earlier test
        ReflectionHelpers.setStaticField(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
        ReflectionHelpers.setStaticField(CameraConnectivityActivity.class, "socketClient", null);
        CameraConnectivityActivity.networkType = 0;
        new PreferencesHelper(RuntimeEnvironment.getApplication());
        String address = "127.0." + (1 + new Random().nextInt(250)) + "." + (2 + new Random().nextInt(250));
        StandInCamera camera = new StandInCamera(sdcard).start(address, 80, 0);
        ServerConfig.setServerAddress(address);
        ServerConfig.setPort(camera.eventPort());
        return camera;
    }

    /** The shoot screen, with the microphone granted. */
    static ActivityController<ShotActivity> open() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(ShotActivity.class).setup();
    }

    static void close(ActivityController<ShotActivity> controller, StandInCamera camera) throws Exception {
        controller.get().disconnectSocket();
        controller.pause().stop().destroy();
        camera.stop();
    }

    /** The shoot screen's child fragment of this type. */
    static <T extends Fragment> T child(ActivityController<ShotActivity> controller, Class<T> type) {
        Fragment screen = controller.get().getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        for (Fragment f : screen.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getName());
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the main thread run for a while, for an answer that comes from another thread with no sign of its own on the screen. */
    static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        await(() -> System.currentTimeMillis() >= end);
    }

    /** A tap: ButterKnife takes one click per frame, so the frame is let run after it. */
    static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
