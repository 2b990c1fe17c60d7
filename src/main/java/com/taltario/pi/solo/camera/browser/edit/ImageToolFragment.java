/*
 * Shows four image sliders for brightness, contrast, saturation and sharpness, with one toggle
 * button each, and passes every slider change as a float to the parent fragment through
 * ImageToolListener. onCreateView inflates and binds the views and takes the parent fragment as
 * the listener. onViewCreated then builds the button and layout lists, installs one change
 * listener per seek bar and selects brightness, so selectAdjustment depends on that order. Only
 * the selected adjustment's slider layout is visible at a time. getImageToolSetting and
 * hasAdjustments read all four bars at once, and the before/after button asks the listener to show
 * the unedited image while it is held.
 */
package com.taltario.pi.solo.camera.browser.edit;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;
import butterknife.Unbinder;

import com.google.common.collect.Lists;
import com.taltario.ive.sdk.ImageToolSetting;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.OrientationDetectionFragment;

import java.util.ArrayList;

public class ImageToolFragment extends OrientationDetectionFragment {

  private static final String TAG = ImageToolFragment.class.getName();
  @BindView(R.id.mBeforeAfterBtn)
  ImageButton mBeforeAfterBtn;
  @BindView(R.id.mBrightnessBtn)
  ToggleButton mBrightnessBtn;
  @BindView(R.id.mContrastBtn)
  ToggleButton mContrastBtn;
  @BindView(R.id.mSaturationBtn)
  ToggleButton mSaturationBtn;
  @BindView(R.id.mSharpnessBtn)
  ToggleButton mSharpnessBtn;
  @BindView(R.id.mBrightnessSeekBar)
  SeekBar mBrightnessSeekBar;
  @BindView(R.id.mContrastSeekBar)
  SeekBar mContrastSeekBar;
  @BindView(R.id.mSaturationSeekBar)
  SeekBar mSaturationSeekBar;
  @BindView(R.id.mSharpnessSeekBar)
  SeekBar mSharpnessSeekBar;
  @BindView(R.id.mBrightnessLeftProgressBackground)
  View mBrightnessLeftProgressBackground;
  @BindView(R.id.mBrightnessRightProgressBackground)
  View mBrightnessRightProgressBackground;
  @BindView(R.id.mContrastLeftProgressBackground)
  View mContrastLeftProgressBackground;
  @BindView(R.id.mContrastRightProgressBackground)
  View mContrastRightProgressBackground;
  @BindView(R.id.mSaturationLeftProgressBackground)
  View mSaturationLeftProgressBackground;
  @BindView(R.id.mSaturationRightProgressBackground)
  View mSaturationRightProgressBackground;
  @BindView(R.id.mSharpnessProgressBackground)
  View mSharpnessProgressBackground;
  @BindView(R.id.mBrightnessSeekBarLayout)
  RelativeLayout mBrightnessSeekBarLayout;
  @BindView(R.id.mContrastSeekBarLayout)
  RelativeLayout mContrastSeekBarLayout;
  @BindView(R.id.mSaturationSeekBarLayout)
  RelativeLayout mSaturationSeekBarLayout;
  @BindView(R.id.mSharpnessSeekBarLayout)
  RelativeLayout mSharpnessSeekBarLayout;
  @BindView(R.id.mSeekBarLayout)
  RelativeLayout mSeekBarLayout;
  @BindView(R.id.mBrightnessCenterPoint)
  View mBrightnessCenterPoint;
  @BindView(R.id.mContrastCenterPoint)
  View mContrastCenterPoint;
  @BindView(R.id.mSaturationCenterPoint)
  View mSaturationCenterPoint;
  @BindView(R.id.mBrightnessSeekBarContainer)
  RelativeLayout mBrightnessSeekBarContainer;
  @BindView(R.id.mContrastSeekBarContainer)
  RelativeLayout mContrastSeekBarContainer;
  @BindView(R.id.mSaturationSeekBarContainer)
  RelativeLayout mSaturationSeekBarContainer;
  @BindView(R.id.mBrightnessTextView)
  TextView mBrightnessTextView;
  @BindView(R.id.mContrastTextView)
  TextView mContrastTextView;
  @BindView(R.id.mSaturationTextView)
  TextView mSaturationTextView;
  @BindView(R.id.mSharpnessTextView)
  TextView mSharpnessTextView;
  /**
   * Starts as BRIGHTNESS to match the selection made at the end of onViewCreated.
   */
  private Adjustment currentAdjustment = Adjustment.BRIGHTNESS;
  /**
   * Comes from the parent fragment in onCreateView, and every slider callback and the before/after
   * button call it.
   */
  private ImageToolListener listener;
  private Unbinder unbinder;
  /**
   * Null until onViewCreated fills it. The order is brightness, contrast, saturation, sharpness,
   * which matches seekBarLayouts.
   */
  private ArrayList<ToggleButton> toggleButtons;
  private ArrayList<RelativeLayout> seekBarLayouts;

