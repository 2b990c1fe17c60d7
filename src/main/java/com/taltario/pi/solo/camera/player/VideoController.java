/*
 * Playback controls and listener registration shared by the video players; going by the seekTo(int
 * msec) implementations, times are in milliseconds.
 */
package com.taltario.pi.solo.camera.player;

public interface VideoController {
    void addVideoControllerListener(VideoControllerListener listener);

    int getCurrentPosition();

    int getDuration();

    boolean isSoftwareDecoder();

    void pause();

    void play();

    void removeVideoControllerListener(VideoControllerListener listener);

    void seekTo(int i);

    void setVolume(float left, float right);

    void stop();

}
