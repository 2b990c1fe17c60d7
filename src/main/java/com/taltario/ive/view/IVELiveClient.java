package com.taltario.ive.view;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * A live publisher fed with the frames of the camera stream.
 */
public interface IVELiveClient {

    boolean startLive(String url);

    void stopLive();

    void close();

    void setStabilizedEnabled(boolean enabled);

    void onNewFrame(LiveData data);

    void send(ByteBuffer h264, int length);

    void send(ByteBuffer h264, int length, MediaCodec.BufferInfo info);

    /**
     * Told by the publisher how the connection keeps up, so the encoder can adapt its bitrate.
     */
    interface EventHandler {
        void onDecreaseBitrate();

        void onIncreaseBitrate();

        void onOutputFps(double fps, int frames);

        void onSetBitrate(int bitrate);
    }

    /**
     * One frame of the stream: the decoded RGBA picture (mData, mWidth x mHeight) and the H.264
     * access unit it came from (mH264, mH264Length bytes).
     */
    class LiveData {
        public int mWidth;
        public int mHeight;
        public ByteBuffer mData;
        public ByteBuffer mH264;
        public int mH264Length;
    }
}
