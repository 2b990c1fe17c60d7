/*
 * Drives the media viewing screen: a child player/recorder fragment shows one photo or video, and
 * child fragments for the toolbar menu, action bar, aftershot bar, download progress and tutorial
 * videos surround it, all added in onCreateView. A presenter given through setPresenter pushes
 * files and results in through the view-side callbacks such as showMediaFile, onMediaFailed and
 * the showAftershotRecording methods. User input from the child fragments and the options menu
 * goes back out as presenter calls or activity launches. Shared state (currentFile, browseMode,
 * viewMode and several flags) feeds updateNavigationButtons, updateControlBars, updateSpacing and
 * onPrepareOptionsMenu, which recompute visibility from that state on every call. Aftershot runs
 * onAfterShotRequested, then onAftershotRequested to start and again to finish, then the
 * recorder's saved or error callback, and finally resetToBrowseMode; setPresenter must come before
 * onResume.
 */
package com.taltario.pi.solo.camera.browser.browse;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.taltario.ive.sdk.IveNativeSdk;
import com.taltario.ive.view.IVESurfaceViewRecorder;
import com.taltario.media.file.download.FileDownloader;
import com.taltario.media.type.MediaType;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.analytics.AnalyticsLogger;
import com.taltario.pi.solo.camera.browser.browse.aftershot.IVERecordFragment;
import com.taltario.pi.solo.camera.browser.browse.aftershot.RecordingHost;
import com.taltario.pi.solo.camera.browser.browse.toolbar.BrowseActionControlBarFragment;
import com.taltario.pi.solo.camera.browser.browse.toolbar.BrowseAftershotControlBarFragment;
import com.taltario.pi.solo.camera.browser.browse.toolbar.BrowseToolbarMenuFragment;
import com.taltario.pi.solo.camera.browser.browse.tutorial.TutorialVideoRecyclerViewFragment;
import com.taltario.pi.solo.camera.browser.edit.EditActivity;
import com.taltario.pi.solo.camera.browser.edit.EditPresenterImpl;
import com.taltario.pi.solo.camera.browser.edit360.Edit360Activity;
import com.taltario.pi.solo.camera.browser.share180.Share180Activity;
import com.taltario.pi.solo.camera.browser.snapshotCrop.SnapshotCropActivity;
import com.taltario.pi.solo.camera.common.BaseFragment;
import com.taltario.pi.solo.camera.common.IVEPlaybackFragment;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.common.model.ThemeConfig;
import com.taltario.pi.solo.camera.common.model.youtube.YoutubeVideo;
import com.taltario.pi.solo.camera.common.widget.ThemedDialog;
import com.taltario.pi.solo.camera.gesture.GestureTouchListener;
import com.taltario.pi.solo.camera.home.HomeActivity;
import com.taltario.pi.solo.camera.home.HomeFragment;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;
import com.taltario.pi.solo.camera.shot.ShotRecord;
import com.taltario.pi.solo.camera.util.ExifUtils;
import com.taltario.pi.solo.camera.util.VideoMetadataHelper;

