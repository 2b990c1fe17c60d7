/*
 * Encodes raw frames pushed by a caller into an H.264 stream sent through the live client, and
 * adjusts the encoder bitrate at run time. setup() builds a surface-input MediaCodec encoder and
 * an OutputSurfaceWrapper that draws frames, and onNewFrame feeds that wrapper. Each
 * stepPipeline() call first drains all ready encoder output to rtmpClient.send, then waits for a
 * new image, draws it and swaps it into the encoder with a nondecreasing nanosecond timestamp.
 * setup() must run before stepPipeline(), onNewFrame or setBitrate. stop() clears mRunning so
 * sending and drawing stop, and release() frees the surfaces and the encoder.
 */
package com.taltario.ive.live;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;

import com.taltario.ive.format.OutputFormat;
import com.taltario.ive.view.IVELiveClient;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.media.transcoder.engine.InputSurfaceWrapper;
import net.media.transcoder.engine.OutputSurfaceWrapper;
import net.media.transcoder.engine.TrackPipeline;
import net.media.transcoder.format.VideoFormatPresets;

public class LiveVideoTranscoder implements TrackPipeline {

    private static final String TAG = "LiveVideoTranscoder";

    /**
     * Results of drainEncoder: NONE ends the drain loop in stepPipeline, while RETRY and CONSUMED
     * make it drain again at once.
     */
    private static final int DRAIN_STATE_NONE = 0;
    private static final int DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY = 1;
    private static final int DRAIN_STATE_CONSUMED = 2;
    private static final int DRAIN_STATE_TERMINATE = 3;
    /**
     * Presentation time of the last buffer handled by drainEncoder, reported by
     * getWrittenPresentationTimeUs.
     */
    private long mWrittenPresentationTimeUs;

    private OutputSurfaceWrapper mDecoderOutputSurfaceWrapper;
    private InputSurfaceWrapper mEncoderInputSurfaceWrapper;

    private MediaFormat inputFormat;
    private MediaFormat outputFormat;
    private MediaFormat mActualOutputFormat;
    private OutputFormat liveOutputFormat;

    private MediaCodec mEncoder;
    private ByteBuffer[] mEncoderOutputBuffers;
    private boolean mEncoderStarted;
    private boolean mIsEncoderEOS;
    private boolean mRunning = false;
    private IVELiveClient rtmpClient;
    /**
     * Frame interval in milliseconds, recomputed in the constructor and used as the longest wait
     * for a new image.
     */
    private int frameDuration = 33; //30fps = 33ms/frame
    private long lastFrameTimeMs = 0;
    /**
     * Last value returned by getPTSNs, in nanoseconds from System.nanoTime, kept so that
     * timestamps never go backwards.
     */
    private long prevOutputPTSUs = 0;

    //Adaptive Bitrate Control
    private int mBitratebps = 0;
    private int mLastCacheCount = 0;
    /**
     * Counters of empty-cache and growing-cache reports; setBitrate is called only once one of
     * them passes its threshold, so the encoder is not reset on every report.
     */
    private int mIncreaseCount = 0;
    private int mDecreaseCount = 0;
    private int mUpperBitratebps = 2000000;
    private int mLowerBitratebps = 200000;

    /**
     * The encoder format comes from the output settings: frame rate, starting bitrate in bps,
     * 128000 and 1 go to VideoFormatPresets, with the output width and height.
     */
    public LiveVideoTranscoder(MediaFormat format, OutputFormat liveOutputFormat, IVELiveClient rtmpClient) {
        inputFormat = format;
        this.liveOutputFormat = liveOutputFormat;
        this.mBitratebps = liveOutputFormat.getBitrateKbps() * 1000;

        outputFormat = VideoFormatPresets.createStrategy(liveOutputFormat.getFramerate(), mBitratebps, 128000, 1)
                .buildVideoFormat(MediaFormat.createVideoFormat("video/avc", liveOutputFormat.getWidth(), liveOutputFormat.getHeight()));

        this.rtmpClient = rtmpClient;

        // For example 30 fps gives 1000/30 = 33 ms, while 60 fps gives 16 ms, which is raised to
        // 33, so waits are never shorter than 33 ms.
        frameDuration = 1000 / outputFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        if (frameDuration < 33) {
            frameDuration = 33;
        }
        Log.i(TAG, "LiveVideoTranscoder: " + outputFormat.getInteger(MediaFormat.KEY_FRAME_RATE) + "fps " + frameDuration + "ms");
    }

