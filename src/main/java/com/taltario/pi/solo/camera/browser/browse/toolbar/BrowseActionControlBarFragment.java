/*
 * Drives a browse-screen control bar made of two parts: an action row (edit, download, delete,
 * after-shot, little-planet background) and a background-theme strip in which only one button is
 * selected at a time. Button clicks and view-mode changes become calls on a ControlBarListener,
 * which must be the parent fragment. The strip starts with four fixed buttons, gathered into
 * arGraphButtons in onViewCreated. populateArGraphButtons then appends one thumbnail button per
 * shot record. Importing a custom background goes through an image picker; request 233 is handled
 * in onActivityResult, which shows the image on mImageBtn, copies it into the cache, stores it in
 * preferences and reports a user-defined theme.
 */
package com.taltario.pi.solo.camera.browser.browse.toolbar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import droidninja.filepicker.FilePickerBuilder;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.common.collect.Lists;
import com.taltario.ive.sdk.IveNativeSdk;
import com.taltario.pi.solo.camera.GlideApp;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseFragment;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.common.model.ThemeConfig;
import com.taltario.pi.solo.camera.shot.ShotRecord;
import com.taltario.pi.solo.camera.util.MediaFiles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BrowseActionControlBarFragment extends BaseFragment {
    public static final String TAG = BrowseActionControlBarFragment.class.getName();

    @BindView(R.id.mControlBar)
    LinearLayout mControlBar;
    /**
     * Bound to id mLittlePlanetBackgroundBtnLayout; this is the view that the
     * LITTLE_PLANET_BACKGROUND item controls in setItemVisibility and setItemEnabled.
     */
    @BindView(R.id.mLittlePlanetBackgroundBtnLayout)
    RelativeLayout mScreenshotBtnLayout;
    /**
     * Bound to id mRotateCropBtnLayout and hidden through the EDIT item in onViewCreated, so a
     * caller must make EDIT visible again before mEditBtn can be reached.
     */
    @BindView(R.id.mRotateCropBtnLayout)
    RelativeLayout mEditLayout;
    @BindView(R.id.mEditCropBtn)
    ImageButton mEditBtn;
    @BindView(R.id.mDownloadBtnLayout)
    RelativeLayout mDownloadBtnLayout;
    @BindView(R.id.mDownloadBtn)
    ImageButton mDownloadBtn;
    @BindView(R.id.mDeleteBtnLayout)
    RelativeLayout mDeleteBtnLayout;
    @BindView(R.id.mDeleteBtn)
    ImageButton mDeleteBtn;
    @BindView(R.id.mAfterShotLayout)
    RelativeLayout mAfterShotLayout;
    @BindView(R.id.mAftershot)
    ImageButton mAfterShot;
    @BindView(R.id.mARGraphContainer)
    LinearLayout mARGraphContainer;
    @BindView(R.id.mImportBtn)
    ImageButton mImportBtn;
    @BindView(R.id.mImageBtn)
    ImageButton mImageBtn;
    @BindView(R.id.mMirrorBtn)
    ImageButton mMirrorBtn;
    @BindView(R.id.mAlphaBlackBtn)
    ImageButton mAlphaBlackBtn;
    /**
     * The visibility of this panel also serves as the on/off state of the little-planet
     * background: onViewClicked reads it to decide which way to toggle.
     */
    @BindView(R.id.mLittlePlanetBackgroundLayout)
    LinearLayout mLittlePlanetBackgroundLayout;
    @BindView(R.id.mLittlePlanetBackgroundBtn)
    ImageButton mLittlePlanetBackgroundBtn;

    /**
     * Returned by ButterKnife.bind in onCreateView and released in onDestroyView.
     */
    private Unbinder unbinder;
    /**
     * Set from the parent fragment in onCreateView; every user action and theme change is reported
     * through it.
     */
    private BrowseActionControlBarFragment.ControlBarListener listener;
    /**
     * Selectable theme buttons in a fixed order: mImportBtn, mImageBtn, mMirrorBtn and
     * mAlphaBlackBtn at indexes 0 to 3, then one button per shot record from
     * populateArGraphButtons. The list is created in onViewCreated, so nothing may use it earlier.
     */
    private ArrayList<ImageButton> arGraphButtons;
    /**
     * Stays true until the user picks a shot thumbnail; while it is true, turning the
     * little-planet background on selects the first thumbnail automatically.
     */
    private boolean autoSelectTheme = true;


    /**
     * Callbacks that the parent fragment must implement; bindListener throws a ClassCastException
     * when it does not.
     */
    public interface ControlBarListener {
        void onDownloadRequested();
        void onDeleteRequested();
        void onAfterShotRequested();
        /**
         * For AR_THEME, photoId is the clicked thumbnail's view id, which equals its index in the
         * shot record list; the fixed themes and the imported image pass -1.
         */
        void onThemeSelected(ThemeConfig.Theme theme, int photoId);
        void setLittlePlanetBackgroundEnabled(boolean enabled);
        void onEditCropRequested();
    }

    /**
     * Items that setItemVisibility and setItemEnabled can address; each one maps to a layout in
     * the action row.
     */
    public static enum ControlBarItem {
        LITTLE_PLANET_BACKGROUND,
        EDIT,
        DOWNLOAD,
        DELETE,
        AFTER_SHOT,
    }

    /**
     * Indexes 0 to 3 hold the fixed buttons, so index 4 is the first thumbnail. For example, after
     * three records are populated the list has 7 entries, and the button with id 0 becomes
     * selected.
     */
    private void selectDefaultArTheme() {
        // default ar theme is index == 4, if the count <= 4, means there are no image index == 4
        if (autoSelectTheme && arGraphButtons.size() > 4) {
            for (ImageButton btn : arGraphButtons) {
                btn.setSelected(false);
            }

            ImageButton btn = arGraphButtons.get(4);
            btn.setSelected(true);
            // Reports the thumbnail's id, which is its shot record index, so the listener receives
            // photoId 0 here.
            listener.onThemeSelected(ThemeConfig.Theme.AR_THEME, btn.getId());
        }
    }

    /**
     * Casts the parent fragment and rethrows a failed cast with a message naming the parent, so a
     * host that does not implement the listener fails at view creation rather than at the first
     * click.
     */
    private void bindListener(Fragment parentFragment) {
        try {
            listener = (BrowseActionControlBarFragment.ControlBarListener) parentFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(parentFragment.toString() + " must implement ControlBarFragmentListener!");
        }
    }

    public void setItemVisibility(ControlBarItem item, int visibility) {
        switch (item) {
            case LITTLE_PLANET_BACKGROUND:
                mScreenshotBtnLayout.setVisibility(visibility);
                break;
            case EDIT:
                mEditLayout.setVisibility(visibility);
                break;
            case DOWNLOAD:
                mDownloadBtnLayout.setVisibility(visibility);
                break;
            case DELETE:
                mDeleteBtnLayout.setVisibility(visibility);
                break;
            case AFTER_SHOT:
                mAfterShotLayout.setVisibility(visibility);
                break;
            default:
                break;
        }
    }

    /**
     * Sets selected and enabled together on the item's layout, and also sets enabled on its inner
     * button where one is bound; for LITTLE_PLANET_BACKGROUND only the layout changes.
     */
    public void setItemEnabled(ControlBarItem item, boolean enabled) {
        switch(item) {
            case LITTLE_PLANET_BACKGROUND:
                mScreenshotBtnLayout.setSelected(enabled);
                mScreenshotBtnLayout.setEnabled(enabled);
                break;
            case EDIT:
                mEditLayout.setSelected(enabled);
                mEditLayout.setEnabled(enabled);
                mEditBtn.setEnabled(enabled);
                break;
            case DOWNLOAD:
                mDownloadBtnLayout.setSelected(enabled);
                mDownloadBtnLayout.setEnabled(enabled);
                mDownloadBtn.setEnabled(enabled);
                break;
            case DELETE:
                mDeleteBtnLayout.setSelected(enabled);
                mDeleteBtnLayout.setEnabled(enabled);
                mDeleteBtn.setEnabled(enabled);
                break;
            case AFTER_SHOT:
                mAfterShotLayout.setSelected(enabled);
                mAfterShotLayout.setEnabled(enabled);
                mAfterShot.setEnabled(enabled);
                break;
            default:
                break;
        }
    }

    /**
     * Appends one thumbnail button per record, in list order, after the fixed theme buttons. It
     * must run after onViewCreated because arGraphButtons is created there, and calling it twice
     * appends a second set.
     */
    public void populateArGraphButtons(List<ShotRecord> shotRecords) {
        for (int i = 0 ; i < shotRecords.size() ; i++) {
            ImageButton btn = new ImageButton(getContext());
            // Reuses the import button's layout params so the thumbnails match the size of the
            // fixed buttons in the strip.
            btn.setLayoutParams(mImportBtn.getLayoutParams());
            btn.setBackgroundResource(R.drawable.shot_mode_ar_graph_item);
            btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
            btn.setPadding(8, 8, 8, 8);
            // The id is the record's index, and ToolbarClickListener passes it on as photoId;
            // these small ids match none of the layout ids in its switch, so clicks on thumbnails
            // reach the default branch.
            btn.setId(i);

            // Glide loads the record's photo asynchronously, so the button shows no image until
            // the load completes.
            GlideApp.with(context)
                    .load(shotRecords.get(i).getPhotoFile())
                    .fitCenter()
                    .into(btn);
            // Each thumbnail gets its own ToolbarClickListener instance and so shares the strip's
            // selection logic.
            btn.setOnClickListener(new BrowseActionControlBarFragment.ToolbarClickListener());

            mARGraphContainer.addView(btn);
            arGraphButtons.add(btn);
        }
    }

    /**
     * In immersive mode this shows the little-planet background panel, switches its icon to the
     * selected image and enables the background on the listener; otherwise it reverses all three.
     */
    public void onViewModeChanged(boolean immersiveMode, IveNativeSdk.ViewMode viewMode) {
        if (immersiveMode) {
            setLittlePlanetBackgroundSelected(true);
            setLittlePlanetBackgroundVisible(true);
            listener.setLittlePlanetBackgroundEnabled(true);
        } else {
            setLittlePlanetBackgroundSelected(false);
            setLittlePlanetBackgroundVisible(false);
            listener.setLittlePlanetBackgroundEnabled(false);
        }
    }

    /**
     * The parameter controls visibility only: true shows the panel, and false removes it from the
     * layout with GONE.
     */
    public void setLittlePlanetBackgroundVisible(boolean enabled) {
        mLittlePlanetBackgroundLayout.setVisibility(enabled ? LinearLayout.VISIBLE : LinearLayout.GONE);
    }

    /**
     * Swaps the button's icon between its selected and unselected images; the button's own
     * selected state does not change.
     */
    public void setLittlePlanetBackgroundSelected(boolean aSelected) {
        mLittlePlanetBackgroundBtn.setImageResource(aSelected ? R.mipmap.icn_a_rsticker_selected : R.mipmap.icn_a_rsticker);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 233 is handled; a cancelled pick or a null intent leaves everything
        // unchanged.
        switch (requestCode) {
            case 233: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    List<String> imagePaths = Lists.newArrayList();
                    // Only the first returned path is used, which matches the picker's maximum
                    // count of 1 set in ToolbarClickListener.
                    imagePaths.addAll(data.getStringArrayListExtra("SELECTED_PHOTOS"));
                    if (imagePaths.size() > 0) {
                        File mSelectedImage = new File(imagePaths.get(0));
                        // Shows the picked image right away as a round thumbnail on mImageBtn and
                        // makes that button visible.
                        GlideApp.with(context)
                                .load(mSelectedImage)
                                .fitCenter()
                                .circleCrop()
                                .into(mImageBtn);
                        mImageBtn.setVisibility(View.VISIBLE);
                        // In a separate load, Glide resolves the image as a file sized with
                        // override(1728). When it is ready, the file is copied under the cache
                        // directory, the copy is saved in preferences, and USER_DEFINED is
                        // reported. A failed copy is only logged, and in that case no theme change
                        // is reported.
                        GlideApp.with(context)
                                .asFile()
                                .load(mSelectedImage)
                                .override(1728)
                                .into(new SimpleTarget<File>() {
                                    @Override
                                    public void onResourceReady(File resource, Transition<? super File> transition) {
                                        try {
                                            File copiedFile = MediaFiles.getInstance().copyToDirectory(resource,
                                                    new File(context.getCacheDir(), ""));
                                            PreferencesHelper.getInstance().setBackgroundLittlePlanetFile(copiedFile);
                                            listener.onThemeSelected(ThemeConfig.Theme.USER_DEFINED, -1);
                                        } catch (IOException e) {
                                            Log.e(TAG, "onResourceReady: ", e);
                                        }
                                    }
                                });
                    }

                    // de-select all
                    for (ImageButton btn : arGraphButtons) {
                        btn.setSelected(false);
                    }
                    // The deselection and the selection of mImageBtn run even when the returned
                    // list is empty. They also happen before the asynchronous copy finishes, so
                    // the strip shows the custom image as chosen before the listener is told.
                    mImageBtn.setSelected(true);
                }
                break;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.browse_control_bar_frag, container, false);
        unbinder = ButterKnife.bind(this, view);
        // Binds the listener before any click can arrive; this needs the view to be attached to a
        // parent fragment.
        bindListener(getParentFragment());

        mDeleteBtn.setSelected(true);
        mControlBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // consume touches so they don't reach the views underneath
                return true;
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Handles the five action buttons wired in the view binding; their clicks arrive here through
     * debouncing listeners.
     */
    @OnClick({R.id.mEditCropBtn, R.id.mDownloadBtn, R.id.mDeleteBtn,
            R.id.mAftershot, R.id.mLittlePlanetBackgroundBtn})
    void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.mLittlePlanetBackgroundBtn:
                // All three calls read the visibility before the panel toggles, so each receives
                // the new state, with hidden meaning turn on. setLittlePlanetBackgroundVisible
                // must come last because it changes the visibility the earlier calls read. For
                // example, a GONE panel passes true to the icon, the listener and the visibility,
                // and the check below then sees VISIBLE.
                setLittlePlanetBackgroundSelected(mLittlePlanetBackgroundLayout.getVisibility() != View.VISIBLE);
                listener.setLittlePlanetBackgroundEnabled(mLittlePlanetBackgroundLayout.getVisibility() != View.VISIBLE);
                setLittlePlanetBackgroundVisible(mLittlePlanetBackgroundLayout.getVisibility() != View.VISIBLE);

                // The first thumbnail is auto-selected only when the panel has just been shown,
                // and only until the user has picked one themselves.
                if (mLittlePlanetBackgroundLayout.getVisibility() == View.VISIBLE) {
                    selectDefaultArTheme();
                }

                break;
            case R.id.mEditCropBtn:
                listener.onEditCropRequested();
                break;
            case R.id.mDownloadBtn:
                listener.onDownloadRequested();
                break;
            case R.id.mDeleteBtn:
                listener.onDeleteRequested();
                break;
            case R.id.mAftershot:
                listener.onAfterShotRequested();
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The edit item starts hidden.
        setItemVisibility(ControlBarItem.EDIT, View.GONE);

        mImportBtn.setOnClickListener(new BrowseActionControlBarFragment.ToolbarClickListener());
        mImageBtn.setOnClickListener(new BrowseActionControlBarFragment.ToolbarClickListener());
        mMirrorBtn.setOnClickListener(new BrowseActionControlBarFragment.ToolbarClickListener());
        mAlphaBlackBtn.setOnClickListener(new BrowseActionControlBarFragment.ToolbarClickListener());

        // This order fixes the indexes that selectDefaultArTheme relies on: the fixed buttons
        // occupy 0 to 3.
        arGraphButtons = Lists.newArrayList(mImportBtn, mImageBtn, mMirrorBtn, mAlphaBlackBtn);

        // Restores a previously imported background image onto mImageBtn when its file still
        // exists.
        if (PreferencesHelper.getInstance().getBackgroundLittlePlanetFile().isFile()) {
            GlideApp.with(context)
                    .load(PreferencesHelper.getInstance().getBackgroundLittlePlanetFile())
                    .fitCenter()
                    .circleCrop()
                    .into(mImageBtn);
            mImageBtn.setVisibility(View.VISIBLE);
        }

        // Mirror is the initial selection, and it is set without notifying the listener.
        mMirrorBtn.setSelected(true);
    }

    /**
     * Click logic shared by every theme button. Clearing the other buttons' selection keeps a
     * single button selected, while a click on the import button leaves the current selection
     * alone because it only opens a picker.
     */
    public class ToolbarClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            for (ImageButton btn : arGraphButtons) {
                if (btn.getId() != v.getId() && v.getId() != R.id.mImportBtn) {
                    btn.setSelected(false);
                }
            }

            switch (v.getId()) {
                case R.id.mMirrorBtn:
                    // A button that is already selected ignores the click, so repeated clicks
                    // never send the same theme again.
                    if (!v.isSelected()) {
                        v.setSelected(true);
                        listener.onThemeSelected(ThemeConfig.Theme.MIRROR, -1);
                    }
                    break;
                case R.id.mAlphaBlackBtn:
                    if (!v.isSelected()) {
                        v.setSelected(true);
                        listener.onThemeSelected(ThemeConfig.Theme.ALPHA_BLACK, -1);
                    }
                    break;
                case R.id.mImageBtn:
                    if (!v.isSelected()) {
                        v.setSelected(true);
                        listener.onThemeSelected(ThemeConfig.Theme.USER_DEFINED, -1);
                    }
                    break;
                case R.id.mImportBtn:
                    // Opens an image picker limited to one photo, with video and camera turned
                    // off.
                    FilePickerBuilder.getInstance()
                            .setMaxCount(1)
                            .setActivityTheme(R.style.AppTheme)
                            .enableVideoPicker(false)
                            .enableImagePicker(true)
                            .enableCameraSupport(false)
                            .pickPhoto(getActivity());
                    break;

                // Thumbnail buttons land here, and their id is passed as photoId. Picking one by
                // hand clears autoSelectTheme, so later openings of the panel keep the user's
                // choice.
                default:
                    if (!v.isSelected()) {
                        v.setSelected(true);
                        listener.onThemeSelected(ThemeConfig.Theme.AR_THEME, v.getId());
                        autoSelectTheme = false;
                    }
                    break;
            }
        }
    }
}
