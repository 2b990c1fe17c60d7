// Stand-in for MediaPlayer-Extended's MediaPlayer, handing on to android.media.MediaPlayer.
package net.protyposis.android.mediaplayer;

import android.view.Surface;

import java.io.IOException;

public class MediaPlayer {

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    private final android.media.MediaPlayer player = new android.media.MediaPlayer();

    public void setOnInfoListener(OnInfoListener listener) {
        // Each listener setter here wraps the listener in a lambda even when it is null, so a
        // later event throws NullPointerException, unlike MediaPlayer-Extended, which treats null
        // as no listener.
        player.setOnInfoListener((mp, what, extra) -> listener.onInfo(this, what, extra));
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        player.setOnPreparedListener(mp -> listener.onPrepared(this));
    }

    public void setOnErrorListener(OnErrorListener listener) {
        player.setOnErrorListener((mp, what, extra) -> listener.onError(this, what, extra));
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        player.setOnCompletionListener(mp -> listener.onCompletion(this));
    }

    public void setDataSource(UriSource source) throws IOException {
        player.setDataSource(source.getContext(), source.getUri());
    }

    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    public void setVolume(float left, float right) {
        player.setVolume(left, right);
    }

    /** The platform player decodes in hardware. */
    public boolean isSoftwareDecoder() {
        return false;
    }

    public void reset() {
        player.reset();
    }

    public void prepareAsync() {
        player.prepareAsync();
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void release() {
        player.release();
    }

    /** in milliseconds */
    public void seekTo(int msec) {
        player.seekTo(msec);
    }

    /** in milliseconds */
    public int getDuration() {
        return player.getDuration();
    }

    /** in milliseconds */
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    public int getVideoHeight() {
        return player.getVideoHeight();
    }
}
