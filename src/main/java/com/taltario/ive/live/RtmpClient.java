/*
 * Pushes H.264 video and microphone AAC audio to an RTMP endpoint through SrsFlvMuxer, and can
 * also write the same samples into an MP4 file through MediaMuxer. Encoded video arrives through
 * onNewFrame. The first frame sets the dimensions and the audio pipeline. A URL stored by
 * startLive opens the live session on the next frame. Until the connection callback reports
 * CONNECTED, only frames that begin with SPS or IDR are passed on. An AudioThread reads PCM,
 * encodes it, and drains AAC packets through a queue whose depth is fixed by the first video send.
 * Connection and queue callbacks update the shared status, post handler messages and send bitrate
 * hints to the event handler.
 */
package com.taltario.ive.live;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import com.taltario.ive.view.IVELiveClient;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import net.ossrs.yasea.SrsFlvMuxer;
import net.ossrs.yasea.rtmp.RtmpPublisher;

/**
 * Implements the live-client interface; the host feeds encoded frames through onNewFrame or send,
 * and drives the session with startLive, stopLive and close.
 */
public class RtmpClient implements IVELiveClient {

    private static final String TAG = RtmpClient.class.getName();
    /**
     * Static, so every instance shares this one lock around MP4 muxer writes and teardown.
     */
    private static final Object mediaMuxerSync = new Object();
    /**
     * Message codes posted to the activity handler: connect failure sends 10, a successful
     * connection sends 101.
     */
    public static final int RTMP_CONNECT_FAIL = 10;
    public static final int RTMP_CONNECTED = 101;

    /**
     * Written from SrsFlvMuxer callbacks and read by onNewFrame to decide whether non-key frames
     * may be sent yet.
     */
    protected RtmpConnectStatus rtmpConnectStatus = RtmpConnectStatus.INIT;

    /**
     * Connection lifecycle, with numeric codes 0 to 3 available through getValue.
     */
    protected enum RtmpConnectStatus {
        INIT   (0),
        CONNECTING(1),
        CONNECTED(2),
        DISCONNECTED(3);

        private final int  value;

        RtmpConnectStatus(int val) {
            value = val;
        }

        public int getValue(){
            return value;
        }
    };

    private static final String AUDIO_MIME_TYPE = "audio/mp4a-latm";
    private static final boolean saveFile = false;

    /**
     * Set by initAudioRecorderAndAudioEncoder to the last candidate rate whose minimum buffer size
     * was positive; 0 means no rate was accepted.
     */
    private int sample_rate = 0;
    /**
     * Last timestamp handed out by getPTSUs (or written to the MP4), used to keep timestamps from
     * going backwards.
     */
    private long prevOutputPTSUs = 0;
    /**
     * Stays 0 unless audio setup succeeded, which is what _startLive checks before starting the
     * audio thread.
     */
    private int audioBufferSize = 0;
    /**
     * FLV track ids from flvMuxer.addTrack; -1 means no track, and drainAudioEncoder skips FLV
     * audio writes while audioFlvTrack is -1.
     */
    private int videoFlvTrack = -1;
    private int audioFlvTrack = -1;

    private MediaCodec h264Encoder = null;
    private MediaCodec mAudioEncoder = null;
    private AudioRecord audioRecorder = null;

    /**
     * Holds at most 10 raw YUV frames for VideoEncodeThread; put blocks the producer once the
     * queue is full.
     */
    private LinkedBlockingQueue<byte[]> mQueue = new LinkedBlockingQueue<>(10);
    private VideoEncodeThread mVideoThread = null;
    private AudioThread mAudioThread = null;
    private long lastTimeMillis;
    private int videoFrameCount = 0;
    private int audioFrameCount = 0;

    /**
     * Number of encoded audio packets held back before audio output begins; 0 means send has not
     * yet captured a depth from audioDataQueue.
     */
    private int audioQueueSize = 0;
    /**
     * Buffers encoded audio so audio can be released a fixed number of packets behind capture,
     * after video has started flowing.
     */
    private LinkedBlockingQueue<EncodedAudioData> audioDataQueue = new LinkedBlockingQueue<>();

    /**
     * Optional receiver of bitrate hints; every callback checks it for null before use.
     */
    protected EventHandler mEventHandler = null;