    /**
     * Takes at most one output buffer from the encoder, waiting up to timeoutUs. A format change
     * is recorded once, and a buffer-array change refreshes the cached array; both ask for an
     * immediate retry. A data buffer is only accepted once the format is known. Its bytes are sent
     * while running, then the buffer is given back to the codec.
     */
    private int drainEncoder(long timeoutUs) {
        if (mIsEncoderEOS) return DRAIN_STATE_NONE;

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int result = mEncoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
        switch (result) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return DRAIN_STATE_NONE;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                if (mActualOutputFormat != null)
                    throw new RuntimeException("Video output format changed twice.");
                mActualOutputFormat = mEncoder.getOutputFormat();
                return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                mEncoderOutputBuffers = mEncoder.getOutputBuffers();
                return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY;
        }

        if (mActualOutputFormat == null)
            throw new RuntimeException("Could not determine actual output format.");

        // At end of stream the size is zeroed so no payload goes out, and mIsEncoderEOS makes
        // every later call return NONE at once.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            mIsEncoderEOS = true;
            bufferInfo.set(0, 0, 0, bufferInfo.flags);
        }

        ByteBuffer encodedData = mEncoderOutputBuffers[result];
        // The limit is set before the position, so moving the position to offset never goes past
        // the old limit, which ByteBuffer would reject.
        encodedData.limit(bufferInfo.offset + bufferInfo.size);
        encodedData.position(bufferInfo.offset);
        if (mRunning) {
            rtmpClient.send(encodedData, bufferInfo.size, bufferInfo);
        }

        mWrittenPresentationTimeUs = bufferInfo.presentationTimeUs;

        // Every dequeued buffer must be released, or the encoder runs out of output buffers.
        mEncoder.releaseOutputBuffer(result, false);
        return DRAIN_STATE_CONSUMED;
    }

    /**
     * Waits for a new frame on the drawing surface, then draws it into the encoder input. The wait
     * is the time since the last call, capped at frameDuration and floored at 0. With the last
     * call at 1000 ms, now 1020 ms and frameDuration 33, it waits 20 ms. The first call waits the
     * full frameDuration.
     */
    private int waitNewImage() throws Exception {
        long pts = getPTSNs();
        long nowMs = pts / (1000 * 1000);
        if (0 == lastFrameTimeMs) {
            mDecoderOutputSurfaceWrapper.awaitNewImage(frameDuration, true);
        } else {
            long timeoutMs = nowMs - lastFrameTimeMs;

            if (timeoutMs > frameDuration)
                timeoutMs = frameDuration;
            timeoutMs = timeoutMs >= 0 ? timeoutMs : 0;
            mDecoderOutputSurfaceWrapper.awaitNewImage((int) timeoutMs, true);
        }
        lastFrameTimeMs = nowMs;

        mDecoderOutputSurfaceWrapper.drawImage();
        // The presentation time must be set before swapBuffers, which submits the drawn frame to
        // the encoder with that time.
        mEncoderInputSurfaceWrapper.setPresentationTime(pts);

        mEncoderInputSurfaceWrapper.swapBuffers();

        return DRAIN_STATE_CONSUMED;

    }

    @Override
    public MediaFormat getDeterminedFormat() {
        return null;
    }

    public OutputSurfaceWrapper getOutputSurface() {
        return mDecoderOutputSurfaceWrapper;
    }

    /**
     * Returns System.nanoTime, raised to the previous result if it is lower, so successive
     * timestamps never decrease.
     */
    public long getPTSNs() {
        long result = System.nanoTime();
        if (result < prevOutputPTSUs) {
            result += (prevOutputPTSUs - result);
        }
        prevOutputPTSUs = result;
        return result;
    }

    @Override
    public long getWrittenPresentationTimeUs() {
        return mWrittenPresentationTimeUs;
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    /**
     * Ignored until setup() has set mRunning, and again after stop().
     */
    public void onNewFrame(ByteBuffer frameData) {
        if (mRunning) {
            if (mDecoderOutputSurfaceWrapper != null) {
                mDecoderOutputSurfaceWrapper.updateFrame(frameData);
            }
        }
    }

    /**
     * Frees the drawing surface, the encoder surface and the encoder, nulling each one so that a
     * second call does nothing. The encoder is only stopped if it was started.
     */
    @Override
    public void release() {
        if (mDecoderOutputSurfaceWrapper != null) {
            mDecoderOutputSurfaceWrapper.release();
            mDecoderOutputSurfaceWrapper = null;
        }

        if (mEncoderInputSurfaceWrapper != null) {
            mEncoderInputSurfaceWrapper.release();
            mEncoderInputSurfaceWrapper = null;
        }

        if (mEncoder != null) {
            if (mEncoderStarted) mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
    }

    /**
     * Changes the running encoder's target bitrate in bps; mEncoder must already exist, so this is
     * only valid after setup().
     */
    public void setBitrate(int bitrate) {
        Log.i(TAG, String.format("setBitrate %d bps:", bitrate));
        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
        mEncoder.setParameters(params);
    }

    /**
     * Follows MediaCodec's order: the input surface is created after configure and before start.
     * The encoder surface is made current on this thread before the OutputSurfaceWrapper is built.
     * That wrapper then gets the stabilization, images, projection and position from the output
     * settings. mRunning is set last.
     */
    @Override
    public void setup() {
        Log.i(TAG, "setup");
        try {
            mEncoder = MediaCodec.createEncoderByType(outputFormat.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        mEncoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mEncoderInputSurfaceWrapper = new InputSurfaceWrapper(mEncoder.createInputSurface());
        mEncoderInputSurfaceWrapper.makeCurrent();
        mEncoder.start();
        mEncoderStarted = true;
        mEncoderOutputBuffers = mEncoder.getOutputBuffers();


        if (inputFormat.containsKey(MediaFormat.KEY_ROTATION)) {
            inputFormat.setInteger(MediaFormat.KEY_ROTATION, 0);
        }

        mDecoderOutputSurfaceWrapper = new OutputSurfaceWrapper(inputFormat, outputFormat);
        mDecoderOutputSurfaceWrapper.setStabilized(liveOutputFormat.isStabilized());
        mDecoderOutputSurfaceWrapper.setBackgroundImage(liveOutputFormat.getContext(), liveOutputFormat.getBackgroundImageFile());
        mDecoderOutputSurfaceWrapper.setForegroundImage(liveOutputFormat.getContext(), liveOutputFormat.getForegroundImageFile());
        mDecoderOutputSurfaceWrapper.setOverlayImage(liveOutputFormat.getContext(), liveOutputFormat.getOverlayImageFile());
        mDecoderOutputSurfaceWrapper.setProjection(liveOutputFormat.getProjection());
        mDecoderOutputSurfaceWrapper.setPosition(liveOutputFormat.getPosition());

        mRunning = true;
    }

    /**
     * Drains encoder output with no wait until nothing is ready, then renders one frame. It
     * returns false only when waiting or drawing throws, which ends the processor's loop; after
     * stop() it does nothing and returns true.
     */
    @Override
    public boolean stepPipeline() {
        while (mRunning && drainEncoder(0) != DRAIN_STATE_NONE) ;
        boolean handled;
        try {
            if (mRunning) {
                waitNewImage();
            }
            handled = true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            handled = false;
        }
        return handled;
    }

    public void stop() {
        mRunning = false;
    }

    /**
     * Adjusts the tracked bitrate from a cache count. An empty cache adds 10000 bps. A non-empty
     * cache subtracts 10000, and if it grew since the last report it subtracts 100000 more, then
     * halves above 60. At 1000000 bps, with the last count 3 and now 70, that gives
     * (1000000-110000)/2 = 445000. The result is clamped to 200000..2000000 and sent to the
     * encoder only after more than 10 empty reports or more than 5 decrease marks.
     */
    public void updateVBRParameter(double ccaFps, int cacheCount) {
        int updateFrequence = 10;
        Log.i(TAG, String.format("updateVBRParameter Fps: %f cache: %d", ccaFps, cacheCount));
        if (cacheCount == 0) {
            mIncreaseCount++;
        } else if (cacheCount > 5) {
            mIncreaseCount = 0;
            mDecreaseCount++;
        }

        if (cacheCount == 0) {
            mBitratebps += 10000;
        } else {
            mBitratebps -= 10000;
            if (cacheCount > mLastCacheCount) {
                mBitratebps -= 100000;
                mDecreaseCount++;
                if (cacheCount > 60) {
                    mBitratebps /= 2;
                }
            }
        }
        mLastCacheCount = cacheCount;

        if (mBitratebps > mUpperBitratebps)
            mBitratebps = mUpperBitratebps;

        if (mBitratebps < mLowerBitratebps)
            mBitratebps = mLowerBitratebps;

        if (mIncreaseCount > updateFrequence) {
            setBitrate(mBitratebps);
            mIncreaseCount = 0;
        }

        if (mDecreaseCount > updateFrequence / 2) {
            setBitrate(mBitratebps);
            mDecreaseCount = 0;
        }
    }
}