  /**
   * Brightness, contrast and saturation are centered: progress 100 is neutral, so progress 150
   * gives 50 and 40 gives -60. Sharpness counts up from 0 and returns the progress as is.
   */
  private int progressToValue(Adjustment adjustment, int progress) {
    switch (adjustment) {
      case BRIGHTNESS:
        return progress - 100;
      case CONTRAST:
        return progress - 100;
      case SATURATION:
        return progress - 100;
      case SHARPNESS:
        return progress;

    }

    return -1;
  }

  /**
   * Throws ClassCastException with a clearer message if the fragment does not implement
   * ImageToolListener. A null fragment casts without error and leaves listener null.
   */
  private void attachListener(Fragment fragment) {
    try {
      listener = (ImageToolListener) fragment;
    } catch (ClassCastException e) {
      throw new ClassCastException(fragment.toString() + " must implement ImageToolFragmentListener!");
    }
  }

  /**
   * Resets every button to unselected white text and hides every slider layout. It then highlights
   * one button in yellow and shows its layout, so exactly one slider layout stays visible.
   */
  private void selectAdjustment(Adjustment adjustment) {

    for (ToggleButton button : toggleButtons) {
      button.setSelected(false);
      button.setTextColor(ContextCompat.getColor(context, R.color.white));
    }

    for (RelativeLayout layout : seekBarLayouts) {
      layout.setVisibility(View.GONE);
    }

    switch (adjustment) {
      case BRIGHTNESS:
        mBrightnessBtn.setSelected(true);
        mBrightnessBtn.setTextColor(ContextCompat.getColor(context, R.color.widgetYellow));
        mBrightnessSeekBarLayout.setVisibility(View.VISIBLE);
        break;
      case CONTRAST:
        mContrastBtn.setSelected(true);
        mContrastBtn.setTextColor(ContextCompat.getColor(context, R.color.widgetYellow));
        mContrastSeekBarLayout.setVisibility(View.VISIBLE);
        break;
      case SATURATION:
        mSaturationBtn.setSelected(true);
        mSaturationBtn.setTextColor(ContextCompat.getColor(context, R.color.widgetYellow));
        mSaturationSeekBarLayout.setVisibility(View.VISIBLE);
        break;
      case SHARPNESS:
        mSharpnessBtn.setSelected(true);
        mSharpnessBtn.setTextColor(ContextCompat.getColor(context, R.color.widgetYellow));
        mSharpnessSeekBarLayout.setVisibility(View.VISIBLE);
        break;
    }
  }

  /**
   * Reads the current position of all four bars rather than any cached value. Each value is
   * divided by 100, so brightness progress 150 gives 0.5 and sharpness progress 30 gives 0.3.
   */
  public ImageToolSetting getImageToolSetting() {
    int brightness = progressToValue(Adjustment.BRIGHTNESS, mBrightnessSeekBar.getProgress());
    int contrast = progressToValue(Adjustment.CONTRAST, mContrastSeekBar.getProgress());
    int saturation = progressToValue(Adjustment.SATURATION, mSaturationSeekBar.getProgress());
    int sharpness = progressToValue(Adjustment.SHARPNESS, mSharpnessSeekBar.getProgress());

    ImageToolSetting imageToolSetting = new ImageToolSetting(brightness / 100f, contrast / 100f, saturation / 100f, sharpness / 100f);

    return imageToolSetting;
  }

