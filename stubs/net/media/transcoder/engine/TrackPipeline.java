// Stand-in for android-transcoder's TrackTranscoder contract: one track's setup, steps and end.
package net.media.transcoder.engine;

import android.media.MediaFormat;

public interface TrackPipeline {
    void setup();

    MediaFormat getDeterminedFormat();

    boolean stepPipeline();

    long getWrittenPresentationTimeUs();

    boolean isFinished();

    void release();
}
