package com.taltario.pi.solo.camera.data;

import com.taltario.camera.CameraApi;

/**
 * Wrapper holding a camera API object.
 */
public class RangeHolder {

    private CameraApi value;

    public RangeHolder(CameraApi value) {
        // The reference is stored as given; null is accepted and returned unchanged.
        this.value = value;
    }

    public CameraApi getValue() {
        return value;
    }
}
