/*
 * Runs the crop screen: it launches a single-photo picker, loads the chosen file into a square
 * CropImageView, and hands the selection and the cropped bitmap to the presenter. The lifecycle
 * drives the flow. onActivityCreated calls presenter.refresh, and the picker result comes through
 * the host activity into onActivityResult, which passes the first selected path to
 * onImageSelected. Confirm then passes getCroppedBitmap to onCropConfirmed. paused records that
 * onPause has run, so onResume asks shouldFinish only on a return, not on the first start.
 */
package com.taltario.pi.solo.camera.browser.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseFragment;
import com.theartofdev.edmodo.cropper.CropImageView;

import droidninja.filepicker.FilePickerBuilder;

import java.io.File;

public class CropImageFragment extends BaseFragment implements CropImageContract.CropImageDisplay,
        CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener{

  private static final String TAG = CropImageFragment.class.getName();
  private CropImageContract.CropImagePresenter presenter;
  private boolean paused = false;
  private Unbinder unbinder;
  @BindView(R.id.cropImageView)
  CropImageView mCropImageView;
  @BindView(R.id.mBackBtn)
  ImageButton mCancelBtn;
  @BindView(R.id.mConfirmBtn)
  ImageButton mConfirmBtn;

  public static CropImageFragment newInstance() {
    CropImageFragment fragment = new CropImageFragment();

    return fragment;
  }

  private Bitmap getCroppedBitmap() {
    return mCropImageView.getCroppedImage();
  }

  @Override
  public void openImagePicker() {
      // Picks one photo, images only, with no camera. It is started with the host activity, so the
      // result first reaches CropImageActivity.onActivityResult.
      FilePickerBuilder.getInstance().setMaxCount(1)
              .setActivityTheme(R.style.AppTheme)
              .enableVideoPicker(false)
              .enableImagePicker(true)
              .enableCameraSupport(false)
              .pickPhoto(getActivity());
  }

  @Override
  public void finishWithResult(Intent data) {
    // The result is set on the host before finishing, so the activity's caller receives RESULT_OK
    // with data.
    getActivity().setResult(Activity.RESULT_OK, data);
    getActivity().finish();
  }

  /**
   * The presenter must be set before onActivityCreated, which calls presenter.refresh() unguarded.
   */
  @Override
  public void setPresenter(CropImageContract.CropImagePresenter value) {
    this.presenter = value;
  }

  @Override
  public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
    Log.d(TAG, "onSetImageUriComplete: ");
  }

  @Override
  public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
    Log.d(TAG, "onCropImageComplete: ");

  }

  @Override
  public void showImage(File file) {
    // A null file finishes the activity without setting any result here.
    if (file == null) {
      getActivity().finish();
      return;
    }
    mCropImageView.setOnSetImageUriCompleteListener(this);
    mCropImageView.setOnCropImageCompleteListener(this);
    mCropImageView.setImageUriAsync(Uri.parse("file://" + file.getAbsolutePath()));
    mCropImageView.setScaleType(CropImageView.ScaleType.FIT_CENTER);
    mCropImageView.setCropShape(CropImageView.CropShape.RECTANGLE);
    mCropImageView.setGuidelines(CropImageView.Guidelines.ON_TOUCH);
    // A 1:1 ratio plus the fixed flag keeps the crop window square; zoom is capped at four times.
    mCropImageView.setAspectRatio(1, 1);
    mCropImageView.setFixedAspectRatio(true);
    mCropImageView.setMultiTouchEnabled(false);
    mCropImageView.setShowCropOverlay(true);
    mCropImageView.setShowProgressBar(false);
    mCropImageView.setAutoZoomEnabled(false);
    mCropImageView.setMaxZoom(4);
  }

  @Override
  public void hideLoading() {
    // runOnUiThread runs at once on the main thread and posts otherwise, so the presenter may call
    // this from a worker thread; showDefaultLoading does the same.
    getActivity()
            .runOnUiThread(
                    () -> {
                      super.hideLoading();
                    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 233 is the request code of the photo picker
    if (requestCode == 233 && resultCode == Activity.RESULT_OK && data != null) {
      // Only the first path is used, matching the picker's limit of one. An empty list shows a
      // toast and leaves the screen unchanged.
      if (data.getStringArrayListExtra("SELECTED_PHOTOS").size() > 0) {
          presenter.onImageSelected(new File(data.getStringArrayListExtra("SELECTED_PHOTOS").get(0)));
      } else {
        Toast.makeText(getContext(),getString(R.string.system_album_error_warning),Toast.LENGTH_SHORT).show();
      }
    }
  }

  @OnClick(R.id.mBackBtn)
  public void onCancelBtnClick() {
    // Finishing and restarting with the same intent gives a fresh activity and fragment, whose
    // onActivityCreated calls refresh again.
    Intent intent = getActivity().getIntent();
    getActivity().finish();
    startActivity(intent);
  }

  @OnClick(R.id.mConfirmBtn)
  public void onConfirmBtnClick() {
    presenter.onCropConfirmed(getCroppedBitmap());
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    presenter.refresh();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.crop_image_frag, container, false);
    unbinder = ButterKnife.bind(this, view);
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    unbinder.unbind();
  }


  @Override
  public void onDetach() {
    super.onDetach();
    // The check is needed because the unbind in onDestroyView, which runs before onDetach, sets
    // mCropImageView to null.
    if (mCropImageView != null) {
      mCropImageView.setOnSetImageUriCompleteListener(null);
      mCropImageView.setOnCropImageCompleteListener(null);
    }
  }

  @Override
  public void onPause() {
    presenter.onPause();
    paused = true;
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // For example, on a return from the picker the presenter decides whether the screen closes.
    if (paused) {
      if (presenter.shouldFinish()) {
        getActivity().finish();
      }
    }
  }

  @Override
  public void showDefaultLoading() {
    getActivity()
            .runOnUiThread(
                    () -> {
                      super.showDefaultLoading();
                    });
  }
}
