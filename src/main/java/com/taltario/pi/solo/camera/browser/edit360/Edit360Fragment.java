/*
 * Runs the 360 photo and video edit screen. It stacks playback, menu, add-on, share-chooser and
 * trim child fragments, takes their callbacks, and forwards edit actions to an
 * EditContracts.Presenter supplied through setPresenter. A media file arrives through showMedia or
 * showMediaWithCallback. Menu, style and add-on choices then drive the presenter and the player,
 * and showPreview switches into a sharing mode with the trim bar. State shared across callbacks
 * (mediaItem, sharing, viewMode, planetSource, the trim bounds, pendingShare) is read when a share
 * target is picked. A trimmed video is exported first and finished in onVideoTrimmed, while a
 * photo or an untrimmed video goes straight to the share fragment's transcode.
 */
package com.taltario.pi.solo.camera.browser.edit360;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.taltario.ive.sdk.IveNativeSdk;
import com.taltario.ive.view.IVESurfaceView;
import com.taltario.media.type.MediaType;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.analytics.AnalyticsLogger;
import com.taltario.pi.solo.camera.browser.ShareIntentChooserFragment;
import com.taltario.pi.solo.camera.browser.cropimage.CropImageActivity;
import com.taltario.pi.solo.camera.common.BaseFragment;
import com.taltario.pi.solo.camera.common.IVEPlaybackFragment;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.common.model.ThemeConfig;
import com.taltario.pi.solo.camera.common.widget.ThemedDialog;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;
import com.taltario.pi.solo.camera.util.VideoMetadataHelper;

import java.io.File;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the listener for every child fragment and as the view side of the presenter contract, so
 * events from the children arrive here and are routed to the presenter or to a sibling fragment.
 * Many methods dereference editController, mediaItem and the child fragments without checks, so
 * they assume setPresenter, onCreateView and one of the showMedia calls have already run.
 */
