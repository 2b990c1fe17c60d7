// Stand-in for the transcoder fork's OutputSurface with 360 re-projection: decoded RGBA frames re-projected by IveNativeSdk.
package net.media.transcoder.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.taltario.ive.sdk.GPanoData;
import com.taltario.ive.sdk.IVEPosition;
import com.taltario.ive.sdk.IveNativeSdk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Takes decoded frames (updateFrame, RGBA at the input format's size), waits for them
 * (awaitNewImage) and draws each one, re-projected at the output format's size with the theme
 * images, on the input surface current on this thread (drawImage).
 */
public class OutputSurfaceWrapper {
    private static final String TAG = "OutputSurfaceWrapper";

    private final int inWidth;
    private final int inHeight;
    private final int outWidth;
    private final int outHeight;
    private final IveNativeSdk sdk = new IveNativeSdk(0, true);
    private final ByteBuffer drawn;
    private final Object lock = new Object();
    private ByteBuffer frame;
    private boolean frameAvailable = false;

    public OutputSurfaceWrapper(MediaFormat inputFormat, MediaFormat outputFormat) {
        inWidth = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        inHeight = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        outWidth = outputFormat.getInteger(MediaFormat.KEY_WIDTH);
        outHeight = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        drawn = ByteBuffer.allocateDirect(outWidth * outHeight * 4).order(ByteOrder.nativeOrder());
    }

    public void updateFrame(ByteBuffer data) {
        synchronized (lock) {
            frame = data;
            frameAvailable = true;
            lock.notifyAll();
        }
    }

    /**
     * Waits up to timeoutMs for a new frame.
     *
     * @return whether one came
     */
    public boolean awaitNewImage(int timeoutMs, boolean ignored) {
        synchronized (lock) {
            long end = System.currentTimeMillis() + timeoutMs;
            while (!frameAvailable) {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return false;
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            frameAvailable = false;
            return true;
        }
    }

    public void drawImage() {
        ByteBuffer data;
        synchronized (lock) {
            data = frame;
        }
        if (data == null)
            return;
        sdk.onNewFrame(data, inWidth, inHeight);
        GPanoData pano = new GPanoData();
        if (sdk.onDrawBuffer(drawn, 0, 0, outWidth, outHeight, pano) != 0)
            return;
        InputSurfaceWrapper target = InputSurfaceWrapper.current();
        if (target == null)
            return;
        drawn.rewind();
        Bitmap bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(drawn);
        // GL rows run bottom-up: flip to a picture
        Matrix flip = new Matrix();
        flip.postScale(1, -1);
        target.draw(Bitmap.createBitmap(bitmap, 0, 0, outWidth, outHeight, flip, false));
    }

    public void setStabilized(boolean stabilized) {
        sdk.setStabilized(stabilized);
    }

    public void setBackgroundImage(Context context, String uri) {
        try (ParcelFileDescriptor fd = open(context, uri)) {
            sdk.setBGImage(fd != null ? fd.getFileDescriptor() : null);
        } catch (Exception e) {
            Log.e(TAG, "setBackgroundImage: ", e);
        }
    }

    public void setForegroundImage(Context context, String uri) {
        try (ParcelFileDescriptor fd = open(context, uri)) {
            sdk.setFGImage(fd != null ? fd.getFileDescriptor() : null);
        } catch (Exception e) {
            Log.e(TAG, "setForegroundImage: ", e);
        }
    }

    public void setOverlayImage(Context context, String uri) {
        try (ParcelFileDescriptor fd = open(context, uri)) {
            sdk.setOverlayImage(fd != null ? fd.getFileDescriptor() : null);
        } catch (Exception e) {
            Log.e(TAG, "setOverlayImage: ", e);
        }
    }

    public void setProjection(IveNativeSdk.ViewMode projection) {
        if (projection != null)
            sdk.switchMode(projection);
    }

    public void setPosition(IVEPosition position) {
        if (position != null)
            sdk.SetCurrentPosition(position);
    }

    public void release() {
        sdk.destroy();
    }

    private static ParcelFileDescriptor open(Context context, String uri) throws java.io.FileNotFoundException {
        return uri != null ? context.getContentResolver().openFileDescriptor(Uri.parse(uri), "r") : null;
    }
}
