/*
 * Shows two mutually exclusive filter controls, beauty and enhance, each with its own seek bar,
 * and reports the user's choices to the parent fragment through RegularFilterListener.
 * onCreateView inflates and binds the layout and casts the parent fragment to that listener.
 * onViewCreated then selects beauty and installs the seek bar listeners, so the listener is in
 * place before any seek bar or button event. Committed progress lives in beautyProgress and
 * enhanceProgress; getFilterValues and hasAdjustments read it back, and the reset methods clear
 * it.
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
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;
import butterknife.Unbinder;

import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.OrientationDetectionFragment;

public class RegularFilterFragment extends OrientationDetectionFragment {
  private Unbinder unbinder;

  @BindView(R.id.mRegularFilterLayout)
  LinearLayout mRegularFilterLayout;
  @BindView(R.id.mBeautySeekBar)
  SeekBar mBeautySeekBar;
  @BindView(R.id.mEnhanceSeekBar)
  SeekBar mEnhanceSeekBar;
  @BindView(R.id.mBeautyBtn)
  ToggleButton mBeautyBtn;
  @BindView(R.id.mEnhanceBtn)
  ToggleButton mEnhanceBtn;

  private RegularFilterFragment.RegularFilterListener listener;
  /**
   * Holds the last committed progress for each filter, updated only when a drag ends. Both being 0
   * means no adjustment, which is what hasAdjustments tests.
   */
  private int beautyProgress = 0, enhanceProgress = 0;

  public enum FilterType {
    BEAUTY, ENHANCE
  }

  @Override
  @Nullable
  public View onCreateView(
    LayoutInflater inflater,
    @Nullable ViewGroup container,
    @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.edit_regular_filter_frag, container, false);
    unbinder = ButterKnife.bind(this, view);
    attachListener(getParentFragment());
    return view;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // default filter
    updateFilterSelection(FilterType.BEAUTY);

    // consume all touch events on the filter layout
    mRegularFilterLayout.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });

    mBeautySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      // Progress is stored and reported only when the finger lifts, so the parent receives one
      // value per drag; the intermediate steps passed to onProgressChanged are ignored.
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        beautyProgress = seekBar.getProgress();
        listener.onBeautyProgressChanged(seekBar.getProgress());
      }
    });

    mEnhanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        enhanceProgress = seekBar.getProgress();
        listener.onEnhanceProgressChanged(seekBar.getProgress());
      }
    });
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    unbinder.unbind();
  }

  /**
   * If the parent does not implement RegularFilterListener, the cast fails and the exception is
   * rethrown with the parent's toString in the message.
   */
  private void attachListener(Fragment parentFragment) {
    try {
      listener = (RegularFilterFragment.RegularFilterListener) parentFragment;
    } catch (ClassCastException e) {
      throw new ClassCastException(parentFragment.toString()
        + " must implement RegularFilterFragmentListener!");
    }
  }

  @OnClick({R.id.mBeautyBtn, R.id.mEnhanceBtn})
  public void onViewClicked(View view) {
    // Selecting a filter zeroes both seek bars through updateFilterSelection before the listener
    // is told of the new choice.
    switch (view.getId()) {
      case R.id.mBeautyBtn:
        updateFilterSelection(FilterType.BEAUTY);
        listener.onBeautySelected();
        break;
      case R.id.mEnhanceBtn:
        updateFilterSelection(FilterType.ENHANCE);
        listener.onEnhanceSelected();
    }
  }

  @OnTouch({R.id.mSeekBarTouchLayout})
  public boolean onSeekBarTouchLayoutTouch(MotionEvent event) {
    // Touches on mSeekBarTouchLayout are forwarded to whichever seek bar is visible, checking
    // beauty first, so a drag anywhere on that layout moves the active bar. Returning true keeps
    // every event in this layout.
    if (mBeautySeekBar.getVisibility() == View.VISIBLE) {
      mBeautySeekBar.onTouchEvent(event);
    } else if (mEnhanceSeekBar.getVisibility() == View.VISIBLE) {
      mEnhanceSeekBar.onTouchEvent(event);
    }
    return true;
  }

  /**
   * Leaves one seek bar visible and one button selected in yellow, with the other button white.
   * Only the bar positions return to 0; beautyProgress and enhanceProgress keep their values until
   * a drag ends or a reset method runs.
   */
  private void updateFilterSelection(RegularFilterFragment.FilterType filterType) {
    switch (filterType) {
      case BEAUTY:
        mBeautySeekBar.setVisibility(View.VISIBLE);
        mEnhanceSeekBar.setVisibility(View.INVISIBLE);

        mBeautyBtn.setSelected(true);
        mBeautyBtn.setTextColor(ContextCompat.getColor(context, R.color.widgetYellow));
        mEnhanceBtn.setSelected(false);
        mEnhanceBtn.setTextColor(ContextCompat.getColor(context, R.color.white));

        mBeautySeekBar.setProgress(0);
        mEnhanceSeekBar.setProgress(0);
        break;
      case ENHANCE:
        mBeautySeekBar.setVisibility(View.INVISIBLE);
        mEnhanceSeekBar.setVisibility(View.VISIBLE);

        mBeautyBtn.setSelected(false);
        mBeautyBtn.setTextColor(ContextCompat.getColor(context, R.color.white));
        mEnhanceBtn.setSelected(true);
        mEnhanceBtn.setTextColor(ContextCompat.getColor(context, R.color.widgetYellow));

        mBeautySeekBar.setProgress(0);
        mEnhanceSeekBar.setProgress(0);
    }
  }

  public RegularFilterFragment.FilterValues getFilterValues() {
    return new FilterValues(beautyProgress, enhanceProgress);
  }

  @Override
  protected void onOrientationChanged(
      int degree, Orientation fromOrientation, Orientation toOrientation) {
    rotateViews(fromOrientation.getDegrees(), toOrientation.getDegrees(), mBeautyBtn, mEnhanceBtn);
  }

  public void setBeautySeekBarEnabled(final boolean enabled) {
    // The change is posted to the inherited handler rather than applied at once, so it takes
    // effect when that handler runs the Runnable, not before this method returns.
    handler.post(new Runnable() {
      @Override
      public void run() {
        mBeautySeekBar.setEnabled(enabled);
      }
    });
  }

  public void setEnhanceSeekBarEnabled(final boolean enabled) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        mEnhanceSeekBar.setEnabled(enabled);
      }
    });
  }

  public boolean hasAdjustments() {
    return (beautyProgress != 0 || enhanceProgress != 0);
  }

  public void resetBeautyProgress() {
    beautyProgress = 0;
  }

  public void resetEnhanceProgress() {
    enhanceProgress = 0;
  }

  public interface RegularFilterListener {
    void onBeautyProgressChanged(int progress);
    void onEnhanceProgressChanged(int progress);
    void onBeautySelected();
    void onEnhanceSelected();
  }

  /**
   * Holds the two progress values as they were when getFilterValues was called; later drags do not
   * change an existing instance.
   */
  public class FilterValues {
    public int beauty;
    public int enhance;
    public FilterValues(int beautyProgress, int enhanceProgress) {
      this.beauty = beautyProgress;
      this.enhance = enhanceProgress;
    }
  }
}
