/*
 * Turns raw sensor angles from OrientationEventListener into quarter-turn device rotations and a
 * matching screen orientation for subclasses. onOrientationChanged buckets each angle into a
 * Surface.ROTATION_* value and passes every new bucket to updateRotation. updateRotation works out
 * the device's natural orientation once, from the display rotation and the configuration, and then
 * calls onDeviceOrientationChanged followed by onScreenOrientationChanged. Subclasses implement
 * both callbacks, and events only arrive after the listener has been enabled.
 */
package com.taltario.pi.solo.camera.util;

import android.content.Context;
import android.content.res.Configuration;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import java.util.concurrent.locks.ReentrantLock;

public abstract class DeviceOrientationListener extends OrientationEventListener {
    private Context context;
    private volatile int cachedRotation = Surface.ROTATION_0;
    /**
     * Last reported bucket as a Surface.ROTATION_* value, or -1 before the first bucket and after
     * any angle in a dead zone.
     */
    public int orientation = -1;


    private ReentrantLock lock = new ReentrantLock(true);


    public DeviceOrientationListener(Context context) {
        super(context);
        this.context = context;

    }




    /**
     * Fills the cache on first use and reuses it afterwards: computeRotation returns a
     * Configuration orientation constant, which never equals Surface.ROTATION_0 (0), so later
     * display rotations don't change the cached natural orientation.
     */
    private int getRotation2() {
        if (cachedRotation == Surface.ROTATION_0) {
            lock.lock();
            cachedRotation = computeRotation(this.context);
            lock.unlock();
        }

        return cachedRotation;
    }



    // Natural orientation of the device, as a Configuration orientation value
    private int computeRotation(Context context) {
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Configuration configuration = context.getResources().getConfiguration();

        boolean isDisplayNatural = true;
        final int deviceRotation = windowManager.getDefaultDisplay().getRotation();

        switch (deviceRotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                isDisplayNatural = true;
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                isDisplayNatural = false;
        }

        boolean isDeviceNatural = true;
        boolean isLandscape =
                configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Example: a device held upright in landscape reports ROTATION_0 with a landscape
        // configuration, so its natural orientation is landscape. At ROTATION_90, the same test
        // treats a portrait configuration as meaning a natural landscape device.
        if ((isDisplayNatural && isLandscape) || (!isDisplayNatural && !isLandscape)) {
            isDeviceNatural = false;
        }

        if (isDeviceNatural) {
            return Configuration.ORIENTATION_PORTRAIT;
        }
        return Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Example: with a natural portrait device, ROTATION_0 and ROTATION_180 give portrait, while
     * ROTATION_90 and ROTATION_270 swap it to landscape. The device callback receives the ROTATION
     * constant (0 to 3), not degrees.
     */
    private void updateRotation(int dOrientation) {
        final int rotation = getRotation2();
        int sOrientation;
        if ((dOrientation == Surface.ROTATION_0) || (dOrientation == Surface.ROTATION_180)) {
            sOrientation = rotation;
        } else {
            sOrientation = (rotation == Configuration.ORIENTATION_LANDSCAPE)
                    ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        }

        onDeviceOrientationChanged(dOrientation);
        onScreenOrientationChanged(sOrientation);
    }

    public abstract void onScreenOrientationChanged(int orientation);
    public abstract void onDeviceOrientationChanged(int orientation);


    @Override
    public void onOrientationChanged(int rotation) {


        // Each bucket spans 60 degrees around a quarter turn. Angles in the 30-degree gaps between
        // buckets, such as 45 or 135, leave i at -1.
        int i  = -1;
        if((rotation >= 330) || (rotation < 30)) {
            i = Surface.ROTATION_0;
        } else if(rotation >= 60 && rotation < 120) {
            i = Surface.ROTATION_90;
        } else if(rotation >= 150 && rotation < 210) {
            i = Surface.ROTATION_180;
        } else if(rotation >= 240 && rotation < 300) {
            i = Surface.ROTATION_270;
        }

        // -1 is the listener's unknown angle, reported when the device lies flat. A dead-zone
        // angle sets orientation to -1 without a callback, so returning to the earlier bucket
        // afterwards fires the callbacks again.
        if (orientation == i || rotation == -1)
            return;
        orientation = i;

        if (orientation != -1) {
            updateRotation(orientation);
        }

    }


}
