// Stand-in for yasea's SrsFlvMuxer (RTMP publishing): connects to the server's host and port and counts what it is given; no RTMP here.
package net.ossrs.yasea;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;

import net.ossrs.yasea.rtmp.RtmpPublisher;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * start opens a connection to the URL's host and port (1935 by default) and reports connecting,
 * then connected or a failed connection. Tracks are numbered in the order they are added; each
 * sample written while connected is counted and reported as streamed, with the output rate every
 * 100 video frames.
 */
public class SrsFlvMuxer {
    private static final int RTMP_PORT = 1935;
    private static final int CONNECT_TIMEOUT_MS = 3000;

    private final RtmpPublisher.EventHandler handler;
    private final List<MediaFormat> tracks = new ArrayList<>();
    private Socket socket;
    private String url;
    private int videoWidth;
    private int videoHeight;
    private int videoFrames;
    private int audioFrames;
    private long windowStartMs;

    public SrsFlvMuxer(RtmpPublisher.EventHandler handler) {
        this.handler = handler;
    }

    public void start(String rtmpUrl) throws IOException {
        url = rtmpUrl;
        handler.onRtmpConnecting(rtmpUrl);
        Uri uri = Uri.parse(rtmpUrl);
        if (uri.getHost() == null) {
            handler.onRtmpConnectFail();
            throw new IOException("No host in " + rtmpUrl);
        }
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : RTMP_PORT), CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            s.close();
            handler.onRtmpConnectFail();
            throw e;
        }
        socket = s;
        videoFrames = 0;
        audioFrames = 0;
        handler.onRtmpConnected(rtmpUrl);
    }

    public void setVideoResolution(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    public int addTrack(MediaFormat format) {
        tracks.add(format);
        return tracks.size() - 1;
    }

    public void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        if (socket == null || trackIndex < 0 || trackIndex >= tracks.size())
            return;
        String mime = tracks.get(trackIndex) != null ? tracks.get(trackIndex).getString(MediaFormat.KEY_MIME) : null;
        if (mime != null && mime.startsWith("audio/")) {
            audioFrames++;
            handler.onRtmpAudioStreaming("audio streaming");
        } else {
            if (videoFrames++ == 0)
                windowStartMs = System.currentTimeMillis();
            handler.onRtmpVideoStreaming("video streaming");
            if (videoFrames % 100 == 0) {
                long elapsed = Math.max(1, System.currentTimeMillis() - windowStartMs);
                handler.onRtmpOutputFps(videoFrames * 1000.0 / elapsed, 0);
            }
        }
    }

    public void stop() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
            socket = null;
            handler.onRtmpDisconnected(url);
        }
        tracks.clear();
        handler.onRtmpStopped(url);
    }
}