  /**
   * Passes the old and new orientation angles to rotateViews, together with the four toggles,
   * their value labels and the before/after button.
   */
  @Override
  protected void onOrientationChanged(int displayRotatedDegrees, OrientationDetectionFragment.Orientation lastOrientation, OrientationDetectionFragment.Orientation nowOrientation) {
    rotateViews(lastOrientation.getDegrees(), nowOrientation.getDegrees(), mBrightnessBtn, mContrastBtn, mSaturationBtn, mSharpnessBtn,
        mBrightnessTextView, mContrastTextView, mSaturationTextView, mSharpnessTextView, mBeforeAfterBtn);
  }

  /**
   * Compares each bar with its neutral position: 100 for the three centered bars, which is value
   * 0, and 0 for sharpness. Any single difference returns true.
   */
  public boolean hasAdjustments() {
    return mBrightnessSeekBar.getProgress() != 100 || mContrastSeekBar.getProgress() != 100 ||
        mSaturationSeekBar.getProgress() != 100 || mSharpnessSeekBar.getProgress() != 0;
  }

  /**
   * Down shows the original image and up returns to the edited one. Other actions, such as MOVE,
   * change nothing. Returning true consumes the DOWN, so the button also receives the rest of the
   * gesture, including the UP.
   */
  @OnTouch(R.id.mBeforeAfterBtn)
  public boolean onBeforeAfterBtnTouched(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        listener.setShowOriginal(true);
        mBeforeAfterBtn.setPressed(true);
        break;
      case MotionEvent.ACTION_UP:
        listener.setShowOriginal(false);
        mBeforeAfterBtn.setPressed(false);
        break;
    }

