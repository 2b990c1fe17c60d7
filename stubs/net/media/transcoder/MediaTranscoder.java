// Stand-in for the transcoder's MediaTranscoder, over Android's MediaExtractor and MediaMuxer; no GL re-projection here.
package net.media.transcoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import com.taltario.ive.format.OutputFormat;

import net.media.transcoder.engine.InvalidOutputFormatException;
import net.media.transcoder.format.VideoFormatPresets;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;

/**
 * Writes the input's video and audio tracks into an MP4 on a worker thread, telling the listener
 * (on the main thread) the progress by presentation time, then completion, cancel or failure.
 * The samples are copied as they are: re-projecting the frames needs the GL renderer.
 */
public class MediaTranscoder {

    /** Progress runs from 0 to 1. */
    public interface Listener {
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean canceled;
    private Thread worker;

    /** A new transcoder. */
    public static MediaTranscoder getInstance() {
        return new MediaTranscoder();
    }

    /**
     * The strategy and outputFormat arguments are ignored, so each track keeps the input's codec,
     * size and bitrate; the library instead decodes the video and re-encodes it to the format the
     * strategy chooses.
     */
    public void transcodeVideo(FileDescriptor in, String outPath, VideoFormatPresets strategy, OutputFormat outputFormat, Listener listener) {
        canceled = false;
        worker = new Thread(() -> {
            MediaExtractor extractor = new MediaExtractor();
            MediaMuxer muxer = null;
            try {
                extractor.setDataSource(in);
                muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                int[] tracks = new int[extractor.getTrackCount()];
                long duration = 0;
                boolean video = false;
                for (int i = 0; i < tracks.length; i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    video |= mime != null && mime.startsWith("video/");
                    if (format.containsKey(MediaFormat.KEY_DURATION))
                        duration = Math.max(duration, format.getLong(MediaFormat.KEY_DURATION));
                    extractor.selectTrack(i);
                    tracks[i] = muxer.addTrack(format);
                }
                if (!video)
                    throw new InvalidOutputFormatException("No video track to transcode");
                muxer.start();
                ByteBuffer sample = ByteBuffer.allocate(4 * 1024 * 1024);
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                main.post(() -> listener.onTranscodeProgress(0.0));
                while (!canceled) {
                    int size = extractor.readSampleData(sample, 0);
                    if (size < 0)
                        break;
                    info.set(0, size, extractor.getSampleTime(), extractor.getSampleFlags());
                    muxer.writeSampleData(tracks[extractor.getSampleTrackIndex()], sample, info);
                    if (duration > 0) {
                        double progress = Math.min(1.0, (double) info.presentationTimeUs / duration);
                        main.post(() -> listener.onTranscodeProgress(progress));
                    }
                    extractor.advance();
                }
                muxer.stop();
                if (canceled)
                    main.post(listener::onTranscodeCanceled);
                else
                    main.post(listener::onTranscodeCompleted);
            } catch (Exception e) {
                main.post(() -> listener.onTranscodeFailed(e));
            } finally {
                extractor.release();
                if (muxer != null) {
                    try {
                        muxer.release();
                    } catch (Exception ignored) {
                        // not started
                    }
                }
            }
        }, "MediaTranscoder");
        worker.start();
    }

    public void cancel() {
        canceled = true;
    }
}
