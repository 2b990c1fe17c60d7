/*
 * A circular crop control: a square button as wide as the screen whose radius the user drags, with
 * a dark ring drawn outside it. The ratio of current to full radius goes to the parent fragment as
 * a scale. A posted runnable in onCreateView sets the full radius to half the screen width and the
 * minimum to 80% of it, or to the full radius when cropping is locked. Touches on the surrounding
 * layout are forwarded to the button. Each move sets the radius from the touch's distance to the
 * screen centre.
 */
package com.taltario.pi.solo.camera.browser.edit;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnTouch;
import butterknife.Unbinder;

import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseFragment;

public class CropToolFragment extends BaseFragment {

  @BindView(R.id.mCropToolLayout)
  RelativeLayout mCropToolLayout;
  @BindView(R.id.mCropToolBtn)
  Button mCropToolBtn;
  @BindView(R.id.mShadowMask)
  ImageView mShadowMask;
  private Unbinder unbinder;

  public interface CropToolListener {

    public void onScaleChanged(float scale);

  }

  private static final String logTag = CropToolFragment.class.getName();

  /**
   * -1 means "not yet known"; the first ACTION_DOWN replaces both with the display centre.
   */
  private float centerX = -1;
  private float centerY = -1;
  /**
   * The radii stay 0 until the runnable posted in onCreateView has run.
   */
  private int minRadius;
  private int fullRadius;
  private int currentRadius;

  private int maxSize = 100;
  private int screenWidth;

  private boolean cropLocked = false;

  private Toast repeatCropToast;

  private CropToolListener listener;

  private float scale = 1.0f;


  private void setRadius(final int radius) {
    currentRadius = radius;
    // The selected look marks a radius at its minimum; while locked, the button stays selected
    // even at other radii.
    if (currentRadius == minRadius) {
      mCropToolBtn.setSelected(true);
    } else if (!cropLocked) {
      mCropToolBtn.setSelected(false);
    }

    final ViewGroup.LayoutParams layoutParams = mCropToolBtn.getLayoutParams();
    // Diameter is twice the radius, e.g. radius 432 gives an 864×864 px button.
    layoutParams.width = radius * 2;
    layoutParams.height = radius * 2;

    // The new size is applied on a later pass of this thread's message loop; Handler() needs the
    // calling thread to have a Looper, which the UI thread has.
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        mCropToolBtn.setLayoutParams(layoutParams);
      }
    });

    // Ring stroke width is the gap between full and current radius, e.g. 540 − 432 = 108 px, so it
    // darkens the area cut away by the crop.
    updateShadowMask(fullRadius - currentRadius);
    listener.onScaleChanged(getScale());
  }


  private void attachListener(Fragment fragment) {
    try {
      // The listener is the parent fragment, so this fragment must be nested in one that
      // implements CropToolListener or view creation throws.
      listener = (CropToolListener) fragment;
    } catch (ClassCastException e) {
      throw new ClassCastException(fragment.toString() +
          " must implement CropToolListener!");
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.crop_tool_frag, container, false);
    unbinder = ButterKnife.bind(this, view);
    attachListener(getParentFragment());

    final int size = getResources().getDisplayMetrics().widthPixels;


    // Posting delays sizing until the button is attached, so its layout params exist; both button
    // and mask become screen-width squares.
    mCropToolBtn.post(new Runnable() {
      @Override
      public void run() {
        ViewGroup.LayoutParams layoutParams = mCropToolBtn.getLayoutParams();
        layoutParams.height = size;
        layoutParams.width = size;

        mCropToolBtn.setLayoutParams(layoutParams);

        layoutParams = mShadowMask.getLayoutParams();
        layoutParams.height = size;
        layoutParams.width = size;

        mShadowMask.setLayoutParams(layoutParams);

        fullRadius = size / 2;
        currentRadius = fullRadius;

        if (cropLocked) {
          mCropToolBtn.setSelected(true);
          minRadius = fullRadius;
        } else {
          // Integer maths: a 1080 px wide screen gives fullRadius 540 and minRadius 540 × 80 / 100
          // = 432.
          minRadius = fullRadius * 80 / 100;
        }
      }
    });

    DisplayMetrics metrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    screenWidth = metrics.widthPixels;

    repeatCropToast = Toast.makeText(getContext(), getString(R.string.edit_image_crop_rotate_repeat_crop_dialog_message), Toast.LENGTH_SHORT);


    return view;
  }

  @OnTouch(R.id.mCropToolBtn)
  public boolean onCropToolBtnTouched(View v, MotionEvent ev) {
    switch(ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // Initialize the center from the display size on the first touch
        if (centerX == -1 && centerY == -1) {
          centerX = getResources().getDisplayMetrics().widthPixels / 2;
          centerY = getResources().getDisplayMetrics().heightPixels / 2;
        }
        if (cropLocked) {
          // The toast is shown only if it is not already visible, so repeated taps don't queue
          // copies.
          if (!repeatCropToast.getView().isShown()) {
            repeatCropToast.show();
            mCropToolBtn.setSelected(true);
          }
          return true;
        }
        break;
      case MotionEvent.ACTION_MOVE:
        if (!cropLocked) {
          int newRadius = computeRadius(ev.getRawX(), ev.getRawY());
          int difference = currentRadius - newRadius;

          // Moves of 60 px or more in one step, or past fullRadius, are ignored; from 500, a new
          // radius of 530 is applied but 580 is not.
          if (Math.abs(difference) < 60 && newRadius <= fullRadius) {
            setRadius(newRadius);
            return true;
          }
        }
        break;
      case MotionEvent.ACTION_UP:
        break;
      default:
        break;
    }
    return false;
  }

  public int computeRadius(double eventX, double eventY) {
    // Euclidean distance from the centre, clamped up to minRadius: centre (540, 960) and touch
    // (840, 1360) give √(300² + 400²) = 500.
    double newRadius = Math.sqrt((centerX - eventX)*(centerX - eventX) + (centerY - eventY)*(centerY - eventY));
    if (newRadius <= minRadius) {
      return minRadius;
    }
    return (int) newRadius;
  }

  public void resetRadius() {
    setRadius(fullRadius);
    listener.onScaleChanged(1.0f);
  }

  public void setScale(float scale) {
    // The product is truncated and not clamped, e.g. fullRadius 540 at scale 0.9 gives 486.
    setRadius((int) (fullRadius * scale));
  }

  public void setCropLocked(boolean locked) {
    cropLocked = locked;
    if (cropLocked) {
      mCropToolBtn.setSelected(true);
    } else {
      mCropToolBtn.setSelected(false);
    }
  }

  @OnTouch(R.id.mCropToolLayout)
  public boolean onCropToolLayoutTouched(View v, MotionEvent ev) {
    // The layout consumes every event and forwards it to the button. Drags that start anywhere on
    // it keep resizing the circle, even though the button's handler returns false on ACTION_DOWN.
    mCropToolBtn.dispatchTouchEvent(ev);
    return true;
  }

  public float getScale() {
    // E.g. 432 / 540 gives 0.8; the value reaches 1.0 only at full radius.
    return (float)currentRadius / (float)fullRadius;
  }

  private void updateShadowMask(int strokeSize) {
    GradientDrawable circle = new GradientDrawable();
    circle.setShape(GradientDrawable.OVAL);
    circle.setStroke(strokeSize, ContextCompat.getColor(getContext(), R.color.black40Percent));
    mShadowMask.setBackground(circle);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    unbinder.unbind();
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }
}
