/*
 * Runs a single-photo editing screen. It embeds an image editor fragment plus child fragments for
 * the control bar, image tool, filter, crop and rotate, and reacts to their callbacks. setMode
 * switches between image-tool, filter, rotate/crop and none: it shows the matching tool container,
 * sets the toolbar buttons, and sets the editor's zoom and touch. Slider callbacks send values to
 * the editor and refresh the Save and Done buttons. Done bakes rotation and crop through
 * applyTransform, and Save bakes every edit through applyEdit. Both finish in onCaptureSaved,
 * which uses pendingSave to pick between showing the new photo and handing it to the presenter.
 * onCreateView must run before any mode change, and setPresenter before onResume.
 */
package com.taltario.pi.solo.camera.browser.edit;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.taltario.ive.sdk.ImageToolSetting;
import com.taltario.ive.sdk.IveNativeSdk;
import com.taltario.ive.view.IVESurfaceViewEditor;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.IVEEditFragment;
import com.taltario.pi.solo.camera.common.IVEPlaybackFragment;
import com.taltario.pi.solo.camera.common.OrientationDetectionFragment;
import com.taltario.pi.solo.camera.common.widget.ThemedDialog;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;

import java.io.File;
import java.util.ArrayList;

public class EditFragment extends OrientationDetectionFragment
    implements CropToolFragment.CropToolListener,
        EditControlBarFragment.ControlBarListener,
        ImageToolFragment.ImageToolListener,
        RegularFilterFragment.RegularFilterListener,
        RotateToolFragment.RotateListener,
        EditContract.EditPresenter,
        IVEEditFragment.EditListener,
        IVEPlaybackFragment.PlaybackCallback {
  /** File tag that prints LOGs. */
  private static final String TAG = EditFragment.class.getName();

  /**
   * NONE hides all four tool containers and puts the control bar in its default mode.
   */
  public static enum EditMode {
    IMAGE_TOOL,
    FILTER,
    ROTATE_CROP,
    NONE
  }

  /**
   * Set only through setPresenter. onResume and onCaptureSaved dereference it without a null
   * check.
   */
  private EditContract.EditView editProcessor;
  private EditControlBarFragment controlBarFragment;
  private IVEEditFragment editor;
  private Unbinder unbinder;

  @BindView(R.id.mCropFramgmentPlaceHolder)
  FrameLayout mCropFramgmentPlaceHolder;

  @BindView(R.id.mRotateFramgmentPlaceHolder)
  FrameLayout mRotateFramgmentPlaceHolder;

  @BindView(R.id.mImageToolControlBarPlaceHolder)
  FrameLayout mImageToolControlBarPlaceHolder;

  @BindView(R.id.mRegularFilterControlBarPlaceHolder)
  FrameLayout mRegularFilterControlBarPlaceHolder;

  @BindView(R.id.mToolbarLayout)
  RelativeLayout mToolbarLayout;

  @BindView(R.id.mBackBtn)
  ImageButton mBackBtn;

  @BindView(R.id.mSaveBtn)
  ImageButton mSaveBtn;

  @BindView(R.id.mCancelBtn)
  ImageButton mCancelBtn;

  @BindView(R.id.mDoneBtn)
  Button mDoneBtn;

  private ImageToolFragment imageToolFragment;
  private RegularFilterFragment regularFilterFragment;
  private CropToolFragment cropToolFragment;
  private RotateToolFragment rotateToolFragment;
  /**
   * The four tool containers. setMode hides all of them before showing the ones its mode needs.
   * The list is built in onCreateView after binding, so it holds the bound views.
   */
  private ArrayList<FrameLayout> placeHolderLayouts;
  private MaterialDialog dialog;
  /**
   * Set by the first showPhoto call only, because later calls are ignored while it is non-null.
   * Rotate/crop always starts again from this image.
   */
  private PiSoloMediaFile baseImage = null;
  /**
   * Last image received through onImageChanged. Cancel reloads it, and a reset clears it so that
   * Cancel falls back to the base image.
   */
  private PiSoloMediaFile savedImage = null;
  /**
   * Image currently loaded in the editor. It is compared by reference so the same file is not
   * reloaded.
   */
  private PiSoloMediaFile currentImage = null;
  /**
   * True once a choice in the save dialog starts applyEdit, and false after Done starts
   * applyTransform. onCaptureSaved reads it to tell a final save from an intermediate rotate/crop
   * result.
   */
  private boolean pendingSave = false;
  /**
   * Records which save dialog button was chosen. It is passed to the presenter inside the edit
   * parameters.
   */
  private boolean saveLocal = false;
  /**
   * Counts rotate-button presses since the last reset. Only its value modulo 4 is used.
   */
  private int rotateSteps = 0;
  private float rotateAngle = 0.0f;
  /**
   * Crop scale and total rotation committed by the last Done. They are restored into the tools
   * when rotate/crop is entered again, and sent with a final save.
   */
  private float cropRatio = 1.0f;
  private float rotateDegree = 0.0f;
  /**
   * Output of the last successful Done. While it is non-null, Save stays visible even with no
   * slider adjustments.
   */
  private File editedFile = null;

  private EditMode editMode = EditMode.IMAGE_TOOL;

  /**
   * Every mode branch updates Done and Save before setting the toolbar buttons. Outside
   * rotate/crop, Done then ends up GONE even though updateDoneButton only made it INVISIBLE. The
   * control bar, editor and tool fragments are all used here, so this needs onCreateView to have
   * run.
   */
  private void setMode(EditMode mode) {
    for (FrameLayout fl : placeHolderLayouts) {
      fl.setVisibility(FrameLayout.GONE);
    }

    switch (mode) {
      case IMAGE_TOOL:
        editMode = EditMode.IMAGE_TOOL;
        updateDoneButton();
        updateSaveButton();
        controlBarFragment.setMode(EditControlBarFragment.ControlBarMode.IMAGE_TOOL);
        this.mImageToolControlBarPlaceHolder.setVisibility(FrameLayout.VISIBLE);
        this.mBackBtn.setVisibility(ImageButton.VISIBLE);
        this.mCancelBtn.setVisibility(ImageButton.GONE);
        this.mDoneBtn.setVisibility(Button.GONE);
        editor.setZoomLimits(90, 180);
        editor.setTouchEnabled(true);
        break;

      case FILTER:
        editMode = EditMode.FILTER;
        updateDoneButton();
        updateSaveButton();
        controlBarFragment.setMode(EditControlBarFragment.ControlBarMode.FILTER);
        this.mRegularFilterControlBarPlaceHolder.setVisibility(FrameLayout.VISIBLE);
        this.mBackBtn.setVisibility(ImageButton.VISIBLE);
        this.mCancelBtn.setVisibility(ImageButton.GONE);
        this.mDoneBtn.setVisibility(Button.GONE);
        editor.setZoomLimits(90, 180);
        editor.setTouchEnabled(true);
        break;

      case ROTATE_CROP:
        editMode = EditMode.ROTATE_CROP;
        // Both zoom limits get the same value, and touch is turned off further down. Done
        // visibility is left to updateDoneButton in this mode.
        editor.setZoomLimits(180, 180);
        updateDoneButton();
        updateSaveButton();
        controlBarFragment.setMode(EditControlBarFragment.ControlBarMode.ROTATE_CROP);
        this.mRotateFramgmentPlaceHolder.setVisibility(FrameLayout.VISIBLE);
        this.mCropFramgmentPlaceHolder.setVisibility(FrameLayout.VISIBLE);
        this.mBackBtn.setVisibility(ImageButton.GONE);
        // This runs after updateSaveButton, so Save is hidden in rotate/crop whatever edits exist.
        this.mSaveBtn.setVisibility(ImageButton.GONE);
        this.mCancelBtn.setVisibility(ImageButton.VISIBLE);
        editor.setTouchEnabled(false);
        break;

      case NONE:
        editMode = EditMode.NONE;
        updateDoneButton();
        updateSaveButton();
        controlBarFragment.setMode(EditControlBarFragment.ControlBarMode.DEFAULT);
        this.mBackBtn.setVisibility(ImageButton.VISIBLE);
        this.mCancelBtn.setVisibility(ImageButton.GONE);
        this.mDoneBtn.setVisibility(Button.GONE);
        editor.setZoomLimits(90, 180);
        editor.setTouchEnabled(true);
        break;
    }
  }

  public static EditFragment newInstance() {
    EditFragment fragment = new EditFragment();
    return fragment;
  }

  /**
   * Reset and Done appear only in rotate/crop, and only when something is off its neutral value:
   * fine rotation is not 0, crop scale is not 1, the quarter-turn angle is not 0, or a committed
   * rotation exists. One rotate press (angle -90) is enough to show them.
   */
  private void updateDoneButton() {
    if (editMode == EditMode.ROTATE_CROP) {
      if (rotateToolFragment.getRotation() != 0
          || cropToolFragment.getScale() != 1.0f
          || rotateAngle != 0
          || rotateDegree != 0) {
        controlBarFragment.setResetVisibility(View.VISIBLE);
        mDoneBtn.setVisibility(View.VISIBLE);
      } else {
        Log.d(TAG, "checkNeedToShowResetDoneBtn: 1");
        controlBarFragment.setResetVisibility(View.INVISIBLE);
        mDoneBtn.clearAnimation();
        mDoneBtn.setVisibility(View.INVISIBLE);
      }
    } else {
      Log.d(TAG, "checkNeedToShowResetDoneBtn: 2");
      controlBarFragment.setResetVisibility(View.INVISIBLE);
      mDoneBtn.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Save is hidden only when neither the image tool nor the filter has adjustments and no
   * rotate/crop result has been committed.
   */
  private void updateSaveButton() {
    if (!imageToolFragment.hasAdjustments()
        && !regularFilterFragment.hasAdjustments()
        && editedFile == null) {
      mSaveBtn.setVisibility(View.GONE);
    } else {
      mSaveBtn.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Returns the crop and fine-rotate tools and the editor's rotation to neutral. rotateAngle and
   * rotateSteps are left alone, so callers that need quarter-turns cleared reset those themselves.
   */
  private void resetEdits() {
    cropToolFragment.resetRadius();
    rotateToolFragment.reset();
    editor.rotateImage(0.0f);
    updateDoneButton();
  }

  private void showDiscardDialog() {
    // Any open dialog is dismissed before the field is replaced, so the field only ever tracks the
    // dialog on screen.
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }

    dialog =
        new ThemedDialog.Builder(context)
            .content(R.string.edit_discard_dialog_message)
            .cancelable(true)
            .positiveText(R.string.edit_image_crop_rotate_discard_dialog_confirm)
            .negativeText(R.string.edit_image_crop_rotate_discard_dialog_cancel)
            .onPositive(
                new MaterialDialog.SingleButtonCallback() {
                  @Override
                  public void onClick(
                      @NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                    // Confirming discards the edits by finishing the whole activity.
                    getActivity().finish();
                  }
                })
            .onNegative(
                new MaterialDialog.SingleButtonCallback() {
                  @Override
                  public void onClick(
                      @NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                    // Do nothing.
                  }
                })
            .show();
  }

  /**
   * Sends the image tool's complete current setting rather than a single value, which is why the
   * four setters below ignore their arguments.
   */
  private void refreshEditor() {
    editor.setImageTool2(imageToolFragment.getImageToolSetting());
  }

  @Override
  public void onBeautyProgressChanged(int p) {
    // The loading indicator shown here stays up until onFilterCompleted hides it.
    showDefaultLoading();
    editor.setImageFilter2(IveNativeSdk.ImageFilterMode.IMAGEFILTER_BEAUTY, p);
    updateSaveButton();
  }

  @Override
  public void onEnhanceProgressChanged(int p) {
    showDefaultLoading();
    editor.setImageFilter2(IveNativeSdk.ImageFilterMode.IMAGEFILTER_ENHANCE, p);
    updateSaveButton();
  }

  @Override
  public void setBrightness(float brightness) {
    refreshEditor();
    updateSaveButton();
  }

  @Override
  public void setContrast(float contrast) {
    refreshEditor();
    updateSaveButton();
  }

  @Override
  public void setSaturation(float saturation) {
    refreshEditor();
    updateSaveButton();
  }

  @Override
  public void setSharpness(float value) {
    refreshEditor();
    updateSaveButton();
  }

  @Override
  public void onScaleChanged(float scale) {
    updateDoneButton();
  }

  /**
   * The fine angle from the rotate tool is added to the quarter-turn angle. For example, a
   * quarter-turn angle of -90 with a degree of 15 rotates the editor to -75.
   */
  @Override
  public void onRotationChanged(float degree) {
    editor.rotateImage(rotateAngle + degree);
    updateDoneButton();
  }

  /**
   * The formula is evaluated left to right, and Java's remainder keeps the sign of its left side.
   * Step counts 0, 1, 2 and 3 give -90, -180, -270 and -360 % 360 = 0, and the cycle then repeats.
   * The current fine rotation is added before the editor is rotated.
   */
  @Override
  public void onRotateClicked() {
    // Each click turns the image another 90 degrees counter-clockwise.
    rotateAngle = ((rotateSteps % 4) + 1) * -90 % 360;
    rotateSteps++;
    editor.rotateImage(rotateAngle + rotateToolFragment.getRotation());
    updateDoneButton();
  }

  @Override
  protected void onOrientationChanged(
      int rotation,
      OrientationDetectionFragment.Orientation prevOrientation,
      OrientationDetectionFragment.Orientation newOrientation) {
    // Rotation values 0 to 3 map to quarter-turn editor orientations. Any other value leaves the
    // orientation unchanged.
    switch (rotation) {
      case 0:
        editor.setOrientation(IVEPlaybackFragment.Orientation.ORIENTATION_0);
        break;

      case 1:
        editor.setOrientation(IVEPlaybackFragment.Orientation.ORIENTATION_90);
        break;

      case 2:
        editor.setOrientation(IVEPlaybackFragment.Orientation.ORIENTATION_180);
        break;

      case 3:
        editor.setOrientation(IVEPlaybackFragment.Orientation.ORIENTATION_270);
        break;
    }
  }

  @Override
  public void onSnapshotReady(Bitmap bitmap) {
    // Do nothing.
  }

  @Override
  public void showPhoto(PiSoloMediaFile file) {
    // Only the first photo is loaded. Controls, stabilization and the sensor are switched off
    // before the file is set. setMode then applies the current mode's zoom and touch settings to
    // the editor again.
    if (baseImage == null) {
      editor.disableControls();
      baseImage = file;
      currentImage = baseImage;

      editor.setStabilizedEnabled2(false);
      editor.setSensorEnabled(false);
      editor.setMediaFile(file);
      setMode(editMode);
    }
  }

  /**
   * Beauty and enhance exclude each other: picking one resets the other's progress and sets the
   * other filter to 0 in the editor. Both selection handlers disable the beauty seek bar until
   * onFilterCompleted turns it back on.
   */
  @Override
  public void onBeautySelected() {
    regularFilterFragment.resetEnhanceProgress();
    regularFilterFragment.setBeautySeekBarEnabled(false);
    editor.setImageFilter2(IveNativeSdk.ImageFilterMode.IMAGEFILTER_ENHANCE, 0);
    updateSaveButton();
  }

  @Override
  public void onEnhanceSelected() {
    regularFilterFragment.resetBeautyProgress();
    regularFilterFragment.setBeautySeekBarEnabled(false);
    editor.setImageFilter2(IveNativeSdk.ImageFilterMode.IMAGEFILTER_BEAUTY, 0);
    updateSaveButton();
  }

  @Override
  public void onFilterCompleted(float time) {
    // Ends the loading shown by the progress and rotate/crop handlers and re-enables both filter
    // seek bars.
    hideLoading();
    regularFilterFragment.setBeautySeekBarEnabled(true);
    regularFilterFragment.setEnhanceSeekBarEnabled(true);
  }

  @Nullable
  @Override
  public View onCreateView(
      LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // Binding happens first, so the placeholder fields exist when the list below is built.
    final View v = inflater.inflate(R.layout.edit_frag, container, false);
    unbinder = ButterKnife.bind(this, v);

    // Embed editor into layout.
    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
    editor = IVEEditFragment.newInstance(new IVESurfaceViewEditor(context));
    ft.add(R.id.mIVEEditFragmentPlaceHolder, editor);
    ft.addToBackStack("");

    controlBarFragment = new EditControlBarFragment();
    ft.add(R.id.mBrowseActionControlBarPlaceHolder, controlBarFragment);
    ft.addToBackStack("");

    imageToolFragment = new ImageToolFragment();
    ft.add(R.id.mImageToolControlBarPlaceHolder, imageToolFragment);
    ft.addToBackStack("");

    regularFilterFragment = new RegularFilterFragment();
    ft.add(R.id.mRegularFilterControlBarPlaceHolder, regularFilterFragment);
    ft.addToBackStack("");

    cropToolFragment = new CropToolFragment();
    ft.add(R.id.mCropFramgmentPlaceHolder, cropToolFragment);
    ft.addToBackStack("");

    rotateToolFragment = new RotateToolFragment();
    ft.add(R.id.mRotateFramgmentPlaceHolder, rotateToolFragment);
    ft.addToBackStack("");

    ft.commit();

    placeHolderLayouts = Lists.newArrayList(new FrameLayout[] {mImageToolControlBarPlaceHolder, mRegularFilterControlBarPlaceHolder, mCropFramgmentPlaceHolder, mRotateFramgmentPlaceHolder});

    return v;
  }

  @Override
  public void onDestroyView() {
    // The dialog is dismissed while the view still exists, and then the bindings are released
    // before the superclass tears down the view.
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
    unbinder.unbind();
    super.onDestroyView();
  }

  @Override
  public void onResume() {
    super.onResume();
    // This needs setPresenter to have been called first. The current mode is applied again so the
    // toolbar and editor state match it on every resume.
    editProcessor.refresh();
    editor.setRollEnabled2(true);
    setMode(editMode);
  }

  @OnClick({R.id.mBackBtn, R.id.mDoneBtn, R.id.mCancelBtn, R.id.mSaveBtn})
  public void onViewClicked(View view) {
    switch (view.getId()) {
      case R.id.mBackBtn:
        showDiscardDialog();
        break;

      case R.id.mDoneBtn:
        // Commits the crop scale and the total rotation. For example, a quarter-turn angle of -90
        // plus a fine rotation of 10 stores -80. pendingSave is false, so onCaptureSaved treats
        // the result as an intermediate image.
        cropRatio = cropToolFragment.getScale();
        rotateDegree = rotateAngle + rotateToolFragment.getRotation();
        pendingSave = false;
        editor.applyTransform(cropRatio, rotateDegree);
        showDefaultLoading();
        break;

      case R.id.mCancelBtn:
        // Cancel leaves rotate/crop without applying anything and clears the quarter-turns. It
        // then reloads the last committed result if one exists, otherwise the base image.
        // cropRatio and rotateDegree keep their last Done values.
        setMode(EditMode.IMAGE_TOOL);
        resetEdits();
        rotateAngle = 0;
        rotateSteps = 0;

        if (savedImage != null) {
          onImageChanged(savedImage);
        } else {
          restoreBaseImage();
        }

        updateDoneButton();
        updateSaveButton();
        break;

      case R.id.mSaveBtn:
        if (dialog != null && dialog.isShowing()) {
          dialog.dismiss();
        }

        // The two buttons run the same edit and differ only in saveLocal. Beauty is applied when
        // its value is non-zero; otherwise the enhance value is used, even if that is 0.
        dialog =
            new ThemedDialog.Builder(context)
                .content(R.string.edit_image_crop_rotate_save_dialog_message)
                .cancelable(true)
                .positiveText(R.string.edit_image_crop_rotate_save_dialog_save_copy)
                .negativeText(R.string.common_share_intent_save_local)
                .onPositive(
                    new MaterialDialog.SingleButtonCallback() {
                      @Override
                      public void onClick(
                          @NonNull MaterialDialog materialDialog,
                          @NonNull DialogAction
                              dialogAction) {
                        showDefaultLoading();
                        saveLocal = false;
                        pendingSave = true;
                        if (regularFilterFragment.getFilterValues().beauty != 0) {
                          editor.applyEdit(
                              imageToolFragment.getImageToolSetting(),
                              IveNativeSdk.ImageFilterMode.IMAGEFILTER_BEAUTY,
                              regularFilterFragment.getFilterValues().beauty);
                        } else {
                          editor.applyEdit(
                              imageToolFragment.getImageToolSetting(),
                              IveNativeSdk.ImageFilterMode.IMAGEFILTER_ENHANCE,
                              regularFilterFragment.getFilterValues().enhance);
                        }
                      }
                    })
                .onNegative(
                    new MaterialDialog.SingleButtonCallback() {
                      @Override
                      public void onClick(
                          @NonNull MaterialDialog materialDialog,
                          @NonNull DialogAction
                              dialogAction) {
                        showDefaultLoading();
                        saveLocal = true;
                        pendingSave = true;
                        if (regularFilterFragment.getFilterValues().beauty != 0) {
                          editor.applyEdit(
                              imageToolFragment.getImageToolSetting(),
                              IveNativeSdk.ImageFilterMode.IMAGEFILTER_BEAUTY,
                              regularFilterFragment.getFilterValues().beauty);
                        } else {
                          editor.applyEdit(
                              imageToolFragment.getImageToolSetting(),
                              IveNativeSdk.ImageFilterMode.IMAGEFILTER_ENHANCE,
                              regularFilterFragment.getFilterValues().enhance);
                        }
                      }
                    })
                .show();
        break;
    }
  }

  @Override
  public void onStartPlayback() {
    // Do nothing.
  }

  @Override
  public void onPlaybackPaused() {
    // Do nothing.
  }

  @Override
  public void onPlaybackStopped() {
    // Do nothing.
  }

  @Override
  public void onPlaybackCompleted() {
    // Do nothing.
  }

  @Override
  public void onPlaybackStarted() {
    // Do nothing.
  }

  @Override
  public void onImageToolClicked() {
    // Toolbar callbacks from the control bar only switch modes.
    setMode(EditMode.IMAGE_TOOL);
  }

  @Override
  public void onFilterClicked() {
    setMode(EditMode.FILTER);
  }

  @Override
  public void onRotateCropClicked() {
    // setMode runs first, so the setMode call inside restoreBaseImage keeps rotate/crop. The base
    // image is loaded so the transform starts from the original. The tools and the editor then
    // return to the last committed crop and rotation.
    setMode(EditMode.ROTATE_CROP);

    restoreBaseImage();
    cropToolFragment.setScale(cropRatio);
    rotateToolFragment.rotateTo(rotateDegree);

    editor.rotateImage(rotateDegree);

    // The image tool and the active filter are re-applied so the preview of the base image matches
    // the edits. Loading is shown only when a filter runs, because only filter completion hides
    // it.
    if (regularFilterFragment.getFilterValues().enhance != 0
        || regularFilterFragment.getFilterValues().beauty != 0) {
      showDefaultLoading();
      refreshEditor();

      if (regularFilterFragment.getFilterValues().beauty != 0) {
        editor.setImageFilter2(
            IveNativeSdk.ImageFilterMode.IMAGEFILTER_BEAUTY,
            regularFilterFragment.getFilterValues().beauty);
      } else if (regularFilterFragment.getFilterValues().enhance != 0) {
        editor.setImageFilter2(
            IveNativeSdk.ImageFilterMode.IMAGEFILTER_ENHANCE,
            regularFilterFragment.getFilterValues().enhance);
      }
    }
  }

  @Override
  public void onResetClicked() {
    // Clears every rotate/crop value, including the committed file and the saved image, so Save
    // depends only on the sliders and Cancel falls back to the base image. The displayed image is
    // not reloaded here.
    editedFile = null;
    rotateSteps = 0;
    rotateAngle = 0.0f;
    cropRatio = 1.0f;
    rotateDegree = 0.0f;
    savedImage = null;
    resetEdits();
  }

  @Override
  public void setPresenter(EditContract.EditView processor) {
    // Throws at once on a null presenter rather than failing later in onResume.
    editProcessor = Preconditions.checkNotNull(processor);
  }

  @Override
  public void onSeek(int windowPos) {
    // Do nothing.
  }

  @Override
  public void onMediaFailed(PiSoloMediaFile file) {
    // Do nothing.
  }

  @Override
  public void onCaptureSaved(boolean success, File editFile) {
    // Handles both applyTransform and applyEdit. A final save sends the last committed crop and
    // rotation to the presenter. A Done result is recorded and shown, and the tools are cleared
    // because the transform is now part of the image. A failure is only logged. Every outcome
    // returns to image-tool mode.
    hideLoading();

    if (success) {
      if (pendingSave) {
        editProcessor.saveFinalResult(
            editFile,
            new EditPresenterImpl.EditParams(cropRatio, rotateDegree, saveLocal));
      } else {
        editedFile = editFile;
        editProcessor.showNewPhoto(editFile);
        resetEdits();
      }
    } else {
      Log.e(TAG, "onEditFileCreated: create rotate crop file fail...");
    }

    setMode(EditMode.IMAGE_TOOL);
  }

  @Override
  public void setCropVisible(boolean flag) {
    cropToolFragment.setCropLocked(flag);
  }

  @Override
  public void onImageChanged(PiSoloMediaFile file) {
    // The reference comparison skips reloading the file already shown. A new file is also recorded
    // as savedImage, so Cancel returns to it.
    if (currentImage != file) {
      editor.disableControls();
      currentImage = file;
      savedImage = file;
      // Switch to new image.
      editor.setStabilizedEnabled2(false);
      editor.setSensorEnabled(false);
      editor.setMediaFile(file);
      setMode(editMode);
    }
  }

  /**
   * Uses the same load sequence as showPhoto. It does nothing when the base image is already
   * shown, including before any photo has arrived, when both fields are null.
   */
  public void restoreBaseImage() {
    if (currentImage != baseImage) {
      editor.disableControls();
      currentImage = baseImage;
      editor.setStabilizedEnabled2(false);
      editor.setSensorEnabled(false);
      editor.setMediaFile(baseImage);
      setMode(editMode);
    }
  }

  @Override
  public void setShowOriginal(boolean flag) {
    // Showing the original sends an all-zero image tool setting and hides the toolbar, while the
    // filters are left untouched. Turning it off re-applies the current slider setting.
    if (flag) {
      editor.setImageTool2(new ImageToolSetting(0, 0, 0, 0));
      mToolbarLayout.setVisibility(View.INVISIBLE);
    } else {
      refreshEditor();
      mToolbarLayout.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public boolean isHandlingBackPress() {
    // A visible rotate container means rotate/crop mode. Back there drops uncommitted tool changes
    // and returns to image-tool mode; anywhere else it asks before discarding. The method returns
    // false in both cases.
    if (mRotateFramgmentPlaceHolder.getVisibility() == FrameLayout.VISIBLE) {
      resetEdits();
      setMode(EditMode.IMAGE_TOOL);
    } else {
      showDiscardDialog();
    }

    return false;
  }
}