    /**
     * Callbacks run on the muxer's side, so they only update fields, count frames and forward
     * messages.
     */
    private SrsFlvMuxer flvMuxer = new SrsFlvMuxer(new RtmpPublisher.EventHandler() {

        @Override
        public void onRtmpConnecting(String msg) {
            Log.i(TAG, String.format("onRtmpConnecting: %s", msg));
            // While the status is CONNECTING, onNewFrame still filters frames down to SPS and IDR
            // units.
            rtmpConnectStatus = RtmpConnectStatus.CONNECTING;
        }

        @Override
        public void onRtmpConnected(String msg) {
            // Once the status is CONNECTED, onNewFrame stops filtering and forwards every frame.
            Log.i(TAG, String.format("onRtmpConnected: %s", msg));
            rtmpConnectStatus = RtmpConnectStatus.CONNECTED;
            // RTMPLiveFragment takes 101 as "live started".
            activityHandler.sendEmptyMessage(RTMP_CONNECTED);
        }

        @Override
        public void onRtmpConnectFail() {
            // Posts the failure to the UI. Resetting to INIT keeps onNewFrame in its keyframe-only
            // mode.
            activityHandler.sendEmptyMessage(RTMP_CONNECT_FAIL);
            rtmpConnectStatus = RtmpConnectStatus.INIT;
        }

        @Override
        public void onRtmpVideoStreaming(String msg) {
            // Each streamed video frame feeds the windowed FPS log in calcFps.
            videoFrameCount++;
            calcFps();
        }

        @Override
        public void onRtmpAudioStreaming(String msg) {
            audioFrameCount++;
        }

        @Override
        public void onRtmpStopped(String msg) {
            Log.i(TAG, String.format("onRtmpStopped: %s", msg));
        }

        @Override
        public void onRtmpDisconnected(String msg) {
            Log.i(TAG, String.format("onRtmpDisconnected: %s", msg));
            rtmpConnectStatus = RtmpConnectStatus.DISCONNECTED;
        }

        @Override
        public void onRtmpOutputFps(double fps, int cacheSize) {
            Log.i(TAG, String.format("Output Fps: %f cache: %d", fps, cacheSize));
        }

        @Override
        public void onRtmpQueueIncreased() {
            // A growing send queue asks for a lower bitrate; onRtmpQueueDecreased below asks for a
            // higher one.
            if (mEventHandler != null)
                mEventHandler.onDecreaseBitrate();
        }

        @Override
        public void onRtmpQueueDecreased() {
            if (mEventHandler != null)
                mEventHandler.onIncreaseBitrate();
        }

        @Override
        public void onRtmpBitrateEstimated(int bitrate) {
            if (mEventHandler != null)
                mEventHandler.onSetBitrate(bitrate);
        }


    });

    /**
     * Pending URL set by startLive; onNewFrame consumes it on the next frame and then clears it,
     * whether or not the start succeeded.
     */
    private String mRtmpUrl = null;

    // video & audio file
    private MediaMuxer mMediaMuxer;
    private boolean mRecording = false;

    /**
     * Becomes true at the first SPS or IDR unit after recording starts, so the MP4 never begins
     * with a frame that cannot be decoded on its own.
     */
    private boolean mRecordingIgot = false;
    protected int width = 0, height = 0;
    /**
     * Volatile because AudioThread polls it to know when to stop reading the microphone.
     */
    protected volatile boolean mOnLive = false;

    private Handler activityHandler;

    public RtmpClient(Handler activityHandler){
        this.activityHandler = activityHandler;

    }

