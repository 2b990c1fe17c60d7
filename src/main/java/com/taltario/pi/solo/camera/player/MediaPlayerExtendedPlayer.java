package com.taltario.pi.solo.camera.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.taltario.ive.view.IVEPlayer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Completable;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.protyposis.android.mediaplayer.MediaPlayer;
import net.protyposis.android.mediaplayer.UriSource;

/**
 * Player backed by the MediaPlayer of the MediaPlayerExtended library
 */
public class MediaPlayerExtendedPlayer implements IVEPlayer, VideoController {

    private static final String TAG = MediaPlayerExtendedPlayer.class.getSimpleName();

    // Final surface to be released at DESTROY event
    private Surface mFinalSurface;
    private MediaPlayer mMediaPlayer;

    private FrameData mFrameData = null;
    private Handler mHandler = new Handler();

    /**
     * A listener added twice is stored and notified once. Notification order is not fixed.
     */
    private Set<VideoControllerListener> listeners = new HashSet<>();

    /**
     * Only logs the event. Codes 3, 700, 701 and 702 get a name, and any other code logs with an
     * empty name. Returning false leaves the event unhandled.
     */
    private MediaPlayer.OnInfoListener mOnInfoListener = (mp, what, extra) -> {
        String msgStr = "";
        switch (what) {
            case 3:
                msgStr = "MEDIA_INFO_VIDEO_RENDERING_START";
                break;
            case 701:
                msgStr = "MEDIA_INFO_BUFFERING_START";
                break;
            case 702:
                msgStr = "MEDIA_INFO_BUFFERING_END";
                break;
            case 700:
                msgStr = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
                break;
            default:
                break;
        }

        Log.v(TAG, "onInfo " + msgStr + " extra =" + extra);

        return false;
    };


    /**
     * Internal listener for media player complete event
     */
    private MediaPlayer.OnCompletionListener mOnCompletionListener = mp -> {
        for (VideoControllerListener listener : listeners) {
            listener.onCompletion();
        }
    };

    private MediaPlayer.OnPreparedListener mOnPreparedListener = mp -> {
        for (VideoControllerListener listener : listeners) {
            listener.onReadyToPlay();
        }
    };

    /**
     * Only -1010 and -1007 map to a specific PlaybackError, and the other listed codes report
     * UNKNOWN. An unlisted code notifies no listener and is only logged.
     */
    private MediaPlayer.OnErrorListener mOnErrorListener = (mp, what, extra) -> {
        String msgStr = "";
        switch (what) {
            case -1010:
                msgStr = "MEDIA_ERROR_UNSUPPORTED";
                sendErrorMessage(VideoControllerListener.PlaybackError.PLAYBACK_ERROR_UNSUPPORTED, "");
                break;
            case 1:
                msgStr = "MEDIA_ERROR_UNKNOWN";
                sendErrorMessage(VideoControllerListener.PlaybackError.PLAYBACK_ERROR_UNKNOWN, "");
                break;
            case 100:
                msgStr = "MEDIA_ERROR_SERVER_DIED";
                sendErrorMessage(VideoControllerListener.PlaybackError.PLAYBACK_ERROR_UNKNOWN, "");
                break;
            case -1007:
                msgStr = "MEDIA_ERROR_MALFORMED";
                sendErrorMessage(VideoControllerListener.PlaybackError.PLAYBACK_ERROR_MALFORMED, "");
                break;
            case -1004:
                msgStr = "MEDIA_ERROR_IO";
                sendErrorMessage(VideoControllerListener.PlaybackError.PLAYBACK_ERROR_UNKNOWN, "");
                break;
            case -110:
                msgStr = "MEDIA_ERROR_TIMED_OUT";
                sendErrorMessage(VideoControllerListener.PlaybackError.PLAYBACK_ERROR_UNKNOWN, "");
                break;
            case 200:
                msgStr = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
                sendErrorMessage(VideoControllerListener.PlaybackError.PLAYBACK_ERROR_UNKNOWN, "");
                break;
        }

        Log.v(TAG, "onError " + msgStr + " extra =" + extra);

        // report the error as handled
        return true;
    };


    private Context mContext;
    private String mPath;

    public MediaPlayerExtendedPlayer(Context context, String path) {
        // Java assertions run only when enabled, so these checks are not enforced by default. A
        // length is never below 0, so only a null path fails here.
        assert context != null;
        assert !(path == null || path.length() < 0);
        mContext = context;
        mPath = path;
    }

