/*
 * Callbacks a video player sends to its listeners: ready to play, completion, an unreadable file,
 * and playback errors classified by PlaybackError.
 */
package com.taltario.pi.solo.camera.player;

public interface VideoControllerListener {
    void onBrokenFileFound(String path);

    void onCompletion();

    void onPlaybackError(PlaybackError error, String message);

    void onReadyToPlay();

    enum PlaybackError {
        PLAYBACK_ERROR_UNSUPPORTED,
        PLAYBACK_ERROR_MALFORMED,
        PLAYBACK_ERROR_UNKNOWN
    }
}
