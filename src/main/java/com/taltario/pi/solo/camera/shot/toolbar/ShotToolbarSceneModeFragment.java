/*
 * Shows five scene-mode toggle buttons, highlights the chosen one and reports each choice to a
 * listener. A click stores the mode in selectedMode, repaints the buttons through selectMode and
 * then calls the listener. onViewStateRestored repaints from selectedMode, so a recreated view
 * shows the last choice. Once state has been saved, the fragment asks to be retained, so
 * selectedMode and the listener survive recreation while the views are rebound on each
 * onCreateView. The button list that selectMode and clearSelection walk is built in onViewCreated,
 * after binding has filled the fields.
 */
package com.taltario.pi.solo.camera.shot.toolbar;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.common.collect.Lists;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.OrientationDetectionFragment;

import java.util.ArrayList;

public class ShotToolbarSceneModeFragment extends OrientationDetectionFragment {

  /**
   * DEFAULT has no button of its own: selecting it leaves all five buttons unhighlighted.
   */
  public enum SceneMode {AUTO, NIGHT, PORTRAIT, OUTDOOR, INDOOR, DEFAULT}

  public interface SceneModeListener {
    void onModeSelected(SceneMode mode);
  }

  private SceneModeListener modeListener;
  /**
   * Starts at DEFAULT, so the first view shows no button highlighted until the user picks one.
   */
  private SceneMode selectedMode = SceneMode.DEFAULT;
  /**
   * Rebuilt in onViewCreated for each view; it is null before the first view exists, which
   * clearSelection checks for.
   */
  private ArrayList<ToggleButton> toggleButtons;
  private Unbinder unbinder;

  /**
   * Package-private so the binding class in this package can assign it directly.
   */
  @BindView(R.id.mAutoModeBtn)
  ToggleButton mAutoModeBtn;

  @BindView(R.id.mNightModeBtn)
  ToggleButton mNightModeBtn;

  @BindView(R.id.mPortraitModeBtn)
  ToggleButton mPortraitModeBtn;

  @BindView(R.id.mOutdoorModeBtn)
  ToggleButton mOutdoorModeBtn;

  @BindView(R.id.mIndoorModeBtn)
  ToggleButton mIndoorModeBtn;

  @BindView(R.id.mSceneModeTextView)
  TextView mSceneModeTextView;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.shot_toolbar_scene_frag, container, false);
    // Binding must come before onViewCreated builds toggleButtons, since that list reads the bound
    // fields.
    unbinder = ButterKnife.bind(this, v);
    return v;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Unbinding nulls the bound fields and detaches the click listeners, while the fragment keeps
    // its selectedMode for the next view.
    unbinder.unbind();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Retaining the instance from here on lets selectedMode and modeListener outlive an activity
    // recreation, while the views are rebuilt.
    setRetainInstance(true);
  }

  @OnClick
  public void onSceneModeOptionClicked(View v) {
    // Each case sets selectedMode before repainting, so a later onViewStateRestored shows the same
    // button; modeListener must be set beforehand, since it is called without a check.
    switch (v.getId()) {
      case R.id.mAutoModeBtn:
        selectedMode = SceneMode.AUTO;
        selectMode(SceneMode.AUTO);
        modeListener.onModeSelected(SceneMode.AUTO);
        break;

      case R.id.mNightModeBtn:
        selectedMode = SceneMode.NIGHT;
        selectMode(SceneMode.NIGHT);
        modeListener.onModeSelected(SceneMode.NIGHT);

        break;
      case R.id.mOutdoorModeBtn:
        selectedMode = SceneMode.OUTDOOR;
        selectMode(SceneMode.OUTDOOR);
        modeListener.onModeSelected(SceneMode.OUTDOOR);

        break;
      case R.id.mIndoorModeBtn:
        selectedMode = SceneMode.INDOOR;
        selectMode(SceneMode.INDOOR);
        modeListener.onModeSelected(SceneMode.INDOOR);

        break;
      case R.id.mPortraitModeBtn:
        selectedMode = SceneMode.PORTRAIT;
        selectMode(SceneMode.PORTRAIT);
        modeListener.onModeSelected(SceneMode.PORTRAIT);

      default:
        break;
    }
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    toggleButtons = Lists.newArrayList(
        mAutoModeBtn, mNightModeBtn, mPortraitModeBtn, mOutdoorModeBtn, mIndoorModeBtn);
  }

  @Override
  public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    // onViewStateRestored runs after onViewCreated, so toggleButtons is ready; the highlight comes
    // from the field, not from the bundle.
    selectMode(selectedMode);
  }

  /**
   * Unhighlights every button but leaves selectedMode as it is, so the old choice returns when the
   * view is next restored.
   */
  public void clearSelection() {
    if (toggleButtons != null) {
      // isAdded guards the color lookup, which uses the fragment's context.
      if (isAdded()) {
        for (ToggleButton btn : toggleButtons) {
          btn.setSelected(false);
          btn.setTextColor(ContextCompat.getColor(context, R.color.textColor));
        }
      }
    }
  }


  @Override
  protected void onOrientationChanged(int position, Orientation from, Orientation to) {
    // Passes the degrees of both orientations to rotateViews for the label and all five buttons.
    rotateViews(from.getDegrees(), to.getDegrees(),
        mSceneModeTextView,
        mAutoModeBtn,
        mNightModeBtn,
        mPortraitModeBtn,
        mOutdoorModeBtn,
        mIndoorModeBtn);
  }


  /**
   * Must be called before any option is clicked, since the click handler calls the listener
   * unchecked.
   */
  public void setModeListener(SceneModeListener modeListener) {
    this.modeListener = modeListener;
  }

  /**
   * Resets every button to unselected with the normal text color, then marks only the matching one
   * yellow; for example, NIGHT leaves four buttons plain and mNightModeBtn selected. Unlike
   * clearSelection, it expects onViewCreated to have built toggleButtons already.
   */
  public void selectMode(final SceneMode mode) {
    for (ToggleButton btn : toggleButtons) {
      btn.setSelected(false);
      btn.setTextColor(ContextCompat.getColor(context, R.color.textColor));
    }
    switch (mode) {
      case AUTO:
        mAutoModeBtn.setSelected(true);
        mAutoModeBtn.setTextColor(ContextCompat.getColor(context, R.color.widgetYellow));

        break;
      case NIGHT:
        mNightModeBtn.setSelected(true);
        mNightModeBtn.setTextColor(ContextCompat.getColor(context, R.color.widgetYellow));

        break;
      case PORTRAIT:
        mPortraitModeBtn.setSelected(true);
        mPortraitModeBtn.setTextColor(ContextCompat.getColor(context, R.color.widgetYellow));

        break;
      case OUTDOOR:
        mOutdoorModeBtn.setSelected(true);
        mOutdoorModeBtn.setTextColor(ContextCompat.getColor(context, R.color.widgetYellow));

        break;
      case INDOOR:
        mIndoorModeBtn.setSelected(true);
        mIndoorModeBtn.setTextColor(ContextCompat.getColor(context, R.color.widgetYellow));

        break;
      default:
        break;
    }
  }
}
