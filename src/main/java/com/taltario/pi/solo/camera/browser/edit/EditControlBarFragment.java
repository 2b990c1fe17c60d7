/*
 * Control bar with two button rows, one for image processing and one for rotate/crop. setMode
 * shows one row and marks the selected tool; clicks go to the parent fragment, which must
 * implement ControlBarListener, and then the local selection is updated. Orientation changes
 * rotate the three tool icons.
 */
package com.taltario.pi.solo.camera.browser.edit;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.OrientationDetectionFragment;

public class EditControlBarFragment extends OrientationDetectionFragment {

  @BindView(R.id.mImageProcessingControlBar)
  LinearLayout mImageProcessingControlBar;
  @BindView(R.id.mRotateCropControlBar)
  LinearLayout mRotateCropControlBar;
  @BindView(R.id.mImageToolBtn)
  ImageButton mImageToolBtn;
  @BindView(R.id.mRegularFilterBtn)
  ImageButton mRegularFilterBtn;
  @BindView(R.id.mRotateCropBtn)
  ImageButton mRotateCropBtn;
  @BindView(R.id.mRotateBtn)
  ImageButton mRotateBtn;
  @BindView(R.id.mResetBtn)
  Button mResetBtn;
  @BindView(R.id.mRotateCropBtnLayout)
  RelativeLayout mRotateCropBtnLayout;
  @BindView(R.id.mManualBtnLayout)
  RelativeLayout mManualBtnLayout;
  @BindView(R.id.mFilterBtnLayout)
  RelativeLayout mFilterBtnLayout;
  private Unbinder unbinder;

  /**
   * Set to the parent fragment in onCreateView; null before the view has been created.
   */
  private ControlBarListener listener;

  public enum ControlBarMode {
    IMAGE_TOOL, FILTER, ROTATE_CROP, DEFAULT
  }

  public interface ControlBarListener {
    void onImageToolClicked();

    void onFilterClicked();

    void onRotateCropClicked();

    void onRotateClicked();

    void onResetClicked();
  }

  private void attachListener(Fragment fragment) {
    try {
      listener = (ControlBarListener) fragment;
    } catch (ClassCastException e) {
      throw new ClassCastException(fragment.toString() +
          " must implement FileEditingControlBarFragmentListener!");
    }
  }

  /**
   * Only the image-tool and filter buttons have a selected state; ROTATE_CROP and DEFAULT both
   * clear them.
   */
  private void updateButtons(ControlBarMode mode) {
    switch (mode) {
      case IMAGE_TOOL:
        mImageToolBtn.setSelected(true);
        mRegularFilterBtn.setSelected(false);
        break;
      case FILTER:
        mImageToolBtn.setSelected(false);
        mRegularFilterBtn.setSelected(true);
        break;
      case ROTATE_CROP:
        mImageToolBtn.setSelected(false);
        mRegularFilterBtn.setSelected(false);
        break;
      case DEFAULT:
        mImageToolBtn.setSelected(false);
        mRegularFilterBtn.setSelected(false);
        break;
      default:
        break;
    }
  }

  /**
   * Takes View.VISIBLE, View.INVISIBLE or View.GONE.
   */
  public void setResetVisibility(int visibility) {
    mResetBtn.setVisibility(visibility);
  }

  @Override
  protected void onOrientationChanged(int lastDirection,
      Orientation lastOrientation, Orientation currentOrientation) {

    // The icons turn from the previous orientation's degrees to the current one's; only the three
    // tool buttons follow the device orientation.
    rotateViews(lastOrientation.getDegrees(), currentOrientation.getDegrees(),
        mImageToolBtn, mRegularFilterBtn, mRotateCropBtn);
  }

  /**
   * IMAGE_TOOL, FILTER and DEFAULT show the image-processing row and ROTATE_CROP shows the
   * rotate/crop row; then updateButtons sets the selection.
   */
  public void setMode(ControlBarMode mode) {
    switch (mode) {
      case IMAGE_TOOL:
      case FILTER:
        mRotateCropControlBar.setVisibility(View.GONE);
        mImageProcessingControlBar.setVisibility(View.VISIBLE);
        break;
      case ROTATE_CROP:
        mImageProcessingControlBar.setVisibility(View.GONE);
        mRotateCropControlBar.setVisibility(View.VISIBLE);
        break;
      case DEFAULT:
        mRotateCropControlBar.setVisibility(View.GONE);
        mImageProcessingControlBar.setVisibility(View.VISIBLE);
        break;
      default:
        break;
    }
    updateButtons(mode);
  }


  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.image_editing_control_bar_frag, container, false);
    unbinder = ButterKnife.bind(this, view);

    // The parent fragment must implement ControlBarListener; otherwise view creation fails with
    // ClassCastException.
    attachListener(getParentFragment());

    // Consume touches so they don't reach the views below the control bar
    mImageProcessingControlBar.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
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

  @OnClick({R.id.mImageToolBtn, R.id.mRegularFilterBtn,
      R.id.mRotateCropBtn, R.id.mRotateBtn, R.id.mResetBtn})
  void onViewClicked(View view) {
    // The listener is told first and the selection changes after. Rotate leaves the selection as
    // it is. Reset hides its own button with INVISIBLE, which keeps the space in the row.
    switch (view.getId()) {
      case R.id.mImageToolBtn:
        listener.onImageToolClicked();
        updateButtons(ControlBarMode.IMAGE_TOOL);
        break;
      case R.id.mRegularFilterBtn:
        listener.onFilterClicked();
        updateButtons(ControlBarMode.FILTER);
        break;
      case R.id.mRotateCropBtn:
        listener.onRotateCropClicked();
        updateButtons(ControlBarMode.ROTATE_CROP);
        break;
      case R.id.mRotateBtn:
        listener.onRotateClicked();
        break;
      case R.id.mResetBtn:
        listener.onResetClicked();
        mResetBtn.setVisibility(View.INVISIBLE);
        break;
    }
  }

}
