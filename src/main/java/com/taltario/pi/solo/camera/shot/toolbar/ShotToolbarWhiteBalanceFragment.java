/*
 * Shows six white-balance toggle buttons, keeps exactly one highlighted, and reports the user's
 * choice to a registered listener. ButterKnife binds the button fields and the click handler in
 * onCreateView and releases them in onDestroyView. A click first records the mode in currentMode,
 * then repaints the buttons through updateSelectedMode, then calls the listener. Retaining the
 * instance keeps currentMode across recreation, and onViewStateRestored paints it back onto the
 * new buttons.
 */
package com.taltario.pi.solo.camera.shot.toolbar;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.common.collect.Lists;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.OrientationDetectionFragment;

import java.util.ArrayList;

public class ShotToolbarWhiteBalanceFragment extends OrientationDetectionFragment {
  /**
   * Called on every click without a null check, so setListener must run before the buttons can be
   * tapped.
   */
  private WhiteBalanceModeListener listener;
  private ArrayList<ToggleButton> toggleButtons;
  /**
   * Starts as DEFAULT, which matches no button, so a freshly created view shows nothing
   * highlighted until a choice is made or resetToAuto runs.
   */
  private WhiteBalanceMode currentMode = WhiteBalanceMode.DEFAULT;
  private Unbinder unbinder;
  @BindView(R.id.mAutoWbBtn) ToggleButton mAutoWbBtn;
  @BindView(R.id.mTungstenBulbBtn) ToggleButton mTungstenBulbBtn;
  @BindView(R.id.mWhiteFluorescentBtn) ToggleButton mWhiteFluorescentBtn;
  @BindView(R.id.mDaylightBtn) ToggleButton mDaylightBtn;
  @BindView(R.id.mCloudyBtn) ToggleButton mCloudyBtn;
  @BindView(R.id.mShadeBtn) ToggleButton mShadeBtn;

  /**
   * Does nothing until onViewCreated has filled toggleButtons and while the fragment is not
   * attached, so calling it early neither records AUTO nor touches views.
   */
  public void resetToAuto() {
    if (toggleButtons == null || !isAdded()) {
      return;
    }
    currentMode = WhiteBalanceMode.AUTO;
    updateSelectedMode(WhiteBalanceMode.AUTO);
  }

  /**
   * Hands all six buttons to rotateViews along with the degrees of the old and new orientation.
   */
  @Override
  protected void onOrientationChanged(int previousOrientation, Orientation from, Orientation to) {
    rotateViews(from.getDegrees(), to.getDegrees(), mAutoWbBtn, mTungstenBulbBtn, mWhiteFluorescentBtn, mDaylightBtn, mCloudyBtn, mShadeBtn);
  }

  public void setListener(WhiteBalanceModeListener listener) {
    this.listener = listener;
  }

