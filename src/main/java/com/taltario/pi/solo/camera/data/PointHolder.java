/*
 * Holds a firmware changelog reference set at construction; getValue returns it unchanged, null
 * included.
 */
package com.taltario.pi.solo.camera.data;

import com.taltario.camera.FirmwareChangelog;

/**
 * Wrapper holding a firmware changelog object.
 */
public class PointHolder {

    private FirmwareChangelog value;

    public PointHolder(FirmwareChangelog value) {
        this.value = value;
    }

    public FirmwareChangelog getValue() {
        return value;
    }
}
