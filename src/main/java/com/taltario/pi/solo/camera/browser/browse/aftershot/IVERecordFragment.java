/*
 * Records what the 360 view renders into an MPEG-4 file, and hands out single screenshots when not
 * recording. startRecording2 builds and starts a MediaRecorder fed from a surface, publishes it
 * under recorderLock and asks the view for a snapshot. onSnapshotSuccess draws each snapshot into
 * the recorder's input surface and asks for the next, so frames come as fast as snapshots return.
 * disableControls takes the recorder out under the same lock, stops and releases it, and tells the
 * parent fragment whether the file was saved; onPause calls it, so leaving the screen ends any
 * recording.
 */
package com.taltario.pi.solo.camera.browser.browse.aftershot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Preconditions;
import com.taltario.ive.view.IVESurfaceViewRecorder;
import com.taltario.pi.solo.camera.common.IVEPlaybackFragment;

import java.io.File;
import java.io.IOException;

/**
 * The browse screen's 360 view. Besides playback it forwards snapshots of the view and records
 * the view (aftershot): each rendered frame is read back as a snapshot and drawn into a
 * MediaRecorder surface, with the mic as sound track unless muted.
 */
public class IVERecordFragment extends IVEPlaybackFragment implements RecordingHost {
    private static final String TAG = IVERecordFragment.class.getName();

    private RecordingListener listener;
    private MediaRecorder recorder;
    private File outputFile;
    /**
     * Starts muted: the mic is recorded only if setAudioMuted(false) comes before startRecording2,
     * the one place the flag is read.
     */
    private boolean audioMuted = true;
    /**
     * Guards recorder and framePending, which the render thread reads in onSnapshotSuccess while
     * other calls start and stop the recording.
     */
    private final Object recorderLock = new Object();
    /**
     * True from the start of a recording until the first snapshot after it stopped; that snapshot
     * is the last requested frame, so it is dropped rather than handed on as a screenshot.
     */
    private boolean framePending;

    public interface RecordingListener {
        void onSnapshotTaken(Bitmap bitmap);

        void onRecordingSaved(File outputFile);

        void onRecordingError(Exception exception);
    }

    public static IVERecordFragment newInstance(IVESurfaceViewRecorder surfaceView) {
        IVERecordFragment fragment = new IVERecordFragment();
        fragment.surfaceView = Preconditions.checkNotNull(surfaceView);
        return fragment;
    }

    private void attachListener(Fragment parent) {
        try {
            listener = (RecordingListener) parent;
        } catch (ClassCastException e) {
            throw new ClassCastException(parent.toString() + " must implement RecordingListener!");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The listener is attached before this fragment registers for the view's results, so no
        // snapshot callback finds it unset.
        attachListener(getParentFragment());
        surfaceView.setIVEProcessResultListener(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void takeSnapshot() {
        surfaceView.generateSnapshot();
    }

    /** Snapshots arrive on the render thread: while recording they are frames, else a screenshot. */
    @Override
    public void onSnapshotSuccess(Bitmap bitmap) {
        synchronized (recorderLock) {
        MediaRecorder current = recorder;
        if (current == null) {
            if (framePending) {
                framePending = false;
                bitmap.recycle();
                return;
            }
            // Handed to the listener through handler2 rather than on the render thread.
            handler2.post(() -> listener.onSnapshotTaken(bitmap));
            return;
        }
        Surface input = current.getSurface();
        if (input != null && input.isValid()) {
            Canvas canvas = input.lockCanvas(null);
            // Scales the whole snapshot to fill the encoder surface, e.g. a 1081×1920 view drawn
            // into 1080×1920.
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            input.unlockCanvasAndPost(canvas);
        }
        bitmap.recycle();
        if (recorder != null) {
            // Each frame requests the next, so the loop ends by itself once disableControls clears
            // recorder.
            surfaceView.generateSnapshot();
        }
        }
    }

    @Override
    public void startRecording2(File outputFile) throws IOException {
        // Clearing the low bit rounds each side down to even, e.g. 1081 becomes 1080; a view not
        // yet laid out gives 0 and falls back to 1280×720 below.
        int width = surfaceView.getWidth() & ~1;
        int height = surfaceView.getHeight() & ~1;
        MediaRecorder mediaRecorder = new MediaRecorder();
        // MediaRecorder needs sources set before the output format and encoders after it, hence
        // the two audio checks.
        if (!audioMuted) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (!audioMuted) {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        mediaRecorder.setVideoSize(width > 0 ? width : 1280, height > 0 ? height : 720);
        mediaRecorder.setVideoFrameRate(30);
        mediaRecorder.setVideoEncodingBitRate(8_000_000);
        mediaRecorder.setOutputFile(outputFile.getPath());
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            mediaRecorder.release();
            throw e;
        }

        this.outputFile = outputFile;
        // Published only after start() succeeds, so onSnapshotSuccess never draws into an
        // unstarted recorder.
        synchronized (recorderLock) {
            recorder = mediaRecorder;
            framePending = true;
        }
        surfaceView.generateSnapshot();
    }

    @Override
    public void setAudioMuted(boolean muted) {
        audioMuted = muted;
    }

    @Override
    public void disableControls() {
        MediaRecorder mediaRecorder;
        // Taking the recorder out under the lock ends the frame loop before stop() runs; a second
        // call finds null and returns.
        synchronized (recorderLock) {
            mediaRecorder = recorder;
            recorder = null;
        }
        if (mediaRecorder == null) {
            return;
        }
        try {
            // stop() can throw, e.g. when no frame was written; the listener then gets the error
            // instead of the file, and the recorder is released either way.
            mediaRecorder.stop();
            listener.onRecordingSaved(outputFile);
        } catch (RuntimeException e) {
            Log.e(TAG, "disableControls: ", e);
            listener.onRecordingError(e);
        } finally {
            mediaRecorder.release();
        }
    }

    @Override
    public void onPause() {
        disableControls();
        super.onPause();
    }
}
