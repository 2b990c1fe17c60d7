/*
 * Streams video frames to an RTMP URL through a background OSIveLiveProcessor. startLive() only
 * records the URL. The next onNewFrame() first sets up sizes from that frame if needed, then
 * starts the stream and the processor, and once live it forwards frame data to the processor.
 * stopLive() stops the base stream, then stops and joins the processor thread.
 */
package com.taltario.ive.live;

import android.media.MediaFormat;
import android.os.Handler;
import android.util.Log;

import com.taltario.ive.format.OutputFormat;
import com.taltario.ive.view.IVELiveClient;

import net.media.transcoder.engine.OutputSurfaceWrapper;

public class LiveVideoClient extends RtmpClient {

    private static final String TAG = "LiveVideoClient";
    private OutputFormat liveOutputFormat;
    private OSIveLiveProcessor liveThread = null;
    private MediaFormat inputFormat = null;

    private String mRtmpUrl = null;
    /**
     * Stored here so the setting applies both to a processor started later and, through its
     * surface, to one already running.
     */
    private boolean mStabilizedEnabled = false;

    public LiveVideoClient(Handler handler, OutputFormat format) {
        super(handler);
        liveOutputFormat = format;
    }

    /**
     * The processor is created and made the event handler before the base start runs, but its
     * thread is started only if that start succeeds.
     */
    @Override
    protected boolean _startLive(String rtmpUrl) {
        Log.i(TAG, "startLive");
        liveOutputFormat.setStabilized(mStabilizedEnabled);
        liveThread = new OSIveLiveProcessor(inputFormat, liveOutputFormat, this);
        mEventHandler = liveThread;
        boolean ret = super._startLive(rtmpUrl);
        if (ret) {
            liveThread.start();
        }
        return ret;
    }

    @Override
    public void close() {
        super.close();
    }

    /**
     * The input format uses the incoming frame size, while the base client is set up with the
     * configured output size.
     */
    @Override
    protected void init(int w, int h) {
        Log.i(TAG, "init " + w + "*" + h);
        inputFormat = MediaFormat.createVideoFormat("video/avc", w, h);
        inputFormat.setString("KEY_MIME", "video/avc");
        super.init(liveOutputFormat.getWidth(), liveOutputFormat.getHeight());
    }

    @Override
    public void onNewFrame(IVELiveClient.LiveData frameData) {
        // A zero width means init has not run yet, so the first frame's size is used.
        if (this.width == 0) {
            this.init(frameData.mWidth, frameData.mHeight);
        }

        if (mRtmpUrl != null) {
            // Clearing the URL means each startLive() call starts the stream only once.
            _startLive(mRtmpUrl);
            mRtmpUrl = null;
        }

        if (mOnLive) {
            liveThread.onNewFrame(frameData.mData);
        }
    }

    @Override
    public void setStabilizedEnabled(boolean enabled) {
        mStabilizedEnabled = enabled;
        if (liveThread != null) {
            OutputSurfaceWrapper inputSurfaceWrapper = liveThread.getOutputSurface();
            if (inputSurfaceWrapper != null) {
                inputSurfaceWrapper.setStabilized(mStabilizedEnabled);
            }
        }
    }

    /**
     * The real start happens on the next frame through _startLive, so this returns true before any
     * connection is tried.
     */
    @Override
    public boolean startLive(String rtmpUrl) {
        mRtmpUrl = rtmpUrl;
        return true;
    }

    /**
     * The base stream stops first. The thread is then told to stop and is joined, and the
     * reference is cleared even if the join is interrupted.
     */
    @Override
    public void stopLive() {
        Log.i(TAG, "==>stopLive");
        super.stopLive();
        if (liveThread != null) {
            liveThread.stopThread();
            try {
                liveThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                liveThread = null;
            }
        }
        Log.i(TAG, "<==stopLive");
    }
}