    return true;
  }

  /**
   * Binding must happen before attachListener, and the parent fragment, not the activity, must
   * implement ImageToolListener.
   */
  @Override
  @Nullable
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.image_tool_frag, container, false);
    unbinder = ButterKnife.bind(this, rootView);
    attachListener(getParentFragment());

    return rootView;
  }

  /**
   * The Unbinder clears the bound view fields, so the view fields are null after this point.
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    unbinder.unbind();
  }

  /**
   * Forwards touches from a larger surrounding view to the matching seek bar, which widens the
   * area that drags it. For sharpness the forwarding view is the slider layout itself.
   */
  @OnTouch({R.id.mBrightnessSeekBarContainer, R.id.mContrastSeekBarContainer, R.id.mSaturationSeekBarContainer, R.id.mSharpnessSeekBarLayout})
  public boolean onSeekBarContainerTouched(View view, MotionEvent event) {
    switch (view.getId()) {
      case R.id.mBrightnessSeekBarContainer:
        mBrightnessSeekBar.onTouchEvent(event);
        break;
      case R.id.mContrastSeekBarContainer:
        mContrastSeekBar.onTouchEvent(event);
        break;
      case R.id.mSaturationSeekBarContainer:
        mSaturationSeekBar.onTouchEvent(event);
        break;
      case R.id.mSharpnessSeekBarLayout:
        mSharpnessSeekBar.onTouchEvent(event);
        break;
    }
    // always true so the event is consumed here.
    return true;
  }

  /**
   * Saves the tapped adjustment and lets selectAdjustment update the highlight and which slider is
   * visible.
   */
  @OnClick({R.id.mBrightnessBtn, R.id.mContrastBtn, R.id.mSaturationBtn, R.id.mSharpnessBtn})
  public void onViewClicked(View view) {
    switch (view.getId()) {
      case R.id.mBrightnessBtn:
        currentAdjustment = Adjustment.BRIGHTNESS;

        selectAdjustment(currentAdjustment);
        break;
      case R.id.mContrastBtn:
        currentAdjustment = Adjustment.CONTRAST;
        selectAdjustment(currentAdjustment);
        break;
      case R.id.mSaturationBtn:
        currentAdjustment = Adjustment.SATURATION;
        selectAdjustment(currentAdjustment);
        break;
      case R.id.mSharpnessBtn:
        currentAdjustment = Adjustment.SHARPNESS;
        selectAdjustment(currentAdjustment);
        break;
    }
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The lists are built here and not in onCreateView because selectAdjustment, called at the end
    // of this method, loops over them.
    toggleButtons = Lists.newArrayList(mBrightnessBtn, mContrastBtn, mSaturationBtn, mSharpnessBtn);
    seekBarLayouts = Lists.newArrayList(mBrightnessSeekBarLayout, mContrastSeekBarLayout, mSaturationSeekBarLayout, mSharpnessSeekBarLayout);
    mBrightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      // This listener also runs on progress changes made in code, since fromUser is ignored, so
      // the listener hears every change.
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        int value = progressToValue(Adjustment.BRIGHTNESS, progress);
        mBrightnessTextView.setText(Integer.toString(value));

        // The listener gets a fraction: a value of 50 is sent as 0.5.
        listener.setBrightness(value / 100f);

        // The bar spans 200 value steps. On a 400 px bar each step is 2 px.
        float segmentLength = mBrightnessSeekBar.getWidth() / 200f;

        ViewGroup.LayoutParams leftParams = mBrightnessLeftProgressBackground.getLayoutParams();
        ViewGroup.LayoutParams rightParams = mBrightnessRightProgressBackground.getLayoutParams();
        // A positive value grows the right background outward from the center. On a 400 px bar, a
        // value of 50 gives a width of 100 plus the thumb offset, and the left background is set
        // to zero.
        if (value > 0) {
          rightParams.width = (int) (value * segmentLength) + seekBar.getThumbOffset();
          leftParams.width = 0;
          mBrightnessLeftProgressBackground.setLayoutParams(leftParams);
          mBrightnessRightProgressBackground.setLayoutParams(rightParams);
        } else if (value < 0) {
          rightParams.width = 0;
          leftParams.width = -(int) (value * segmentLength) + seekBar.getThumbOffset();
          mBrightnessLeftProgressBackground.setLayoutParams(leftParams);
          mBrightnessRightProgressBackground.setLayoutParams(rightParams);
        } else {
          rightParams.width = 0;
          leftParams.width = 0;
          mBrightnessLeftProgressBackground.setLayoutParams(leftParams);
          mBrightnessRightProgressBackground.setLayoutParams(rightParams);

          // Disable the seek bar at the center, then re-enable it after a short delay.
          mBrightnessSeekBar.setEnabled(false);
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              mBrightnessSeekBar.setEnabled(true);
            }
          }, 300);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });

    // Same mapping and center handling as brightness, applied to the contrast bar, its label and
    // its two backgrounds.
    mContrastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        int value = progressToValue(Adjustment.CONTRAST, progress);
        mContrastTextView.setText(Integer.toString(value));

        listener.setContrast(value / 100f);

        // The width is again split into 200 steps around the center, so the left and right
        // backgrounds meet at the neutral point.
        float segmentLength = mContrastSeekBar.getWidth() / 200f;

        ViewGroup.LayoutParams leftParams = mContrastLeftProgressBackground.getLayoutParams();
        ViewGroup.LayoutParams rightParams = mContrastRightProgressBackground.getLayoutParams();
        if (value > 0) {
          rightParams.width = (int) (value * segmentLength) + seekBar.getThumbOffset();
          leftParams.width = 0;
          mContrastLeftProgressBackground.setLayoutParams(leftParams);
          mContrastRightProgressBackground.setLayoutParams(rightParams);
        } else if (value < 0) {
          rightParams.width = 0;
          leftParams.width = -(int) (value * segmentLength) + seekBar.getThumbOffset();
          mContrastLeftProgressBackground.setLayoutParams(leftParams);
          mContrastRightProgressBackground.setLayoutParams(rightParams);
        } else {
          rightParams.width = 0;
          leftParams.width = 0;
          mContrastLeftProgressBackground.setLayoutParams(leftParams);
          mContrastRightProgressBackground.setLayoutParams(rightParams);

          // Disable the seek bar at the center, then re-enable it after a short delay.
          mContrastSeekBar.setEnabled(false);
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              mContrastSeekBar.setEnabled(true);
            }
          }, 300);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });

    // Same mapping and center handling as brightness, applied to the saturation bar, its label and
    // its two backgrounds.
    mSaturationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        int value = progressToValue(Adjustment.SATURATION, progress);
        mSaturationTextView.setText(Integer.toString(value));

        listener.setSaturation(value / 100f);

        // The same 200 steps around the center. On a 400 px bar a value of -20 gives a left width
        // of 40 plus the thumb offset.
        float segmentLength = mSaturationSeekBar.getWidth() / 200f;

        ViewGroup.LayoutParams leftParams = mSaturationLeftProgressBackground.getLayoutParams();
        ViewGroup.LayoutParams rightParams = mSaturationRightProgressBackground.getLayoutParams();
        if (value > 0) {
          rightParams.width = (int) (value * segmentLength) + seekBar.getThumbOffset();
          leftParams.width = 0;
          mSaturationLeftProgressBackground.setLayoutParams(leftParams);
          mSaturationRightProgressBackground.setLayoutParams(rightParams);
        } else if (value < 0) {
          rightParams.width = 0;
          leftParams.width = -(int) (value * segmentLength) + seekBar.getThumbOffset();
          mSaturationLeftProgressBackground.setLayoutParams(leftParams);
          mSaturationRightProgressBackground.setLayoutParams(rightParams);
        } else {
          rightParams.width = 0;
          leftParams.width = 0;
          mSaturationLeftProgressBackground.setLayoutParams(leftParams);
          mSaturationRightProgressBackground.setLayoutParams(rightParams);

          // Disable the seek bar at the center, then re-enable it after a short delay.
          mSaturationSeekBar.setEnabled(false);
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              mSaturationSeekBar.setEnabled(true);
            }
          }, 300);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });

    // Sharpness is not centered, so a single background grows from the left edge. The bar never
    // pauses at any value.
    mSharpnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        int value = progressToValue(Adjustment.SHARPNESS, progress);
        mSharpnessTextView.setText(Integer.toString(value));

        listener.setSharpness(value / 100f);

        // The width is split into 100 steps from the left edge, so on a 400 px bar a value of 25
        // is 100 px plus the thumb offset.
        float segmentLength = mSharpnessSeekBar.getWidth() / 100f;

        ViewGroup.LayoutParams leftParams = mSharpnessProgressBackground.getLayoutParams();
        leftParams.width = (int) (value * segmentLength) + seekBar.getThumbOffset();
        mSharpnessProgressBackground.setLayoutParams(leftParams);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });

    // Consumes any touch that reaches this layout itself, so taps between the sliders stop here.
    mSeekBarLayout.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });

    // select default adjustment btn
    selectAdjustment(Adjustment.BRIGHTNESS);

  }

  /**
   * Names the four sliders. selectAdjustment and progressToValue switch on it.
   */
  public enum Adjustment {
    BRIGHTNESS, CONTRAST, SATURATION, SHARPNESS
  }

  /**
   * Must be implemented by the parent fragment. The set methods receive the slider value divided
   * by 100, such as -0.6 for contrast -60. setShowOriginal is true while the before/after button
   * is held down.
   */
  public interface ImageToolListener {
    void setBrightness(float brightness);

    void setContrast(float contrast);

    void setSaturation(float saturation);

    void setSharpness(float sharpness);

    void setShowOriginal(boolean showOriginal);
  }
}
