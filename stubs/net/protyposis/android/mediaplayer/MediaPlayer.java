// Stand-in for MediaPlayer-Extended's MediaPlayer (under the scrambled names the app calls), handing on to android.media.MediaPlayer.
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

    /** isSoftwareDecoder: the platform player decodes in hardware. */
    public boolean a() {
        return false;
    }

    /** reset */
    public void j() {
        player.reset();
    }

    /** prepareAsync */
    public void b() {
        player.prepareAsync();
    }

    /** start */
    public void c() {
        player.start();
    }

    /** pause */
    public void d() {
        player.pause();
    }

    /** isPlaying */
    public boolean g() {
        return player.isPlaying();
    }

    /** release */
    public void h() {
        player.release();
    }

    /** seekTo, in milliseconds */
    public void a(int msec) {
        player.seekTo(msec);
    }

    /** getDuration, in milliseconds */
    public int k() {
        return player.getDuration();
    }

    /** getCurrentPosition, in milliseconds */
    public int l() {
        return player.getCurrentPosition();
    }

    /** getVideoWidth */
    public int n() {
        return player.getVideoWidth();
    }

    /** getVideoHeight */
    public int o() {
        return player.getVideoHeight();
    }
}