public class Edit360Fragment
        extends BaseFragment
        implements ShareIntentChooserFragment.ShareCallback,
                   Edit360AddonFragment.Edit360AddonListener,
                   Edit360MenuFragment.Edit360Listener,
                   Edit360VideoTrimFragment.VideoTrimListener,
                   EditContracts.View2,
                   IVEPlaybackFragment.PlaybackCallback {

    /**
     * Holds the share request captured when a trimmed video has to be exported before it can be
     * shared. onVideoTrimmed replays it with the trimmed file in place of the original, so target,
     * overlay, mode, media type and metadata flag stay as they were when the user chose. As a
     * non-static inner class, each instance keeps a reference to the enclosing fragment.
     */
    class PendingShare {
        File videoFile;
        File overlayFile;
        ShareIntentChooserFragment.ShareTarget shareOption;
        /**
         * Filled from the presenter's isRecording() at the moment of capture and not re-read
         * later, so a later change of recording state does not affect a pending export.
         */
        boolean useIveMode;
        MediaType mediaType;
        /**
         * Filled from the playback fragment's stabilization flag and passed as the last argument
         * to startTranscode.
         */
        boolean withMetadata;


        public PendingShare(File videoFile,
                            File overlayFile,
                            ShareIntentChooserFragment.ShareTarget shareOption,
                            boolean useIveMode,
                            MediaType mediaType,
                            boolean withMetadata) {
            this.videoFile = videoFile;
            this.overlayFile = overlayFile;
            this.shareOption = shareOption;
            this.useIveMode = useIveMode;
            this.mediaType = mediaType;
            this.withMetadata = withMetadata;
        }

        public File getVideoFile() {
            return videoFile;
        }

        public File getOverlayFile() {
            return overlayFile;
        }

        public MediaType getMediaType() {
            return mediaType;
        }
    }

    private static final String TAG4 = Edit360Fragment.class.getName();
    /**
     * Assigned only in the trimmed-video branch of onShareTargetSelected and read only in
     * onVideoTrimmed. It stays null until the first trimmed share, so a trim callback arriving
     * before that would dereference null.
     */
    private PendingShare pendingShare;
    /**
     * True while preview/share mode is on. Only setEditMode writes it; it decides which menu item
     * shows, whether volume is restored on resume, and whether a started video is auto-paused.
     */
    private boolean sharing;
    private int savedPosition = 0;
    /**
     * Trim bounds as last reported by the trim fragment's callbacks. trimEnd is reset from
     * getTrimEndIndex in showPreview, while trimStart keeps its last value. The share path treats
     * start 0 with end equal to the trim fragment's tick count as no trim at all.
     */
    private int trimStart = 0;
    private int trimEnd = 1000;
    private Edit360AddonFragment addonFragment;
    private Edit360MenuFragment menuFragment;
    private IVEPlaybackFragment playbackFragment;
    private Edit360VideoTrimFragment videoTrimFragment;
    private ShareIntentChooserFragment shareFragment;
    private Unbinder unbinder;
    /**
     * Starts as BALL and is replaced only by onViewModeChanged. The share path reads it to build
     * the projection config and to decide whether planetSource is passed along.
     */
    private IveNativeSdk.ViewMode viewMode = IveNativeSdk.ViewMode.BALL;
    private EditContracts.Presenter editController;
    /**
     * One slot for whichever dialog is showing. Each builder below dismisses the current dialog
     * before replacing it, and onDestroyView dismisses it so it does not outlive the view.
     */
    private MaterialDialog dialog;
    private PiSoloMediaFile mediaItem;
    /**
     * Set only by showMediaWithCallback. It is applied in little-planet mode, passed to the
     * projection config in that mode, and its file is the video share input whenever the presenter
     * is not recording, so those paths need it non-null.
     */
    private ThemeConfig planetSource = null;


    /**
     * Bound by ButterKnife in onCreateView and released through unbinder in onDestroyView. They
     * are valid only between those two calls.
     */
    @BindView(R.id.mEdit360AddonFragmentPlaceHolder) FrameLayout mEdit360AddonFragmentPlaceHolder;
    @BindView(R.id.mEdit360VideoTrimFragmentPlaceHolder) FrameLayout mEdit360VideoTrimFragmentPlaceHolder;
    @BindView(R.id.mSharingLayout) RelativeLayout mSharingLayout;
    @BindView(R.id.mTutorialLayout) RelativeLayout mTutorialLayout;
    @BindView(R.id.toolbar) Toolbar toolbar;
    //------------------------------------------------------------------------------------------------------------------
    @OnClick public void tutorialConfirmButtonClicked() {
        // Dismisses the overlay that hideProgress made visible and touch-consuming, then tells the
        // presenter to stop.
        mTutorialLayout.setVisibility(View.GONE);
        editController.stop();
    }
    //------------------------------------------------------------------------------------------------------------------


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any items already present before inflating, so each rebuild after
        // invalidateOptionsMenu starts from an empty menu instead of adding duplicates.
        menu.clear();
        inflater.inflate(R.menu.edit360_frag_menu, menu);

        // Until a media file is set, both items keep the visibility given in the menu XML.
        if (mediaItem != null){
            MenuItem shareItem = menu.findItem(R.id.menu_edit360_share);
            MenuItem previewItem = menu.findItem(R.id.menu_edit360_preview);

            // In sharing mode, share is offered for any type. Outside it, a photo offers share
            // directly and a video offers preview, which leads into trim and then share. A type
            // other than PHOTO or VIDEO leaves the XML defaults.
            if (sharing){
                shareItem.setVisible(true);
                previewItem.setVisible(false);
            } else {
                switch (VideoMetadataHelper.getInstance().getMediaType(mediaItem.getName())) {
                    case PHOTO:
                        shareItem.setVisible(true);
                        previewItem.setVisible(false);
                        break;
                    case VIDEO:
                        shareItem.setVisible(false);
                        previewItem.setVisible(true);
                        break;
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit360_frag, container, false);
        unbinder = ButterKnife.bind(this, view);

        // The toolbar becomes the activity's action bar, so its home button arrives in
        // onOptionsItemSelected as android.R.id.home and opens the discard dialog.
        // setHasOptionsMenu makes onCreateOptionsMenu run for this fragment.
        toolbar.setNavigationIcon(R.mipmap.icn_cancel);
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);


        // All five children are added in one transaction with a single commit, each also pushed on
        // the back stack under its own name. The commit runs asynchronously, so the children's own
        // views may not exist yet when this method returns.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // The player is built around a fresh IVESurfaceView and is later handed to the trim
        // fragment's constructor, so both work on the same playback instance.
        playbackFragment = IVEPlaybackFragment.newInstance(new IVESurfaceView(context));
        ft.add(R.id.mIVEPlaybackFragmentPlaceHolder, playbackFragment);
        ft.addToBackStack("B");

        menuFragment = new Edit360MenuFragment();
        ft.add(R.id.mEdit360MenuFragmentPlaceHolder, menuFragment);
        ft.addToBackStack("C");

        addonFragment = new Edit360AddonFragment();
        ft.add(R.id.mEdit360AddonFragmentPlaceHolder, addonFragment);
        ft.addToBackStack("D");

        shareFragment = new ShareIntentChooserFragment();
        ft.add(R.id.mSharingMenuPlaceHolder, shareFragment);
        ft.addToBackStack("E");

        videoTrimFragment = new Edit360VideoTrimFragment(playbackFragment);
        ft.add(R.id.mEdit360VideoTrimFragmentPlaceHolder, videoTrimFragment);
        ft.addToBackStack("F");
        ft.commit();

        // Puts the window into full-screen mode every time this view is created.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        return view;
    }


    @Override
    public void onDestroyView() {
        // Any open dialog is dismissed before the view goes away. The bound views are released
        // only after the superclass call.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so every handled item reports the event as consumed. Only an unknown id
        // takes the superclass result.
        boolean telltale = true;

        switch (item.getItemId()) {
            case R.id.menu_edit360_preview:
                showPreview();
                break;
            case R.id.menu_edit360_share:
                showShareOptions();
                break;
            case android.R.id.home:
                // The navigation icon lands here. Passing true makes a confirmed discard finish
                // the activity instead of going back.
                showDiscardDialog(true);
                break;
            default:
                telltale = super.onOptionsItemSelected(item);
                break;
        }

        return telltale;
    }

    @Override
    public void onPause() {
        // Calls the presenter's startPreview before the superclass pause, on every pause and not
        // only when leaving the screen.
        editController.startPreview();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the presenter's refresh on every resume, so the presenter must be set by then. In
        // sharing mode, volume is restored to full because setEditMode and showMediaWithCallback
        // mute the player outside it.
        editController.refresh();
        if (sharing)
            playbackFragment.setVolume2(100, 100);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts with the trim bar hidden and its tracker off; showPreview makes the bar visible
        // when share mode begins.
        setTrimPlaceholderVisible(false);
        videoTrimFragment.setTrackerVisible(false);
    }

    //onAddonOptionSelected()-------------------------------------------------------------------------------------------
    @Override public void onAddonOptionSelected(Edit360MenuFragment.AddonOption target) {
        // Routes the add-on chosen in the menu fragment. Avatar starts the crop activity with
        // request 525, timestamp opens the date picker, and text opens the text dialog. Any other
        // option does nothing.
        switch (target) {
            case AVATAR:
                startCropActivity();
                break;
            case TIMESTAMP:
                onTimestampSelected();
                break;
            case TEXT:
                showTextDialog();
                break;
            default:
                break;
        }
    }
    //------------------------------------------------------------------------------------------------------------------

    @Override public void onAvatarClicked() {
        // Same path as choosing the avatar add-on from the menu.
        startCropActivity();
    }
    //------------------------------------------------------------------------------------------------------------------


    @Override public void onTextClicked() {
        // Same path as choosing the text add-on from the menu.
        showTextDialog();
    }
    //------------------------------------------------------------------------------------------------------------------


    @Override public void onCalendarClicked() {
        // The picker opens on today's date from a fresh Calendar, and the callback reuses that
        // same instance. set(year, month, day) changes only the date fields, so the Date passed on
        // keeps the current time of day.
        final Calendar calendar = Calendar.getInstance();
        final DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                R.style.PiSoloDatePickerStyle,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view,
                                          int year,
                                          int month,
                                          int dayOfMonth) {
                        calendar.set(year, month, dayOfMonth);
                        Date date = calendar.getTime();
                        Preconditions.checkNotNull(addonFragment).setCalendarDate(date);
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE));
        // Dismissal clears the add-on selection whether a date was set or the picker was
        // cancelled.
        datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                Preconditions.checkNotNull(menuFragment).clearAddonSelection();
            }
        });
        datePickerDialog.show();
    }

    //onMenuOptionSelected()--------------------------------------------------------------------------------------------
    @Override
    public void onMenuOptionSelected(Edit360MenuFragment.MenuOption target) {
        // STYLE asks the presenter for a temp file and loads it back, then hides the add-on panel;
        // an IOException is only logged and the panel hides anyway. ADD_ON clears the foreground
        // image, requests a surface refresh, and shows the panel after a delay.
        switch (target) {
            case STYLE:
                if (addonFragment.isViewCreated()) {
                    try {
                        editController.loadFile(editController.createTempFile());
                    } catch (IOException e) {
                        Log.e(TAG4, "onMenuSelected: ", e);
                    }
                }
                setAddonPlaceholderVisible(false);
                break;
            case ADD_ON:
                clearForegroundView();
                refresh();
                // The panel appears 500 ms later through the handler, after the foreground clear
                // and the refresh request above.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        setAddonPlaceholderVisible(true);
                    }
                }, 500);
                break;
        }
    }
    //------------------------------------------------------------------------------------------------------------------


    //onStyleOptionSelected()-------------------------------------------------------------------------------------------
    @Override
    public void onShareTargetSelected(Edit360MenuFragment.StyleOption target) {
        // Each style calls a different presenter method, then stores the style in preferences,
        // which onEditorReady reads back to reselect it. BLACK calls takeSnapshot, WHITE calls
        // startRecording, and ALPHA_BLACK calls release. IMPORT only starts the crop activity with
        // request 526; that style is saved later in onActivityResult once a file comes back.
        switch (target) {
            case BLACK:
                editController.takeSnapshot();
                PreferencesHelper.getInstance()
                                 .setEdit360BackgroundStyle(Edit360MenuFragment.StyleOption.BLACK);
                break;
            case WHITE:
                editController.startRecording();
                PreferencesHelper.getInstance()
                                 .setEdit360BackgroundStyle(Edit360MenuFragment.StyleOption.WHITE);
                break;
            case ALPHA_BLACK:
                editController.release();
                PreferencesHelper.getInstance()
                                 .setEdit360BackgroundStyle(Edit360MenuFragment.StyleOption.ALPHA_BLACK);
                break;
            case IMPORT:
                Intent it_photo = new Intent(getActivity(), CropImageActivity.class);
                // Started through the host activity, so request 526 is delivered to the activity's
                // onActivityResult; this fragment's handler sees it only if the activity forwards
                // it.
                getActivity().startActivityForResult(it_photo, 526);
                break;
            default:
                break;
        }
    }
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onEditorReady() {
        // Restores saved edits in two delayed stages after the editor reports ready. At 250 ms it
        // refreshes the surface, reapplies the stored background, avatar, text and date, then
        // reloads the overlay temp file. At 500 ms it reselects the stored style in the menu. A
        // null or empty preference value skips that item.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                refresh();
                if (!Strings.isNullOrEmpty(PreferencesHelper.getInstance().getEdit360Background())) {
                    editController.setOutputFile(new File(PreferencesHelper.getInstance().getEdit360Background()));
                }
                if (!Strings.isNullOrEmpty(PreferencesHelper.getInstance().getEdit360Avatar())) {
                    addonFragment.setAvatar(new File(PreferencesHelper.getInstance().getEdit360Avatar()));
                }
                if (!Strings.isNullOrEmpty(PreferencesHelper.getInstance().getEdit360Text())) {
                    addonFragment.setAddonText(PreferencesHelper.getInstance().getEdit360Text());
                }
                if (!Strings.isNullOrEmpty(PreferencesHelper.getInstance().getEdit360Date())) {
                    // The stored date must be a four-digit year, two-digit month and two-digit day
                    // separated by slashes. Parsing with a ParsePosition returns null instead of
                    // throwing when the text does not match, and that null goes to
                    // setCalendarDate.
                    addonFragment.setCalendarDate(new SimpleDateFormat("yyyy/MM/dd").parse(PreferencesHelper.getInstance().getEdit360Date(), new ParsePosition(0)));
                }
                try {
                    editController.loadFile(editController.createTempFile());
                } catch (IOException e) {
                    Log.e(TAG4, "run: ", e);
                }
            }
        }, 250);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                menuFragment.selectStyle(PreferencesHelper.getInstance().getEdit360BackgroundStyle());
            }
        }, 500);
    }
    //------------------------------------------------------------------------------------------------------------------


    @Override public void onMediaFailed(PiSoloMediaFile media_item) {
        // Only logs the file; the screen stays as it is.
        Log.d(TAG4, "onNonIveFileFound: " + media_item);
    }
    //------------------------------------------------------------------------------------------------------------------


    @Override public void onPlayStateChanged(boolean playVideo) {
        // Play and pause requests from the trim fragment map directly onto the player.
        if (playVideo) {
            playbackFragment.playVideo();
        } else {
            playbackFragment.pauseVideo();
        }
    }
    //------------------------------------------------------------------------------------------------------------------


    @Override public void onStartPlayback() {
        Preconditions.checkNotNull(playbackFragment).playVideo();

    }
    //------------------------------------------------------------------------------------------------------------------


    @Override public void onPlaybackStarted() {
        // Outside sharing mode, playback is paused again after 1000 ms
        // (TimeUnit.SECONDS.toMillis(1)), so a started video runs only briefly while editing. In
        // sharing mode it keeps playing. In both cases the trim play button is deselected and the
        // tracker is shown.
        if (!sharing) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    playbackFragment.pauseVideo();
                }
            }, TimeUnit.SECONDS.toMillis(1));
        }
        Preconditions.checkNotNull(videoTrimFragment).setPlayButtonSelected(false);
        videoTrimFragment.setTrackerVisible(true);
        Log.d(TAG4, "onVideoStartPlay: ");
    }
    //------------------------------------------------------------------------------------------------------------------


    @Override public void onPlaybackPaused() {
        // Pause and completion both reselect the play button and hide the tracker.
        Preconditions.checkNotNull(videoTrimFragment).setPlayButtonSelected(true);
        videoTrimFragment.setTrackerVisible(false);
    }
    //------------------------------------------------------------------------------------------------------------------


    @Override public void onPlaybackCompleted() {
        Preconditions.checkNotNull(videoTrimFragment).setPlayButtonSelected(true);
        videoTrimFragment.setTrackerVisible(false);
        // Completion also seeks back to the trim start, so the next play begins inside the trimmed
        // range.
        videoTrimFragment.seekToTrimStart();
    }
    //------------------------------------------------------------------------------------------------------------------


    @Override public void onPlaybackStopped() {
        Log.d(TAG4, "onOutOfPlaybackCapability: ");
    }
    //------------------------------------------------------------------------------------------------------------------


    @Override public void onSeek(int timeInMillis) {
        // A position of 0 is ignored. Once the position reaches the time that indexToTime gives
        // for trimEnd, the player's onCompletion is called to end playback at the trim end.
        // Otherwise the trim bar's progress moves to the index matching the position.
        if (timeInMillis != 0) {
            if (timeInMillis >= videoTrimFragment.indexToTime(trimEnd)) {
                playbackFragment.onCompletion();
            } else {
                videoTrimFragment.updateProgress(videoTrimFragment.timeToIndex(timeInMillis));
            }
        }
    }
    //------------------------------------------------------------------------------------------------------------------


    @Override public void onStartChanged(int timeInMillis) {
        // Stored as given. The share path compares it with 0 to decide whether a trim happened.
        trimStart = timeInMillis;
    }
    //------------------------------------------------------------------------------------------------------------------


    @Override public void onEndChanged(int timeInMillis) {
        // Overwrites the end set in showPreview. onSeek converts it with indexToTime, and the
        // share path compares it with getTickCount().
        trimEnd = timeInMillis;
    }
    //------------------------------------------------------------------------------------------------------------------


    @Override public void onVideoTrimmed(Uri video) {
        // Second half of a trimmed share. Hiding the loading indicator is posted to the UI thread,
        // while the rest of this method runs on the calling thread.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                hideLoading();
            }
        });
        // Projection config is set only when the presenter is not recording, the same rule as the
        // untrimmed branch of onShareTargetSelected. planetSource is included only in
        // little-planet mode.
        if (!editController.isRecording()) {

            shareFragment.setProjectionConfig(playbackFragment.getPosition(), viewMode,
                    viewMode == IveNativeSdk.ViewMode.LITTLEPLANET ? planetSource : null);
        }
        // Needs pendingShare from the trimmed branch of onShareTargetSelected. The exported file's
        // path replaces the original as the share input, and every other argument comes from the
        // saved request.
        shareFragment.startTranscode(pendingShare.getVideoFile(),
                pendingShare.getOverlayFile(),
                new File(video.getPath()),
                pendingShare.shareOption,
                pendingShare.useIveMode,
                pendingShare.getMediaType(),
                pendingShare.withMetadata);
    }
    //------------------------------------------------------------------------------------------------------------------


    @Override public void onViewModeChanged(IveNativeSdk.ViewMode viewMode) {
        // Stores the mode for later share configuration, then applies a theme. Little planet needs
        // planetSource, and checkNotNull throws NullPointerException if none was supplied. Ball
        // and both wide-angle modes use the default theme.
        this.viewMode = viewMode;
        switch (viewMode) {
            case BALL:
                playbackFragment.applyDefaultTheme();
                break;
            case LITTLEPLANET:
                playbackFragment.applyTheme(Preconditions.checkNotNull(planetSource));
                break;
            case WIDE_ANGLE:
                playbackFragment.applyDefaultTheme();
                break;
            case ULTRA_WIDE_ANGLE:
                playbackFragment.applyDefaultTheme();
                break;
            default:
                break;
        }
    }
    //------------------------------------------------------------------------------------------------------------------


    //onShareTargetSelected()-------------------------------------------------------------------------------------------
    @Override
    public void onShareTargetSelected(ShareIntentChooserFragment.ShareTarget shareOption) {
        // Hides the share sheet first. If the chosen target is not installed, its store page opens
        // instead and nothing is transcoded.
        mSharingLayout.setVisibility(View.GONE);
        if (shareFragment.isTargetInstalled(shareOption)) {
            String snapshotPath = "";
            if (editController.getSnapshotFile() != null) {
                snapshotPath = editController.getSnapshotFile().toURI().toString();
            }

            String thumbnailPath = "";
            if (editController.getThumbnailFile() != null) {
                thumbnailPath = editController.getThumbnailFile().toURI().toString();
            }

            // Builds a File from the local file's string form. checkNotNull throws if the item has
            // no local file, and mediaItem itself must already be set.
            File shareFile = new File(Preconditions.checkNotNull(mediaItem.getLocalFile()).toString());

            switch (mediaItem.getType()) {
                case VIDEO:
                    File fileToUse;
                    // The video share input is the presenter's snapshot while recording and the
                    // planet source file otherwise, so planetSource must be set when not
                    // recording.
                    if (editController.isRecording()) {
                        fileToUse = editController.getSnapshotFile();
                    } else {
                        fileToUse = planetSource.getFile();
                    }

                    // Example: start 0 with end equal to getTickCount() counts as untrimmed and
                    // shares the original file at once. A start of anything but 0, or an end short
                    // of the tick count, sends the video through trim export first.
                    boolean isTrim = true;
                    if (trimStart == 0 && trimEnd == videoTrimFragment.getTickCount()) {
                        isTrim = false;
                    }
                    // 只有视频裁切才特殊处理
                    if (isTrim) {
                        // The request is saved before export because the trimmed file arrives only
                        // later, in onVideoTrimmed. Playback is paused and the loading indicator
                        // shown until that callback hides it.
                        AnalyticsLogger.logEvent("EDIT_VIDEO_TRIM");
                        // 记录一下
                        pendingShare = new PendingShare(fileToUse,
                                editController.getThumbnailFile(),
                                shareOption,
                                editController.isRecording(),
                                mediaItem.getType(),
                                playbackFragment.isStabilizedEnabled());
                        Preconditions.checkNotNull(playbackFragment).pauseVideo();
                        showDefaultLoading();
                        videoTrimFragment.exportTrimmedVideo(mediaItem.getLocalFile().toString());
                    } else {
                        // Without a trim, the original file is transcoded at once, with the same
                        // projection rule used in onVideoTrimmed.
                        if (!editController.isRecording()) {
                            shareFragment.setProjectionConfig(playbackFragment.getPosition(), viewMode,
                                    viewMode == IveNativeSdk.ViewMode.LITTLEPLANET ? planetSource : null);

                        }
                        shareFragment.startTranscode(fileToUse,
                                editController.getThumbnailFile(),
                                shareFile,
                                shareOption,
                                editController.isRecording(),
                                mediaItem.getType(),
                                playbackFragment.isStabilizedEnabled());
                    }
                    break;


                // Photos always pass true as the mode flag and use the presenter's snapshot as
                // input, whatever the recording state.
                case PHOTO:
                    shareFragment.startTranscode(editController.getSnapshotFile(),
                            editController.getThumbnailFile(),
                            shareFile,
                            shareOption,
                            true,
                            mediaItem.getType(),
                            playbackFragment.isStabilizedEnabled());
                    break;


                default:
                    // Any other media type reaches an assert, which is checked only when
                    // assertions are enabled; in every case nothing is shared.
                    assert false;
            }
        } else {
            shareFragment.openStorePage(shareOption);
        }
    }
    //------------------------------------------------------------------------------------------------------------------


    @Override public File getSelectedFile() {
        // Returns null when the add-on view has not been created or the temp file cannot be made.
        // showShareOptions passes that result straight to loadFile.
        File result = null;
        if (addonFragment.isViewCreated()) {
            try {
                result = editController.createTempFile();
            } catch (IOException e) {
                Log.e(TAG4, "getForegroundViewImage: ", e);
            }
        }
        return result;
    }
    //------------------------------------------------------------------------------------------------------------------


    @Override
    public void onViewModeSwitchRequested() {
        // Unlike the toolbar home button, a confirmed discard from here goes back instead of
        // finishing the activity.
        showDiscardDialog(false);
    }
    //------------------------------------------------------------------------------------------------------------------


    @Override
    public void onShareFailed() {
        // Only logs; the assert fires only when assertions are enabled.
        Log.e(TAG4, "onWriteMetadataError: ");
        assert false : " should not enter this area.";
    }
    //------------------------------------------------------------------------------------------------------------------

    @Override public void onOutOfMemory(OutOfMemoryError e) {
        // The dialog work is posted to the UI thread, so this callback may come from any thread.
        // The error dialog cannot be cancelled and replaces any dialog already showing.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = new ThemedDialog.Builder(context).title(R.string.common_error_trancoding_oom_title)
                                                          .content(R.string.common_error_trancoding_oom_message)
                                                          .cancelable(false)
                                                          .positiveText(R.string.alert_dialog_ok)
                                                          .show();
            }
        });
    }
    //------------------------------------------------------------------------------------------------------------------


    //setCropRect()-----------------------------------------------------------------------------------------------------
    @Override public void setCropRect(int x, int y, int w, int h) {
        // Forwards the four values unchanged to the add-on fragment's setColor.
        Preconditions.checkNotNull(addonFragment).setColor(x, y, w, h);
    }
    //------------------------------------------------------------------------------------------------------------------


    @Override public void setPresenter(EditContracts.Presenter presenter) {
        // Throws NullPointerException on a null presenter. Many methods here dereference
        // editController, so this must run before the fragment resumes.
        editController = Preconditions.checkNotNull(presenter);
    }
    //------------------------------------------------------------------------------------------------------------------


    //showFile()--------------------------------------------------------------------------------------------------------
    @Override public void showFile(File file) {
        // Only an existing regular file is stored as the saved background that onEditorReady
        // restores. A null or missing file is still passed on below.
        if (file != null && file.isFile()) {
            PreferencesHelper.getInstance().setEdit360Background(file.getPath());
        }
        // The type comes from the file name through VideoMetadataHelper. Photos always show the
        // file as background, while videos do only while the presenter is recording. close,
        // displayFile and clearForegroundView follow the same rule.
        switch (VideoMetadataHelper.getInstance().getMediaType(Preconditions.checkNotNull(mediaItem).getName())) {
            case PHOTO:
                Preconditions.checkNotNull(playbackFragment).setBackgroundImage(file);
                break;
            case VIDEO:
                if (editController.isRecording()) {
                    Preconditions.checkNotNull(playbackFragment).setBackgroundImage(file);
                }
                break;
            default:
                break;
        }
    }
    //------------------------------------------------------------------------------------------------------------------


    //showLoading()-----------------------------------------------------------------------------------------------------
    @Override public void showLoading(String loadingMessage) {
        // A null message falls back to the base class's default loading display.
        if (loadingMessage != null) {
            super.showLoading(loadingMessage);
        } else {
            super.showDefaultLoading();
        }
    }
    //------------------------------------------------------------------------------------------------------------------


    //showMedia()-------------------------------------------------------------------------------------------------------
    @Override public void showMedia(PiSoloMediaFile mediaFile, boolean autoPlay) {
        // Compares by reference, so passing the same object again does nothing, while a different
        // object for the same file reloads. The menu's initial option and a surface refresh follow
        // 250 ms later.
        if (mediaFile != mediaItem) {
            mediaItem = Preconditions.checkNotNull(mediaFile);
            playbackFragment.configure(false, autoPlay, false, true);
            playbackFragment.setMediaFile(mediaItem);
            // Rebuilds the options menu because its items depend on the new item's type.
            getActivity().invalidateOptionsMenu();
            handler.postDelayed(() -> {
                menuFragment.selectInitialOption();
                refresh();
            }, 250);
        }
    }
    //------------------------------------------------------------------------------------------------------------------


    @Override
    public void showMediaWithCallback(PiSoloMediaFile mediaFile,
                                      boolean autoPlay,
                                      ThemeConfig themeConfig) {
        // Uses the same reference check as showMedia, but also stores the theme, hides the player
        // controls and mutes the player. While recording, the menu's initial option is selected.
        // Otherwise little-planet mode gets the theme, and the screen goes straight to preview
        // through showPreview.
        if (mediaFile != mediaItem) {
            mediaItem = Preconditions.checkNotNull(mediaFile);
            planetSource = themeConfig;
            playbackFragment.configure(false, autoPlay, false, true);
            playbackFragment.setMediaFile(mediaItem);
            playbackFragment.setControlsHidden(true);
            playbackFragment.setVolume2(0, 0);
            if (editController.isRecording()) {
                menuFragment.selectInitialOption();
            } else {
                switch (viewMode) {
                    case LITTLEPLANET:
                        playbackFragment.applyTheme(planetSource);
                        break;
                    default:
                        break;
                }

                showPreview();
            }

            // The surface refresh is delayed 250 ms in both branches.
            handler.postDelayed(() -> refresh(), 250);
        }
    }
    //------------------------------------------------------------------------------------------------------------------

    /**
     * 隐藏设置panel
     */
    private void setAddonPlaceholderVisible(boolean visible) {
        if (visible) {
            mEdit360AddonFragmentPlaceHolder.setVisibility(View.VISIBLE);
        } else {
            mEdit360AddonFragmentPlaceHolder.setVisibility(View.GONE);
        }
    }

    /**
     * 隐藏剪辑UI
     */
    private void setTrimPlaceholderVisible(boolean visible) {
        if (visible) {
            mEdit360VideoTrimFragmentPlaceHolder.setVisibility(View.VISIBLE);
        } else {
            mEdit360VideoTrimFragmentPlaceHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Switches between editing and preview/share mode. sharing is written first, so each
     * invalidateOptionsMenu below rebuilds the menu from the new value. The edit menu is hidden in
     * share mode and shown again otherwise, and the player controls stay hidden in both.
     */
    private void setEditMode(boolean forSharing, boolean writeMetadata) {
        this.sharing = forSharing;
        Preconditions.checkNotNull(menuFragment).setMenuHidden(forSharing);
        playbackFragment.setControlsHidden(true);

        if (forSharing) {
            // The overlay is loaded only when the add-on view exists and the caller asks for it.
            // showPreview passes the presenter's isRecording() as that flag, and an IOException is
            // only logged.
            if (addonFragment.isViewCreated() && writeMetadata) {
                try {
                    editController.loadFile(editController.createTempFile());
                } catch (IOException e) {
                    Log.e(TAG4, "onMenuSelected: ", e);
                }
            }
            setAddonPlaceholderVisible(false);
            setTrimPlaceholderVisible(true);
            // Share mode restarts playback from position 0 at full volume, with the add-on panel
            // hidden and the trim bar shown.
            playbackFragment.setVolume2(100, 100);
            playbackFragment.seekTo2(0);
            playbackFragment.playVideo();
            // Zoom limit is turned off only when the presenter is not recording.
            if (!editController.isRecording()) {
                playbackFragment.applyZoomLimit(false);
            }
            getActivity().invalidateOptionsMenu();

            // When the presenter holds a position, it sets the trim fragment's view mode and the
            // player's position.
            if (editController.getPosition() != null) {
                videoTrimFragment.setViewMode(editController.getViewMode());
                playbackFragment.setPosition(editController.getPosition());
            }
        } else {
            // Leaving share mode mutes the player and rebuilds the menu. The trim bar keeps its
            // current visibility.
            playbackFragment.setVolume2(0, 0);
            getActivity().invalidateOptionsMenu();
        }
    }

    public static Edit360Fragment newInstance() {

        return new Edit360Fragment();
    }

    public void onTimestampSelected() {
        // The timestamp add-on uses the same date picker as the calendar button.
        onCalendarClicked();
    }

    public void startCropActivity() {
        Intent it_photo = new Intent(getActivity(), CropImageActivity.class);
        // Request 525 is started on the host activity, like 526. In onActivityResult below, its
        // cropped file becomes the avatar.
        getActivity().startActivityForResult(it_photo, 525);
    }

    public void showTextDialog() {
        // The custom view is inflated without a parent before the dialog is built. Its counter and
        // text fields are kept as finals for the callbacks.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.edit360_add_text_dialog, null);
        final TextView counterText = (TextView) dialogView.findViewById(R.id.mTextCounter);
        final EditText editText = (EditText) dialogView.findViewById(R.id.mText);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new ThemedDialog.Builder(context).title(R.string.edit360_dialog_text_edit_title)
                                                  .customView(dialogView, false)
                                                  .cancelable(false)
                                                  .positiveText(R.string.alert_dialog_ok)
                                                  .onPositive(new MaterialDialog.SingleButtonCallback() {

                @Override
                public void onClick(@NonNull MaterialDialog dialog,
                                    @NonNull DialogAction which) {
                    // OK stores the typed text on the add-on fragment and clears the menu's add-on
                    // selection. Cancel only clears the selection.
                    Preconditions.checkNotNull(addonFragment)
                                 .setAddonText(String.valueOf(editText.getText()));
                    Preconditions.checkNotNull(menuFragment).clearAddonSelection();
                }
            })
                                                  .negativeText(R.string.alert_dialog_cancel)
                                                  .onNegative(new MaterialDialog.SingleButtonCallback() {

                @Override
                public void onClick(@NonNull MaterialDialog dialog,
                                    @NonNull DialogAction which) {
                    Preconditions.checkNotNull(menuFragment).clearAddonSelection();
                }
            })
                                                  .show();
        // Text and counter are filled after show(). Example: stored text of 12 characters shows
        // "12/100". getAddonText must not be null, or length() throws. The 100 is display only;
        // nothing here limits input length.
        editText.setText(Preconditions.checkNotNull(addonFragment).getAddonText());
        counterText.setText(String.format("%d/100",
                Preconditions.checkNotNull(addonFragment).getAddonText().length()));
        // 文字数標示
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recounts after every edit, so clearing the field shows "0/100" and pasting 150
                // characters shows "150/100".
                counterText.setText(String.format("%d/100", s.length()));
            }
        });
    }

    public void showDiscardDialog(boolean finishActivity) {
        @StringRes int message_res_id;
        // The default label falls through to PHOTO, so any type other than VIDEO uses the photo
        // message. mediaItem must already be set.
        switch (mediaItem.getType()) {
            default:
            case PHOTO:
                message_res_id = R.string.edit360_dialog_discard_photo_edit_message;
                break;
            case VIDEO:
                message_res_id = R.string.edit360_dialog_discard_video_edit_message;
                break;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new ThemedDialog.Builder(context).title(R.string.common_dialog_discard_edit_title)
                                                  .content(message_res_id)
                                                  .cancelable(false)
                                                  .positiveText(R.string.alert_dialog_yes)
                                                  .onPositive((material_dialog, which) -> {
                    // true sets result code 2 on the activity and finishes it; false goes through
                    // the activity's back handling.
                    if (finishActivity) {
                        getActivity().setResult(2);
                        getActivity().finish();
                    } else {
                        getActivity().onBackPressed();
                    }
                })
                                                  .negativeText(R.string.alert_dialog_cancel)
                                                  .show();
    }

    @Override public void hideLoading() {
        super.hideLoading();
    }

    @Override public void close() {
        // Clears the background image under the same type rule as showFile.
        switch (VideoMetadataHelper.getInstance().getMediaType(Preconditions.checkNotNull(mediaItem).getName())) {
            case PHOTO:
                Preconditions.checkNotNull(playbackFragment).setBackgroundImage(null);
                break;
            case VIDEO:
                if (editController.isRecording()) {
                    Preconditions.checkNotNull(playbackFragment).setBackgroundImage(null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void displayFile(File path) {
        // Sets the foreground image under the same type rule: always for a photo, and for a video
        // only while recording.
        switch (VideoMetadataHelper.getInstance().getMediaType(Preconditions.checkNotNull(mediaItem).getName())) {
            case PHOTO:
                Preconditions.checkNotNull(playbackFragment).setForegroundImage(path);
                break;
            case VIDEO:
                if (editController.isRecording()) {
                    Preconditions.checkNotNull(playbackFragment).setForegroundImage(path);
                }
                break;
            default:
                break;
        }
    }

    public void showPreview() {
        // Enters share mode and loads the overlay only when recording. It then prepares the trim
        // bar from the local file, which must be non-null.
        setEditMode(true, editController.isRecording());
        savedPosition = Preconditions.checkNotNull(playbackFragment).getPlayerDuration();
        videoTrimFragment.setupVideo(mediaItem.getLocalFile().toString());
        // trimEnd is reset from the trim fragment here, but trimStart keeps whatever value it last
        // had.
        trimEnd = videoTrimFragment.getTrimEndIndex();
    }

    public void showShareOptions() {
        // Shows the share sheet over the player and deselects the trim play button. Videos also
        // call hideLineShareButton on the share fragment.
        mSharingLayout.setVisibility(View.VISIBLE);
        videoTrimFragment.setPlayButtonSelected(false);
        if (mediaItem.getType() == MediaType.VIDEO){
            shareFragment.hideLineShareButton();
        }
        // The listener is attached to mSharingLayout, so touches that reach the layout itself hide
        // the sheet. Returning true consumes them.
        mSharingLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.mSharingLayout) {
                    mSharingLayout.setVisibility(View.GONE);
                } else {
                    videoTrimFragment.setPlayButtonSelected(true);
                }
                return true;
            }
        });
        // Photos hide both panels and load the overlay file before a target is picked.
        // getSelectedFile may return null, which goes to loadFile as is. Videos are paused.
        switch (VideoMetadataHelper.getInstance().getMediaType(mediaItem.getName())) {
            case PHOTO:
                setAddonPlaceholderVisible(false);
                setTrimPlaceholderVisible(false);
                if (addonFragment.isViewCreated()) {
                    editController.loadFile(getSelectedFile());
                }
                break;
            case VIDEO:
                Preconditions.checkNotNull(playbackFragment).pauseVideo();
                break;
            default:
                break;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles results from the crop activity. Request 233 only clears the add-on selection.
        // Unknown request codes are logged and otherwise ignored.
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG4, "onActivityResult: received:" + requestCode);
        switch (requestCode) {
            case 233:
                Preconditions.checkNotNull(menuFragment).clearAddonSelection();
                break;
            case 525: { // 需要取得剪切后的图片
                // A null intent shows a toast instead. With data, the File in the
                // REQUEST_CROP_FILE extra is applied after 1500 ms (3 s / 2): the foreground is
                // cleared, the surface refreshed, and the file set as the avatar.
                if (data != null) {
                    final File cropFile = (File) data.getSerializableExtra("REQUEST_CROP_FILE");
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            clearForegroundView();
                            refresh();
                            Preconditions.checkNotNull(addonFragment).setAvatar(cropFile);
                        }
                    }, TimeUnit.SECONDS.toMillis(3) / 2);
                } else {
                    Toast.makeText(getContext(),
                            getString(R.string.system_album_error_warning),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 526: {
                // Same 1500 ms delay. The cropped file becomes the presenter's output file, and
                // IMPORT is saved as the background style so onEditorReady can reselect it.
                if (data != null) {
                    final File cropFile = (File) data.getSerializableExtra("REQUEST_CROP_FILE");
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            editController.setOutputFile(cropFile);
                            PreferencesHelper.getInstance()
                                             .setEdit360BackgroundStyle(Edit360MenuFragment.StyleOption.IMPORT);
                            refresh();
                        }
                    }, TimeUnit.SECONDS.toMillis(3) / 2);
                } else {
                    Toast.makeText(getContext(),
                            getString(R.string.system_album_error_warning),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /**
     * Removes the foreground image under the same type rule as displayFile. The File cast picks
     * the setForegroundImage overload that takes a File when passing null.
     */
    public void clearForegroundView() {
        // 取消前景图片, 显示视频
        switch (VideoMetadataHelper.getInstance().getMediaType(Preconditions.checkNotNull(mediaItem).getName())) {
            case PHOTO:
                Preconditions.checkNotNull(playbackFragment).setForegroundImage((File) null);
                break;
            case VIDEO:
                if (editController.isRecording()) {
                    Preconditions.checkNotNull(playbackFragment).setForegroundImage((File) null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void refresh() {
        // Needs the playback fragment created in onCreateView. Called directly and from several
        // delayed runnables, so it may run well after the triggering event.
        playbackFragment.scrollSurfaceToBack();
    }

    @Override
    public void hideProgress() {
        // Shows the tutorial layout and consumes every touch on it, so tapping the layout does not
        // dismiss it and the views beneath get no input. tutorialConfirmButtonClicked hides it
        // again.
        mTutorialLayout.setVisibility(View.VISIBLE);
        mTutorialLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }
}
