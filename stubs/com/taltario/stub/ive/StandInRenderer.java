// Stand-in for the native 360 renderer behind IveNativeSdk (libIveInterface): view state, gestures and a Java re-projection of the RGBA frame it was given.
package com.taltario.stub.ive;

import java.nio.ByteBuffer;

/**
 * One renderer per IveNativeSdk handle. It keeps what the app sets and reads back (view mode,
 * pan/tilt/roll/zoom, limits, touch and sensor input, theme images, tone curve, edit tools) and
 * draws the last frame handed to it (RGBA bytes, rows top-down) in the current projection.
 * Drawn buffers hold RGBA bytes with rows bottom-up, as GL reads them; the edited image is top-down.
 */
public class StandInRenderer {
    public static final int BALL = 0;
    public static final int LITTLEPLANET = 1;
    public static final int WIDE_ANGLE = 2;
    public static final int ULTRA_WIDE_ANGLE = 3;
    public static final int EQUIRECT = 4;
    /** Result of a draw with no usable input. */
    public static final long INVALID_INPUT = -1;

    private static final ThreadLocal<StandInRenderer> CURRENT = new ThreadLocal<>();

    // view state
    private int mode = BALL;
    private float pan, tilt, roll;
    private float zoomMin = 90, zoomMax = 180;
    private float zoom = zoomMax;
    private float sensorTilt, sensorPan, sensorRoll;
    private float touchX, touchY;
    private boolean touchOnly, vrMode, locked, stabilized, editorMode;
    private int positionMode = 0;
    private int viewportWidth = 1000, viewportHeight = 1000;
    private int reloads = 0;

    // input and theme
    private ByteBuffer frame;
    private int frameWidth, frameHeight;
    private final Image background = new Image(), foreground = new Image(), overlay = new Image();
    private int backgroundType = 1;
    private byte[] toneCurve;

    // edit preview
    private float brightness, contrast, saturation, sharpness;
    private int filterMode, filterProgress;
    private float rotation;

    private static class Image {
        byte[] rgba;
        int width, height;

        void set(ByteBuffer buffer, long w, long h) {
            if (buffer == null || w <= 0 || h <= 0) {
                rgba = null;
                width = height = 0;
                return;
            }
            rgba = new byte[(int) (w * h * 4)];
            for (int i = 0; i < rgba.length; i++)
                rgba[i] = buffer.get(i);
            width = (int) w;
            height = (int) h;
        }
    }

    /** The renderer that last drew on this thread (the "current GL context"), or null. */
    public static StandInRenderer current() {
        return CURRENT.get();
    }

    // ---- settings ----------------------------------------------------------------------------

    public void switchMode(int viewMode) {
        mode = viewMode;
        clampZoom();
    }

    public int getMode() {
        return mode;
    }

    public void setZoomLimits(float min, float max) {
        zoomMin = Math.min(min, max);
        zoomMax = Math.max(min, max);
        clampZoom();
    }

    public void setTouchOnly(boolean value) {
        touchOnly = value;
    }

    public boolean isTouchOnly() {
        return touchOnly;
    }

    public void setVRMode(boolean value) {
        vrMode = value;
    }

    public boolean isVRMode() {
        return vrMode;
    }

    public long setLockedMode(boolean value) {
        locked = value;
        return 0;
    }

    public long setStabilized(boolean value, boolean calibrate) {
        stabilized = value;
        if (calibrate)
            calibrate();
        return 0;
    }

    public void setImageEditorMode(boolean value) {
        editorMode = value;
    }

    public void setReloadMarker() {
        reloads++;
    }

    public int getReloads() {
        return reloads;
    }

    public int getCurrentPositionMode() {
        return positionMode;
    }

    public boolean shouldEnlarge4WallLittlePlanet() {
        return false;
    }

    // ---- position and gestures ---------------------------------------------------------------

    /** pan, tilt, roll, zoom as the app reads them: touch and sensor together. */
    public float[] getPosition() {
        float p = pan, t = tilt, r = roll;
        if (!touchOnly) {
            p += sensorPan;
            t += sensorTilt;
            r += sensorRoll;
        }
        return new float[]{normalize(p), Math.max(-90, Math.min(90, t)), r, zoom};
    }

