// Stand-in for IveNativeSdk's native library under Robolectric: its native methods handed to a StandInRenderer per instance.
package com.taltario.stub.ive;

import com.taltario.ive.sdk.GPanoData;
import com.taltario.ive.sdk.IVEPosition;
import com.taltario.ive.sdk.IveNativeSdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Registered in robolectric.properties, with com.taltario.ive.sdk instrumented, so the class's
 * System.loadLibrary calls do nothing and its natives land here.
 */
@Implements(IveNativeSdk.class)
public class ShadowIveNativeSdk {
    private static final AtomicLong HANDLES = new AtomicLong();

    private final StandInRenderer renderer = new StandInRenderer();

    public StandInRenderer getRenderer() {
        return renderer;
    }

    @Implementation
    protected long construct(int modeId, boolean touchOnly) {
        renderer.setTouchOnly(touchOnly);
        return HANDLES.incrementAndGet();
    }

    @Implementation
    protected void destructor(long ive) {
    }

    @Implementation
    protected void calibrate(long ive) {
        renderer.calibrate();
    }

    @Implementation
    protected int getCurrentPositionMode(long ive) {
        return renderer.getCurrentPositionMode();
    }

    @Implementation
    protected long getEstimationSize(long ive, GPanoData data) {
        return (long) data.width * data.height * 4;
    }

    @Implementation
    protected void GetCurrentPosition(long ive, IVEPosition pos) {
        float[] p = renderer.getPosition();
        pos.pan = p[0];
        pos.tilt = p[1];
        pos.roll = p[2];
        pos.zoom = p[3];
    }

    @Implementation
    protected boolean isTouchOnly(long ive) {
        return renderer.isTouchOnly();
    }

    @Implementation
    protected boolean isVRMode(long ive) {
        return renderer.isVRMode();
    }

    @Implementation
    protected long onDrawBuffer(long ive, ByteBuffer buffer, int type, int flag, long dstWidth, long dstHeight, GPanoData pano) {
        int[] d = new int[6];
        long result = renderer.drawBuffer(buffer, dstWidth, dstHeight, d);
        pano.fullWidth = d[0];
        pano.fullHeight = d[1];
        pano.top = d[2];
        pano.left = d[3];
        pano.width = d[4];
        pano.height = d[5];
        return result;
    }

    @Implementation
    protected long onDrawEye(long ive, int lr, int width, int height, long selectedTexture, long modeChangeDuration, boolean captureMode, boolean enableARMode) {
        // called as (eye, viewport x, viewport y, width, height, redraw, AR)
        return renderer.drawEye((int) selectedTexture, (int) modeChangeDuration);
    }

    @Implementation
    protected long onNewFrame(long ive, ByteBuffer buffer, long width, long height) {
        return renderer.onNewFrame(buffer, width, height);
    }

    @Implementation
    protected void resetSDK(long ive) {
        renderer.reset();
    }

    @Implementation
    protected long saveEditedImage(long ive, ByteBuffer buffer, int type, int flag, long dstWidth, long dstHeight,
                                   boolean centered, float zoom, boolean denoised, float denoisedStrength,
                                   boolean beautyOn, int filterShadingModeIdx, float brightness, float contrast,
                                   float saturation, float sharpness, float tint) {
        return renderer.saveEdited(buffer, dstWidth, dstHeight, centered, zoom, denoised, denoisedStrength,
                beautyOn, filterShadingModeIdx, brightness, contrast, saturation, sharpness, tint);
    }

    @Implementation
    protected void scrollToBack(long ive) {
        renderer.scrollToBack();
    }

    @Implementation
    protected void SetCurrentPosition(long ive, float pan, float tilt, float roll, float zoom) {
        renderer.setPosition(pan, tilt, roll, zoom);
    }

    @Implementation
    protected void SetImageEditorMode(long ive, boolean editorMode) {
        renderer.setImageEditorMode(editorMode);
    }

    @Implementation
    protected boolean ShouldEnlarge4WallLittlePlanet(long ive) {
        return renderer.shouldEnlarge4WallLittlePlanet();
    }

    @Implementation
    protected long setARThemeResource(long ive, int level, ByteBuffer fg, long w, long h, ByteBuffer bg, long bw, long bh) {
        return renderer.setTheme(level, fg, w, h, bg, bw, bh);
    }

    @Implementation
    protected long setBGImage(long ive, ByteBuffer buffer, long width, long height) {
        return renderer.setBackground(buffer, width, height);
    }

    @Implementation
    protected long setFGImage(long ive, ByteBuffer buffer, long width, long height) {
        return renderer.setForeground(buffer, width, height);
    }

    @Implementation
    protected long setImageFilter(long ive, int modeIdx, int progress) {
        return renderer.setImageFilter(modeIdx, progress);
    }

    @Implementation
    protected void setImageTool(long ive, float brightness, float contrast, float saturation, float sharpen) {
        renderer.setImageTool(brightness, contrast, saturation, sharpen);
    }

    @Implementation
    protected long setLockedMode(long ive, boolean locked) {
        return renderer.setLockedMode(locked);
    }

    @Implementation
    protected long setOverlayImage(long ive, ByteBuffer buffer, long width, long height) {
        return renderer.setOverlay(buffer, width, height);
    }

    @Implementation
    protected void setReloadMarker(long ive) {
        renderer.setReloadMarker();
    }

    @Implementation
    protected boolean setScreenRotation(long ive, float x, float y, float z) {
        return renderer.setScreenRotation(x, y, z);
    }

    @Implementation
    protected long setStabilized(long ive, boolean stabilize, boolean calibrate) {
        return renderer.setStabilized(stabilize, calibrate);
    }

    @Implementation
    protected long setToneCurveByteArray(long ive, ByteBuffer buffer) {
        return renderer.setToneCurve(buffer);
    }

    @Implementation
    protected void setTouchOnly(long ive, boolean touchOnly) {
        renderer.setTouchOnly(touchOnly);
    }

    @Implementation
    protected void setVRMode(long ive, boolean vrMode) {
        renderer.setVRMode(vrMode);
    }

    @Implementation
    protected void setZoomLimits(long ive, float min, float max) {
        renderer.setZoomLimits(min, max);
    }

    @Implementation
    protected void setZoomScale(long ive, float scale) {
        renderer.setZoomScale(scale);
    }

    @Implementation
    protected void switchMode(long ive, int viewMode) {
        renderer.switchMode(viewMode);
    }

    @Implementation
    protected void touchesBegan(long ive, float x, float y) {
        renderer.touchesBegan(x, y);
    }

    @Implementation
    protected void touchesEnded(long ive) {
        renderer.touchesEnded();
    }

    @Implementation
    protected void touchesMoved(long ive, float x, float y) {
        renderer.touchesMoved(x, y);
    }

    @Implementation
    protected void zoomToTarget(long ive) {
        renderer.zoomToTarget();
    }

    @Implementation
    protected long rotateImageWithDegree(long ive, float radians) {
        return renderer.rotateImage(radians);
    }
}
