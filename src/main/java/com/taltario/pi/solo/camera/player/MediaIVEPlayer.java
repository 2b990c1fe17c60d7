/*
 * Plays one content URI with the platform MediaPlayer onto a SurfaceTexture given by the caller.
 * setSurface, onResume, onPause and onDestroy post their work to a Handler, so player creation,
 * stop, restart and release run one after another on that Handler's thread, in the order they were
 * posted. The direct controls (play, pause, seekTo, setVolume, the getters) act on mMediaPlayer at
 * once on the calling thread. mStopped records a stop, so the next start prepares the player again
 * before starting it. Registered listeners hear onReadyToPlay after the first start and
 * onCompletion when playback ends.
 */
package com.taltario.pi.solo.camera.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Surface;

import com.google.common.collect.Lists;
import com.taltario.ive.view.IVEPlayer;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class MediaIVEPlayer implements MediaPlayer.OnErrorListener, IVEPlayer, VideoController {

    public static final String TAG = MediaIVEPlayer.class.getName();
    private MediaPlayer mMediaPlayer = null;
    /**
     * Set by the stop task and cleared on each start; a MediaPlayer that has been stopped must be
     * prepared again before start() will work.
     */
    private boolean mStopped = false;
    private SurfaceTexture mSurfaceTexture = null;
    private Context mContext = null;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so that
     * thread must have a Looper, and every posted task runs there.
     */
    private Handler mHandler = new Handler();
    private String mPath = null;
    /**
     * Cached video size; stays null until both video dimensions are non-zero.
     */
    private IVEPlayer.FrameData mFrameData = null;
    /**
     * Listeners are called in the order they were added; a listener added twice is called twice.
     */
    private List<VideoControllerListener> listeners = Lists.newArrayList();

    /**
     * Only stores the arguments; no player exists until setSurface posts the first start.
     */
    public MediaIVEPlayer(Context context, String path) throws IOException {
        mContext = context;
        mPath = path;
    }

    /**
     * Posted like the other tasks, so it runs after any start or stop posted before it. Clearing
     * the field lets a later start build a fresh player.
     */
    private void destroyPlayer() {
        Log.d(TAG, "destroyPlayer");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                    mMediaPlayer.reset();
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
            }
        });
    }

    /**
     * The stop task runs first and sets mStopped, so the start task that follows takes the
     * existing-player branch and calls prepare() before start().
     */
    private void restartPlayer() {
        Log.d(TAG, "restartPlayer");
        stopPlayer();
        startPlayer();
    }

    private void startPlayer() {
        Log.d(TAG, "startPlayer");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Does nothing until setSurface has supplied a texture. Once a player exists, a
                // later call prepares it again if it was stopped and calls start() on it.
                if (mSurfaceTexture != null) {
                    if (mMediaPlayer == null) {
                        try {
                            mMediaPlayer = new MediaPlayer();
                            mStopped = false;
                            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    for (VideoControllerListener listener : listeners) {
                                        listener.onCompletion();
                                    }
                                }
                            });

                            Surface surface = new Surface(mSurfaceTexture);
                            try {
                                // mPath is parsed as a URI and opened read-only through the
                                // ContentResolver; the descriptor is closed in the finally block
                                // once setDataSource has returned.
                                ParcelFileDescriptor parcelFileDescriptor = mContext.getContentResolver().openFileDescriptor(Uri.parse(mPath), "r");
                                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                                try {
                                    mMediaPlayer.setDataSource(fileDescriptor);
                                } finally {
                                    parcelFileDescriptor.close();
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            mMediaPlayer.setSurface(surface);
                            mMediaPlayer.setScreenOnWhilePlaying(true);
                            surface.release();
                            // prepare() is synchronous, so it blocks the Handler's thread until
                            // the media is ready.
                            mMediaPlayer.prepare();
                            mMediaPlayer.setLooping(false);
                            mMediaPlayer.start();

                            // Listeners are told only after start() has returned.
                            for (VideoControllerListener listener : listeners) {
                                listener.onReadyToPlay();
                            }

                            // Width and height read 0 when the size is not known yet. For example,
                            // a 1920x1080 clip gives FrameData(null, 1920, 1080); with a 0 width,
                            // mFrameData stays null and getFrameData tries again later.
                            if (mMediaPlayer.getVideoWidth() != 0 && mMediaPlayer.getVideoHeight() != 0) {
                                mFrameData = new IVEPlayer.FrameData(null, mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
                            }
                        } catch (Exception e) {
                            // A setup failure is logged, the player is released and a stop is
                            // posted. mMediaPlayer is cleared, so a later startPlayer rebuilds it.
                            Log.e(TAG, "err" + e.getMessage());
                            e.printStackTrace();
                            mMediaPlayer.release();
                            mMediaPlayer = null;
                            // The stop is posted behind this task, so it runs only after the field
                            // has been cleared here.
                            stopPlayer();
                        }
                    } else {
                        try {
                            // Example: onPause posts a stop that sets mStopped; the later onResume
                            // lands here, prepares again and then starts.
                            if (mStopped) {
                                mMediaPlayer.prepare();
                            }
                            mMediaPlayer.start();
                            mStopped = false;
                        } catch (IOException e) {
                            Log.e(TAG, "err" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * mStopped changes only if a player exists when the task runs.
     */
    private void stopPlayer() {
        Log.d(TAG, "stopPlayer");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                    mStopped = true;
                }
            }
        });
    }

    @Override
    public void addVideoControllerListener(VideoControllerListener listener) {
        listeners.add(listener);
    }

    @Override
    public int getCurrentPosition() {
        // Reads the player directly, so it needs the start task to have built the player and no
        // destroy task to have run since.
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    public FrameData getFrameData() {
        // Fills the size on demand when the start task could not read it yet; once set, the cached
        // value is returned unchanged.
        if (mFrameData == null && mMediaPlayer != null && mMediaPlayer.getVideoWidth() != 0 && mMediaPlayer.getVideoHeight() != 0) {
            mFrameData = new IVEPlayer.FrameData(null, mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
        }

        return mFrameData;
    }

    @Override
    public boolean isSoftwareDecoder() {
        return false;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy:");
        destroyPlayer();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "onError:" + what);
        stopPlayer();
        return false;
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause:");
        stopPlayer();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume:");
        startPlayer();
    }

    @Override
    public void pause() {
        mMediaPlayer.pause();
    }

    @Override
    public void play() {
        mMediaPlayer.start();
    }

    @Override
    public void removeVideoControllerListener(VideoControllerListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void seekTo(int msec) {
        mMediaPlayer.seekTo(msec);
    }

    @Override
    public void setSurface(SurfaceTexture surface) {
        Log.d(TAG, "setSurface");
        mSurfaceTexture = surface;
        startPlayer();
    }

    @Override
    public void setVolume(float left, float right) {
        mMediaPlayer.setVolume(left, right);
    }

    @Override
    public void stop() {
        mMediaPlayer.stop();
    }
}
