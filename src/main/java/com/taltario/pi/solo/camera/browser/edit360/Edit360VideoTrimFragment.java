/*
 * Runs a video trim editor: a range slider of ticks picks the start and end of the clip, a seek
 * bar tracks the play position inside that range, and a strip of thumbnails shows frames from the
 * video. Slider tick indices become milliseconds by scaling against tickCount and durationMs.
 * Moving a slider handle pauses the shared playback fragment, seeks it and notifies the parent
 * fragment, which must implement VideoTrimListener; dragging the seek bar only seeks. setupVideo
 * must run after the views are bound, because it reads tickCount, loads the duration and
 * thumbnails, installs the listeners and sets isReady. exportTrimmedVideo passes the chosen range
 * to VideoTrimmer, and the result comes back through onVideoTrimmed.
 */
package com.taltario.pi.solo.camera.browser.edit360;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.common.collect.Lists;
import com.taltario.ive.sdk.IveNativeSdk;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseFragment;
import com.taltario.pi.solo.camera.common.IVEPlaybackFragment;
import com.taltario.pi.solo.camera.util.VideoMetadataHelper;
import com.taltario.pi.solo.camera.util.VideoTrimmer;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Edit360VideoTrimFragment extends BaseFragment implements VideoTrimmer.TrimCallback {
    private static final String TAG = Edit360VideoTrimFragment.class.getName();
    private static final IveNativeSdk.BackgroundType backgroundType = IveNativeSdk.BackgroundType.MIRROR;
    /**
     * Passed together with the video duration to the slider's setMaxSpanRatio, which receives both
     * values in milliseconds.
     */
    private final int maxTrimDuration = 1000 * 6; //ms
    /**
     * sideLeft and sideRight tell updateTrimLabels which handle moved, so it knows which label to
     * correct; setupVideo passes -1, which matches neither.
     */
    private final int sideLeft = 0;
    private final int sideRight = 1;
    @BindView(R.id.mTrimVideoInfoTextView)
    TextView mTrimVideoInfoTextView;
    @BindView(R.id.mPlayBtn)
    ImageButton mPlayBtn;
    @BindView(R.id.mRangeSlider)
    RangeSlider mRangeSlider;
    @BindView(R.id.mVideoStartTimeTextView)
    TextView mVideoStartTimeTextView;
    @BindView(R.id.mVideoStopTimeTextView)
    TextView mVideoStopTimeTextView;
    @BindView(R.id.mVideoProgressTrackerBar)
    SeekBar mVideoProgressTrackerBar;
    @BindView(R.id.mRecycleView)
    RecyclerView mRecycleView;
    /**
     * The longer side of the screen in pixels, divided by this width in pixels, gives the
     * thumbnail count. For example, a 2340 px screen at density 3 gives 37 dp = 111 px, so
     * 2340/111 = 21 thumbnails.
     */
    private final int thumbnailSizeDp = 37;
    /**
     * Measured in slider ticks. A seek-bar drag that lands within this gap of the right handle
     * neither seeks playback nor updates currentPosition.
     */
    private final int minFrameGap = 30;
    private int durationMs = 0;
    /**
     * Becomes true only at the end of setupVideo; until then updateProgress returns without doing
     * anything.
     */
    private boolean isReady = false;
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch, so the setProgress calls
     * made elsewhere in code are not clamped or used for seeking in onProgressChanged.
     */
    private boolean isDragging;
    /**
     * Stays zero until setupVideo copies it from the slider; every conversion between index and
     * time divides by it or multiplies by it.
     */
    private int tickCount = 0;
    private IveNativeSdk.ViewMode viewMode = IveNativeSdk.ViewMode.BALL;
    private Unbinder unbinder;
    private File videoFile;
    private VideoTrimListener listener;
    private VideoTrimmer trimmer;
    /**
     * Holds a slider tick index, not milliseconds; indexToTime converts it whenever playback
     * resumes or restarts.
     */
    private int currentPosition = 0;
    /**
     * Multiplies by the display density, so the fragment must have a context when this runs.
     */
    private float dpToPx(float val) {
        return	val * getContext().getResources().getDisplayMetrics().density;
    }
    /**
     * Filled by onSubscribe and emptied in onDestroyView, which disposes every subscription that
     * is still live.
     */
    private List<WeakReference<Disposable>> subscriptions = Lists.newArrayList();
    private ArrayList<ImageButton> thumbnailButtons = null;
    /**
     * Set only by the one-argument constructor; the pause and seek paths dereference it.
     */
    private IVEPlaybackFragment playbackFragment;

    public Edit360VideoTrimFragment() {
    }

    public Edit360VideoTrimFragment(IVEPlaybackFragment playbackFragment) {
        this.playbackFragment = playbackFragment;
    }

    /**
     * A null parent passes the cast and leaves listener null; a parent of the wrong type is
     * rethrown with a clearer message.
     */
    private void attachListener(Fragment fragment) {
        try {
            listener = (VideoTrimListener) fragment;
        } catch (final ClassCastException e) {
            throw new ClassCastException(fragment.toString() + " must implement VideoTrimListener!");
        }
    }

    /**
     * Estimates the trimmed size as file length times the kept fraction, with integer division
     * that truncates. For example, a 50 MB file with ratio 0.1 gives 5,242,880 bytes, shown as
     * "5MB"; anything under 1 MiB is shown in KB.
     */
    private String formatFileSize(float progressRatio) {
        long fileLength = (long) (videoFile.length() * progressRatio);
        if (fileLength >= 1024 * 1024) {
            return String.valueOf(fileLength / (1024 * 1024)) + "MB";
        } else {
            return String.valueOf(fileLength / 1024) + "KB";
        }
    }

    /**
     * Drops the milliseconds and does not cap the minutes at 59. For example, 75,500 ms gives
     * minute 1 and second 15, shown as "01:15".
     */
    private String formatTime(int ms) {
        int minute = ms / 60000;
        int second = (ms - minute * 60000) / 1000;
        String strMin = minute >= 10 ? String.valueOf(minute) : "0" + String.valueOf(minute);
        String strSec = second >= 10 ? String.valueOf(second) : "0" + String.valueOf(second);
        return strMin + ":" + strSec;
    }

    /**
     * Converts the two handle indices to start, end and duration in milliseconds. For example,
     * with tickCount 100, durationMs 20000 and indices 12 and 47, the values are 2400, 9400 and
     * 7000; labelDuration is 9 - 2 = 7, which is not greater than 7, so nothing is adjusted.
     */
    private void updateTrimLabels(int draggedSide) {
        int startIndex = mRangeSlider.getLeftIndex();
        int endIndex = mRangeSlider.getRightIndex();
        float filePartVal = (float)(endIndex - startIndex) / tickCount;
        int startTime = (int) ((float) startIndex / tickCount * durationMs);
        int endTime = (int) ((float) endIndex / tickCount * durationMs);
        int trimDurationTime = (int) (filePartVal * durationMs);
        int labelDuration = endTime/1000 - startTime/1000;
        // correct second rounding on the dragged side
        if(labelDuration > trimDurationTime/1000){
            // Example: indices 14 and 43 give start 2800, end 8600 and duration 5800. The
            // whole-second labels differ by 6 while the duration shows 5, so the dragged side
            // moves by one second.
            switch (draggedSide){
                case sideLeft:
                    startTime += 1000;
                    break;
                case sideRight:
                    endTime -= 1000;
                    break;
            }
        }
        final String startText = formatTime(startTime);
        final String stopText = formatTime(endTime);
        final String estimateText = formatFileSize(filePartVal);
        final String trimInfo = formatTime(trimDurationTime) + " ( " + getResources().getString(R.string.edit360_video_trim_estimate) + estimateText + " )";
        Activity activity = getActivity();
        // Posts the label updates to the UI thread, because the text views may only be changed
        // there; getActivity must not be null.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mVideoStartTimeTextView.setText(startText);
                mVideoStopTimeTextView.setText(stopText);
                mTrimVideoInfoTextView.setText(trimInfo);
            }
        });
    }

    /**
     * Seeks to the time of the left handle, moves the tracker to the same tick, then pauses
     * playback.
     */
    public void seekToTrimStart(){
        this.playbackFragment.seekTo2(this.indexToTime(this.mRangeSlider.getLeftIndex()));
        this.updateProgress(this.mRangeSlider.getLeftIndex());
        this.playbackFragment.pauseVideo();
    }

    /**
     * The parameter is a tick index, not a time. It is raised to the left handle when below it and
     * is not limited at the right handle.
     */
    public void updateProgress(int time) {
        if (!isReady) {
            return;
        }
        if(time < mRangeSlider.getLeftIndex()){
            time = mRangeSlider.getLeftIndex() ;
        }
        currentPosition = time;
        mVideoProgressTrackerBar.setProgress(time);
    }

    @Override
    public void onVideoTrimmed(Uri outputUri){
        listener.onVideoTrimmed(outputUri);
    }

    /**
     * Passes the mode on to the playback fragment and to the parent listener, in that order.
     */
    public void setViewMode(IveNativeSdk.ViewMode mode) {
        Log.d(TAG,"changeViewMode: mode = "+mode);
        this.viewMode = mode;
        this.playbackFragment.setViewMode(mode);
        this.listener.onViewModeChanged(mode);
    }

    /**
     * Example: index 25 of 100 on a 20 s video gives 0.25 * 20000 = 5000 ms.
     */
    public int indexToTime(int index){
        return (int) ((float)index / tickCount * durationMs);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trimmer = VideoTrimmer.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit360_video_trim_frag, container, false);
        unbinder = ButterKnife.bind(this, view);
        // The listener is attached while the view is created, so the parent must already implement
        // the interface at that point.
        attachListener(getParentFragment());
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Loops over a copy of the list, so removing entries during the loop does not throw
        // ConcurrentModificationException.
        for (WeakReference<Disposable> subscriptionWR : new CopyOnWriteArrayList<>(subscriptions)) {
            Disposable subscription = subscriptionWR.get();
            if (subscription != null && !subscription.isDisposed()) {
                subscription.dispose();
            }
            subscriptions.remove(subscriptionWR);
        }
        // Nulls the bound view fields; callbacks that arrive after this point must not touch
        // views.
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.playbackFragment.pauseVideo();
    }

    @OnClick(R.id.mPlayBtn)
    public void onPlayBtnClicked() {
        // A selected button means playing. When playback stops, it first seeks back to
        // currentPosition; the listener receives the state from before the toggle.
        boolean playing = mPlayBtn.isSelected();
        if (playing) {
            this.playbackFragment.seekTo2(this.indexToTime(currentPosition));
        }
        mPlayBtn.setSelected(!playing);
        this.listener.onPlayStateChanged(playing);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Puts playback back at the last tracked tick after the fragment returns to the
        // foreground.
        this.playbackFragment.seekTo2(this.indexToTime(currentPosition));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void setupVideo(String filePath){
        mRangeSlider.setRangeChangeListener(new RangeSlider.RangeListener() {
            @Override
            public void onRangeChanged(RangeSlider view, int leftIndex, int rightIndex) {
            }

            @Override
            public void onLeftIndexChanged(int leftIndex) {
                listener.onStartChanged(leftIndex);
                mVideoProgressTrackerBar.setProgress(leftIndex);
                playbackFragment.pauseVideo();
                playbackFragment.seekTo2(indexToTime(leftIndex));
                updateProgress(leftIndex);
                updateTrimLabels(sideLeft);
            }

            @Override
            public void onRightIndexChanged(int rightIndex) {
                listener.onEndChanged(rightIndex);
                // Seeks to the right edge so the new end can be previewed, while the tracker and
                // progress go back to the left handle.
                mVideoProgressTrackerBar.setProgress(mRangeSlider.getLeftIndex());
                playbackFragment.pauseVideo();
                playbackFragment.seekTo2(indexToTime(rightIndex));
                updateProgress(mRangeSlider.getLeftIndex());
                updateTrimLabels(sideRight);
            }
        });
        // Read before any time conversion, because indexToTime and updateTrimLabels scale by it.
        tickCount = mRangeSlider.getTickCount();
        final VideoMetadataHelper vmh = VideoMetadataHelper.getInstance();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Uses the longer screen side, so the thumbnail count does not change with orientation.
        int screenSize = Math.max(metrics.heightPixels, metrics.widthPixels);
        int parts = screenSize/(int)this.dpToPx(thumbnailSizeDp);
        // Starts thumbnail extraction on the computation scheduler and delivers the result on the
        // main thread, where the RecyclerView may be changed; the subscription is recorded so
        // onDestroyView can dispose it.
        io.reactivex.Completable.complete()
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .andThen(vmh.extractThumbnails(filePath, parts))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    public void showThumbnails(ArrayList<Bitmap> thumbnails){
                        mRecycleView.setLayoutManager(layoutManager);
                        mRecycleView.setAdapter(new ThumbnailAdapter(thumbnails));
                    }
                    @Override
                    public void onNext(Object thumbnails) {
                        // An unchecked cast: the extraction observable has to emit an ArrayList of
                        // Bitmap.
                        showThumbnails((ArrayList<Bitmap>) thumbnails);
                    }

                    @Override
                    public void onSubscribe(Disposable subscription) {
                        subscriptions.add(new WeakReference<Disposable>(subscription));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onComplete() {
                        Log.d(TAG, "onComplete: ");
                    }
                });
        videoFile = new File(filePath);
        // Must be set before updateTrimLabels and the seek-bar conversions run, because they
        // multiply by it.
        durationMs = vmh.getVideoDuration(Uri.parse(filePath));
        mRangeSlider.setMaxSpanRatio(durationMs, maxTrimDuration);
        mVideoStopTimeTextView.setText(formatTime(durationMs));
        mVideoProgressTrackerBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Forwards the seek bar's touches to the range slider so its handles can still be
                // dragged; returning false lets the seek bar handle the touch as well.
                mRangeSlider.dispatchTouchEvent(motionEvent);
                return false;
            }
        });
        mVideoProgressTrackerBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (isDragging) {
                    // Keeps the dragged tracker inside the handles by writing the clamped value
                    // back to the bar.
                    if (progress <= mRangeSlider.getLeftIndex()) {
                        mVideoProgressTrackerBar.setProgress(mRangeSlider.getLeftIndex());
                        progress = mRangeSlider.getLeftIndex();
                    }else if(progress >= mRangeSlider.getRightIndex()){
                        mVideoProgressTrackerBar.setProgress(mRangeSlider.getRightIndex());
                        progress = mRangeSlider.getRightIndex();
                    }
                    Log.d(TAG, "onProgressChanged: progress = "+progress);
                    // Example: with the right handle at 80 and a gap of 30, only progress below 50
                    // seeks playback and updates currentPosition.
                    if(progress < mRangeSlider.getRightIndex()-minFrameGap){
                        playbackFragment.seekTo2(indexToTime(progress));
                        currentPosition = progress;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isDragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isDragging = false;
            }
        });
        isReady = true;
        // -1 matches no side, so the first labels get no one-second correction.
        this.updateTrimLabels(-1);
    }

    public void setTrackerVisible(boolean visible){
        if(mVideoProgressTrackerBar != null){
            mVideoProgressTrackerBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public int getTrimStartIndex() {
        return mRangeSlider.getLeftIndex();
    }

    /**
     * Truncates toward zero. For example, 5000 ms on a 20000 ms video with 100 ticks gives index
     * 25.
     */
    public int timeToIndex(int time){
        return (int)((float)time / durationMs * tickCount);
    }

    /**
     * Runs the trim on a new thread that has its own Looper, so anything trimVideo posts to that
     * thread has a queue. Looper.loop then keeps the thread alive. On an IOException the listener
     * gets a null Uri.
     */
    public void exportTrimmedVideo(String filePath){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                File src = new File(filePath);
                try {
                    VideoTrimmer.trimVideo(src, Edit360VideoTrimFragment.this.getContext().getExternalCacheDir().getAbsolutePath(), indexToTime(getTrimStartIndex()), indexToTime(getTrimEndIndex()), Edit360VideoTrimFragment.this);
                } catch (IOException e) {
                    Log.e(TAG, "run: ", e);
                    listener.onVideoTrimmed(null);
                }
                Looper.loop();
            }
        });
        thread.start();
    }

    public void setPlayButtonSelected(boolean selected){
        this.mPlayBtn.setSelected(selected);
    }

    public int getTrimEndIndex() {
        return mRangeSlider.getRightIndex();
    }

    public int getTickCount(){
        return this.tickCount;
    }

    /**
     * Callbacks the parent fragment must implement; onVideoTrimmed receives null when the trim
     * fails with an IOException.
     */
    interface VideoTrimListener {
        void onVideoTrimmed(Uri outputUri);
        void onStartChanged(int leftIndex);
        void onEndChanged(int rightIndex);
        void onPlayStateChanged(boolean playing);
        void onViewModeChanged(IveNativeSdk.ViewMode viewMode);
    }


}
