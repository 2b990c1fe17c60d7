/*
 * Wraps the inherited IVE playback fragment around an FFmpegIVEPlayer fed from an RTMP URL and
 * turns the player's messages into calls on the parent fragment. setRtmpUrl creates the player
 * with a PlaybackHandler. The player posts messages to that handler, which passes them to
 * handleRtmpMessage only while the hosting activity is alive and not finishing. The parent
 * fragment must implement RTMPIVEPlaybackListener, which is checked when the view is created. The
 * retry counter is shared by the message handler and onResume.
 */
package com.taltario.pi.solo.camera.shot;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Preconditions;
import com.taltario.pi.solo.camera.common.IVEPlaybackFragment;
import com.taltario.pi.solo.camera.player.FFmpegIVEPlayer;

import java.lang.ref.WeakReference;

public class RTMPIVEPlaybackFragment extends IVEPlaybackFragment {
    private static final String TAG = RTMPIVEPlaybackFragment.class.getName();

    private RTMPIVEPlaybackListener listener;
    /**
     * Counts retry messages seen since the last resume or since the limit last fired.
     */
    private int retryCount2;

    public interface RTMPIVEPlaybackListener {

        void onStreamReady();

        void onStreamStopped();

        void onRetry(int retryCount);

        void onRetryLimitReached();
    }

    /**
     * Codes other than the three handled here are ignored. The listener must already be attached
     * by onCreateView before any message arrives.
     */
    void handleRtmpMessage(Message msg) {
        Log.d(TAG, "handleRTMPServerMessage: " + msg.what);
        switch (msg.what) {
            case FFmpegIVEPlayer.MSG_STREAM_READY:
                listener.onStreamReady();
                break;
            case 101:
                listener.onStreamStopped();
                break;
            case FFmpegIVEPlayer.MSG_RETRY:
                retryCount2++;
                listener.onRetry(retryCount2);
                // The count is reported before this check. On the fourth retry, 4 is reported,
                // onRetryLimitReached fires and the count goes back to 0, so a fifth retry would
                // report 1.
                if (retryCount2 > 3) {
                    retryCount2 = 0;
                    listener.onRetryLimitReached();
                }
                break;
        }
    }

    /**
     * Holds the activity only through a weak reference, so a pending message does not keep it
     * alive. Messages that arrive after it is collected or while it is finishing are logged and
     * dropped.
     */
    class PlaybackHandler extends Handler {
        private final WeakReference<Activity> activityRef;

        public PlaybackHandler(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null || activityRef.get().isFinishing()) {
                Log.v(TAG, "WeakReference instance gone, ignore message: " + msg.what);
            } else {
                handleRtmpMessage(msg);
            }
        }

    }

    /**
     * A new FFmpegIVEPlayer is built only when there is no player or the player is of another
     * type, and any other player is released first. An existing FFmpegIVEPlayer is only resumed
     * and keeps the URL it was built with. On the creating path a null serverUrl makes
     * Preconditions throw NullPointerException.
     */
    public void setRtmpUrl(@NonNull String serverUrl) {
        if (player == null || !(player instanceof FFmpegIVEPlayer)) {
            releasePlayer();
            player = new FFmpegIVEPlayer(Preconditions.checkNotNull(serverUrl), new PlaybackHandler(getActivity()));
            surfaceView.setPlayer(player, 0);
        } else {
            if (player instanceof FFmpegIVEPlayer) {
                player.onResume();
            } else {
                surfaceView.setPlayer(player, 0);
                player.onResume();
            }
        }
        // These surface view settings apply on both paths.
        surfaceView.setSensorEnabled(true);
        surfaceView.setZoomLimit(180.0F, 180.0F);
        surfaceView.setRollEnabled(true);
    }

    public void setScreenFrozen(boolean frozen) {
        if (player != null && player instanceof FFmpegIVEPlayer) {
            ((FFmpegIVEPlayer) player).freezeScreen(frozen);
        }
    }

    /**
     * Throws a ClassCastException naming the parent when the parent does not implement the
     * listener.
     */
    private void attachCallback(Fragment parentFragment) {
        try {
            listener = (RTMPIVEPlaybackListener) parentFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(parentFragment.toString() + " must implement RTMPIVEPlaybackListener!");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        attachCallback(getParentFragment());
        super.setLockModeEnabled(false);

        return view;
    }

    public void disableControls() {
        releasePlayer();
    }

    @Override
    public void onPause() {
        if (player != null) {
            player.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts retry counting from zero again.
        retryCount2 = 0;

        if (player != null) {
            player.onResume();
        }
    }

}
