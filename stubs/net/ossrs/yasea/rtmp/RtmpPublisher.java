// Stand-in for yasea's RtmpPublisher: the events a publisher reports while it streams.
package net.ossrs.yasea.rtmp;

public interface RtmpPublisher {

    interface EventHandler {
        void onRtmpConnecting(String msg);

        void onRtmpConnected(String msg);

        void onRtmpConnectFail();

        void onRtmpVideoStreaming(String msg);

        void onRtmpAudioStreaming(String msg);

        void onRtmpStopped(String msg);

        void onRtmpDisconnected(String msg);

        void onRtmpOutputFps(double fps, int cacheSize);

        void onRtmpQueueIncreased();

        void onRtmpQueueDecreased();

        void onRtmpBitrateEstimated(int bitrate);
    }
}