    public void setPosition(float pan, float tilt, float roll, float zoom) {
        this.pan = normalize(pan);
        this.tilt = Math.max(-90, Math.min(90, tilt));
        this.roll = roll;
        if (zoom > 0)
            this.zoom = zoom;
        clampZoom();
    }

    public boolean setScreenRotation(float x, float y, float z) {
        sensorTilt = x;
        sensorPan = y;
        sensorRoll = z;
        return true;
    }

    public void touchesBegan(float x, float y) {
        touchX = x;
        touchY = y;
    }

    /** A drag turns the view by the angle it covers on screen: right turns left, down tilts up. */
    public void touchesMoved(float x, float y) {
        float degreesPerPixel = zoom / Math.max(1, viewportWidth);
        pan = normalize(pan - (x - touchX) * degreesPerPixel);
        tilt = Math.max(-90, Math.min(90, tilt + (y - touchY) * degreesPerPixel));
        touchX = x;
        touchY = y;
    }

    public void touchesEnded() {
    }

    /** A pinch step in percent of the view angle: spreading the fingers gives a negative step, which narrows the view (zooms in); 0 ends the pinch. */
    public void setZoomScale(float scale) {
        zoom = zoom * (1 + scale / 100f);
        clampZoom();
    }

    /** Double tap: zooms in to the narrowest view, or back out from it. */
    public void zoomToTarget() {
        zoom = zoom > (zoomMin + zoomMax) / 2 ? zoomMin : zoomMax;
    }

    /** Long press: levels the view again. */
    public void calibrate() {
        tilt = 0;
        roll = 0;
    }

    public void scrollToBack() {
        pan = normalize(pan + 180);
    }

    public void reset() {
        pan = tilt = roll = 0;
        zoom = zoomMax;
        frame = null;
        frameWidth = frameHeight = 0;
    }

    private void clampZoom() {
        zoom = Math.max(zoomMin, Math.min(zoomMax, zoom));
    }

    private static float normalize(float degrees) {
        float d = degrees % 360;
        if (d > 180)
            d -= 360;
        if (d <= -180)
            d += 360;
        return d;
    }

    // ---- input, themes, edit tools -----------------------------------------------------------

    public long onNewFrame(ByteBuffer buffer, long width, long height) {
        frame = buffer;
        frameWidth = (int) width;
        frameHeight = (int) height;
        return 0;
    }

    public boolean hasFrame() {
        return frameWidth > 0 && frameHeight > 0;
    }

    public long setBackground(ByteBuffer buffer, long w, long h) {
        background.set(buffer, w, h);
        return 0;
    }

    public long setForeground(ByteBuffer buffer, long w, long h) {
        foreground.set(buffer, w, h);
        return 0;
    }

    public long setOverlay(ByteBuffer buffer, long w, long h) {
        overlay.set(buffer, w, h);
        return 0;
    }

    public long setTheme(int level, ByteBuffer fg, long w, long h, ByteBuffer bg, long bw, long bh) {
        backgroundType = level;
        overlay.set(fg, w, h);
        background.set(bg, bw, bh);
        return 0;
    }

    public long setToneCurve(ByteBuffer buffer) {
        toneCurve = new byte[1024];
        for (int i = 0; i < 1024; i++)
            toneCurve[i] = buffer.get(i);
        return 0;
    }

    public void setImageTool(float b, float c, float s, float sh) {
        brightness = b;
        contrast = c;
        saturation = s;
        sharpness = sh;
    }

    /** @return how long the filter took, in ms (the app only waits for it) */
    public long setImageFilter(int mode, int progress) {
        filterMode = mode;
        filterProgress = progress;
        return 1;
    }

    public long rotateImage(float radians) {
        rotation = radians;
        return 0;
    }

    // ---- drawing -----------------------------------------------------------------------------

    /**
     * A draw call of one eye: remembers the viewport and makes this renderer current on the
     * thread, for reading the pixels back.
     *
     * @return 0, or INVALID_INPUT when the frame given is smaller than its size says
     */
    public long drawEye(int width, int height) {
        viewportWidth = Math.max(1, width);
        viewportHeight = Math.max(1, height);
        CURRENT.set(this);
        if (frame != null && frame.capacity() < (long) frameWidth * frameHeight * 4)
            return INVALID_INPUT;
        return 0;
    }