    /**
     * The player is built inside the deferred task, so mMediaPlayer stays null until that task
     * runs. Every accessor below checks for null because of this. The surface is attached only if
     * mFinalSurface is already set when the task runs. A player left by an earlier task is
     * released first.
     */
    private void initPlayer() {
        Completable.complete().observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
            try {
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                }
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setOnInfoListener(mOnInfoListener);
                mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
                mMediaPlayer.setOnErrorListener(mOnErrorListener);
                mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(new UriSource(mContext, Uri.parse(mPath)));

                if (mFinalSurface != null) {
                    mMediaPlayer.setSurface(mFinalSurface);
                }

                mMediaPlayer.prepareAsync();
            } catch (IOException e) {
                // An IOException during setup is treated as a broken file, and listeners get the
                // path. Any other exception is reported to listeners as an unknown playback error.
                Log.d(TAG, "invalidate file found, might be broken : " + mPath, e);
                for (VideoControllerListener listener : listeners) {
                    listener.onBrokenFileFound(mPath);
                }
            } catch (Exception e) {
                Log.e(TAG, "initPlayer: ", e);
                sendErrorMessage(VideoControllerListener.PlaybackError.PLAYBACK_ERROR_UNKNOWN, "");
            }
        });
    }

    private void sendErrorMessage(VideoControllerListener.PlaybackError error, String message) {
        for (VideoControllerListener listener : listeners) {
            listener.onPlaybackError(error, message);
        }
    }

    @Override
    public void addVideoControllerListener(VideoControllerListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns 0 while no player exists or if reading the position throws.
     */
    @Override
    public int getCurrentPosition() {
        try {
            if (mMediaPlayer != null) {
                return mMediaPlayer.getCurrentPosition();
            }
        } catch (Exception e) {
            Log.e(TAG, "getCurrentPosition: ", e);
        }
        return 0;
    }

    @Override
    public int getDuration() {
        return mMediaPlayer != null ? mMediaPlayer.getDuration() : 0;
    }

    @Override
    public FrameData getFrameData() {
        // The result is cached after the first success. Until both dimensions are non-zero, this
        // keeps returning null and logs.
        if (mFrameData == null) {
            if (mMediaPlayer != null && mMediaPlayer.getVideoWidth() != 0 && mMediaPlayer.getVideoHeight() != 0) {
                mFrameData = new IVEPlayer.FrameData(null, mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
            } else {
                Log.d(TAG, "getFrameData: unable to get video width or height");
            }
        }
        return mFrameData;
    }

    @Override
    public boolean isSoftwareDecoder() {
        return ((null != mMediaPlayer) ? mMediaPlayer.isSoftwareDecoder() : false);
    }

    @Override
    public void onDestroy() {

        // Teardown runs on the main thread, like setup. The finally block clears both fields
        // even if either release throws, so later calls see no player.
        Completable.complete().observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
            try {
                if (null != mFinalSurface) {
                    mFinalSurface.release();
                    Log.d(TAG, "onPause: video");
                }

                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                }
            } catch (Exception e) {
                Log.w(TAG, "onDestroy: ", e);
            } finally {
                mFinalSurface = null;
                mMediaPlayer = null;
            }
        });
    }

    @Override
    public void onPause() {
        pause();
    }

    @Override
    public void onResume() {
        play();
    }

    @Override
    public void pause() {
        // pause acts only when isPlaying() returns true, and play acts only when it returns false.
        if (null != mMediaPlayer && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public void play() {
        try {
            if (null != mMediaPlayer && !mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
            }
        } catch (IllegalStateException e) {
            // An IllegalStateException from start() is logged instead of being passed to the caller.
            Log.e(TAG, "play: ", e);
        }
    }

    @Override
    public void removeVideoControllerListener(VideoControllerListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void seekTo(int msec) {
        if (null != mMediaPlayer) {
            mMediaPlayer.seekTo(msec);
        }
    }

    /**
     * Each call releases the previous Surface, wraps the texture in a new Surface, kept for
     * release in onDestroy, and starts a new initPlayer task.
     */
    @Override
    public void setSurface(SurfaceTexture surface) {
        assert surface != null;
        if (mFinalSurface != null) {
            mFinalSurface.release();
        }
        mFinalSurface = new Surface(surface);
        initPlayer();
    }

    @Override
    public void setVolume(float left, float right) {
        if (null != mMediaPlayer) {
            mMediaPlayer.setVolume(left, right);
        }
    }

    @Override
    public void stop() {
        // Uses the same release() call as onDestroy, but keeps mMediaPlayer and mFinalSurface set.
        if (null != mMediaPlayer) {
            mMediaPlayer.release();
        }
    }
}
