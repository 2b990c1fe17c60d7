/*
 * Runs the video transcoder on its own thread and reacts to bitrate events from the live client.
 * run() builds and sets up a LiveVideoTranscoder, then steps it until stopThread() clears running
 * or a step fails. Frames arrive through onNewFrame, and bitrate events change the encoder through
 * setBitrate. The lock makes setup and stopThread's stop-and-release exclusive, so calling
 * stopThread() before run() means no transcoder is ever built.
 */
package com.taltario.ive.live;

import android.media.MediaFormat;
import android.util.Log;

import com.taltario.ive.format.OutputFormat;
import com.taltario.ive.view.IVELiveClient;

import java.nio.ByteBuffer;
import java.util.HashMap;

import net.media.transcoder.engine.OutputSurfaceWrapper;

public class OSIveLiveProcessor extends Thread implements IVELiveClient.EventHandler {

    private static final String TAG = "OSIveLiveProcessor";

    private OutputFormat liveOutputFormat;
    private MediaFormat inputFormat;
    private IVELiveClient rtmpClient;
    private volatile boolean running = true;
    private final Object lock = new Object();
    private LiveVideoTranscoder liveVideoTranscoder;

    /**
     * Bitrate used by the event callbacks, starting at the configured kbps times 1000; it is
     * tracked separately from the transcoder's own adaptive bitrate.
     */
    private int mBitratebps = 0;
    private int increaseCount = 1;

    /**
     * For each bitrate at which a decrease happened, how many increase calls must pass before
     * stepping back up to it. It starts at 2 and is squared on each repeat decrease there: 2, 4,
     * 16, 256.
     */
    private HashMap<Integer, Integer> bitrateMap = new HashMap<>();

    private static final int mUpperBitratebps = 4000000;
    private static final int mLowerBitratebps = 200000;

    public OSIveLiveProcessor(MediaFormat format, OutputFormat liveOutputFormat, IVELiveClient live) {
        inputFormat = format;
        this.liveOutputFormat = liveOutputFormat;
        rtmpClient = live;
        this.mBitratebps = liveOutputFormat.getBitrateKbps() * 1000;
    }

    public OutputSurfaceWrapper getOutputSurface() {
        return (liveVideoTranscoder != null) ? liveVideoTranscoder.getOutputSurface() : null;
    }

    /**
     * Records the current bitrate in bitrateMap, resets the increase counter, then drops 100000
     * bps but not below 200000.
     */
    @Override
    public void onDecreaseBitrate() {
        if (bitrateMap.containsKey(mBitratebps)) {
            int exp_w_n = bitrateMap.get(mBitratebps);
            int new_exp_w_n = (int) Math.pow(exp_w_n, 2);
            bitrateMap.put(mBitratebps, new_exp_w_n);
            Log.i(TAG, "set bitrateMap " + mBitratebps + " : " + new_exp_w_n);
        } else {
            bitrateMap.put(mBitratebps, 2);
            Log.i(TAG, "set bitrateMap " + mBitratebps + " : 2");
        }
        increaseCount = 0;

        mBitratebps -= 100000;
        if (mBitratebps < mLowerBitratebps) {
            mBitratebps = mLowerBitratebps;
        }
        if (liveVideoTranscoder != null) {
            liveVideoTranscoder.setBitrate(mBitratebps);
        }
    }

    /**
     * Steps up 50000 bps, capped at 4000000, unless the target is in bitrateMap and too few calls
     * have passed. For example, after a decrease from 1000000 to 900000, the step to 950000
     * happens at once. The step back to 1000000, with threshold 2, is skipped once and taken on
     * the next call.
     */
    @Override
    public void onIncreaseBitrate() {
        increaseCount++;
        if (bitrateMap.containsKey((mBitratebps + 50000)) && increaseCount < bitrateMap.get(mBitratebps + 50000)) {
            Log.i(TAG, increaseCount + " not reach increase bitrate threshold: " + bitrateMap.get(mBitratebps + 50000));
            return;
        }
        increaseCount = 0;

        mBitratebps += 50000;
        if (mBitratebps > mUpperBitratebps) {
            mBitratebps = mUpperBitratebps;
        }
        if (liveVideoTranscoder != null) {
            liveVideoTranscoder.setBitrate(mBitratebps);
        }
    }

    public void onNewFrame(ByteBuffer frameData) {
        if (liveVideoTranscoder != null) {
            liveVideoTranscoder.onNewFrame(frameData);
        }
    }

    @Override
    public void onOutputFps(double ccaFps, int cacheCount) {
        if (liveVideoTranscoder != null) {
            liveVideoTranscoder.updateVBRParameter(ccaFps, cacheCount);
        }
        return;
    }

    /**
     * Lowers the bitrate to the estimate only when the estimate is below 60% of the current rate:
     * at 1000000, 500000 is applied but 700000 is ignored. A higher estimate never raises the
     * rate.
     */
    @Override
    public void onSetBitrate(int bps) {
        Log.i(TAG, "onSetBitrate current bitrate = " + mBitratebps + "; estimate = " + bps);
        if (bps < mBitratebps * 3 / 5) {
            Log.i(TAG, "set bitrate due to < 60% to " + bps);
            mBitratebps = bps;
            if (liveVideoTranscoder != null) {
                liveVideoTranscoder.setBitrate(mBitratebps);
            }
        }
    }

    /**
     * Exits without work if stopThread() already ran; a failed step or an exception also ends the
     * thread.
     */
    @Override
    public void run() {
        synchronized (lock) {
            if (!running) {
                return;
            }
            liveVideoTranscoder = new LiveVideoTranscoder(inputFormat, liveOutputFormat, rtmpClient);
            liveVideoTranscoder.setup();
        }
        Log.i(TAG, "start thread");
        try {
            while (running && liveVideoTranscoder.stepPipeline()) {

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "exit thread");
    }

    /**
     * Stops and frees the transcoder under the lock; LiveVideoClient joins the thread after
     * calling this.
     */
    public void stopThread() {
        synchronized (lock) {
            running = false;
            if (liveVideoTranscoder != null) {
                Log.i(TAG, "stopThread");
                liveVideoTranscoder.stop();
                liveVideoTranscoder.release();
            }
        }
    }
}
