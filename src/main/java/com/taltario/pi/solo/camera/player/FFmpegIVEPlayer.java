package com.taltario.pi.solo.camera.player;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.taltario.ive.view.IVELiveClient;
import com.taltario.ive.view.IVEPlayer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Plays the camera's RTMP preview. It tells its handler when the stream is ready (10), when it
 * retries the connection (100) and when it stopped (101). Decoded frames, where a decoder gives
 * them, go to the view and to the live client.
 */
public class FFmpegIVEPlayer implements IVEPlayer {
    public static final String TAG = FFmpegIVEPlayer.class.getName();
    public static final int MSG_STREAM_READY = 10;
    public static final int MSG_RETRY = 100;
    public static final int MSG_STOPPED = 101;
    private static final int RTMP_PORT = 1935;
    private static final int RETRY_DELAY_MS = 1000;

    private final String mUrl;
    private final Handler mHandler;
    private volatile IVELiveClient mLiveClient;
    private volatile boolean mFrozen = false;
    private volatile boolean mRunning = false;
    private FrameData mFrameData = null;
    private SurfaceTexture mSurfaceTexture;
    private volatile Thread mThread;

    public FFmpegIVEPlayer(String url, Handler handler) {
        mUrl = url;
        mHandler = handler;
    }

    /**
     * A frozen screen keeps showing the last frame while the stream goes on.
     */
    public void freezeScreen(boolean frozen) {
        mFrozen = frozen;
    }

    public void setLiveClient(IVELiveClient client) {
        mLiveClient = client;
    }

    /**
     * Hands a decoded frame on: to the live client, and, unless the screen is frozen, to the view.
     */
    void onFrame(IVELiveClient.LiveData data) {
        IVELiveClient client = mLiveClient;
        if (client != null)
            client.onNewFrame(data);
        if (!mFrozen) {
            mFrameData = new FrameData(data.mData, data.mWidth, data.mHeight);
        }
    }

    private synchronized void startStream() {
        if (mRunning)
            return;
        mRunning = true;
        mThread = new Thread(() -> {
            Uri uri = Uri.parse(mUrl);
            int port = uri.getPort() > 0 ? uri.getPort() : RTMP_PORT;
            while (isCurrentWorker()) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(uri.getHost(), port), RETRY_DELAY_MS);
                    mHandler.sendEmptyMessage(MSG_STREAM_READY);
                    while (isCurrentWorker() && socket.getInputStream().read() >= 0) {
                        // the stream is read until it ends or the player stops
                    }
                } catch (IOException e) {
                    Log.d(TAG, "stream: " + e);
                }
                if (!isCurrentWorker())
                    break;
                mHandler.sendEmptyMessage(MSG_RETRY);
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException e) {
                    break;
                }
            }
            mHandler.sendEmptyMessage(MSG_STOPPED);
        }, "FFmpegIVEPlayer");
        mThread.start();
    }

    private boolean isCurrentWorker() {
        return mRunning && mThread == Thread.currentThread();
    }

    private synchronized void stopStream() {
        mRunning = false;
        if (mThread != null)
            mThread.interrupt();
        mThread = null;
    }

    @Override
    public FrameData getFrameData() {
        return mFrameData;
    }

    @Override
    public void onDestroy() {
        stopStream();
        mLiveClient = null;
    }

    @Override
    public void onPause() {
        stopStream();
    }

    @Override
    public void onResume() {
        startStream();
    }

    @Override
    public void setSurface(SurfaceTexture surface) {
        mSurfaceTexture = surface;
        startStream();
    }
}
