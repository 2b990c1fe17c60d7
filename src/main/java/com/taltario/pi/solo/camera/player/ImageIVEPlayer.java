/*
 * Turns one image into a single still frame for the IVE renderer: start() decodes it on a
 * background thread, copies its pixels into a direct buffer and publishes them, and getFrameData()
 * hands back that frame, or null until decoding finishes, after onDestroy, or when decoding
 * failed. The surface and pause hooks do nothing, since the frame never changes.
 */
package com.taltario.pi.solo.camera.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.Log;

import com.taltario.ive.view.IVEPlayer;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Decodes one image (a file or content URI) into RGBA pixels for offscreen rendering. start()
 * decodes on its own thread; getFrameData() returns the frame once its pixels are all there.
 */
public class ImageIVEPlayer implements IVEPlayer {
    public static final String TAG = ImageIVEPlayer.class.getName();

    private final Context mContext;
    private final String mUri;
    /**
     * Volatile so the frame the decoder thread builds is seen whole by the thread calling
     * getFrameData.
     */
    private volatile FrameData mFrameData = null;
    private Thread mDecoder;

    public ImageIVEPlayer(Context context, String uri) {
        mContext = context;
        mUri = uri;
    }

    public void start() {
        mDecoder = new Thread(() -> {
            try (InputStream in = mContext.getContentResolver().openInputStream(Uri.parse(mUri))) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getByteCount());
                bitmap.copyPixelsToBuffer(pixels);
                // copyPixelsToBuffer leaves the position at the end of the copied pixels;
                // rewinding lets readers start at the first pixel.
                pixels.rewind();
                mFrameData = new FrameData(pixels, bitmap.getWidth(), bitmap.getHeight());
                bitmap.recycle();
            } catch (Exception e) {
                Log.e(TAG, "start: can't decode " + mUri, e);
            }
        }, "ImageIVEPlayer");
        mDecoder.start();
    }

    @Override
    public FrameData getFrameData() {
        return mFrameData;
    }

    @Override
    public void onDestroy() {
        mFrameData = null;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void setSurface(SurfaceTexture surface) {
    }
}
