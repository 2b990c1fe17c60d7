package com.taltario.pi.solo.camera.browser.browse.aftershot;

import java.io.File;

/**
 * A playback view that can record what it shows (aftershot) into an mp4 file.
 */
public interface RecordingHost {

    /** Starts recording the rendered view, and the mic unless muted, into outputFile. */
    void startRecording2(File outputFile) throws Exception;

    void setAudioMuted(boolean muted);

    /** Stops the recording and reports the file to the RecordingListener. */
    void disableControls();
}