    /**
     * Pulls every ready AAC packet from the encoder. It waits up to 10 ms for the first one and
     * then keeps dequeuing until the codec returns a status code.
     */
    private void drainAudioEncoder() {
        if(mAudioEncoder == null) {
            Log.i(TAG, "drainAudioEncoder mAudioEncoder == null");
            return;
        }

        final int TIMEOUT_USEC = 10000;
        MediaCodec.BufferInfo audioBufferInfo;

        audioBufferInfo = new MediaCodec.BufferInfo();
        try {
            int outputBufferIndex = mAudioEncoder.dequeueOutputBuffer(audioBufferInfo, TIMEOUT_USEC);
            // stops after the first status code; only real output buffers keep the loop going
            do {
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED format : " + mAudioEncoder.getOutputFormat());
                    // The MP4 audio track is added only once, when the encoder first reports its
                    // real output format; the muxer is started at that point.
                    if (mAudioTrackIndex == -1 && mMediaMuxer != null) {
                        mAudioTrackIndex = mMediaMuxer.addTrack(mAudioEncoder.getOutputFormat());
                        mMediaMuxer.start();
                    }
                    if (mOnLive) {
                        // A format change while live replaces the FLV audio track with one built
                        // from the reported format.
                        audioFlvTrack = flvMuxer.addTrack(mAudioEncoder.getOutputFormat());
                    }
                } else if (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    ByteBuffer outputBuffer = mAudioEncoder.getOutputBuffer(outputBufferIndex);
                    // Each packet enters the delay queue first. Once audioQueueSize is nonzero,
                    // exactly one packet is taken per packet put, so the queue length stays at
                    // that depth. For example, if three packets were waiting at the first video
                    // send, audio is written three packets behind capture.
                    audioDataQueue.put(new EncodedAudioData(outputBuffer, audioBufferInfo));

                    if(audioQueueSize != 0) {
                        EncodedAudioData audioData = audioDataQueue.take();
                        if (mAudioTrackIndex != -1) {
                            writeSampleData(mAudioTrackIndex, ByteBuffer.wrap(audioData.getData()), audioData.getBufferInfo());
                        }
                        if (audioFlvTrack != -1)
                            flvMuxer.writeSampleData(audioFlvTrack, ByteBuffer.wrap(audioData.getData()), audioData.getBufferInfo());
                    }

                    // The codec buffer is released only after its bytes went into the queue entry,
                    // and then the next buffer is dequeued.
                    mAudioEncoder.releaseOutputBuffer(outputBufferIndex, false);
                    outputBufferIndex = mAudioEncoder.dequeueOutputBuffer(audioBufferInfo, TIMEOUT_USEC);
                }
            } while (outputBufferIndex >= 0);
        } catch(Exception e) {
            Log.e(TAG, "drainAudioEncoder", e);
        }
    }

    /**
     * Feeds one PCM read into the encoder, split across as many input buffers as needed. Every
     * chunk carries the same presentationTimeUs.
     */
    private void encodeAudio(final byte[] buffer, final int size, final long presentationTimeUs) {
        if(mAudioEncoder == null) {
            Log.i(TAG, "encodeAudio mAudioEncoder == null");
            return;
        }

        try {
            ByteBuffer[] inputBuffers = mAudioEncoder.getInputBuffers();
            int offset = 0;
            while (mAudioEncoder != null && offset < size) {
                try {
                    // A timeout of -1 blocks until the codec frees an input buffer.
                    int inputBufferIndex = mAudioEncoder.dequeueInputBuffer(-1);
                    if (inputBufferIndex >= 0) {
                        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                        inputBuffer.clear();
                        int readBytes = inputBuffer.remaining();
                        // The last chunk is trimmed to the bytes that are left. For example, with
                        // size 3532 and 2048-byte input buffers, the chunks are 2048 and 1484
                        // bytes.
                        if (offset + readBytes >= size) {
                            readBytes = size - offset;
                        }
                        if(readBytes > 0 && buffer != null) {
                            inputBuffer.put(buffer, offset, readBytes);
                        }
                        offset += readBytes;
                        if (size <= 0) {
                            Log.i(TAG, "send BUFFER_FLAG_END_OF_STREAM");
                            mAudioEncoder.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            break;
                        } else {
                            mAudioEncoder.queueInputBuffer(inputBufferIndex, 0, readBytes, presentationTimeUs, 0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses a mono 16-bit sample rate, configures and starts an AAC-LC encoder at 64 kbit/s,
     * then creates the AudioRecord. Any failure leaves mAudioEncoder or audioRecorder null, and
     * audioBufferSize 0 if it failed before sizing.
     */
    private void initAudioRecorderAndAudioEncoder() {
        try {
            // setup AudioRecord
            int[] sampleRates = {11025, 22050, 44100};
            int min_sz = 0;
            // Every candidate is tried, so sample_rate ends at the highest accepted rate, while
            // min_sz keeps the value from the last rate tried, 44100.
            for (int sample_rate: sampleRates) {
                try {
                    min_sz = AudioRecord.getMinBufferSize(sample_rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

                    if (min_sz <= 0) {
                        continue;
                    } else {
                        this.sample_rate = sample_rate;
                    }
                } catch (Exception e){
                    Log.e(TAG, "run: ", e);
                }
            }

            Log.i(TAG, "sample rate = " +sample_rate+" min_sz = "+min_sz);

            // Setup continues only if that last probe reported a positive minimum buffer size.
            if (min_sz > 0){
                MediaFormat audio_format = MediaFormat.createAudioFormat(AUDIO_MIME_TYPE, sample_rate, 1);
                audio_format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audio_format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
                audio_format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
                audio_format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);

                mAudioEncoder = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE);
                mAudioEncoder.configure(audio_format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                mAudioEncoder.start();

                // make sure it's multiply of 4
                if ((min_sz % 4) == 0) {
                    audioBufferSize = min_sz;
                } else {
                    // Rounds up to the next multiple of 4. For example, 3530 gives (882 + 1) * 4 =
                    // 3532.
                    audioBufferSize = (min_sz / 4 + 1) * 4;
                }
                Log.i(TAG, "buffer size = " + audioBufferSize);
                audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        sample_rate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        audioBufferSize);

                Log.i(TAG, "AudioThread 3");
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            Log.e(TAG, "initAudioRecorderAndAudioEncoder: ", e);
        }
    }

    /**
     * Opens an MP4 muxer at path with a video track built from the fixed sps and pps arrays and
     * the current size. The flags are reset so that writes wait for the next keyframe.
     */
    private void startRecording(String path) {
        try {
            mVideoTrackIndex = -1;
            mAudioTrackIndex = -1;
            mMediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaFormat videoFormat = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, this.width, this.height);

            mRecordingIgot = false;
            // MediaMuxer takes the codec configuration from csd-0 and csd-1, because no encoder
            // output format is used for this track.
            videoFormat.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
            videoFormat.setByteBuffer("csd-1", ByteBuffer.wrap(pps));

            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, 800000);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

            mVideoTrackIndex = mMediaMuxer.addTrack(videoFormat);
            mRecording = true;

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates and starts an H.264 encoder at the current width and height, 125 kbit/s, 30 fps,
     * semi-planar YUV input, and a keyframe every 5 seconds.
     */
    private void initVideoEncoder() {

        try {
            h264Encoder = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);

            MediaCodecInfo currentCodecInfo = h264Encoder.getCodecInfo();
            MediaCodecInfo.CodecCapabilities c = currentCodecInfo.getCapabilitiesForType(VIDEO_MIME_TYPE);

            Set<Integer> supportedTypes = new HashSet<>();

            for (int i = 0; i < c.colorFormats.length; i++) {
                Log.i(TAG, "supported color format = " + c.colorFormats[i]);
                supportedTypes.add(c.colorFormats[i]);
            }

            MediaFormat video_format = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE,
                    width, height);
            video_format.setInteger(MediaFormat.KEY_BIT_RATE, 125000);
            video_format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            // Must match the layout produced by rgbaToYuv420sp, because VideoEncodeThread copies
            // those bytes in unchanged.
            video_format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

            video_format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);   // seconds form i frame to next i frame

            h264Encoder.configure(video_format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            h264Encoder.start();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Converts one RGBA frame to YUV420 and blocks until VideoEncodeThread has room for it. For
     * example, a 640x480 frame needs 640*480*3/2 = 460800 bytes.
     */
    private void insertQueue(ByteBuffer rgbaBuffer) {
        try {
            byte[] frame = new byte[width * height * 3 / 2];
            transcodeFrame(frame, rgbaBuffer, width, height);
            mQueue.put(frame);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // converts packed ARGB pixels to NV12-ordered YUV420 semi-planar
    private void rgbaToYuv420sp(byte[] yuv420sp, int[] argb, int frameWidth, int frameHeight) {
        // The Y plane fills the first width*height bytes, and interleaved U,V pairs start right
        // after it.
        int uvIndex = frameWidth * frameHeight;
        int yIndex = 0;
        int index = 0;
        for (int row = 0; row < frameHeight; row++) {
            for (int column = 0; column < frameWidth; column++) {
                int alpha = (argb[index] & 0xff000000) >> 24;
                int red = (argb[index] & 0xff0000) >> 16;
                int green = (argb[index] & 0xff00) >> 8;
                int blue = (argb[index] & 0xff) >> 0;

                // Integer BT.601 studio-range conversion. A white pixel (255,255,255) gives y =
                // ((56100+128)>>8)+16 = 235, and u = v = 128. Black gives y = 16.
                int y = ((red * 66 + green * 129 + blue * 25 + 128) >> 8) + 16;
                int u = ((red * -38 - green * 74 + blue * 112 + 128) >> 8) + 128;
                int v = ((red * 112 - green * 94 - blue * 18 + 128) >> 8) + 128;

                if (y < 0) {
                    y = 0;
                } else if (y > 255) {
                    y = 255;
                }
                yuv420sp[yIndex++] = (byte) y;

                // One chroma pair is written per 2x2 block, from the pixel at an even row and even
                // index, which gives the quarter-size chroma plane.
                if (row % 2 == 0 && index % 2 == 0) {
                    yuv420sp[uvIndex++] = (byte) (u < 0 ? 0 : u > 255 ? 255 : u);
                    yuv420sp[uvIndex++] = (byte) (v < 0 ? 0 : v > 255 ? 255 : v);
                }
                index++;
            }
        }
    }

    /**
     * Reads the buffer as 32-bit ints in the buffer's byte order, then swaps two channels before
     * the YUV step. The buffer must hold at least width*height ints.
     */
    private void transcodeFrame(byte[] yuv, ByteBuffer rgbaBuffer, int frameWidth, int frameHeight) {
        int[] pixels = new int[frameWidth * frameHeight];
        rgbaBuffer.asIntBuffer().get(pixels);
        Log.i(TAG, "rgba array size = " + pixels.length);
        // swap the red and blue channels
        for (int i = 0; i < frameWidth * frameHeight; i++) {
            // Keeps bytes 1 and 3 and swaps bytes 0 and 2. For example, 0xAABBCCDD becomes
            // 0xAADDCCBB.
            pixels[i] = pixels[i] & 0xff00ff00 | (pixels[i] & 0xff) << 16 | (pixels[i] & 0xff0000) >> 16;
        }
        rgbaToYuv420sp(yuv, pixels, frameWidth, frameHeight);
        Log.i(TAG, "yuv array size = " + yuv.length);
    }

    private void startAudioThread(){

        mAudioThread = new AudioThread();
        mAudioThread.start();
    }

    /**
     * Returns the current time in microseconds, never lower than the previous value. If
     * prevOutputPTSUs is 5000 and the clock reads 4990, 5000 is returned again.
     */
    private long getPTSUs() {
        long result = System.nanoTime() / 1000L;

        if (result < prevOutputPTSUs) {
            result += (prevOutputPTSUs - result);
        }

        prevOutputPTSUs = result;

        return result;
    }


    /**
     * Starts the FLV muxer for uri and registers its tracks. It returns false if no frame has set
     * the size yet, if a session is already live, or if the muxer fails to start.
     */
    protected synchronized boolean _startLive(String uri){
        Log.i(TAG, "--> startLive");
        if (width == 0) {
            return false;
        }

        if (mOnLive)
            return false;

        try {
            audioFlvTrack = -1;
            videoFlvTrack = -1;

            // The track ids are reset first, so a failed start leaves both at -1 and nothing is
            // written to FLV.
            flvMuxer.start(uri);
            Log.d(TAG, "URL: " + uri + " width = " + this.width + " height = " + this.height);
            flvMuxer.setVideoResolution(this.width, this.height);

            // The video track uses mVideoFormat from init, which holds only the MIME type and
            // size.
            videoFlvTrack = flvMuxer.addTrack(mVideoFormat);
            if (mAudioEncoder != null) {
                audioFlvTrack = flvMuxer.addTrack(mAudioEncoder.getOutputFormat());
            }
        } catch (IOException e) {
            Log.e(TAG, "start FLV muxer failed.");
            e.printStackTrace();
            return false;
        }

        // Live is set before the status is reset, so the next frame goes through the keyframe
        // filter in onNewFrame.
        mOnLive = true;
        rtmpConnectStatus = RtmpConnectStatus.INIT;

        // The audio thread runs only when audio setup produced a buffer size.
        if (audioBufferSize > 0){
            startAudioThread();
        }

        Log.i(TAG, "<-- startLive");
        return true;
    }



    private void startVideoEncodeThread() {
        mVideoThread = new VideoEncodeThread();
        mVideoThread.start();
    }

    /**
     * Logs video and audio rates over windows of about 100 video frames. The first frame stamps
     * the start time, and the counters are reset so the next frame opens a new window.
     */
    private void calcFps(){
        if (videoFrameCount == 1){
            lastTimeMillis = System.nanoTime() / 1000000;
        } else if (videoFrameCount >= 100){
            long tempTime = System.nanoTime() / 1000000;
            long frameRate = tempTime - lastTimeMillis;
            // For example, 100 frames in 4000 ms gives 100 * 1000.0 / 4000 = 25 fps.
            double videoFps = videoFrameCount * 1000.0 / frameRate;
            double audioFps = audioFrameCount * 1000.0 / frameRate;
            Log.i(TAG, "video fps: " + videoFps + "   audio fps: " + audioFps);
            videoFrameCount = 0;
            audioFrameCount = 0;
        }
    }

    /**
     * Only stores the URL and always returns true; the actual start happens on the next
     * onNewFrame, once the frame size is known.
     */
    @Override
    public boolean startLive(String uri) {
        mRtmpUrl = uri;
        return true;
    }

    @Override
    public void setStabilizedEnabled(boolean enabled) {
    }

    /**
     * Tears down one live session in order: clear the live flag, drop the FLV tracks, finish the
     * MP4, wake and join the worker threads, reset the audio delay queue, then stop the FLV muxer.
     */
    @Override
    public synchronized void stopLive() {
        Log.i(TAG, "--> stopLive");

        if(!mOnLive) {
            Log.i(TAG, "<-- stopLive");
            return;
        }

        // Clearing this first is what makes AudioThread leave its read loop, so the join below can
        // return.
        mOnLive = false;

        videoFlvTrack = -1;
        audioFlvTrack = -1;

        // The file is finished under mediaMuxerSync, so no writeSampleData runs against a muxer
        // that is stopping.
        if(mMediaMuxer != null) {
            synchronized (mediaMuxerSync) {
                mAudioTrackIndex = -1;
                mVideoTrackIndex = -1;
                mRecording = false;
                mMediaMuxer.stop();
                mMediaMuxer.release();
                mMediaMuxer = null;
            }
        }

        if (mVideoThread != null) {
            try {
                Log.i(TAG, "--> mVideoThread join");
                // The sentinel is put into the frame queue so a VideoEncodeThread blocked in take
                // wakes up.
                mQueue.put(stop_sig);
                mVideoThread.join();
                Log.i(TAG, "<-- mVideoThread join");
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                mVideoThread = null;
            }
        }

        if (mAudioThread != null) {
            try {
                Log.i(TAG, "--> mAudioThread join");
                mAudioThread.join();
                Log.i(TAG, "<-- mAudioThread join");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mAudioThread = null;
            }
        }

        // Resetting the depth lets the next session measure a new audio delay at its first video
        // send.
        audioDataQueue.clear();
        audioQueueSize = 0;

        Log.i(TAG, "flvMuxer stop");
        flvMuxer.stop();
        Log.i(TAG, "<-- stopLive");
    }

    /**
     * Stops and releases the encoders and frees the recorder. Each one is nulled so a second call
     * does nothing.
     */
    @Override
    public void close() {

        if (h264Encoder != null) {
            h264Encoder.stop();
            h264Encoder.release();
            h264Encoder = null;
        }

        if (audioRecorder != null) {
            audioRecorder.release();
            audioRecorder = null;
        }

        if (mAudioEncoder != null) {
            mAudioEncoder.stop();
            mAudioEncoder.release();
            mAudioEncoder = null;
        }
    }

    /**
     * Reads the NAL unit type after a 4-byte or 3-byte Annex-B start code, and returns 0 when
     * neither start code is present. The array needs at least 5 bytes. For example, 00 00 00 01 67
     * gives 0x67 & 0x1F = 7 (SPS), and 0x65 gives 5 (IDR).
     */
    protected int getNaluType(byte[] nalu) {
        int ret = 0;

        if (nalu[0]==0&&nalu[1]==0&&nalu[2]==0&&1==nalu[3]) {
            ret = nalu[4] & 0x1F;
        } else if (nalu[0]==0&&nalu[1]==0&&1==nalu[2]) {
            ret = nalu[3] & 0x1F;
        }

        return ret;
    }

    /**
     * Runs once, from the first frame. It fixes the dimensions used by the FLV video track and by
     * the YUV buffers, then sets up audio capture.
     */
    protected void init(int width, int height){
        Log.i(TAG, "init " + width + "*" + height);
        this.width = width;
        this.height = height;
        this.mVideoFormat = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, width, height);
        this.mVideoFormat.setString("KEY_MIME", VIDEO_MIME_TYPE);

        initAudioRecorderAndAudioEncoder();

    }

    /**
     * Entry point for each encoded frame. It limits the buffer to mH264Length, and before the
     * connection is up it forwards only frames whose first unit is SPS or IDR. Frames must hold at
     * least 5 bytes.
     */
    @Override
    public void onNewFrame(LiveData data) {
        if (this.width == 0) {
            init(data.mWidth, data.mHeight);
        }

        // The pending URL is used once; a failed _startLive leaves mOnLive false and later frames
        // are dropped.
        if (mRtmpUrl != null) {
            _startLive(mRtmpUrl);
            mRtmpUrl = null;
        }

        if(!mOnLive)
            return;

        data.mH264.rewind();
        data.mH264.limit(data.mH264Length);

        // Reading the 5-byte header moves the position, so the buffer is rewound and limited again
        // before it is sent.
        if (rtmpConnectStatus != RtmpConnectStatus.CONNECTED) {
            byte[] nalu = new byte[5];
            data.mH264.get(nalu, 0, nalu.length);
            int nalu_type = getNaluType(nalu);
            if (nalu_type == 7 || nalu_type == 5) {
                Log.i(TAG, "insert first I frame");
                data.mH264.rewind();
                data.mH264.limit(data.mH264Length);
                send(data.mH264, data.mH264Length);
            }
        } else {
            send(data.mH264, data.mH264Length);
        }
    }

    /**
     * Writes one encoded video buffer to the MP4, when recording, and to the FLV muxer. This
     * overload builds its own BufferInfo.
     */
    @Override
    public void send(ByteBuffer mH264, int mH264Length) {

        if (mH264 == null || mH264Length <= 0) {
            Log.d(TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
            return;
        }


        if(!mOnLive){
            return;
        }

        // The first video send fixes the audio delay depth at however many packets are queued. If
        // the queue is empty, the check repeats on later sends.
        if (audioQueueSize == 0) {
            audioQueueSize = audioDataQueue.size();
            Log.i(TAG, "audioDataQueue size = " + audioDataQueue.size());
        }

        MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
        videoBufferInfo.size = mH264Length;
        // Every buffer is flagged as a key frame and gets a fresh monotonic timestamp, no matter
        // what it contains.
        videoBufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
        videoBufferInfo.presentationTimeUs = getPTSUs();

        if(mMediaMuxer != null) {
            // MP4 writing waits for the first SPS or IDR unit seen while recording.
            if(!mRecordingIgot) {
                byte[] nalu = new byte[5];
                mH264.get(nalu, 0, nalu.length);
                int nalu_type = getNaluType(nalu);
                if ((nalu_type == 7 || nalu_type == 5) && mRecording) {
                    mRecordingIgot = true;
                }
            }

            if(mRecording && mRecordingIgot) {
                writeSampleData(mVideoTrackIndex, mH264, videoBufferInfo);
            }
            // Restores the position after the 5-byte peek and the MP4 write, so the FLV muxer
            // reads the frame from its start.
            mH264.rewind();
        }


        // A videoFlvTrack of -1 is still passed through here; what happens then depends on
        // SrsFlvMuxer.
        flvMuxer.writeSampleData(videoFlvTrack, mH264, videoBufferInfo);
    }

    /**
     * Same path as the overload above, but keeps the caller's BufferInfo flags and timestamp for
     * the FLV write.
     */
    @Override
    public void send(ByteBuffer mH264, int mH264Length, MediaCodec.BufferInfo videoBufferInfo) {

        if (mH264 == null || mH264Length <= 0) {
            Log.d(TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
            return;
        }

        if(!mOnLive){
            return;
        }

        if (audioQueueSize == 0) {
            audioQueueSize = audioDataQueue.size();
            Log.i(TAG, "audioDataQueue size = " + audioDataQueue.size());
        }

        if(mMediaMuxer != null) {
            if(!mRecordingIgot) {
                byte[] nalu = new byte[5];
                mH264.get(nalu, 0, nalu.length);
                int nalu_type = getNaluType(nalu);
                if ((nalu_type == 7 || nalu_type == 5) && mRecording) {
                    mRecordingIgot = true;
                }
            }

            if(mRecording && mRecordingIgot) {
                writeSampleData(mVideoTrackIndex, mH264, videoBufferInfo);
            }
            mH264.rewind();
        }


        flvMuxer.writeSampleData(videoFlvTrack, mH264, videoBufferInfo);
    }

    /**
     * Captures microphone PCM while live and pushes each read through encodeAudio and
     * drainAudioEncoder on this thread.
     */
    private class AudioThread extends Thread {
        @Override
        public void run() {

            Log.i(TAG, "==>AudioThread");

            try {
                if(mAudioEncoder != null) {
                    byte[] buffer = new byte[audioBufferSize];

                    //output silence
                    for (int temp = 0; temp < audioBufferSize; temp++){
                        buffer[temp] = 0;
                    }
                    audioRecorder.startRecording();
                    // Each read blocks for up to audioBufferSize bytes; reads of 0 or less are
                    // skipped.
                    while (mOnLive) {
                        int size = audioRecorder.read(buffer, 0, audioBufferSize);
                        if(size > 0) {
                            // The timestamp is taken after the read returns, so it marks when the
                            // samples became available.
                            encodeAudio(buffer, size, getPTSUs());
                            drainAudioEncoder();
                        }
                    }
                    if (audioRecorder != null) {
                        audioRecorder.stop();
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }

            Log.i(TAG, "<== AudioThread");
        }



    }


    /**
     * Writes to the MP4 only while recording has passed its first keyframe. It holds both this
     * object's lock and mediaMuxerSync, and restamps the sample with getPTSUs so timestamps across
     * the two tracks never go backwards.
     */
    private synchronized void writeSampleData(final int trackIndex, final ByteBuffer byteBuf, final MediaCodec.BufferInfo bufferInfo) {
        if ((mRecording) && (mRecordingIgot)) {
            synchronized (mediaMuxerSync) {
                if (mMediaMuxer != null) {
                    bufferInfo.presentationTimeUs = getPTSUs();
                    mMediaMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
                    prevOutputPTSUs = bufferInfo.presentationTimeUs;

                }
            }
        }
    }

    private final Object mSync = new Object();
    /**
     * Sentinel array; the frame check in VideoEncodeThread compares by identity, so only this
     * exact array is treated as the sentinel.
     */
    private final byte[] stop_sig = {0, 0, 0, 0};

    /**
     * Takes raw YUV frames from mQueue, encodes them one at a time, and sends every output unit
     * through send(ByteBuffer, int).
     */
    private class VideoEncodeThread extends Thread {
        public boolean running = true;

        public VideoEncodeThread() { super(); }

        @Override
        public void run() {

            while (running){
                try {
                    byte[] frame = mQueue.take();
                    Log.i(TAG, "VideoEncodeThread: queue size = " + mQueue.size());

                    // Array equals is reference equality, so real frames never match even if they
                    // start with four zero bytes.
                    if (!frame.equals(stop_sig)) {

                        ByteBuffer[] inputBuffers = h264Encoder.getInputBuffers();
                        ByteBuffer[] outputBuffers = h264Encoder.getOutputBuffers();
                        int inputBufferIndex = h264Encoder.dequeueInputBuffer(-1);
                        Log.i(TAG, "inputBufferIndex = " + inputBufferIndex);

                        if (inputBufferIndex >= 0) {
                            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                            Log.i(TAG, "input frame size = " + inputBuffer.capacity());
                            inputBuffer.clear();
                            inputBuffer.put(frame);
                            // The input timestamp is 0; send assigns the real timestamp to each
                            // output buffer.
                            h264Encoder.queueInputBuffer(inputBufferIndex, 0, frame.length, 0, 0);
                        }

                        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                        // Blocks until the encoder produces output, so each loop pass waits for
                        // the result of the frame it queued.
                        int outputBufferIndex = h264Encoder.dequeueOutputBuffer(bufferInfo, -1);
                        Log.i(TAG, "out bufferInfo.size = " + bufferInfo.size);

                        do {
                            if (outputBufferIndex >= 0) {
                                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];

                                // The output is copied into its own array, so the codec buffer can
                                // be released before the FLV muxer uses the data.
                                byte[] frameRet = new byte[bufferInfo.size];

                                outputBuffer.get(frameRet);
                                ByteBuffer b = ByteBuffer.wrap(frameRet);
                                b.rewind();

                                Log.i(TAG, "VideoEncodeThread: encode out size = " + b.capacity());

                                b.rewind();
                                send(b, b.capacity());

                                h264Encoder.releaseOutputBuffer(outputBufferIndex, false);
                                // Later outputs are polled without waiting, and a negative status
                                // ends the inner loop.
                                outputBufferIndex = h264Encoder.dequeueOutputBuffer(bufferInfo, 0);
                            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                // Older API: the cached output buffer array must be refreshed when
                                // the codec reports that it changed.
                                outputBuffers = h264Encoder.getOutputBuffers();
                            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                MediaFormat outputFormat = h264Encoder.getOutputFormat();
                            }
                        } while (outputBufferIndex >= 0);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }


    /**
     * Fixed codec-specific data used as csd-0 for MP4 recording in startRecording; pps below
     * supplies csd-1.
     */
    private final byte[] sps = {
            0x00, 0x00, 0x00, 0x01, 0x67, 0x4d, 0x00, 0x28,
            (byte) 0xbb, 0x40, 0x3c, 0x01, (byte) 0xe2, 0x20
    };

    private final byte[] pps = {
            0x00, 0x00, 0x00, 0x01, 0x68, (byte) 0xee, 0x38, (byte) 0x80
    };

    /**
     * H.264 MIME type shared by the encoder, the MP4 track and mVideoFormat.
     */
    protected final static String VIDEO_MIME_TYPE = "video/avc";
    private static final String savePath ="/sdcard/record.mp4";
    private MediaFormat mVideoFormat;
    private int mVideoTrackIndex = -1;
    private int mAudioTrackIndex = -1;
}
