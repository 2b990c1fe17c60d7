/*
 * Offers three self-timer options as image buttons, marks the current one and reports each pick to
 * a listener. A click stores the timer in selectedMode, calls selectMode and then calls the
 * listener. selectMode clears every button at once but marks the chosen one only after a 500 ms
 * post on the inherited handler. onViewStateRestored reapplies selectedMode to a new view, and the
 * retention requested at save time keeps that field and the listener across recreation.
 */
package com.taltario.pi.solo.camera.shot.toolbar;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.common.collect.Lists;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.OrientationDetectionFragment;

import java.util.ArrayList;

public class ShotToolbarSelfieFragment extends OrientationDetectionFragment {

  /**
   * DEFAULT stands for the off button, so unlike the scene fragment's DEFAULT it does get a marked
   * button.
   */
  public enum SelfieTimer {DEFAULT, THREE, TEN}

  public interface SelfieModeListener {
    void onModeSelected(SelfieTimer mode);
  }

  private SelfieModeListener modeListener;
  /**
   * Because this starts at DEFAULT, the off button is the one marked on a first show.
   */
  private SelfieTimer selectedMode = SelfieTimer.DEFAULT;
  private ArrayList<ImageButton> buttons;
  private Unbinder unbinder;

  @BindView(R.id.mSelfie_off_btn)
  ImageButton mSelfie_off_btn;

  @BindView(R.id.mSelfie_three_sec_btn)
  ImageButton mSelfie_three_sec_btn;

  @BindView(R.id.mSelfie_ten_sec_btn)
  ImageButton mSelfie_ten_sec_btn;

  @BindView(R.id.mSelfieModeTextView)
  TextView mSelfieModeTextView;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.shot_toolbar_selfie_frag, container, false);
    unbinder = ButterKnife.bind(this, v);
    return v;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    unbinder.unbind();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Turning on retention at the first save lets selectedMode and modeListener outlive activity
    // recreation.
    setRetainInstance(true);
  }

  @OnClick
  public void onSelfieModeOptionClicked(View v) {
    // Ids other than the three buttons' are ignored; modeListener must be set before any click,
    // since it is called without a check.
    switch (v.getId()) {
      case R.id.mSelfie_off_btn:
        selectedMode = SelfieTimer.DEFAULT;
        selectMode(SelfieTimer.DEFAULT);
        modeListener.onModeSelected(SelfieTimer.DEFAULT);
        break;

      case R.id.mSelfie_three_sec_btn:
        selectedMode = SelfieTimer.THREE;
        selectMode(SelfieTimer.THREE);
        modeListener.onModeSelected(SelfieTimer.THREE);
        break;
      case R.id.mSelfie_ten_sec_btn:
        selectedMode = SelfieTimer.TEN;
        selectMode(SelfieTimer.TEN);
        modeListener.onModeSelected(SelfieTimer.TEN);
        break;
    }
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Built after binding, so the list holds the freshly bound buttons that selectMode walks.
    buttons = Lists.newArrayList(
        mSelfie_off_btn, mSelfie_three_sec_btn, mSelfie_ten_sec_btn);
  }

  @Override
  public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    // Repaints from the field, not the bundle, once onViewCreated has built the list.
    selectMode(selectedMode);
  }

  @Override
  protected void onOrientationChanged(int position, Orientation from, Orientation to) {
    // Rotates the three buttons and the label by the degrees of the old and new orientation.
    rotateViews(from.getDegrees(), to.getDegrees(),
        mSelfie_off_btn,
        mSelfie_three_sec_btn,
        mSelfie_ten_sec_btn,
        mSelfieModeTextView);
  }


  public void setModeListener(SelfieModeListener modeListener) {
    this.modeListener = modeListener;
  }

  public void selectMode(final SelfieTimer mode) {
    // Clearing happens at once, so for the 500 ms delay no button shows as selected; for example,
    // choosing TEN clears all three now and selects mSelfie_ten_sec_btn half a second later.
    for (ImageButton btn : buttons) {
      btn.setSelected(false);
    }
    // Mark the chosen button after a short delay
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        switch (mode) {
          case DEFAULT:
            mSelfie_off_btn.setSelected(true);
            break;

          case THREE:
            mSelfie_three_sec_btn.setSelected(true);
            break;

          case TEN:
            mSelfie_ten_sec_btn.setSelected(true);
            break;

          default:
            break;
        }
      }
    }, 500);
  }
}
