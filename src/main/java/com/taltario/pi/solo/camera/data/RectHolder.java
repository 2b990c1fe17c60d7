/*
 * Holds a battery info reference set at construction; getValue returns it unchanged, null
 * included.
 */
package com.taltario.pi.solo.camera.data;

import com.taltario.camera.BatteryInfo;

/**
 * Wrapper holding a battery info object.
 */
public class RectHolder {

    private BatteryInfo value;

    public RectHolder(BatteryInfo value) {
        this.value = value;
    }

    public BatteryInfo getValue() {
        return value;
    }
}
