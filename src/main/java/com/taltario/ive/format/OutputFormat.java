/*
 * Carries the settings of one re-projected output as a value object that can't change, apart from
 * stabilisation, which setStabilized can switch after construction. The constructor stores each
 * argument as given, with no checks or defaults, and each getter returns its field unchanged. So
 * null theme images or a null tone curve stay null for the code that reads them to handle.
 */
package com.taltario.ive.format;

import android.content.Context;

import com.taltario.ive.sdk.IVEPosition;
import com.taltario.ive.sdk.IveNativeSdk;

import java.io.File;

/**
 * What a re-projected video (live stream or shared file) is made of: rate, size, projection,
 * stabilisation, the theme images (content URIs or null), tone curve and view position.
 */
public class OutputFormat {
    private final Context context;
    private final int framerate;
    /**
     * Kilobits per second, so 4000 means 4 Mbit/s.
     */
    private final int bitrateKbps;
    private final int width;
    private final int height;
    private final IveNativeSdk.ViewMode projection;
    /**
     * The only field that is not final: whoever shares this object sees a change made through
     * setStabilized on its next read.
     */
    private boolean stabilized;
    /**
     * The three theme images are held as strings (content URIs or null), while the tone curve
     * alone is a File.
     */
    private final String backgroundImageFile;
    private final String foregroundImageFile;
    private final String overlayImageFile;
    private final File toneCurveFile;
    private final float viewportCenter;
    private final IVEPosition position;

    public OutputFormat(Context context, int framerate, int bitrateKbps, int width, int height,
                        IveNativeSdk.ViewMode projection, boolean stabilized,
                        String backgroundImageFile, String foregroundImageFile, String overlayImageFile,
                        File toneCurveFile, float viewportCenter, IVEPosition position) {
        this.context = context;
        this.framerate = framerate;
        this.bitrateKbps = bitrateKbps;
        this.width = width;
        this.height = height;
        this.projection = projection;
        this.stabilized = stabilized;
        this.backgroundImageFile = backgroundImageFile;
        this.foregroundImageFile = foregroundImageFile;
        this.overlayImageFile = overlayImageFile;
        this.toneCurveFile = toneCurveFile;
        this.viewportCenter = viewportCenter;
        this.position = position;
    }

    public Context getContext() {
        return context;
    }

    public int getFramerate() {
        return framerate;
    }

    public int getBitrateKbps() {
        return bitrateKbps;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public IveNativeSdk.ViewMode getProjection() {
        return projection;
    }

    public boolean isStabilized() {
        return stabilized;
    }

    /**
     * Changes this instance in place rather than making a new format, so every holder of the same
     * object sees the new value.
     */
    public void setStabilized(boolean stabilized) {
        this.stabilized = stabilized;
    }

    public String getBackgroundImageFile() {
        return backgroundImageFile;
    }

    public String getForegroundImageFile() {
        return foregroundImageFile;
    }

    public String getOverlayImageFile() {
        return overlayImageFile;
    }

    public File getToneCurveFile() {
        return toneCurveFile;
    }

    public float getViewportCenter() {
        return viewportCenter;
    }

    public IVEPosition getPosition() {
        return position;
    }
}
