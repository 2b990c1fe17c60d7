package com.taltario.pi.solo.camera.util;

import android.net.Uri;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.googlecode.mp4parser.c.i_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Cuts a span out of an MP4 without re-encoding (mp4parser): the copy starts at the key frame at or
 * before the start time and ends at the end time.
 */
public class VideoTrimmer {
    private static final VideoTrimmer INSTANCE = new VideoTrimmer();

    public interface TrimCallback {
        void onVideoTrimmed(Uri outputUri);
    }

    public static VideoTrimmer getInstance() {
        return INSTANCE;
    }

    /**
     * Writes the span from startMs to endMs of src as a new MP4 in dstDir and hands its Uri to the
     * callback on the calling thread.
     */
    public static void trimVideo(File src, String dstDir, int startMs, int endMs, TrimCallback callback) throws IOException {
        File dst = new File(dstDir, "trimmed_" + System.currentTimeMillis() + ".mp4");
        Movie movie = MovieCreator.build(src.getPath());
        List<Track> tracks = movie.getTracks();
        double start = startMs / 1000.0;
        for (Track track : tracks) {
            if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                start = syncTimeAtOrBefore(track, start);
            }
        }
        Movie trimmed = new Movie();
        trimmed.setMatrix(movie.getMatrix());
        for (Track track : tracks) {
            long scale = track.getTrackMetaData().getTimescale();
            long[] durations = track.getSampleDurations();
            long time = 0;
            int from = 0;
            int to = 0;
            for (int i = 0; i < durations.length; i++) {
                if (time <= start * scale) {
                    from = i;
                }
                if (time < endMs / 1000.0 * scale) {
                    to = i + 1;
                }
                time += durations[i];
            }
            trimmed.addTrack(new CroppedTrack(track, from, Math.max(from, to)));
        }
        Container out = new DefaultMp4Builder().build(trimmed);
        try (FileOutputStream fos = new FileOutputStream(dst)) {
            out.writeContainer(fos.getChannel());
        } finally {
            for (Track track : tracks) {
                track.close();
            }
        }
        callback.onVideoTrimmed(Uri.fromFile(dst));
    }

    /** Time in seconds of the last key frame of the track that starts at or before the given time. */
    private static double syncTimeAtOrBefore(Track track, double seconds) {
        long scale = track.getTrackMetaData().getTimescale();
        long[] syncSamples = track.getSyncSamples();
        long[] syncTimes = new long[0];
        long time = 0;
        long[] durations = track.getSampleDurations();
        for (int i = 0; i < durations.length; i++) {
            // Sync sample numbers count from 1.
            if (Arrays.binarySearch(syncSamples, i + 1) >= 0) {
                syncTimes = i_2.a(syncTimes, time);
            }
            time += durations[i];
        }
        double result = 0;
        for (long syncTime : syncTimes) {
            if ((double) syncTime / scale <= seconds) {
                result = (double) syncTime / scale;
            }
        }
        return result;
    }
}
