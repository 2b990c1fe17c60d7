package com.taltario.pi.solo.camera.data;

/**
 * Wrapper for a zoom value together with its mirrored and flipped flags.
 */
public class ZoomSettings {

    private float zoom;
    private boolean mirrored;
    private boolean flipped;

    /**
     * Zoom is stored without any range check, and all three values are fixed after construction.
     */
    public ZoomSettings(float zoom, boolean mirrored, boolean flipped) {
        this.zoom = zoom;
        this.mirrored = mirrored;
        this.flipped = flipped;
    }

    public float getZoom() {
        return zoom;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    public boolean isFlipped() {
        return flipped;
    }
}
