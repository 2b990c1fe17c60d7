/*
 * Runs as a thread. run waits for the player to offer a frame with pixels, builds a fresh native
 * SDK, feeds it the frame, switches projection, and sets the theme background type and images. It
 * then calls render and destroys the SDK however that went. render is the step subclasses replace:
 * it fills a buffer and reports through ProcessResultListener. Every failure in the shown code (no
 * frame, an exception, a nonzero SDK result) ends in onInvalidImage when a listener is set, and
 * all callbacks run on this worker thread.
 */
package com.taltario.ive.image;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.taltario.ive.sdk.GPanoData;
import com.taltario.ive.sdk.IveNativeSdk;
import com.taltario.ive.view.IVEPlayer;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Renders a player's picture offscreen, in one projection and with the theme images, into a
 * buffer, on its own thread. The buffer holds RGBA rows bottom-up; the listener gets the full size
 * and the crop of the picture in it.
 */
public class OSIveImageProcessor extends Thread {
    public static final String TAG = OSIveImageProcessor.class.getName();
    /** How long start() waits for the player's first picture. */
    private static final long FRAME_TIMEOUT_MS = 10000;

    protected final Context context;
    protected final IVEPlayer player;
    protected final int renderWidth;
    protected final int renderHeight;
    protected final int outputWidth;
    protected final int outputHeight;
    protected final String backgroundUri;
    protected final String foregroundUri;
    protected final String overlayUri;
    protected final boolean mirrored;
    protected final boolean fullFrame;
    protected final IveNativeSdk.ViewMode viewMode;
    /**
     * Either handed to the constructor or left null for render to allocate on first use; once
     * allocated it is kept and reused.
     */
    protected ByteBuffer buffer;
    /**
     * When unset, results are dropped silently. Set it before start() so the worker thread sees
     * it.
     */
    protected ProcessResultListener listener;

    public OSIveImageProcessor(Context context, IVEPlayer player, int renderWidth, int renderHeight,
                               int outputWidth, int outputHeight, String backgroundUri, String foregroundUri,
                               String overlayUri, boolean mirrored, boolean fullFrame, IveNativeSdk.ViewMode viewMode) {
        // Delegates with a null buffer, so render allocates one sized from the render and output
        // dimensions.
        this(null, context, player, renderWidth, renderHeight, outputWidth, outputHeight, backgroundUri,
                foregroundUri, overlayUri, mirrored, fullFrame, viewMode);
    }

    public OSIveImageProcessor(ByteBuffer buffer, Context context, IVEPlayer player, int renderWidth, int renderHeight,
                               int outputWidth, int outputHeight, String backgroundUri, String foregroundUri,
                               String overlayUri, boolean mirrored, boolean fullFrame, IveNativeSdk.ViewMode viewMode) {
        super("OSIveImageProcessor");
        this.buffer = buffer;
        this.context = context;
        this.player = player;
        this.renderWidth = renderWidth;
        this.renderHeight = renderHeight;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.backgroundUri = backgroundUri;
        this.foregroundUri = foregroundUri;
        this.overlayUri = overlayUri;
        this.mirrored = mirrored;
        this.fullFrame = fullFrame;
        this.viewMode = viewMode;
    }

    public void setProcessResultListener(ProcessResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        IVEPlayer.FrameData frame = awaitFrame();
        if (frame == null) {
            Log.e(TAG, "run: the player gave no picture");
            if (listener != null)
                listener.onInvalidImage(-1);
            return;
        }
        // One SDK per run, not shared, and destroyed in the finally block only after render has
        // reported.
        IveNativeSdk sdk = new IveNativeSdk(0, true);
        try {
            sdk.onNewFrame(frame.mData, frame.mWidth, frame.mHeight);
            sdk.switchMode(viewMode);
            // Each URI is opened read-only through the content resolver, and a null or unopenable
            // URI gives a null descriptor. Try-with-resources skips nulls when closing, and all
            // three files are closed again before render is called.
            try (ParcelFileDescriptor bg = open(backgroundUri); ParcelFileDescriptor fg = open(foregroundUri);
                 ParcelFileDescriptor overlay = open(overlayUri)) {
                // Mirroring wins over an image; otherwise a background URI selects IMAGE, and with
                // neither the background is ALPHA_BLACK.
                sdk.setARThemeResource((mirrored ? IveNativeSdk.BackgroundType.MIRROR : backgroundUri != null
                        ? IveNativeSdk.BackgroundType.IMAGE : IveNativeSdk.BackgroundType.ALPHA_BLACK).getValue(), null, null);
                sdk.setBGImage(descriptor(bg));
                sdk.setFGImage(descriptor(fg));
                sdk.setOverlayImage(descriptor(overlay));
            }
            render(sdk, frame);
        } catch (Exception e) {
            Log.e(TAG, "run: ", e);
            if (listener != null)
                listener.onInvalidImage(-1);
        } finally {
            sdk.destroy();
        }
    }

    /**
     * Draws the picture at the output size and reports it.
     */
    protected void render(IveNativeSdk sdk, IVEPlayer.FrameData frame) {
        if (buffer == null) {
            // Sized for the larger of the two areas: 1920x960 render and 1280x720 output give
            // max(1,843,200, 921,600) × 4 = 7,372,800 bytes.
            buffer = ByteBuffer.allocateDirect(Math.max(renderWidth * renderHeight, outputWidth * outputHeight) * 4);
            buffer.order(ByteOrder.nativeOrder());
        }
        GPanoData data = new GPanoData();
        // fullFrame becomes the SDK's 1 or 0 flag, and data receives the full picture size and the
        // crop position and size within the output.
        long result = sdk.onDrawBuffer(buffer, 0, fullFrame ? 1 : 0, outputWidth, outputHeight, data);
        if (listener == null)
            return;
        if (result != 0)
            listener.onInvalidImage(result);
        else
            listener.onRenderSuccess(buffer, data.fullWidth, data.fullHeight, data.top, data.left, data.width, data.height);
    }

    /**
     * The player's frame once its pixels are there, or null after the timeout.
     */
    private IVEPlayer.FrameData awaitFrame() {
        // Polls every 20 ms until the deadline, about 500 tries over 10 s. A null player skips the
        // loop and returns null at once.
        long end = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
        while (player != null && System.currentTimeMillis() < end) {
            IVEPlayer.FrameData frame = player.getFrameData();
            // Accepts only a frame with a pixel buffer and a positive size. A player whose frame
            // lives in the texture, with null mData, keeps the loop waiting until the timeout.
            if (frame != null && frame.mData != null && frame.mWidth > 0 && frame.mHeight > 0)
                return frame;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as if it had timed out, so run reports -1.
                return null;
            }
        }
        return null;
    }

    private ParcelFileDescriptor open(String uri) {
        if (uri == null)
            return null;
        try {
            // Any failure, such as a missing file or a bad URI, is logged and becomes null, so one
            // missing theme image does not stop the render.
            return context.getContentResolver().openFileDescriptor(Uri.parse(uri), "r");
        } catch (Exception e) {
            Log.e(TAG, "open: " + uri, e);
            return null;
        }
    }

    private static FileDescriptor descriptor(ParcelFileDescriptor pfd) {
        return pfd != null ? pfd.getFileDescriptor() : null;
    }

    /**
     * onRenderSuccess gets the buffer, the full picture size, then the crop as top, left, width
     * and height. onInvalidImage gets -1 for local failures or the SDK's nonzero result.
     */
    public interface ProcessResultListener {
        void onRenderSuccess(ByteBuffer buffer, int fullWidth, int fullHeight, int top, int left, int width, int height);

        void onInvalidImage(long error);
    }
}