  /**
   * Needs toggleButtons and the bound buttons, so it is only valid between onViewCreated and
   * onDestroyView.
   */
  public void updateSelectedMode(WhiteBalanceMode selected) {
    // Clears every button to the normal text colour first, so at most one stays highlighted
    // afterwards.
    for (ToggleButton wmBtn : toggleButtons) {
      wmBtn.setSelected(false);
      wmBtn.setTextColor(ContextCompat.getColor(context, R.color.textColor));
    }
    // For example, TUNGSTEN_BULB marks only mTungstenBulbBtn selected and paints its text in
    // widgetYellow.
    switch (selected) {
      case AUTO:
        mAutoWbBtn.setSelected(true);
        mAutoWbBtn.setTextColor(ContextCompat.getColor(context, R.color.widgetYellow));
        break;
      case TUNGSTEN_BULB:
        mTungstenBulbBtn.setSelected(true);
        mTungstenBulbBtn.setTextColor(ContextCompat.getColor(context, R.color.widgetYellow));
        break;
      case WHITE_FLUORESCENT:
        mWhiteFluorescentBtn.setSelected(true);
        mWhiteFluorescentBtn.setTextColor(ContextCompat.getColor(context, R.color.widgetYellow));
        break;
      case DAYLIGHT:
        mDaylightBtn.setSelected(true);
        mDaylightBtn.setTextColor(ContextCompat.getColor(context, R.color.widgetYellow));
        break;
      case CLOUDY:
        mCloudyBtn.setSelected(true);
        mCloudyBtn.setTextColor(ContextCompat.getColor(context, R.color.widgetYellow));
        break;
      case SHADE:
        mShadeBtn.setSelected(true);
        mShadeBtn.setTextColor(ContextCompat.getColor(context, R.color.widgetYellow));
        break;
      // DEFAULT lands here and leaves all six buttons cleared.
      default:
        break;
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.shot_toolbar_white_balance_frag, container, false);
    // Keeps the Unbinder because onDestroyView needs it to null the button fields and detach their
    // click listeners.
    unbinder = ButterKnife.bind(this, view);
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // After this the button fields are null, so updateSelectedMode and clicks must not run until a
    // new view is bound.
    unbinder.unbind();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // A retained instance survives configuration change, which is how currentMode outlives the
    // destroyed view.
    setRetainInstance(true);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Built after binding so the list holds the bound buttons, and onViewStateRestored, which the
    // lifecycle calls after this, can use it.
    toggleButtons = Lists.newArrayList(
        mAutoWbBtn, mTungstenBulbBtn, mWhiteFluorescentBtn, mDaylightBtn, mCloudyBtn, mShadeBtn
    );
  }

  @Override
  public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    // Reapplies the remembered mode, overriding any checked state the toggles restored themselves.
    updateSelectedMode(currentMode);
  }

  @OnClick({R.id.mAutoWbBtn, R.id.mTungstenBulbBtn, R.id.mWhiteFluorescentBtn,
            R.id.mDaylightBtn, R.id.mCloudyBtn, R.id.mShadeBtn})
  public void onWhiteBalanceModeOptionClicked(View v) {
    switch (v.getId()) {
      case R.id.mAutoWbBtn:
        // currentMode is set before repainting and notifying so a later view restore shows the
        // same choice the listener received.
        currentMode = WhiteBalanceMode.AUTO;
        updateSelectedMode(WhiteBalanceMode.AUTO);
        listener.onModeSelected(WhiteBalanceMode.AUTO);
        break;
      case R.id.mTungstenBulbBtn:
        currentMode = WhiteBalanceMode.TUNGSTEN_BULB;
        updateSelectedMode(WhiteBalanceMode.TUNGSTEN_BULB);
        listener.onModeSelected(WhiteBalanceMode.TUNGSTEN_BULB);
        break;
      case R.id.mWhiteFluorescentBtn:
        currentMode = WhiteBalanceMode.WHITE_FLUORESCENT;
        updateSelectedMode(WhiteBalanceMode.WHITE_FLUORESCENT);
        listener.onModeSelected(WhiteBalanceMode.WHITE_FLUORESCENT);
        break;
      case R.id.mDaylightBtn:
        currentMode = WhiteBalanceMode.DAYLIGHT;
        updateSelectedMode(WhiteBalanceMode.DAYLIGHT);
        listener.onModeSelected(WhiteBalanceMode.DAYLIGHT);
        break;
      case R.id.mCloudyBtn:
        currentMode = WhiteBalanceMode.CLOUDY;
        updateSelectedMode(WhiteBalanceMode.CLOUDY);
        listener.onModeSelected(WhiteBalanceMode.CLOUDY);
        break;
      case R.id.mShadeBtn:
        currentMode = WhiteBalanceMode.SHADE;
        updateSelectedMode(WhiteBalanceMode.SHADE);
        listener.onModeSelected(WhiteBalanceMode.SHADE);
        break;
    }
  }

  /**
   * Receives only user clicks; resetToAuto changes the highlight without calling it.
   */
  public interface WhiteBalanceModeListener {
    void onModeSelected(WhiteBalanceMode mode);
  }

  public enum WhiteBalanceMode {
    /**
     * DEFAULT is the only value with no button and no case in updateSelectedMode.
     */
    AUTO, TUNGSTEN_BULB, WHITE_FLUORESCENT, DAYLIGHT, CLOUDY, SHADE, DEFAULT
  }

}
