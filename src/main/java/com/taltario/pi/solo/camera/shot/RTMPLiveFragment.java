/*
 * Extends the RTMP playback fragment so the stream being played can also be sent out as a live
 * broadcast. startFacebookLive builds a LiveVideoClient whose output format depends on the chosen
 * projection, attaches it to the FFmpegIVEPlayer created by setRtmpUrl and starts it. The client
 * reports back through a LiveHandler to handleLiveClientMessage, which sets the live flag and
 * notifies the parent. stopLive detaches and closes the client and puts the surface back in the
 * ball view. The parent fragment must implement both RTMPLiveClientListener and the inherited
 * RTMPIVEPlaybackListener, because onCreateView checks both.
 */
package com.taltario.pi.solo.camera.shot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Preconditions;
import com.taltario.camera.VideoFormat;
import com.taltario.ive.format.OutputFormat;
import com.taltario.ive.live.LiveVideoClient;
import com.taltario.ive.sdk.IveNativeSdk.ViewMode;
import com.taltario.ive.view.IVELiveClient;
import com.taltario.ive.view.IVESurfaceView;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.common.social.PanoramaMedia;
import com.taltario.pi.solo.camera.util.CameraPrefs;
import com.taltario.pi.solo.camera.util.MediaCodecHelper;
import com.taltario.pi.solo.camera.player.FFmpegIVEPlayer;

import java.io.File;
import java.lang.ref.WeakReference;

public class RTMPLiveFragment extends RTMPIVEPlaybackFragment {

    private static final String TAG = RTMPLiveFragment.class.getName();

    /**
     * This is kept apart from the superclass listener, which is private there. Both point at the
     * same parent fragment.
     */
    private RTMPLiveClientListener listener3;

    private IVELiveClient liveClient;

    /**
     * True from a start message of the live client until a stop message or a stopLive call.
     */
    private boolean live;
    private LiveType liveType;
    private PanoramaMedia.Projection socialTarget;

    public interface RTMPLiveClientListener {
        void onLiveStarted(LiveType liveType, PanoramaMedia.Projection socialTarget);

        void onLiveStopped();

        void onLiveStopping();

        void onSnapshotReady(Bitmap bitmap);
    }

    public enum LiveType {
        NONE,
        RTMP_URL,
        FACEBOOK,
    }

    public RTMPLiveFragment() {
        liveType = LiveType.NONE;
    }

    /**
     * Puts the caller's surface view straight into the inherited field, so the fragment renders
     * into that view.
     */
    public static RTMPLiveFragment createInstance(IVESurfaceView surfaceView) {
        RTMPLiveFragment fragment = new RTMPLiveFragment();
        fragment.surfaceView = surfaceView;
        return fragment;
    }

    /**
     * Throws a ClassCastException naming the parent when it does not implement
     * RTMPLiveClientListener.
     */
    private void attachCallback(Fragment parentFragment) {
        try {
            listener3 = (RTMPLiveClientListener) parentFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(parentFragment.toString() + " must implement RTMPLiveClientListener!");
        }
    }

    class LiveHandler extends Handler {
        private final WeakReference<Activity> activityRef;