    public int getViewportWidth() {
        return viewportWidth;
    }

    public int getViewportHeight() {
        return viewportHeight;
    }

    /**
     * Reads back a part of the last drawn view (GL window coordinates, rows bottom-up) as RGBA.
     */
    public void readPixels(int x, int y, int width, int height, ByteBuffer out) {
        byte[] view = render(mode, viewportWidth, viewportHeight, true, 0, 1f, false);
        int base = out.position();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int sx = x + col, sy = y + row;
                int o = base + (row * width + col) * 4;
                if (o + 4 > out.limit())
                    return;
                if (sx < 0 || sy < 0 || sx >= viewportWidth || sy >= viewportHeight) {
                    for (int k = 0; k < 4; k++)
                        out.put(o + k, (byte) 0);
                } else {
                    int s = (sy * viewportWidth + sx) * 4;
                    for (int k = 0; k < 4; k++)
                        out.put(o + k, view[s + k]);
                }
            }
        }
    }

    /**
     * Draws the frame in the current projection at width x height, rows bottom-up.
     *
     * @return 0, or INVALID_INPUT with no frame pixels to draw
     */
    public long drawBuffer(ByteBuffer out, long width, long height, int[] panoData) {
        if (frame == null || !hasFrame())
            return INVALID_INPUT;
        byte[] view = render(mode, (int) width, (int) height, true, 0, 1f, false);
        for (int i = 0; i < view.length && i < out.capacity(); i++)
            out.put(i, view[i]);
        panoData[0] = (int) width;
        panoData[1] = (int) height;
        panoData[2] = 0;
        panoData[3] = 0;
        panoData[4] = (int) width;
        panoData[5] = (int) height;
        return 0;
    }

    /**
     * The edited equirect image, rows top-down: zoomed about its centre, rolled about the view
     * axis, then filtered and adjusted.
     */
    public long saveEdited(ByteBuffer out, long width, long height, boolean zoomOn, float zoomBy,
                           boolean rollOn, float rollDegrees, boolean filterOn, int filter,
                           float b, float c, float s, float sh, float strength) {
        if (frame == null || !hasFrame())
            return INVALID_INPUT;
        int w = (int) width, h = (int) height;
        byte[] img = render(EQUIRECT, w, h, false, rollOn ? rollDegrees : 0, zoomOn && zoomBy > 0 ? zoomBy : 1f, true);
        if (filterOn && filter == 1)
            blend(img, boxBlur(img, w, h, 2), strength / 100f * 0.8f);
        float ec = filterOn && filter == 2 ? strength / 100f * 0.3f : 0;
        float es = filterOn && filter == 2 ? strength / 100f * 0.5f : 0;
        adjust(img, b, c + ec, s + es);
        if (sh != 0)
            sharpen(img, w, h, sh);
        for (int i = 0; i < img.length && i < out.capacity(); i++)
            out.put(i, img[i]);
        return 0;
    }

    /**
     * Renders the frame. For each output pixel a viewing ray is made by the projection, turned by
     * the view position, and the equirect frame is sampled where it points.
     */
    private byte[] render(int projection, int w, int h, boolean bottomUp, float extraRoll, float crop,
                          boolean fixedView) {
        byte[] out = new byte[w * h * 4];
        float[] pos = getPosition();
        double yaw = Math.toRadians(fixedView ? 0 : pos[0]);
        double pitch = Math.toRadians(fixedView ? 0 : pos[1]);
        double rollRad = Math.toRadians((fixedView ? 0 : pos[2]) + extraRoll) + (editorMode && !fixedView ? rotation : 0);
        double fov = Math.toRadians(pos[3]);
        if (projection == LITTLEPLANET)
            pitch = Math.toRadians(-90);
        double cy = Math.cos(yaw), sy = Math.sin(yaw), cp = Math.cos(pitch), sp = Math.sin(pitch);
        double cr = Math.cos(rollRad), sr = Math.sin(rollRad);
        double[] d = new double[3];
        for (int row = 0; row < h; row++) {
            int outRow = bottomUp ? h - 1 - row : row;
            for (int col = 0; col < w; col++) {
                double u = ((col + 0.5) / w - 0.5) / crop;
                double v = ((row + 0.5) / h - 0.5) / crop;
                int o = (outRow * w + col) * 4;
                if (!ray(projection, u, v, (double) w / h, fov, d)) {
                    composeBackground(out, o, col, row, w, h);
                    continue;
                }
                // roll about z, pitch about x, yaw about y
                double x1 = d[0] * cr - d[1] * sr, y1 = d[0] * sr + d[1] * cr, z1 = d[2];
                double y2 = y1 * cp + z1 * sp, z2 = -y1 * sp + z1 * cp;
                double x3 = x1 * cy + z2 * sy, z3 = -x1 * sy + z2 * cy;
                sample(Math.atan2(x3, z3), Math.asin(Math.max(-1, Math.min(1, y2))), out, o);
            }
        }
        composeImage(out, w, h, bottomUp, foreground);
        composeImage(out, w, h, bottomUp, overlay);
        if (editorMode && !fixedView) {
            adjust(out, brightness, contrast + (filterMode == 2 ? filterProgress / 100f * 0.3f : 0),
                    saturation + (filterMode == 2 ? filterProgress / 100f * 0.5f : 0));
        }
        return out;
    }

    /**
     * The viewing ray (x right, y up, z ahead) of a point of the output, u and v from -0.5 to 0.5
     * (v downwards); false where the projection shows no sphere.
     */
    private static boolean ray(int projection, double u, double v, double aspect, double fov, double[] d) {
        double lon, lat;
        switch (projection) {
            case EQUIRECT:
                lon = u * 2 * Math.PI;
                lat = -v * Math.PI;
                break;
            case WIDE_ANGLE: {
                double f = 0.5 / Math.tan(Math.min(fov, Math.toRadians(150)) / 2);
                double x = u, y = -v / aspect, len = Math.sqrt(x * x + y * y + f * f);
                d[0] = x / len;
                d[1] = y / len;
                d[2] = f / len;
                return true;
            }
            case ULTRA_WIDE_ANGLE: {
                // cylindrical: across the width twice the view angle, up to all round
                double span = Math.min(2 * fov, 2 * Math.PI);
                lon = u * span;
                lat = Math.atan(-v / aspect * span);
                break;
            }
            default: {
                // BALL and LITTLEPLANET: stereographic, the view angle across the width (twice for the planet)
                double angle = projection == LITTLEPLANET ? Math.min(2 * fov, Math.toRadians(330)) : fov;
                double scale = 2 * Math.tan(angle / 4) / 0.5;
                double x = u * scale, y = -v / aspect * scale;
                double r = Math.sqrt(x * x + y * y);
                double theta = 2 * Math.atan(r / 2);
                if (theta > Math.PI)
                    return false;
                double s = r > 0 ? Math.sin(theta) / r : 0;
                d[0] = x * s;
                d[1] = y * s;
                d[2] = Math.cos(theta);
                return true;
            }
        }
        d[0] = Math.cos(lat) * Math.sin(lon);
        d[1] = Math.sin(lat);
        d[2] = Math.cos(lat) * Math.cos(lon);
        return true;
    }

    private void sample(double lon, double lat, byte[] out, int o) {
        if (frame == null || !hasFrame()) {
            // the frame is in the player's texture: mid grey
            out[o] = out[o + 1] = out[o + 2] = (byte) 128;
            out[o + 3] = (byte) 255;
            return;
        }
        int sx = (int) ((lon / (2 * Math.PI) + 0.5) * frameWidth);
        int sy = (int) ((0.5 - lat / Math.PI) * frameHeight);
        sx = Math.floorMod(sx, frameWidth);
        sy = Math.max(0, Math.min(frameHeight - 1, sy));
        int s = (sy * frameWidth + sx) * 4;
        for (int k = 0; k < 3; k++) {
            int value = frame.get(s + k) & 0xff;
            out[o + k] = toneCurve != null ? toneCurve[value * 4 + k] : (byte) value;
        }
        out[o + 3] = frame.get(s + 3);
        if ((out[o + 3] & 0xff) < 255 && background.rgba != null) {
            // see-through parts of the frame show the theme background
            float a = (out[o + 3] & 0xff) / 255f;
            int b = ((sy * background.height / frameHeight) * background.width + sx * background.width / frameWidth) * 4;
            for (int k = 0; k < 3; k++)
                out[o + k] = (byte) ((out[o + k] & 0xff) * a + (background.rgba[b + k] & 0xff) * (1 - a));
            out[o + 3] = (byte) 255;
        }
    }

    private void composeBackground(byte[] out, int o, int col, int row, int w, int h) {
        if (backgroundType == 2 && background.rgba != null) {
            int b = ((row * background.height / h) * background.width + col * background.width / w) * 4;
            System.arraycopy(background.rgba, b, out, o, 4);
        } else {
            out[o] = out[o + 1] = out[o + 2] = 0;
            out[o + 3] = (byte) (backgroundType == 0 ? 0 : 255);
        }
    }

    /** Blends an image, scaled to the output, over it by its alpha. */
    private static void composeImage(byte[] out, int w, int h, boolean bottomUp, Image image) {
        if (image.rgba == null)
            return;
        for (int row = 0; row < h; row++) {
            int outRow = bottomUp ? h - 1 - row : row;
            int srcRow = row * image.height / h;
            for (int col = 0; col < w; col++) {
                int s = (srcRow * image.width + col * image.width / w) * 4;
                float a = (image.rgba[s + 3] & 0xff) / 255f;
                if (a == 0)
                    continue;
                int o = (outRow * w + col) * 4;
                for (int k = 0; k < 3; k++)
                    out[o + k] = (byte) ((image.rgba[s + k] & 0xff) * a + (out[o + k] & 0xff) * (1 - a));
            }
        }
    }

    /** Brightness adds, contrast stretches about mid grey, saturation pushes from grey; each -1..1. */
    private static void adjust(byte[] img, float b, float c, float s) {
        if (b == 0 && c == 0 && s == 0)
            return;
        for (int o = 0; o < img.length; o += 4) {
            float r = img[o] & 0xff, g = img[o + 1] & 0xff, bl = img[o + 2] & 0xff;
            float grey = 0.299f * r + 0.587f * g + 0.114f * bl;
            float[] ch = {r, g, bl};
            for (int k = 0; k < 3; k++) {
                float x = grey + (ch[k] - grey) * (1 + s);
                x = (x - 128) * (1 + c) + 128;
                x += b * 128;
                img[o + k] = (byte) Math.max(0, Math.min(255, Math.round(x)));
            }
        }
    }

    private static byte[] boxBlur(byte[] img, int w, int h, int radius) {
        byte[] out = img.clone();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int[] sum = new int[3];
                int n = 0;
                for (int dy = -radius; dy <= radius; dy++) {
                    int yy = y + dy;
                    if (yy < 0 || yy >= h)
                        continue;
                    for (int dx = -radius; dx <= radius; dx++) {
                        int xx = Math.floorMod(x + dx, w);
                        int s = (yy * w + xx) * 4;
                        for (int k = 0; k < 3; k++)
                            sum[k] += img[s + k] & 0xff;
                        n++;
                    }
                }
                int o = (y * w + x) * 4;
                for (int k = 0; k < 3; k++)
                    out[o + k] = (byte) (sum[k] / n);
            }
        }
        return out;
    }

    private static void blend(byte[] img, byte[] other, float amount) {
        for (int o = 0; o < img.length; o++) {
            if (o % 4 == 3)
                continue;
            img[o] = (byte) Math.round((img[o] & 0xff) * (1 - amount) + (other[o] & 0xff) * amount);
        }
    }

    /** Unsharp mask: the difference from a blur, amount -1..1. */
    private static void sharpen(byte[] img, int w, int h, float amount) {
        byte[] blur = boxBlur(img, w, h, 1);
        for (int o = 0; o < img.length; o++) {
            if (o % 4 == 3)
                continue;
            int v = img[o] & 0xff;
            img[o] = (byte) Math.max(0, Math.min(255, Math.round(v + amount * (v - (blur[o] & 0xff)))));
        }
    }
}