import io.reactivex.CompletableOnSubscribe;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class BrowseFragment extends BaseFragment implements
        IVERecordFragment.RecordingListener,
        BrowseDownloadFragment.BrowseDownloadListener,
        BrowseContract.BrowsePresenter,
        BrowseActionControlBarFragment.ControlBarListener,
        BrowseAftershotControlBarFragment.AftershotControlListener,
        BrowseToolbarMenuFragment.ToolbarMenuListener,
        TutorialVideoRecyclerViewFragment.TutorialVideoRecyclerListener,
        IVEPlaybackFragment.PlaybackCallback {


    private static final String TAG = BrowseFragment.class.getName();

    private static final IveNativeSdk.BackgroundType DEFAULT_BACKGROUND = IveNativeSdk.BackgroundType.MIRROR;


    /**
     * Two screen states: BROWSE shows the action bar and file navigation, while
     * AFTERSHOT_RECORDING swaps in the aftershot bar, locks landscape and hides the share,
     * screenshot and help items. Only onAfterShotRequested enters the second state and only
     * resetToBrowseMode leaves it.
     */
    enum BrowseMode {
        BROWSE,
        AFTERSHOT_RECORDING
    }

    @BindView(R.id.mSnackBarLayout)
    CoordinatorLayout mSnackBarLayout;

    @BindView(R.id.mBrowseToolbar)
    Toolbar mBrowseToolbar;

    @BindView(R.id.mBrowseActionControlBarPlaceHolder)
    FrameLayout mActionControlBarPlaceHolder;

    @BindView(R.id.mBrowseAftershotControlBarPlaceHolder)
    FrameLayout mBrowseAftershotControlBarPlaceHolder;

    @BindView(R.id.mDownloadFragmentPlaceHolder)
    FrameLayout mDownloadFragmentPlaceHolder;

    @BindView(R.id.mVideoTutorialFragmentPlaceHolder)
    FrameLayout mVideoTutorialFragmentPlaceHolder;

    @BindView(R.id.mControllerView)
    RelativeLayout mControllerView;

    @BindView(R.id.mFileNavigateView)
    RelativeLayout mFileNavigateView;

    @BindView(R.id.mNextBtn)
    ImageButton mNextBtn;

    @BindView(R.id.mPreviousBtn)
    ImageButton mPreviousBtn;

    @BindView(R.id.mProjectionUltraWideAngle)
    ImageButton mProjectionUltraWideAngle;

    @BindView(R.id.mProjectionWideAngle)
    ImageButton mProjectionWideAngle;

    @BindView(R.id.mProjectionLittlePlanet)
    ImageButton mProjectionLittlePlanet;

    @BindView(R.id.mProjectionBall)
    ImageButton mProjectionBall;

    @BindView(R.id.mProjectionOptionLayout)
    LinearLayout mProjectionOptionContainer;

    @BindView(R.id.mScreenshotFlashLayout)
    RelativeLayout mScreenshotFlashLayout;

    @BindView(R.id.mTutorialLayer)
    RelativeLayout mTutorialLayout;

    @BindView(R.id.mSwitcherLayout)
    RelativeLayout mSwitcherLayout;


    @BindView(R.id.mSpacingView)
    View mSpacingView;

    @BindView(R.id.mAfterShotRecordingDurationLayout)
    LinearLayout mAfterShotRecordingDurationLayout;

    @BindView(R.id.mAftershotRecordingDot)
    ImageView mAftershotRecordingDot;

    @BindView(R.id.mAftershotRecordingDurationCounter)
    TextView mAftershotDurationCounter;

    /**
     * Receives every request this fragment makes (refresh, navigation, download, delete, aftershot
     * saving); onResume and onPause call it without a null check, so setPresenter must have run
     * first.
     */
    private BrowseContract.BrowseView presenter;
    private Unbinder unbinder;


    private BrowseToolbarMenuFragment toolbarMenuFragment;
    private BrowseDownloadFragment downloadFragment;
    private TutorialVideoRecyclerViewFragment tutorialFragment;
    private IVERecordFragment recordFragment;
    private BrowseActionControlBarFragment actionControlBarFragment;
    private BrowseAftershotControlBarFragment aftershotControlBarFragment;

    // state variables
    private boolean downloadRequested = false;
    /**
     * The file on screen; null until the first showMediaFile or showMediaWithAction. updateSpacing
     * and onPrepareOptionsMenu check for null, but getFileSource and updateControlBars dereference
     * it directly.
     */
    private PiSoloMediaFile currentFile;
    /**
     * Set by the screenshot and cropped-share menu items just before takeSnapshot, then read in
     * onSnapshotTaken to tell the presenter where the image goes; it keeps its last value between
     * snapshots.
     */
    private BrowseContract.ShareDestination screenshotSource;
    /**
     * Gate for the previous/next buttons: false while in aftershot mode or for a file shown
     * through showMediaWithAction, true after playback events, media failures and ordinary file
     * changes.
     */
    private boolean navigationEnabled;

    /**
     * Flipped by each confirmed tap on the player and passed straight to setControlsVisible, where
     * true hides the surrounding controls.
     */
    private boolean controlsHidden = false;

    /**
     * Written by isFileModified as a side effect from the file's XMP edit tag; showMediaFile reads
     * it right afterwards to decide whether level calibration is allowed.
     */
    private EditPresenterImpl.EditMode editMode = null;

    private MaterialDialog permissionDialog;

    /**
     * Set once playback stops; onPrepareOptionsMenu hides the share item while it is true, and
     * showing another file clears it.
     */
    private boolean shareDisabled = false;
    /**
     * Current projection; the starting value is BALL, and changeViewMode is the only place that
     * changes it.
     */
    private IveNativeSdk.ViewMode viewMode = IveNativeSdk.ViewMode.BALL;
    /**
     * Makes the twinkling dot start only on the first duration tick of a recording;
     * showAftershotRecordingCompleted clears it for the next one.
     */
    private boolean aftershotTimerStarted;

    /**
     * Subscriptions from onThemeSelected, held through weak references so this list never keeps
     * them alive; onDestroyView disposes any still running.
     */
    private List<WeakReference<io.reactivex.disposables.Disposable>> pendingDisposables = Lists.newArrayList();

    private BrowseMode browseMode = BrowseMode.BROWSE;

    /**
     * Output of the latest started aftershot; a non-null value is what lets
     * showAftershotRecordingCompleted offer the snackbar.
     */
    private File aftershotFile;

    /**
     * AR shots from onShotListLoaded; onThemeSelected indexes into this for AR_THEME, so the index
     * it receives must be below the list's size.
     */
    private List<ShotRecord> shotList = Lists.newArrayList();

    /**
     * Background for the little planet projection, replaced by onThemeSelected and applied
     * whenever changeViewMode enters LITTLEPLANET; it is also reported to analytics and passed to
     * the video share screen.
     */
    private ThemeConfig littlePlanetTheme = new ThemeConfig(ThemeConfig.Theme.DEFAULT);

    private File pendingFile = null;
    private File cachedFile = null;

    /**
     * {@link ArrayList} in aftershotButtons, used to control the image button.
     */
    private ArrayList<ImageButton> aftershotButtons = null;
    /**
     * True while the little planet background picker is on; updateSpacing then reserves extra room
     * below the player, except in aftershot mode.
     */
    private boolean spacingEnabled = false;
    /**
     * True between startAftershotRecording and the recorder's saved or error callback; it decides
     * whether the aftershot button starts or finishes, and whether reaching the end of playback
     * finishes the recording.
     */
    private boolean aftershotActive = false;


    /**
     * Inflates the layout, binds views, makes the toolbar the action bar, then adds all six child
     * fragments in one transaction, each in its own container. The fields keep the fragment
     * instances so later calls reach them directly; the record fragment wraps a new surface-view
     * recorder built from context.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.browse_frag, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        // setup toolbar
        mBrowseToolbar.setNavigationIcon(R.mipmap.icn_back_white);
        mBrowseToolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(mBrowseToolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Without this, Android never calls this fragment's onCreateOptionsMenu or
        // onPrepareOptionsMenu.
        setHasOptionsMenu(true);


        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        toolbarMenuFragment = new BrowseToolbarMenuFragment();
        transaction.add(R.id.mBrowseToolbarMenuFragmentPlaceHolder, toolbarMenuFragment);
        transaction.addToBackStack("");


        recordFragment = IVERecordFragment.newInstance(new IVESurfaceViewRecorder(context));
        transaction.add(R.id.mIVEPlaybackFragmentPlaceHolder, recordFragment);
        transaction.addToBackStack("");

        aftershotControlBarFragment = new BrowseAftershotControlBarFragment();
        transaction.add(R.id.mBrowseAftershotControlBarPlaceHolder, aftershotControlBarFragment);
        transaction.addToBackStack("");

        downloadFragment = new BrowseDownloadFragment();
        transaction.add(R.id.mDownloadFragmentPlaceHolder, downloadFragment);
        transaction.addToBackStack("");

        tutorialFragment = new TutorialVideoRecyclerViewFragment();
        transaction.add(R.id.mVideoTutorialFragmentPlaceHolder, tutorialFragment);
        transaction.addToBackStack("");

        actionControlBarFragment = new BrowseActionControlBarFragment();
        transaction.add(R.id.mBrowseActionControlBarPlaceHolder, actionControlBarFragment);
        transaction.addToBackStack("");

        // One commit covers all six adds. It runs asynchronously, so the fragment objects exist
        // for the lines below but their views may not yet.
        transaction.commit();


        // Each confirmed single tap toggles controlsHidden and hands it to setControlsVisible, so
        // taps alternate between hiding and showing the toolbar, controller, navigation and
        // projection bars.
        recordFragment.setTouchListener(new GestureTouchListener() {

            @Override
            public void onClickConfirmed(MotionEvent e) {
                controlsHidden = !controlsHidden;
                setControlsVisible(controlsHidden);
            }

            @Override
            public void onDoubleClick(MotionEvent e) {
                super.onDoubleClick(e);
            }

        });


        return rootView;
    }


    /**
     * The hide transactions are queued after the add transaction from onCreateView, so the
     * tutorial and aftershot bar begin hidden. The projection buttons bound by ButterKnife are
     * gathered here for changeViewMode to deselect in one loop.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // hide the tutorial and the aftershot control bar by default
        showFragment(tutorialFragment, false);
        showFragment(aftershotControlBarFragment, false);



        aftershotButtons = Lists.newArrayList(mProjectionUltraWideAngle,
                mProjectionWideAngle, mProjectionBall, mProjectionLittlePlanet);
    }

    /**
     * Before the view is torn down, disposes theme-change subscriptions that are still alive and
     * dismisses any open dialog.
     */
    @Override
    public void onDestroyView() {

        // clean up Disposables
        for (WeakReference<io.reactivex.disposables.Disposable> disposableRef : new CopyOnWriteArrayList<>(pendingDisposables)) {
            // Looping over a copy lets entries be removed from pendingDisposables without a
            // ConcurrentModificationException; a cleared weak reference returns null and is simply
            // dropped.
            io.reactivex.disposables.Disposable disposable = disposableRef.get();
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
            pendingDisposables.remove(disposableRef);
        }


        // release references to Dialogs
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }

        super.onDestroyView();
    }

    /**
     * Rebuilds item visibility each time the menu is invalidated, first by the media type of
     * currentFile, then by browseMode. Share starts hidden and is shown only when a file is
     * present, sharing isn't disabled and the file's source isn't OUTSIDE. In AFTERSHOT_RECORDING,
     * share, screenshot and help are forced off and the player controls are hidden; the navigation
     * icon and orientation lock also follow the mode.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem itemShare = menu.findItem(R.id.menu_share);
        MenuItem itemHelp = menu.findItem(R.id.menu_help);
        MenuItem itemScreenShot = menu.findItem(R.id.menu_screenshot);
        MenuItem itemCroppedViewShare = menu.findItem(R.id.menu_share_cropped_view);
        MenuItem itemVideoShare = menu.findItem(R.id.menu_share_normal_video);

        itemShare.setVisible(false);

        // configure menu items according to displaying media type
        if (currentFile != null) {
            // The media type is worked out from the file name; PHOTO offers the cropped-view share
            // and VIDEO the normal-video share.
            switch (VideoMetadataHelper.getInstance().getMediaType(Preconditions.checkNotNull(currentFile.getName()))) {
                case PHOTO:
                    itemCroppedViewShare.setVisible(true);
                    itemVideoShare.setVisible(false);
                    break;
                case VIDEO:
                    itemCroppedViewShare.setVisible(false);
                    itemVideoShare.setVisible(true);
                    break;
                default:
                    assert false;
                    break;
            }

            // Example: a file that is local, unchecked and unavailable maps to LOCAL, so share
            // shows unless playback has stopped since the file was loaded.
            boolean available = !shareDisabled && getFileSource() != FileSource.OUTSIDE;
            menu.findItem(R.id.menu_share).setVisible(available);
        }

        // configure menu items according to the current browse mode
        switch (browseMode) {
            case BROWSE:
                mBrowseToolbar.setNavigationIcon(R.mipmap.icn_back_white);
                mAfterShotRecordingDurationLayout.setVisibility(View.GONE);
                // Releases the landscape lock that onAfterShotRequested set.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                // Only video files get the player controls back here; photos keep their current
                // control state.
                if(currentFile != null) {
                    switch (VideoMetadataHelper.getInstance().getMediaType(Preconditions.checkNotNull(currentFile.getName()))) {
                        case VIDEO:
                            recordFragment.setControlsHidden(false);
                            break;
                    }
                }
                break;
            case AFTERSHOT_RECORDING:
                mAfterShotRecordingDurationLayout.setVisibility(View.VISIBLE);
                mBrowseToolbar.setNavigationIcon(R.mipmap.icn_cancel);
                itemShare.setVisible(false);
                itemScreenShot.setVisible(false);
                itemHelp.setVisible(false);
                recordFragment.setControlsHidden(true);
                break;
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Clearing first keeps items from a previous inflation from stacking with this menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.browse_frag_menu, menu);
    }

    /**
     * Cancels any download and stops the presenter before pausing playback; onResume calls
     * presenter.refresh to bring it back.
     */
    @Override
    public void onPause() {
        presenter.cancelDownload();
        presenter.stop();

        recordFragment.pauseVideo();

        super.onPause();
    }

    /**
     * Home finishes the screen in BROWSE (handleTutorialConfirmed leads to isHandlingBackPress)
     * but only leaves the recording state in AFTERSHOT_RECORDING. Items that break out of the
     * switch still fall through to the superclass; those that return true stop here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                switch (browseMode) {
                    case BROWSE:
                        handleTutorialConfirmed();
                        break;
                    case AFTERSHOT_RECORDING:
                        resetToBrowseMode();
                        break;
                }
                return true;

            //  show help information
            case R.id.menu_help:
                Preconditions.checkNotNull(presenter).loadTutorialVideos();
                break;

            // hide top menu bar
            case R.id.menu_others:
                // Hides the whole toolbar while the toolbar menu fragment shows its panel;
                // onMenuDismissed brings the toolbar back.
                mBrowseToolbar.setVisibility(View.GONE);
                toolbarMenuFragment.setMenuHidden(false);
                break;

            case R.id.menu_screenshot:
                // The destination must be set before takeSnapshot because onSnapshotTaken reads it
                // when the bitmap arrives.
                screenshotSource = BrowseContract.ShareDestination.LOCAL_ALBUM;
                recordFragment.takeSnapshot();

                mScreenshotFlashLayout.setVisibility(View.VISIBLE);
                // Shows the flash layer and hides it again 100 ms later as visual feedback for the
                // capture.
                handler.postDelayed(() -> mScreenshotFlashLayout.setVisibility(View.GONE), 100);
                break;
            case R.id.menu_share_cropped_view:
                screenshotSource = BrowseContract.ShareDestination.SHARING;
                Preconditions.checkNotNull(recordFragment).takeSnapshot();

                mScreenshotFlashLayout.setVisibility(View.VISIBLE);
                handler.postDelayed(() -> mScreenshotFlashLayout.setVisibility(View.GONE), 100);

                // PATH is always LOCAL, PROJECTION_TYPE follows viewMode, and in little planet
                // mode THEME names the background: DEFAULT is reported as MIRROR and AR themes
                // report the shot's name. Example: LITTLEPLANET with ALPHA_BLACK logs
                // PROJECTION_TYPE=LITTLE_PLANET and THEME=ALPHA_BLACK.
                Map<String, String> analyticParams = new HashMap<>();
                // mark source as local
                analyticParams.put("PATH", "LOCAL");

                // save mode setting
                switch (Preconditions.checkNotNull(viewMode)) {
                    case BALL:
                        analyticParams.put("PROJECTION_TYPE", "BALL");
                        break;
                    case WIDE_ANGLE:
                        analyticParams.put("PROJECTION_TYPE", "WIDE_ANGLE");
                        break;
                    case ULTRA_WIDE_ANGLE:
                        analyticParams.put("PROJECTION_TYPE", "ULTRA_WIDE_ANGLE");
                        break;

                    case LITTLEPLANET:
                        analyticParams.put("PROJECTION_TYPE", "LITTLE_PLANET");
                        switch (Preconditions.checkNotNull(littlePlanetTheme).getTheme()) {
                            case DEFAULT:
                            case MIRROR:

                                analyticParams.put("THEME", "MIRROR");
                                break;
                            case ALPHA_BLACK:
                                analyticParams.put("THEME", "ALPHA_BLACK");
                                break;
                            case USER_DEFINED:
                                analyticParams.put("THEME", "USER_DEFINED");
                                break;
                            case AR_THEME:
                                analyticParams.put("THEME", Preconditions.checkNotNull(littlePlanetTheme).getShot().getName());
                                break;
                        }

                        break;
                    case EQUIRECT:
                        analyticParams.put("PROJECTION_TYPE", "EQUIRECTANGULAR");
                        break;
                }

                // record event
                AnalyticsLogger.logEventWithParams("SHARE_PHOTO", analyticParams);

                return true;

            case R.id.menu_share_normal_video:
                // Passes Edit360Activity the whole viewing state: file, stabilization, playback
                // position, projection and little planet background, with the equirectangular flag
                // off. openEdit360 passes only the file and stabilization.
                Bundle bundle = new Bundle();
                bundle.putSerializable("REQUEST_EDIT_360_FILE", Preconditions.checkNotNull(currentFile));
                bundle.putBoolean("REQUEST_EDIT_360_VIDEO_STABILIZATION_STATUS", recordFragment.isStabilizedEnabled());
                bundle.putBoolean("REQUEST_SHARE_EQUIRETANGULAR_VIDEO", false);
                bundle.putSerializable("REQUEST_EDIT_360_VIDEO_POSITION", recordFragment.getPosition());
                bundle.putSerializable("REQUEST_EDIT_360_VIEW_MODE", viewMode);

                bundle.putSerializable("REQUEST_NORMAL_VIDEO_LITTLE_PLANET_BACKGROUND", littlePlanetTheme);


                Intent editIntent = new Intent(context, Edit360Activity.class);
                editIntent.putExtras(bundle);
                startActivity(editIntent);

                return true;

            case R.id.menu_share_360:
                // Photos go to the 180 share screen and videos to the 360 editor; currentFile must
                // already be set.
                switch (VideoMetadataHelper.getInstance().getMediaType(Preconditions.checkNotNull(currentFile.getName()))) {
                    case PHOTO:
                        openShare180();
                        break;
                    case VIDEO:
                        openEdit360();
                        break;
                    default:
                        assert false;
                        break;
                }
                return true;


        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Collapses the toolbar menu, reapplies gyro and level calibration from preferences and asks
     * the presenter to refresh. The spacing of 54 equals int(60 × 0.9), the value updateSpacing
     * uses when the background picker is off; updateSpacing then resets it for the current file,
     * if there is one.
     */
    @Override
    public void onResume() {
        super.onResume();

        // show menu
        toolbarMenuFragment.setMenuHidden(true);
        recordFragment.setSensorEnabled(PreferencesHelper.getInstance().isBrowseGyroEnabled());
        recordFragment.setStabilizedEnabled2(PreferencesHelper.getInstance().isBrowseLevelCalibrationEnabled());
        recordFragment.setControllerSpacing(54);

        presenter.refresh();

        updateSpacing();

    }

    /**
     * Maps each of the four projection buttons to its view mode.
     */
    @OnClick({R.id.mProjectionBall, R.id.mProjectionWideAngle, R.id.mProjectionUltraWideAngle, R.id.mProjectionLittlePlanet})
    void changeProjection(View view) {
        switch (view.getId()) {
            case R.id.mProjectionBall:
                changeViewMode(IveNativeSdk.ViewMode.BALL);
                break;
            case R.id.mProjectionWideAngle:
                changeViewMode(IveNativeSdk.ViewMode.WIDE_ANGLE);
                break;
            case R.id.mProjectionUltraWideAngle:
                changeViewMode(IveNativeSdk.ViewMode.ULTRA_WIDE_ANGLE);
                break;

            case R.id.mProjectionLittlePlanet:
                changeViewMode(IveNativeSdk.ViewMode.LITTLEPLANET);
                break;
        }
    }

    /**
     * Applies a projection to the player, marks only its button selected and sets the toolbar
     * toggles: BALL alone passes true and the stored gyro preference to setGyroState, and
     * LITTLEPLANET alone turns level calibration off. The other modes restore the default theme
     * and hide the background picker, while LITTLEPLANET applies littlePlanetTheme.
     * onStartPlayback calls this with the current mode to reapply it to newly loaded media.
     */
    private void changeViewMode(IveNativeSdk.ViewMode mode) {
        Log.d(TAG, "changeViewMode: mode = " + mode);

        viewMode = mode;
        recordFragment.setViewMode(viewMode);
        // Clearing all four first leaves at most one button selected after the switch; a mode
        // outside the four cases leaves none selected.
        for (ImageButton button : aftershotButtons) {
            button.setSelected(false);
        }

        switch (viewMode) {
            case BALL:
                mProjectionBall.setSelected( true );
                recordFragment.applyDefaultTheme();
                // Posted to the handler, so the action bar hears of the change only after this
                // method and the current message finish.
                handler.post(()->{
                    actionControlBarFragment.onViewModeChanged( false, viewMode );
                });

                toolbarMenuFragment.setGyroState(true, PreferencesHelper.getInstance().isBrowseGyroEnabled());
                toolbarMenuFragment.setLevelCalibrationState( true, PreferencesHelper.getInstance().isBrowseLevelCalibrationEnabled() );

                actionControlBarFragment.setLittlePlanetBackgroundVisible(false);
                break;
            case WIDE_ANGLE:
                mProjectionWideAngle.setSelected( true );
                recordFragment.applyDefaultTheme();
                handler.post(()->{
                    actionControlBarFragment.onViewModeChanged( false, viewMode );
                });

                toolbarMenuFragment.setGyroState(false, false);
                toolbarMenuFragment.setLevelCalibrationState( true, PreferencesHelper.getInstance().isBrowseLevelCalibrationEnabled() );

                actionControlBarFragment.setLittlePlanetBackgroundVisible(false);
                break;
            case ULTRA_WIDE_ANGLE:
                mProjectionUltraWideAngle.setSelected( true );
                recordFragment.applyDefaultTheme();
                handler.post(()->{
                    actionControlBarFragment.onViewModeChanged( false, viewMode );
                });

                toolbarMenuFragment.setGyroState(false, false);
                toolbarMenuFragment.setLevelCalibrationState( true, PreferencesHelper.getInstance().isBrowseLevelCalibrationEnabled() );

                actionControlBarFragment.setLittlePlanetBackgroundVisible(false);
                break;
            case LITTLEPLANET:
                mProjectionLittlePlanet.setSelected( true );
                recordFragment.applyTheme(Preconditions.checkNotNull(littlePlanetTheme));

                toolbarMenuFragment.setGyroState(false, false);
                toolbarMenuFragment.setLevelCalibrationState( false, false);
                break;
        }

        updateSpacing();

    }

    @OnClick(R.id.mNextBtn)
    void goNextPage() {
        presenter.showNextFile();
    }
    @OnClick(R.id.mPreviousBtn)
    void goPreviousPage() {
        presenter.showPreviousFile();
    }

    /**
     * Previous and next are shown only when navigation is allowed and currentFile is local but not
     * available. Each is then enabled and selected only if the presenter reports a file in that
     * direction. Otherwise both are disabled, deselected and made INVISIBLE, keeping their layout
     * space. Example: on the first of three files, previous is disabled and next is enabled.
     */
    private void updateNavigationButtons() {
        // With navigationEnabled true, a null currentFile makes checkNotNull throw; with it false,
        // short-circuiting skips that check.
        if (navigationEnabled && Preconditions.checkNotNull(currentFile).isLocal() && !Preconditions.checkNotNull(currentFile).isAvailable()) {
            mPreviousBtn.setVisibility(View.VISIBLE);
            mNextBtn.setVisibility(View.VISIBLE);

            if (presenter.hasPreviousFile()) {
                mPreviousBtn.setEnabled(true);
                mPreviousBtn.setSelected(true);

            } else {
                mPreviousBtn.setEnabled(false);
                mPreviousBtn.setSelected(false);

            }

            if (presenter.hasNextFile()) {
                mNextBtn.setSelected(true);
                mNextBtn.setEnabled(true);

            } else {
                mNextBtn.setSelected(false);

                mNextBtn.setEnabled(false);
            }
        } else {
            mPreviousBtn.setSelected(false);
            mPreviousBtn.setEnabled(false);

            mNextBtn.setSelected(false);
            mNextBtn.setEnabled(false);

            mPreviousBtn.setVisibility(View.INVISIBLE);
            mNextBtn.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Stops the bar's recording display and disables the player's controls. aftershotActive stays
     * true until onRecordingSaved or onRecordingError clears it, so another press before then
     * comes back here.
     */
    private void finishAftershotRecording() {
        aftershotControlBarFragment.stopRecording();

        assert recordFragment instanceof RecordingHost;
        recordFragment.disableControls();
    }

    /**
     * Starts the bar's display and asks the presenter to start recording. For a video it resumes
     * the playback that onAfterShotRequested paused, then marks recording active and hides the
     * navigation icon until a saved or error callback restores it.
     */
    private void startAftershotRecording() {
        aftershotControlBarFragment.startRecording();
        presenter.startAftershotRecording();

        switch (currentFile.getType()) {
            case VIDEO:
                Preconditions.checkNotNull(recordFragment).playVideo();
                break;
        }


        aftershotActive = true;
        setNavigationIconHidden(true);
    }

    /**
     * Hides the overlay that showTutorial opened and tells the presenter the tutorial is closed.
     */
    @OnClick(R.id.confirm_buttons)
    void tutorialConfirmButtonClicked() {
        mTutorialLayout.setVisibility(View.GONE);
        presenter.closeTutorial();
    }

    /**
     * Asks for the two audio permissions; requestEach reports each one separately. Only a denial
     * whose shouldShowRequestPermissionRationale is false opens the dialog pointing to app
     * settings; every other outcome is just logged.
     */
    private void requestAudioPermission() {
        final com.runtime.permissions.PermissionChecker permissionCheck = new com.runtime.permissions.PermissionChecker((Activity) context);
        permissionCheck.requestEach("android.permission.RECORD_AUDIO", "android.permission.MODIFY_AUDIO_SETTINGS")
                .subscribe(permissionResult -> {
                    if (permissionResult.granted) {
                        Log.d(TAG, permissionResult.name + " is granted.");
                    } else if (permissionResult.shouldShowRequestPermissionRationale) {
                        Log.d(TAG, permissionResult.name + " is denied. More info should be provided.");
                    } else {
                        Log.d(TAG, permissionResult.name + " is denied.");
                        showAudioPermissionDialog();
                    }
                });
    }

    /**
     * Home in BROWSE, cancelDownload, handleTutorialConfirmed and onSettingsRequested all end
     * here: cancel the download, finish the host activity, and return true to report the event
     * handled.
     */
    @Override
    public boolean isHandlingBackPress() {
        presenter.cancelDownload();
        getActivity().finish();
        return true;
    }

    /**
     * Playback start and re-enabling navigation hop to the main thread through an already
     * completed Completable observed there; changeViewMode runs right away on the calling thread
     * and reapplies the chosen projection to the loaded media.
     */
    @Override
    public void onStartPlayback() {
        Log.d(TAG, "onReadyToPlay: "+ currentFile.getUri().toString() );
        io.reactivex.Completable.complete().observeOn( io.reactivex.android.schedulers.AndroidSchedulers.mainThread() ).subscribe(()->{
            recordFragment.playVideo();
            navigationEnabled = true;
            updateNavigationButtons();

        });

        changeViewMode(viewMode);

    }

    @Override
    public void onPlaybackPaused() {
    }

    /**
     * On the main thread, disables sharing, re-enables navigation and rebuilds the menu so that
     * onPrepareOptionsMenu hides the share item.
     */
    @Override
    public void onPlaybackStopped() {
        io.reactivex.Completable.complete().observeOn( io.reactivex.android.schedulers.AndroidSchedulers.mainThread() ).subscribe(()->{
            shareDisabled = true;
            navigationEnabled = true;
            updateNavigationButtons();
            getActivity().invalidateOptionsMenu();
        });

    }



    /**
     * Reaching the end of playback while recording finishes the aftershot, so a video recording
     * ends with the video.
     */
    @Override
    public void onPlaybackCompleted() {
        if (aftershotActive) {
            finishAftershotRecording();
        }
    }

    @Override
    public void onPlaybackStarted() {

    }

    /**
     * Formats elapsed seconds as mm:ss for the counter. Example: 125 s gives 125 / 60 = 2 and 125
     * % 60 = 5, shown as 02:05. Minutes have no upper limit, so 6000 s shows 100:00. Any exception
     * is logged, not thrown.
     */
    @Override
    public void updateRecordingDuration(long elapsedSeconds) {
        try {
            Log.d(TAG, "updateAftershotRecordingDuration: " + elapsedSeconds);
            if (!aftershotTimerStarted) {
                // start a twinkling animation
                handler.post(() -> {
                    mAftershotRecordingDot.startAnimation(AnimationUtils.loadAnimation(context, R.anim.twinkling));
                });
                aftershotTimerStarted = true;
            }


            long mm = elapsedSeconds / 60;
            long ss = elapsedSeconds % 60;

            String durationString = String.format("%02d", mm) + ":" + String.format("%02d", ss);
            mAftershotDurationCounter.setText(durationString);

        } catch (Exception e) {
            Log.e(TAG, "updateAftershotRecordingDuration: ", e);
        }
    }

    /**
     * Clears the active flag and restores the back icon; the screen stays in AFTERSHOT_RECORDING
     * until the user leaves it.
     */
    @Override
    public void onRecordingError(Exception exception) {
        Log.e(TAG, "onRecordingFail: ", exception);
        aftershotActive = false;
        setNavigationIconHidden(false);
    }

    /**
     * Hands the file to the presenter, then clears the active flag so the next aftershot press
     * starts a new recording.
     */
    @Override
    public void onRecordingSaved(File outputFile) {
        presenter.saveAftershotRecording(outputFile);
        aftershotActive = false;
        setNavigationIconHidden(false);
    }

    /**
     * Sends the bitmap to the presenter with the destination chosen by the menu item that
     * requested it; checkNotNull throws if either is null.
     */
    @Override
    public void onSnapshotTaken(Bitmap bitmap) {
        presenter.saveScreenshot(Preconditions.checkNotNull(bitmap), Preconditions.checkNotNull(screenshotSource));
    }

    /**
     * Cancelling leaves the screen through isHandlingBackPress, which also cancels at the
     * presenter and finishes the activity.
     */
    @Override
    public void cancelDownload() {
        isHandlingBackPress();
    }

    /**
     * Shows the base class's loading indicator with the given text; hideLoading removes it.
     */
    @Override
    public void showMessage(@Nullable String message) {
        super.showLoading(message);
    }

    /**
     * Replaces any open dialog with a non-cancelable one carrying the not-enough-storage message;
     * its OK button finishes the activity through handleTutorialConfirmed.
     */
    @Override
    public void loadMedia() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        permissionDialog = new ThemedDialog.Builder(context)
                .content(R.string.common_error_storage_local_not_enough_message)
                .cancelable(false)
                .positiveText(R.string.alert_dialog_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        handleTutorialConfirmed();
                    }
                })
                .show();

    }

    /**
     * Forwards total and progress unchanged to the download fragment's progress display.
     */
    @Override
    public void updateDownloadProgress(long total, long progress) {
        downloadFragment.updateProgress(total, progress);
    }

    /**
     * Shows the tutorial layer and consumes every touch its children don't handle, so the player
     * and buttons underneath get no input until tutorialConfirmButtonClicked hides it.
     */
    @Override
    public void showTutorial() {
        mTutorialLayout.setVisibility(View.VISIBLE);
        mTutorialLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

    }

    /**
     * Treats the current file as local from now on: disables the download item, recomputes the
     * bars (getFileSource depends on the local flag), then shows a photo or video message.
     */
    @Override
    public void handleBackPressed() {
        currentFile.setLocal(true);
        actionControlBarFragment.setItemEnabled(BrowseActionControlBarFragment.ControlBarItem.DOWNLOAD, false);
        updateControlBars();

        if(currentFile.getType() == MediaType.PHOTO) {
            Toast.makeText(context, getString(R.string.browse_download_photo_message), Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(context, getString(R.string.browse_download_video_message), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Leaves the screen through isHandlingBackPress; the home button in BROWSE and the storage
     * dialog's OK both arrive here.
     */
    @Override
    public void handleTutorialConfirmed() {
        isHandlingBackPress();
    }

    /**
     * Undoes onAfterShotRequested: releases the orientation lock, returns to BROWSE, re-enables
     * navigation and swaps the action bar back in.
     */
    private  void resetToBrowseMode() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        browseMode = BrowseMode.BROWSE;
        navigationEnabled = true;
        updateNavigationButtons();
        updateControlBars();
    }

    /**
     * Enters the recording state without recording yet: asks for audio permission, locks
     * landscape, swaps the control bars and disables navigation. For a video it pauses playback
     * and seeds the bar with the player's position and duration for its progress display; for a
     * photo that progress display is hidden.
     */
    @Override
    public void onAfterShotRequested() {
        requestAudioPermission();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        browseMode = BrowseMode.AFTERSHOT_RECORDING;
        updateControlBars();
        navigationEnabled = false;
        updateNavigationButtons();

        switch (Preconditions.checkNotNull(currentFile).getType()) {
            case PHOTO:
                aftershotControlBarFragment.setRecordingProgressVisible(false);
                break;
            case VIDEO:
                recordFragment.pauseVideo();
                aftershotControlBarFragment.setPositionAndDuration(recordFragment.getPlayerPosition(), recordFragment.getPlayerDuration());
                aftershotControlBarFragment.setRecordingProgressVisible(true);
                break;
            default:
                break;
        }
    }

    /**
     * One button toggles: it finishes an active recording, otherwise starts one.
     */
    @Override
    public void onAftershotRequested() {
        if (aftershotActive) {
            finishAftershotRecording();
        } else {
            startAftershotRecording();

        }
    }

    /**
     * Replaces any open dialog with one saying audio is not permitted; its positive button opens
     * this app's details page in system settings through a package: URI.
     */
    @Override
    public void onMicPermissionRequested() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }

        permissionDialog = new ThemedDialog.Builder(context)
                .content(R.string.browse_aftershot_no_audio_permission) // no audio permission
                .cancelable(false).negativeText(R.string.alert_dialog_ok).positiveText(R.string.action_settings)
                .onPositive((dialog, which) -> {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                    startActivity(intent);

                }).show();
    }

    /**
     * Only asks for the menu to be rebuilt; onPrepareOptionsMenu then sets the items from
     * browseMode, not from this flag.
     */
    @Override
    public void setRecording(boolean recording) {
        // refresh the options menu
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Keeps the output file for the completion snackbar, then tells the player to record into it;
     * a failure to start is logged only.
     */
    @Override
    public void showAftershotRecordingStarted(File outputFile) {
        aftershotFile = outputFile;
        Log.d(TAG, "showAftershotRecordingStarted: " + outputFile.getPath());
        assert recordFragment instanceof RecordingHost;
        try {
            recordFragment.startRecording2(outputFile);
        } catch (Exception e) {
            Log.e(TAG, "showAftershotRecordingStarted: ", e);
        }
    }

    /**
     * Mutes or unmutes the recording's audio and confirms the new state with a toast.
     */
    @Override
    public void onMicMuteChanged(boolean muted) {
        assert recordFragment instanceof RecordingHost;
        recordFragment.setAudioMuted(muted);
        if (muted) {
            Toast.makeText(context, R.string.browse_aftershot_audio_off, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, R.string.browse_aftershot_audio_on, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a fixed English toast; a failure to show it is logged.
     */
    @Override
    public void showAftershotRecordingFail() {
        try {
            Log.d(TAG, "showAftershotRecordingFail: ");
            Toast.makeText(context, "Aftershot recording is not successful. ", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "showAftershotRecordingFail: ", e);
        }
    }

    /**
     * Resets the counter and its animation and returns to browse mode. If a recording was started,
     * it offers a long snackbar whose action opens the saved file in a video viewer.
     */
    @Override
    public void showAftershotRecordingCompleted(File outputFile) {
        try {
            aftershotTimerStarted = false;
            mAftershotDurationCounter.setText("00:00");
            mAftershotRecordingDot.clearAnimation();
            resetToBrowseMode();

            if (aftershotFile != null) {
                // show snack
                Log.d(TAG, "showAftershotRecordingCompleted: " + outputFile.getPath());

                String snackTitle = getString(R.string.browse_aftershot_file_saved_message);
                String action = getString(R.string.browse_aftershot_file_saved_action);

                Snackbar snackbar = Snackbar.make(mSnackBarLayout, snackTitle, Snackbar.LENGTH_LONG)
                        .setAction(action, v -> {
                            // FileProvider needs an authority that matches a provider declared by
                            // the app, here the package name plus .provider; the viewer gets read
                            // and write grants on the content URI.
                            Uri contentUri = FileProvider.getUriForFile(context,
                                    context.getApplicationContext().getPackageName() + ".provider", outputFile);
                            Intent intent = new Intent(Intent.ACTION_VIEW, contentUri);
                            intent.setDataAndType(contentUri, "video/mp4");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            startActivity(intent);
                        });
                snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.yellow62));

                // Restyles the snackbar's own view: dark background, and primary text color on its
                // text view.
                View view = snackbar.getView();
                if (view != null) {
                    view.setBackgroundColor(ContextCompat.getColor(context, R.color.black80Percent));
                    TextView tv = (TextView) view.findViewById(R.id.snackbar_text);
                    tv.setTextColor(ContextCompat.getColor(context, R.color.textColorPrimary));
                }

                snackbar.show();
            }
        } catch (Exception e) {
            Log.e(TAG, "showAftershotRecordingCompleted: ", e);
        }
    }

    /**
     * Rejects null at once; must be called before the fragment resumes.
     */
    @Override
    public void setPresenter(BrowseContract.BrowseView newPresenter) {
        presenter = Preconditions.checkNotNull(newPresenter);
    }

    /**
     * Finishes the activity instead of reloading in place.
     */
    @Override
    public void reloadMedia() {
        getActivity().finish();
    }

    /**
     * Does nothing when the same object is already shown, since the comparison is by reference. A
     * local file whose XMP edit tag marks a rotate or rotate-crop edit gets level calibration off
     * and its toggle hidden; every other file follows the preference. It then sets currentFile,
     * enables the edit item, loads the player and refreshes navigation, bars and spacing. Any
     * exception is logged and the remaining steps are skipped.
     */
    @Override
    public void showMediaFile(PiSoloMediaFile file) {
        if (file != currentFile) {
            mProjectionOptionContainer.setVisibility(View.VISIBLE);
            try {
                // isFileModified also sets editMode, which the next line reads.
                if (Preconditions.checkNotNull(file).isLocal() && isFileModified(new File(file.getLocalFile().toString()))) {
                    if (editMode == EditPresenterImpl.EditMode.ROTATE || editMode == EditPresenterImpl.EditMode.ROTATE_CROP) {
                        // Posted 250 ms later, so it runs after the setMediaFile call further down
                        // in this method.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                recordFragment.setStabilizedEnabled2(false);
                            }
                        }, 250);
                        toolbarMenuFragment.setLevelCalibrationVisible(false);
                    }
                    else {
                        recordFragment.setStabilizedEnabled2(PreferencesHelper.getInstance().isBrowseLevelCalibrationEnabled());
                        toolbarMenuFragment.setLevelCalibrationVisible(true);
                    }

                }
                else {
                    recordFragment.setStabilizedEnabled2(PreferencesHelper.getInstance().isBrowseLevelCalibrationEnabled());
                    toolbarMenuFragment.setLevelCalibrationVisible(true);
                }

                // currentFile must be assigned before the update calls below, which all read it.
                currentFile = file;
                actionControlBarFragment.setItemVisibility(BrowseActionControlBarFragment.ControlBarItem.EDIT, View.VISIBLE);
                actionControlBarFragment.setItemEnabled(BrowseActionControlBarFragment.ControlBarItem.EDIT, true);

                recordFragment.setMediaFile(currentFile);

                navigationEnabled = true;
                shareDisabled = false;
                updateNavigationButtons();
                updateControlBars();

                updateSpacing();

            } catch (Exception e) {
                Log.e(TAG, "showPhoto: ", e);
            }

        }

    }

    /**
     * Re-enables navigation, then continues on the main thread. A local file gets a yes/no dialog
     * offering deletion, and either answer finishes the activity; any other file gets an
     * unsupported-file toast and the activity finishes at once.
     */
    @Override
    public void onMediaFailed(PiSoloMediaFile file) {
        navigationEnabled = true;
        if (Preconditions.checkNotNull(file.isLocal())) {
            io.reactivex.Completable.complete().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(() -> {
                updateNavigationButtons();
                String message = getResources().getString(R.string.browse_error_file_broken_video) + " "
                        + getResources().getString(R.string.delete_confirmation);
                permissionDialog = new ThemedDialog.Builder(context)
                        .content(message)
                        .cancelable(false)
                        .positiveText(R.string.alert_dialog_yes)
                        .negativeText(R.string.alert_dialog_no)
                        .onPositive((dialog, which) -> {
                            presenter.deleteCurrentFile();
                            getActivity().finish();
                        })
                        .onNegative((dialog, which) -> getActivity().finish())
                        .show();
            });
        } else {
            io.reactivex.Completable.complete().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(() -> {
                updateNavigationButtons();
                getActivity().runOnUiThread(() -> Toast.makeText(context, R.string.alert_unsupported_file, Toast.LENGTH_SHORT).show());
                getActivity().finish();
            });
        }
    }

    /**
     * Opens the crop screen on the given snapshot file.
     */
    @Override
    public void onFileShared(File outputFile) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("REQUEST_CROP_SNAPSHOT_FILE", Preconditions.checkNotNull(outputFile));
        Intent intent = new Intent(getActivity(), SnapshotCropActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Shorter path than showMediaFile: no XMP check, calibration always follows the preference,
     * the edit item is hidden and navigation is turned off.
     */
    @Override
    public void showMediaWithAction(PiSoloMediaFile nextFile) {
        if (nextFile != currentFile) {
            currentFile = nextFile;
            mProjectionOptionContainer.setVisibility(View.VISIBLE);
            recordFragment.setStabilizedEnabled2(PreferencesHelper.getInstance().isBrowseLevelCalibrationEnabled());
            toolbarMenuFragment.setLevelCalibrationVisible(true);
            actionControlBarFragment.setItemVisibility(BrowseActionControlBarFragment.ControlBarItem.EDIT, View.GONE);
            recordFragment.setMediaFile(currentFile);
            navigationEnabled = false;
            shareDisabled = false;
            updateNavigationButtons();
            updateControlBars();
            updateSpacing();
        }


    }

    /**
     * Makes the download container visible and shows the file as a thumbnail there.
     */
    @Override
    public void showImageFile(File file) {
        mDownloadFragmentPlaceHolder.setVisibility(View.VISIBLE);
        downloadFragment.showThumbnail(file);
    }

    /**
     * Hides the thumbnail container 700 ms after the call, so it stays visible briefly.
     */
    @Override
    public void stopMedia() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mDownloadFragmentPlaceHolder.setVisibility(View.GONE);
            }
        }, 700);

    }

    @Override
    public void hideLoading() {
        super.hideLoading();
    }

    /**
     * Confirms the saved screenshot with a toast and logs its path.
     */
    @Override
    public void onFileSaved(File path) {
        Toast.makeText(context, getString(R.string.browse_screenshot_message), Toast.LENGTH_SHORT).show();
        Log.v(TAG, "saveCroppedViewToAlbum: path= " + path.getPath());
    }


    /**
     * While dragging, only the bar's elapsed time moves; the player seeks in onSeekCommitted.
     */
    @Override
    public void onSeek(int position) {

        aftershotControlBarFragment.setElapsedTime( position );

    }

    @Override
    public void onSeekCommitted(int position) {
        // 面向設定的委託(Recording fragment)執行 seekTo 動作
        recordFragment.seekTo2( position );

    }

    /**
     * Fills the tutorial panel with the presenter's videos and shows it.
     */
    @Override
    public void showTutorialVideos(List<YoutubeVideo> videoList) {

        Preconditions.checkNotNull(tutorialFragment).setVideos(videoList);
        showFragment(tutorialFragment, true);
    }

    /**
     * Shows the tutorial panel with an empty list, unlike showTutorialVideos, which fills it.
     */
    @Override
    public void handleViewReady() {
        Preconditions.checkNotNull(tutorialFragment).setVideos(Lists.newArrayList());
        showFragment(tutorialFragment, true);
    }

    /**
     * YouTube entries open a watch URL built from videoId and are skipped when it is null or
     * empty; Youku entries use videoId as a complete URI. A failed launch, such as no app able to
     * view the link, is logged.
     */
    @Override
    public void onTutorialVideoSelected(YoutubeVideo video) {
        switch (video.source) {
            case VIDEO_SOURCE_YOUTUBE:
                if (!Strings.isNullOrEmpty(Preconditions.checkNotNull(video).videoId)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(String.format("http://www.youtube.com/watch?v=%s", video.videoId))));
                    } catch (Exception e) {
                        Log.e(TAG, "onOpenYoutubeVideo: ", e);
                    }
                }
                break;
            case VIDEO_SOURCE_YOUKU:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(video.videoId)));
                } catch (Exception e) {
                    Log.e(TAG, "onOpenYouKuVideo: ", e);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows or hides one child fragment in its own transaction; commitAllowingStateLoss doesn't
     * throw after the state is saved, but such a change may be lost if the state is restored.
     */
    private void showFragment(Fragment fragment, boolean show) {
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();

        if (show) {
            transaction.show(Preconditions.checkNotNull(fragment));
        } else {
            transaction.hide(Preconditions.checkNotNull(fragment));
        }

        transaction.commitAllowingStateLoss();

    }

    /**
     * Turning the background picker on forces the little planet projection if it isn't already
     * active; the flag then decides the extra spacing in updateSpacing.
     */
    @Override
    public void setLittlePlanetBackgroundEnabled(boolean enabled) {

        if (viewMode != IveNativeSdk.ViewMode.LITTLEPLANET && enabled) {
            changeViewMode(IveNativeSdk.ViewMode.LITTLEPLANET);
        }

        spacingEnabled = enabled;
        updateSpacing();
    }

    /**
     * Builds the new little planet background on subscribe, waits 700 ms with the loading
     * indicator shown, then applies it; doFinally hides the indicator on completion or error.
     * DEFAULT and MIRROR both map to MIRROR, USER_DEFINED uses the stored background, and AR_THEME
     * takes the shot at index from shotList. The subscription is stored weakly so onDestroyView
     * can cancel it.
     */
    @Override
    public void onThemeSelected(ThemeConfig.Theme theme, int index) {
        io.reactivex.Completable.create((CompletableOnSubscribe) emitter -> {
            switch (Preconditions.checkNotNull(theme)) {
                case MIRROR:
                case DEFAULT:
                    littlePlanetTheme = new ThemeConfig(ThemeConfig.Theme.MIRROR);
                    break;
                case ALPHA_BLACK:
                    littlePlanetTheme = new ThemeConfig(ThemeConfig.Theme.ALPHA_BLACK);
                    break;
                case USER_DEFINED:
                    littlePlanetTheme = new ThemeConfig(ThemeConfig.Theme.USER_DEFINED,
                            PreferencesHelper.getInstance().getUserDefinedBackground(), null);
                    break;
                case AR_THEME:
                    assert index >= 0;
                    assert index < shotList.size();
                    littlePlanetTheme = new ThemeConfig(shotList.get(index));
                    break;
                default:
                    break;
            }
            emitter.onComplete();
        }).delay(700L, TimeUnit.MILLISECONDS).doOnSubscribe((io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable>) disposable -> {
            showDefaultLoading();
        }).doFinally(() -> hideLoading()).subscribe(new io.reactivex.CompletableObserver() {
            @Override
            public void onComplete() {
                recordFragment.applyTheme(littlePlanetTheme);
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "onError: ", e);
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
                pendingDisposables.add(new WeakReference<>(disposable));
            }
        });
    }

    /**
     * Keeps the shots for AR_THEME lookups and gives them to the action bar to build its buttons.
     */
    @Override
    public void onShotListLoaded(List<ShotRecord> shots) {
        shotList = shots;
        actionControlBarFragment.populateArGraphButtons(shots);
    }

    /**
     * True hides the toolbar, controller, navigation and projection bars together with the
     * player's controls; false shows them again. The player's controls come back only for a video
     * in BROWSE; photos, and videos in AFTERSHOT_RECORDING, keep them hidden.
     */
    public void setControlsVisible(boolean visible) {
        if (visible) {

            mBrowseToolbar.setVisibility(View.GONE);
            mControllerView.setVisibility(View.GONE);
            mFileNavigateView.setVisibility(View.GONE);
            recordFragment.setControlsHidden(true);
            mProjectionOptionContainer.setVisibility(View.GONE);
        } else {
            mBrowseToolbar.setVisibility(View.VISIBLE);
            mControllerView.setVisibility(View.VISIBLE);
            mFileNavigateView.setVisibility(View.VISIBLE);
            mProjectionOptionContainer.setVisibility(View.VISIBLE);

            // Both labels lead to the same branch; the mode is tested inside the VIDEO case.
            switch (browseMode) {
                case AFTERSHOT_RECORDING:
                default:
                    switch (Preconditions.checkNotNull(currentFile).getType()) {
                        case PHOTO:
                            recordFragment.setControlsHidden(true);
                            break;
                        case VIDEO:
                            if (browseMode == BrowseMode.AFTERSHOT_RECORDING) {
                                recordFragment.setControlsHidden(true);
                            } else {
                                recordFragment.setControlsHidden(false);
                            }

                            break;
                    }


                    break;
            }

        }
    }

    /**
     * Shows the gyro-disabled message when the toggle is pressed while unavailable.
     */
    @Override
    public void onGyroClicked() {
        Toast.makeText(context, getString(R.string.browse_toolbar_menu_gyro_disabled), Toast.LENGTH_SHORT).show();
    }

    /**
     * Toasts the new state unless silently is set, then stores it in preferences and applies it to
     * the player; onResume restores it from there.
     */
    @Override
    public void onGyroChanged(boolean enabled, boolean silently) {
        if(!silently ) {
            if (enabled) {
                Toast.makeText(context, getString(R.string.browse_gyro_on), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, getString(R.string.browse_gyro_off), Toast.LENGTH_SHORT).show();
            }
        }

        PreferencesHelper.getInstance().setBrowseGyroEnabled( enabled );
        recordFragment.setSensorEnabled(enabled);

    }


    /**
     * Shows the level-calibration-disabled message when the toggle is pressed while unavailable.
     */
    @Override
    public void onLevelCalibrationClicked() {
        Toast.makeText(context, getString(R.string.browse_toolbar_menu_level_calibration_disabled), Toast.LENGTH_SHORT).show();
    }

    /**
     * Same pattern as onGyroChanged: optional toast, then the stored preference and the player's
     * stabilization are updated.
     */
    @Override
    public void onLevelCalibrationChanged(boolean enabled, boolean silently) {
        if(!silently ) {
            if (enabled) {
                Toast.makeText(context, getString(R.string.browse_calibration_on), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, getString(R.string.browse_calibration_off), Toast.LENGTH_SHORT).show();
            }
        }
        PreferencesHelper.getInstance().setBrowseLevelCalibrationEnabled( enabled );
        recordFragment.setStabilizedEnabled2(enabled);

    }

    /**
     * Sends the presenter's media list and current index to EditActivity. The activity, not this
     * fragment, starts it, so the result goes to the activity with request code 654.
     */
    @Override
    public void onEditCropRequested() {
        Intent intent = new Intent(context, EditActivity.class);
        intent.putExtra("REQUEST_FILE_LIST", presenter.getMediaList());
        intent.putExtra("REQUEST_CURRENT_INDEX", presenter.getCurrentPosition());
        getActivity().startActivityForResult(intent, 654);
    }

    @Override
    public void onMenuDismissed() {
        mBrowseToolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Files from OUTSIDE are imported from their local path and all others are downloaded.
     * downloadRequested stays true for this instance and keeps the download item visible, though
     * disabled, in updateControlBars.
     */
    @Override
    public void onDownloadRequested() {
        downloadRequested = true;
        if (getFileSource() == FileSource.OUTSIDE) {
            presenter.importFile(currentFile.getLocalFile());
        } else {
            presenter.downloadCurrentFile();

        }
    }

    @Override
    public void onDeleteRequested() {
        showDeleteDialog();

    }

    /**
     * Retrying only hides the tutorial panel.
     */
    @Override
    public void onRetryRequested() {
        showFragment(tutorialFragment, false);
    }

    @Override
    public void onTutorialDismissed() {
        showFragment(tutorialFragment, false);
    }

    /**
     * Hides the tutorial, finishes this screen, and opens the home screen in settings mode.
     */
    @Override
    public void onSettingsRequested() {
        showFragment(tutorialFragment, false);
        isHandlingBackPress();

        Intent intent = new Intent(context, HomeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("REQUEST_SWITCH_MODE_KEY", HomeFragment.HomeMode.MODE_SETTING);
        intent.putExtras(bundle);
        startActivity(intent);

    }

    /**
     * Display density factor, for example 3.0 on an xxhdpi screen; dpToPx scales by it.
     */
    private float getDensity() {
        return getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Rebuilds the menu and spacing, then shows the bar for the current mode. In BROWSE it also
     * sets the DOWNLOAD, EDIT and DELETE items from currentFile, which must not be null.
     */
    private void updateControlBars() {

        // invalidate menu
        getActivity().invalidateOptionsMenu();

        // update spacing
        updateSpacing();

        // update items within the control bar
        switch (browseMode) {
            case AFTERSHOT_RECORDING:
                showFragment(actionControlBarFragment, false);
                showFragment(aftershotControlBarFragment, true);

                break;

            case BROWSE:
            default:
                // DOWNLOAD is enabled only when the file is checked and its local path doesn't
                // contain the app's storage directory. Example: a checked file under that
                // directory is disabled, and hidden unless a download was requested.
                showFragment(actionControlBarFragment, true);
                showFragment(aftershotControlBarFragment, false);

                // update items within the control bar
                if (Preconditions.checkNotNull(currentFile.isChecked())
                        && !currentFile.getLocalFile().toString().contains(FileDownloader.getStorageDirectory(true).getAbsolutePath())) {
                    actionControlBarFragment.setItemEnabled(BrowseActionControlBarFragment.ControlBarItem.DOWNLOAD, true);
                    actionControlBarFragment.setItemVisibility(BrowseActionControlBarFragment.ControlBarItem.DOWNLOAD, View.VISIBLE);
                } else {
                    actionControlBarFragment.setItemEnabled(BrowseActionControlBarFragment.ControlBarItem.DOWNLOAD, false);
                    if (downloadRequested) {
                        actionControlBarFragment.setItemVisibility(BrowseActionControlBarFragment.ControlBarItem.DOWNLOAD, View.VISIBLE);
                    } else {
                        actionControlBarFragment.setItemVisibility(BrowseActionControlBarFragment.ControlBarItem.DOWNLOAD, View.GONE);
                    }

                }


                // Within this switch, EDIT shows only for LOCAL photos, DELETE shows for REMOTE
                // and LOCAL, and OUTSIDE hides both; UNKNOWN changes neither.
                switch (getFileSource()) {
                    case REMOTE:
                        actionControlBarFragment.setItemVisibility(BrowseActionControlBarFragment.ControlBarItem.EDIT, View.GONE);
                        actionControlBarFragment.setItemVisibility(BrowseActionControlBarFragment.ControlBarItem.DELETE, View.VISIBLE);

                        break;
                    case LOCAL:
                        actionControlBarFragment.setItemVisibility(BrowseActionControlBarFragment.ControlBarItem.EDIT, currentFile.getType() == MediaType.PHOTO ? View.VISIBLE : View.GONE);
                        actionControlBarFragment.setItemVisibility(BrowseActionControlBarFragment.ControlBarItem.DELETE, View.VISIBLE);
                        break;
                    case OUTSIDE:
                        actionControlBarFragment.setItemVisibility(BrowseActionControlBarFragment.ControlBarItem.DELETE, View.GONE);
                        actionControlBarFragment.setItemVisibility(BrowseActionControlBarFragment.ControlBarItem.EDIT, View.GONE);
                        break;
                }

                break;
        }

    }

    /**
     * Maps the file's available, checked and local flags to a source. Available and checked but
     * not local, or available and local but not checked, gives REMOTE; local only gives LOCAL;
     * checked only gives OUTSIDE. Example: available=false, checked=true, local=false gives
     * OUTSIDE. Any other combination gives UNKNOWN.
     */
    private FileSource getFileSource() {
        FileSource res;

        if (currentFile.isAvailable() && currentFile.isChecked() && !currentFile.isLocal()) {
            res = FileSource.REMOTE;
        } else if (currentFile.isAvailable() && !currentFile.isChecked() && currentFile.isLocal()) {
            res = FileSource.REMOTE;
        } else if (!currentFile.isAvailable() && !currentFile.isChecked() && currentFile.isLocal()) {
            res = FileSource.LOCAL;
        } else if (!currentFile.isAvailable() && currentFile.isChecked() && !currentFile.isLocal()) {
            res = FileSource.OUTSIDE;
        } else {
            res = FileSource.UNKNOWN;
            assert false : "getFileSource: should not get there";
        }

        return res;
    }

    /**
     * Does nothing while currentFile is null. The spacer height is set in pixels by media type,
     * 200 for photos and 350 for videos. With the background picker on and not recording,
     * controller spacing is int(60 × 2.1) = 126 and the switcher gets 70 dp of bottom padding, 210
     * px at density 3; otherwise spacing is int(60 × 0.9) = 54 with no padding.
     */
    private void updateSpacing() {
        if (currentFile != null) {

            ViewGroup.LayoutParams params = mSpacingView.getLayoutParams();

            switch (VideoMetadataHelper.getInstance().getMediaType(Preconditions.checkNotNull(currentFile.getName()))) {
                case PHOTO:
                    params.height = 200;
                    mSpacingView.setLayoutParams(params);
                    break;
                case VIDEO:
                    params.height = 350;
                    mSpacingView.setLayoutParams(params);
                    break;
                default:
                    break;
            }


            if (spacingEnabled && browseMode != BrowseMode.AFTERSHOT_RECORDING) {
                int controllerSpacing = 60;
                recordFragment.setControllerSpacing((int)(controllerSpacing * 2.1));

                switch (VideoMetadataHelper.getInstance().getMediaType(Preconditions.checkNotNull(currentFile.getName()))) {
                    case PHOTO:
                        mSwitcherLayout.setPadding(0, 0, 0, dpToPx(70));
                        break;
                    case VIDEO:
                        mSwitcherLayout.setPadding(0, 0, 0, dpToPx(70));
                        break;
                }

            } else {
                int controllerSpacing = 60;
                recordFragment.setControllerSpacing((int)(controllerSpacing * 0.9));

                mSwitcherLayout.setPadding(0, 0, 0, 0);
            }

        }
    }

    /**
     * Truncates toward zero: 70 dp at density 2.625 gives 183.75, stored as 183.
     */
    private int dpToPx(float dp) {
        return (int) (getDensity() * dp);
    }

    /**
     * The change runs on the main thread whichever thread calls this; hidden removes the icon,
     * otherwise the white back arrow returns.
     */
    private void setNavigationIconHidden(boolean hidden) {
        io.reactivex.Completable.complete().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.Action() {
            @Override
            public void run() throws Exception {
                if (hidden) {
                    mBrowseToolbar.setNavigationIcon(null);
                } else {
                    mBrowseToolbar.setNavigationIcon(R.mipmap.icn_back_white);
                }
            }
        });
    }

    /**
     * Replaces any open dialog with one asking the user to grant audio recording by hand; its
     * settings button opens this app's details page.
     */
    private void showAudioPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        permissionDialog = new ThemedDialog.Builder(context)
                .content(R.string.permission_manual_grant_audio_record)
                .cancelable(false)
                .positiveText(R.string.settings)
                .negativeText(R.string.alert_dialog_ok)
                .onPositive((materialDialog, dialogAction) -> {
                    Intent i = new Intent();
                    i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(Uri.fromParts("package", context.getApplicationContext().getPackageName(), null));
                    startActivity(i);
                }).show();
    }

    /**
     * Reads the file's XMP and looks for EditByPiSolo in the Photoshop namespace. When it is
     * present, its integer value is matched against CROP, ROTATE and ROTATE_CROP to set editMode,
     * and the method returns true even if none match, leaving editMode unchanged. A non-numeric
     * value throws NumberFormatException, which showMediaFile's catch logs; an XMPException
     * returns false.
     */
    private boolean isFileModified(File file) {
        XMPMeta meta = ExifUtils.getXmpMeta(file.getPath());

        // check for the metadata "EditByPiSolo"
        try {
            final com.adobe.xmp.properties.XMPProperty fileModifyTag = meta.getProperty( "http://ns.adobe.com/photoshop/1.0/", "EditByPiSolo");
            if (fileModifyTag != null) {
                if(Integer.parseInt(fileModifyTag.getValue()) == EditPresenterImpl.EditMode.CROP.getValue()) {
                    editMode = EditPresenterImpl.EditMode.CROP;
                }

                if(Integer.parseInt(fileModifyTag.getValue()) == EditPresenterImpl.EditMode.ROTATE.getValue()) {
                    editMode = EditPresenterImpl.EditMode.ROTATE;
                }

                if(Integer.parseInt(fileModifyTag.getValue()) == EditPresenterImpl.EditMode.ROTATE_CROP.getValue()) {
                    editMode = EditPresenterImpl.EditMode.ROTATE_CROP;
                }

                return true;
            }
        } catch (XMPException e) {
            Log.e(TAG, "isFileModified: ", e);
        }

        return false;
    }

    /**
     * Where the current file comes from, as worked out by getFileSource; UNKNOWN covers the flag
     * combinations it doesn't map.
     */
    private enum FileSource {
        REMOTE,
        LOCAL,
        OUTSIDE,
        UNKNOWN
    }

    public static BrowseFragment newInstance() {
        return new BrowseFragment();
    }

    /**
     * Opens the 180 share screen with the file and the player's current stabilization state.
     */
    public void openShare180() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("REQUEST_SHARE_180_FILE", Preconditions.checkNotNull(currentFile));
        bundle.putBoolean("REQUEST_SHARE_180_STABILIZATION_STATUS", recordFragment.isStabilizedEnabled());
        Intent intent = new Intent(context, Share180Activity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Opens the 360 editor with only the file and stabilization state, no position or projection.
     */
    public void openEdit360() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("REQUEST_EDIT_360_FILE", Preconditions.checkNotNull(currentFile));
        bundle.putBoolean("REQUEST_EDIT_360_VIDEO_STABILIZATION_STATUS", recordFragment.isStabilizedEnabled());
        Intent intent = new Intent(context, Edit360Activity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Replaces any open dialog with a delete confirmation; only Yes asks the presenter to delete,
     * and Cancel just closes it.
     */
    public void showDeleteDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        permissionDialog = new ThemedDialog.Builder(context)
                .content(R.string.delete_confirmation)
                .cancelable(false).positiveText(R.string.alert_dialog_yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        presenter.deleteCurrentFile();
                    }
                })
                .negativeText(R.string.alert_dialog_cancel)
                .show();
    }

    /**
     * After the base class, forwards every result to the action control bar fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        actionControlBarFragment.onActivityResult(requestCode, resultCode, data);
    }
}