        public LiveHandler(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null || activityRef.get().isFinishing()) {
                Log.v(TAG, "WeakReference instance gone, ignore message: " + msg.what);
            } else {
                handleLiveClientMessage(msg);
            }
        }

    }

    /**
     * Starts from 30 frames per second, bitrate 2000 and 1280x720 in wide-angle mode, and
     * projections not matched below keep these values. projection must not be null, because a
     * switch on a null enum throws NullPointerException. This method also switches the surface
     * view to the chosen view mode.
     */
    private IVELiveClient createLiveClient(PanoramaMedia.Projection projection, File logoImage) {
        int frameRate = 30;
        int bitrate = 2 * 1000;
        int width = 1280;
        int height = 720;
        ViewMode viewMode = ViewMode.WIDE_ANGLE;
        switch (projection) {
            case WIDE_ANGLE:
                bitrate = 2000;
                width = 1280;
                height = 720;
                viewMode = ViewMode.WIDE_ANGLE;
                break;
            case EQUIRECTANGULAR:
                // The stored preference is multiplied by 1000, so a stored 4000 becomes 4000000,
                // while the wide-angle case keeps a fixed 2000.
                bitrate = CameraPrefs.getOutputBitRate(context).getValue() * 1000;
                if (PreferencesHelper.getInstance().getLiveEquirectangularOutputResolution().equals(VideoFormat.RESOLUTION_2160_1080)) {
                    width = 2160;
                    height = 1080;
                } else {
                    width = 1440;
                    height = 720;
                }
                // Example: a 2160x1080 request is 2,332,800 pixels. If the encoder allows at most
                // 1920x1088 (2,088,960 pixels), the frame becomes 1920x960, because the height is
                // taken from the width to keep the 2:1 equirectangular ratio.
                int maxHeight = MediaCodecHelper.getMaxHeight("video/avc");
                int maxWidth = MediaCodecHelper.getMaxWidth("video/avc", maxHeight);
                // Shrink to the largest frame the AVC encoder supports
                if (width * height > maxHeight * maxWidth) {
                    width = maxWidth;
                    height = maxWidth / 2;
                }
                viewMode = ViewMode.EQUIRECT;
                break;
        }
        Log.i(TAG, String.format("createFacebookLiveClient: FrameRate: %d, OutputBitRate %d, OutputWidth %d, OutputHeight %d, ViewType %s, Stabilization %s", frameRate, bitrate, width, height, viewMode, isStabilizedEnabled()));
        OutputFormat outputFormat = null;
        if (logoImage != null) {
            Log.d(TAG, "createFacebookLiveClient: " + logoImage.toString());
            Log.d(TAG, "createFacebookLiveClient: " + logoImage.getPath());
            outputFormat = new OutputFormat(context, frameRate, bitrate, width, height, viewMode, isStabilizedEnabled(), "file://" + logoImage.getPath(), null, null, null, 0f, null);
        } else {
            outputFormat = new OutputFormat(context, frameRate, bitrate, width, height, viewMode, isStabilizedEnabled(), null, null, null, null, 0f, null);
        }
        surfaceView.switchViewType(viewMode);
        return new LiveVideoClient(new LiveHandler(getActivity()), outputFormat);
    }

    /**
     * The type and projection are stored first so handleLiveClientMessage can report them when the
     * start message arrives. player must already be an FFmpegIVEPlayer, such as the one setRtmpUrl
     * creates, or the null check or the cast throws. The client is attached to the player before
     * startLive is called.
     */
    public void startFacebookLive(String facebookLiveUrl, PanoramaMedia.Projection projection, File logoImage) {
        liveType = LiveType.FACEBOOK;
        socialTarget = projection;

        setBackgroundImage(logoImage);
        liveClient = createLiveClient(projection, logoImage);
        ((FFmpegIVEPlayer) Preconditions.checkNotNull(player)).setLiveClient(Preconditions.checkNotNull(liveClient));
        Preconditions.checkNotNull(liveClient).startLive(facebookLiveUrl);
    }

    /**
     * Only the two codes below are handled and any other is ignored. Both cases update the flag
     * before notifying, so the listener sees the new state.
     */
    void handleLiveClientMessage(Message msg) {
        Log.d(TAG, "handleLiveClientMessage: " + msg.what);
        switch (msg.what) {
            case 101:
                live = true;
                listener3.onLiveStarted(liveType, socialTarget);
                break;
            case 10:
                live = false;
                listener3.onLiveStopping();
                break;
        }
    }

    /**
     * Pauses the player and unhooks the client from it before the client is stopped and closed.
     * Without a client, this call only clears the flag and sends no listener callback.
     */
    public void stopLive() {
        if (liveClient != null) {
            player.onPause();
            ((FFmpegIVEPlayer) Preconditions.checkNotNull(player)).setLiveClient(null);
            liveClient.stopLive();
            liveClient.close();
            liveClient = null;
            listener3.onLiveStopped();
            surfaceView.switchViewType(ViewMode.BALL);
        }
        live = false;
    }

    @Override
    public void setStabilizedEnabled2(boolean enabled) {
        super.setStabilizedEnabled2(enabled);
        // The live client, when one exists, follows the setting the superclass has applied.
        if (liveClient != null) {
            liveClient.setStabilizedEnabled(enabled);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Runs after super.onCreateView, which attaches the RTMPIVEPlaybackListener, and adds the
        // live listener from the same parent.
        attachCallback(getParentFragment());
        return view;
    }

    @Override
    public void onDestroy() {
        // Closes a client still open without going through stopLive, so no onLiveStopped is sent
        // from here.
        if (liveClient != null) {
            liveClient.close();
        }
        super.onDestroy();
    }

    @Override
    public void onSnapshotSuccess(Bitmap bitmap) {
        Preconditions.checkNotNull(listener3).onSnapshotReady(bitmap);
    }

    /**
     * Throws NullPointerException if no surface view was set.
     */
    public void captureWideAngle() {
        Preconditions.checkNotNull(surfaceView).generateSnapshot();
    }

}
