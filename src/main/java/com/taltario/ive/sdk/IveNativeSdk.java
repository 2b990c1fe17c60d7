/*
 * Wraps a native engine instance behind a Java object: the constructor gets an opaque long handle
 * from native code and stores it in mIve, and each public method forwards its arguments plus that
 * handle to a matching private native method. Image-setting methods that take a FileDescriptor
 * first decode it with BitmapFactory and copy the pixels into a direct ByteBuffer. Enum constants
 * become int codes through getValue before crossing into native code. The handle is released by
 * destroy or by finalize, and both call the native destructor only while mIve is nonzero and then
 * set it to 0.
 */
package com.taltario.ive.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public class IveNativeSdk {

    /**
     * Fully qualified class name, used only by the Log.e calls; the Log.d calls use the literal
     * short name, so debug and error lines appear under different tags.
     */
    public static final String TAG = IveNativeSdk.class.getName();

    /**
     * Each constant carries an explicit int code rather than relying on ordinal(), so reordering
     * the constants does not change the codes 0 to 2.
     */
    public enum PositionMode {
        WALL(0),
        CEILING(1),
        GROUND(2);

        private final int value;

        PositionMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * switchMode converts these to ints, and native code receives the explicit codes 0 through 4,
     * not the declaration order.
     */
    public enum ViewMode {
        BALL(0),
        LITTLEPLANET(1),
        WIDE_ANGLE(2),
        ULTRA_WIDE_ANGLE(3),
        EQUIRECT(4);

        private final int value;

        ViewMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Explicit codes 0 to 2, independent of constant order like the other enums.
     */
    public enum ImageFilterMode {
        IMAGEFILTER_ORIGINAL(0),
        IMAGEFILTER_BEAUTY(1),
        IMAGEFILTER_ENHANCE(2);

        private final int value;

        ImageFilterMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Codes 0 to 2 come from getValue, not ordinal().
     */
    public enum BackgroundType {
        ALPHA_BLACK(0),
        MIRROR(1),
        IMAGE(2);

        private final int value;

        BackgroundType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /*
     * We have to load the library when the sdk is used.
     */
    static {
        // Runs once, when the class is first initialized; if any library cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError and class initialization fails.
        System.loadLibrary("IMV1");
        System.loadLibrary("opencv_java3");
        System.loadLibrary("IveInterface");
    }

    /**
     * Opaque native handle from construct; 0 means no engine, either before construction or after
     * destroy or finalize. It is the first argument of every private native call except construct.
     */
    private long mIve = 0;

    //
    // Public interfaces
    //

    public IveNativeSdk(int modeId, boolean touchOnly) {
        // Stores whatever handle construct returns; modeId and touchOnly are passed through
        // unchanged.
        mIve = construct(modeId, touchOnly);
    }

    public IVEPosition GetCurrentPosition() {
        // A fresh IVEPosition, with all fields starting at 0f, is handed to native code with the
        // handle, and that same object is returned.
        IVEPosition pos = new IVEPosition();
        this.GetCurrentPosition(mIve, pos);
        return pos;
    }

    public void SetCurrentPosition(IVEPosition pos) {
        // A null position is sent as zeros for pan, tilt, roll and zoom instead of throwing.
        if (pos != null) {
            this.SetCurrentPosition(mIve, pos.pan, pos.tilt, pos.roll, pos.zoom);
        } else {
            this.SetCurrentPosition(mIve, 0, 0, 0, 0);
        }
    }

    public void SetImageEditorMode(boolean bImageEditorMode) {
        this.SetImageEditorMode(mIve, bImageEditorMode);
    }

    public boolean ShouldEnlarge4WallLittlePlanet() {
        return this.ShouldEnlarge4WallLittlePlanet(mIve);
    }

    public void calibrate() {
        this.calibrate(mIve);
    }

    public void destroy() {
        // The guard keeps a second destroy, or a later finalize, from passing the released handle
        // to destructor again.
        if (mIve != 0) {
            destructor(mIve);
        }
        // Zeroing makes that guard work; wrappers called afterwards forward 0 as the handle.
        mIve = 0;
        // Only requests a garbage collection, which the JVM may ignore.
        System.gc();
    }

    @Override
    protected void finalize() throws Throwable {
        // Fallback release for instances never passed to destroy; after destroy mIve is 0, so the
        // destructor is skipped. The collector decides when finalize runs, and it may never run.
        if (mIve != 0) {
            destructor(mIve);
        }
        mIve = 0;
    }

    public int getCurrentPositionMode() {
        return this.getCurrentPositionMode(mIve);
    }

    /**
     * The caller's GPanoData goes straight to native code; this wrapper neither reads nor fills
     * its fields.
     */
    public long getEstimationSize(GPanoData pPanoData) {
        return this.getEstimationSize(mIve, pPanoData);
    }

    public boolean isTouchOnly() {
        return this.isTouchOnly(mIve);
    }

    public boolean isVRMode() {
        return this.isVRMode(mIve);
    }

    public long onDrawBuffer(ByteBuffer buffer, int type, int flag,
                             long dstWidth, long dstHeight,
                             GPanoData pPanoData) {
        // Buffer, sizes and GPanoData are forwarded unchanged; the buffer's position and limit are
        // not touched here.
        return this.onDrawBuffer(mIve, buffer, type, flag, dstWidth, dstHeight, pPanoData);
    }

    public long onDrawEye(int lr, int width, int height, long selectedTexture, long modeChangeDuration, boolean captureMode, boolean enableARMode) {
        // lr, the texture id and the flags reach native code exactly as given.
        return this.onDrawEye(mIve, lr, width, height, selectedTexture, modeChangeDuration, captureMode, enableARMode);
    }

    public long onNewFrame(ByteBuffer buffer,
                           long width, long height) {
        return this.onNewFrame(mIve, buffer, width, height);
    }

    public void resetSDK() {
        this.resetSDK(mIve);
    }

    public long rotateImageWithDegree(float fDegreeInRadian) {
        return this.rotateImageWithDegree(mIve, fDegreeInRadian);
    }


    public long saveEditedImage(ByteBuffer buffer,
                                int type, int flag,
                                long dstWidth, long dstHeight,
                                boolean Centered, float Zoom,
                                boolean Denoised, float DenoisedStrength,
                                boolean BeautyON,
                                int FilterShadingModeIdx, float Brightness,
                                float Contrast, float Saturation,
                                float Sharpness, float Tint) {
        // All sixteen editing arguments are forwarded in the same order; swapping neighbours of
        // one type, such as Contrast and Saturation, would still compile.
        return this.saveEditedImage(mIve, buffer, type, flag,
                dstWidth, dstHeight, Centered,
                Zoom, Denoised, DenoisedStrength,
                BeautyON, FilterShadingModeIdx, Brightness,
                Contrast, Saturation, Sharpness,
                Tint);
    }


    public void scrollToBack() {
        this.scrollToBack(mIve);
    }

    public long setARThemeResource(int level, FileDescriptor foreground, FileDescriptor background) {
        Log.d("IveNativeSdk", "setARThemeResource:" + foreground + " " + background);
        // Stays -1 unless the native call returns, so an exception anywhere in decoding or
        // forwarding yields -1.
        long ret = -1;
        // For any side whose descriptor is null or invalid, its sizes stay 0 and its buffer stays
        // null, so native code may get one image, both, or neither.
        int w = 0;
        int h = 0;
        ByteBuffer fgBuffer = null;
        ByteBuffer bgBuffer = null;
        int bg_w = 0;
        int bg_h = 0;
        try {
            // valid() rejects closed descriptors; an open descriptor that is not a decodable image
            // makes decodeFileDescriptor return null, and getWidth then throws into the catch
            // below.
            if (foreground != null && foreground.valid()) {
                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(foreground);
                w = bitmap.getWidth();
                h = bitmap.getHeight();
                int bytes = bitmap.getByteCount();
                // Sized by getByteCount: a 100x50 ARGB_8888 bitmap at 4 bytes per pixel needs
                // 20000 bytes. The buffer is direct because JNI can obtain a raw address only for
                // direct buffers.
                fgBuffer = ByteBuffer.allocateDirect(bytes);
                bitmap.copyPixelsToBuffer(fgBuffer);
                // Recycled right after copying, since the pixels now live in fgBuffer.
                bitmap.recycle();
            }
            // Same decode and copy steps for the background, filling bg_w, bg_h and bgBuffer.
            if (background != null && background.valid()) {
                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(background);
                bg_w = bitmap.getWidth();
                bg_h = bitmap.getHeight();
                int bytes = bitmap.getByteCount();
                bgBuffer = ByteBuffer.allocateDirect(bytes);
                bitmap.copyPixelsToBuffer(bgBuffer);
                bitmap.recycle();
            }
            // Calls the public seven-argument overload, which adds the handle; the int sizes widen
            // to long.
            ret = this.setARThemeResource(level, fgBuffer, w, h, bgBuffer, bg_w, bg_h);
        } catch (Exception e) {
            // Any failure, including a null bitmap from an undecodable file, is logged and
            // swallowed, and the caller sees only -1.
            Log.e(TAG, "setARThemeResource: " + foreground + " " + e.toString() + "Background:" + background, e);
        }

        return ret;
    }

    public long setARThemeResource(int level, ByteBuffer foreground, long width, long height, ByteBuffer background, long width2, long height2) {
        return this.setARThemeResource(mIve, level, foreground, width, height, background, width2, height2);
    }

    public long setBGImage(FileDescriptor fd) {
        Log.d("IveNativeSdk", "setBGImage:" + fd);
        long ret = -1;
        try {
            // Decode, copy into a direct buffer, forward with the bitmap's width and height, and
            // recycle only after the native call returns.
            if (fd != null && fd.valid()) {
                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd);
                int bytes = bitmap.getByteCount();
                ByteBuffer buffer = ByteBuffer.allocateDirect(bytes);
                bitmap.copyPixelsToBuffer(buffer);
                // The native result becomes the return value only on this path.
                ret = this.setBGImage(buffer, bitmap.getWidth(), bitmap.getHeight());
                bitmap.recycle();
            } else {
                // A null or invalid descriptor still reaches native code with a null buffer and a
                // 0x0 size; that call's result is dropped, so the method returns -1.
                this.setBGImage(null, 0, 0);
            }
        } catch (Exception e) {
            // Exceptions are logged under TAG and swallowed, leaving ret at -1.
            Log.e(TAG, "setBGImage: ", e);
        }
        return ret;
    }

    public long setBGImage(ByteBuffer buffer, long width, long height) {
        return this.setBGImage(mIve, buffer, width, height);
    }

    /**
     * Same decode, copy, forward and recycle sequence as setBGImage, routed to the native
     * setFGImage.
     */
    public long setFGImage(FileDescriptor fd) {
        Log.d("IveNativeSdk", "setFGImage:" + fd);
        long ret = -1;
        try {
            if (fd != null && fd.valid()) {
                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd);
                int bytes = bitmap.getByteCount();
                ByteBuffer buffer = ByteBuffer.allocateDirect(bytes);
                bitmap.copyPixelsToBuffer(buffer);
                ret = this.setFGImage(buffer, bitmap.getWidth(), bitmap.getHeight());
                bitmap.recycle();
            } else {
                // Null or invalid descriptor: the native call gets a null buffer and 0x0 size, and
                // the return stays -1.
                this.setFGImage(null, 0, 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "setFGImage: ", e);
        }
        return ret;
    }

    public long setFGImage(ByteBuffer buffer, long width, long height) {
        return this.setFGImage(mIve, buffer, width, height);
    }


    public long setImageFilter(int ModeIdx, int Progress) {
        return this.setImageFilter(mIve, ModeIdx, Progress);
    }

    public void setImageTool(ImageToolSetting itParams) {
        // Null settings send four zero strengths instead of throwing; otherwise the fields are
        // unpacked in brightness, contrast, saturation, sharpen order, matching the native
        // parameters.
        if (itParams != null) {
            this.setImageTool(mIve,
                    itParams.brightnessStrength,
                    itParams.contrastStrength,
                    itParams.saturationStrength,
                    itParams.sharpenStrength);
        } else {
            this.setImageTool(mIve, 0, 0, 0, 0);
        }
    }

    public long setLockedMode(boolean isLockedMode) {
        return this.setLockedMode(mIve, isLockedMode);
    }

    /**
     * Same pattern as setBGImage, routed to the native setOverlayImage, with the same -1 results
     * on failure or on a null descriptor.
     */
    public long setOverlayImage(FileDescriptor fd) {
        Log.d("IveNativeSdk", "setOverlayImage:" + fd);
        long ret = -1;
        try {

            if (fd != null && fd.valid()) {
                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd);
                int bytes = bitmap.getByteCount();
                ByteBuffer buffer = ByteBuffer.allocateDirect(bytes);
                bitmap.copyPixelsToBuffer(buffer);
                ret = this.setOverlayImage(buffer, bitmap.getWidth(), bitmap.getHeight());
                bitmap.recycle();
            } else {
                this.setOverlayImage(null, 0, 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayImage: ", e);
        }
        return ret;
    }

    public long setOverlayImage(ByteBuffer buffer, long width, long height) {
        return this.setOverlayImage(mIve, buffer, width, height);
    }

    public void setReloadMarker() {
        this.setReloadMarker(mIve);
    }

    public boolean setScreenRotation(float x, float y, float z) {
        return this.setScreenRotation(mIve, x, y, z);
    }

    public long setStabilized(boolean isStabilize) {
        // The one-argument form always passes false for isNeedCalibrate.
        return this.setStabilized(mIve, isStabilize, false);
    }

    public long setStabilized(boolean isStabilize, boolean isNeedCalibrate) {
        return this.setStabilized(mIve, isStabilize, isNeedCalibrate);
    }

    /**
     * The buffer is forwarded with no size or content checks.
     */
    public long setToneCurveByteArray(ByteBuffer buffer) {
        return this.setToneCurveByteArray(mIve, buffer);
    }

    public void setTouchOnly(boolean touchOly) {
        this.setTouchOnly(mIve, touchOly);
    }

    public void setVRMode(boolean isVRMode) {
        this.setVRMode(mIve, isVRMode);
    }

    public void setZoomLimits(float min, float max) {
        this.setZoomLimits(mIve, min, max);
    }

    public void setZoomScale(float fScale) {
        this.setZoomScale(mIve, fScale);
    }

    public void switchMode(ViewMode viewMode) {
        // A null viewMode throws NullPointerException at getValue, before native code is reached.
        this.switchMode(mIve, viewMode.getValue());
    }

    /**
     * Touch wrappers pass raw coordinates without scaling; touchesEnded takes no position.
     */
    public void touchesBegan(float x, float y) {
        this.touchesBegan(mIve, x, y);
    }

    public void touchesEnded() {
        this.touchesEnded(mIve);
    }

    public void touchesMoved(float x, float y) {
        this.touchesMoved(mIve, x, y);
    }

    public void zoomToTarget() {
        this.zoomToTarget(mIve);
    }

    //
    // Private interfaces
    //

    private native long construct(int modeId, boolean touchOnly);

    /**
     * Called only from destroy and finalize, each time with a nonzero handle.
     */
    private native void destructor(long ive);

    /**
     * Each native method is looked up by name at its first call; renaming one here makes that call
     * throw UnsatisfiedLinkError.
     */
    private native void calibrate(long ive);

    private native int getCurrentPositionMode(long ive);

    private native long getEstimationSize(long ive, GPanoData pPanoData);

    private native void GetCurrentPosition(long ive, IVEPosition pos);

    private native boolean isTouchOnly(long ive);

    private native boolean isVRMode(long ive);

    private native long onDrawBuffer(long ive, ByteBuffer buffer, int type, int flag,
                                     long dstWidth,
                                     long dstHeight, GPanoData GPano);

    private native long onDrawEye(long ive, int lr, int width, int height, long selectedTexture, long modeChangeDuration, boolean captureMode, boolean enableARMode);

    private native long onNewFrame(long ive, ByteBuffer buffer,
                                   long width, long height);

    private native void resetSDK(long ive);

    private native long saveEditedImage(long ive, ByteBuffer buffer,
                                        int type, int flag,
                                        long dstWidth,
                                        long dstHeight, boolean Centered,
                                        float Zoom, boolean Denoised,
                                        float DenoisedStrength,
                                        boolean BeautyON,
                                        int FilterShadingModeIdx,
                                        float Brightness, float Contrast,
                                        float Saturation, float Sharpness,
                                        float Tint);

    private native void scrollToBack(long ive);

    /**
     * The public wrapper calls this with zeros when given a null position.
     */
    private native void SetCurrentPosition(long ive, float pan, float tilt, float roll,
                                           float zoom);

    private native void SetImageEditorMode(long ive, boolean bImageEditorMode);

    private native boolean ShouldEnlarge4WallLittlePlanet(long ive);

    /**
     * Receives null buffers and 0 sizes for any side the FileDescriptor overload could not load.
     */
    private native long setARThemeResource(long ive, int level, ByteBuffer foreground, long width, long height, ByteBuffer background, long bg_width, long bg_height);

    /**
     * Also called with null and 0x0 when setBGImage gets a null or invalid descriptor.
     */
    private native long setBGImage(long ive, ByteBuffer buffer, long width, long height);

    private native long setFGImage(long ive, ByteBuffer buffer, long width, long height);

    private native long setImageFilter(long ive, int ModeIdx, int Progress);

    /**
     * Parameter order matches the order in which setImageTool unpacks ImageToolSetting.
     */
    private native void setImageTool(long ive, float brightnessStrength,
                                     float contrastStrength, float saturationStrength,
                                     float sharpenStrength);

    private native long setLockedMode(long ive, boolean isLockedMode);

    private native long setOverlayImage(long ive, ByteBuffer buffer, long width, long height);

    private native void setReloadMarker(long ive);

    private native boolean setScreenRotation(long ive, float x, float y, float z);

    /**
     * The one-argument public setStabilized reaches this with isNeedCalibrate false.
     */
    private native long setStabilized(long ive, boolean isStabilize, boolean isNeedCalibrate);

    private native long setToneCurveByteArray(long ive, ByteBuffer buffer);

    private native void setTouchOnly(long ive, boolean touchOly);

    private native void setVRMode(long ive, boolean isVRMode);

    private native void setZoomLimits(long ive, float min, float max);

    private native void setZoomScale(long ive, float fScale);

    /**
     * Receives ViewMode.getValue(), 0 through 4.
     */
    private native void switchMode(long ive, int viewMode);

    private native void touchesBegan(long ive, float x, float y);

    private native void touchesEnded(long ive);

    private native void touchesMoved(long ive, float x, float y);

    private native void zoomToTarget(long ive);

    /**
     * The angle is forwarded unchanged; no unit conversion happens on the Java side.
     */
    private native long rotateImageWithDegree(long ive, float fDegreeInRadian);
}
