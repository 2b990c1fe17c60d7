package com.taltario.pi.solo.camera.media.metadata;

/**
 * What the share sheet writes into an exported panorama JPEG: its GPano XMP (projection, viewer
 * flag, full size) and the camera's EXIF make and model, the same PanoramaExporter writes.
 */
public class PanoramaMedia {
    private final String path;
    private final boolean usePanoramaViewer;
    private final String projectionType;
    private final int fullWidth;
    private final int fullHeight;

    public PanoramaMedia(String path, boolean usePanoramaViewer, String projectionType, int imageWidth, int imageHeight,
                         int outputHeight, int outputWidth, int cropWidth, int cropHeight) {
        this.path = path;
        this.usePanoramaViewer = usePanoramaViewer;
        this.projectionType = projectionType;
        this.fullWidth = imageWidth;
        this.fullHeight = imageHeight;
    }

    public String getPath() {
        return path;
    }

    public String getProjectionType() {
        return projectionType;
    }

    public boolean usePanoramaViewer() {
        return usePanoramaViewer;
    }

    public int getFullWidth() {
        return fullWidth;
    }

    public int getFullHeight() {
        return fullHeight;
    }

    public String getMake() {
        return "Example Devices";
    }

    public String getModel() {
        return "Pi-SOLO";
    }
}
