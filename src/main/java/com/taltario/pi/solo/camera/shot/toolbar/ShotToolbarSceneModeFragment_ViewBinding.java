/*
 * Connects the scene-mode layout to ShotToolbarSceneModeFragment and later undoes that connection.
 * The constructor finds each of the five toggle buttons by id, casts it into the matching fragment
 * field and gives it a debouncing listener. That listener calls onSceneModeOptionClicked with the
 * clicked view, and the view's id decides the mode. The label is bound without a listener. unbind
 * clears the fragment's fields first and then removes every listener through the views the binder
 * kept; a second call throws.
 */
package com.taltario.pi.solo.camera.shot.toolbar;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class ShotToolbarSceneModeFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; its null state is what makes a repeat unbind fail.
   */
  private ShotToolbarSceneModeFragment target;

  /**
   * The binder's own references to the clickable views, needed because unbind nulls the fragment's
   * fields before detaching listeners.
   */
  private View autoModeBtnView;
  private View nightModeBtnView;
  private View portraitModeBtnView;
  private View outdoorModeBtnView;
  private View indoorModeBtnView;

  @UiThread
  public ShotToolbarSceneModeFragment_ViewBinding(final ShotToolbarSceneModeFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is missing from source, and castView throws when the
    // view is not a ToggleButton; the description text appears only in those errors.
    view = Utils.findRequiredView(source, R.id.mAutoModeBtn, "field 'mAutoModeBtn' and method 'onSceneModeOptionClicked'");
    target.mAutoModeBtn = Utils.castView(view, R.id.mAutoModeBtn, "field 'mAutoModeBtn'", ToggleButton.class);
    autoModeBtnView = view;
    // The listener captures target, so it holds the fragment until unbind removes it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View source) {
        target.onSceneModeOptionClicked(source);
      }
    });
    view = Utils.findRequiredView(source, R.id.mNightModeBtn, "field 'mNightModeBtn' and method 'onSceneModeOptionClicked'");
    target.mNightModeBtn = Utils.castView(view, R.id.mNightModeBtn, "field 'mNightModeBtn'", ToggleButton.class);
    nightModeBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View source) {
        target.onSceneModeOptionClicked(source);
      }
    });
    view = Utils.findRequiredView(source, R.id.mPortraitModeBtn, "field 'mPortraitModeBtn' and method 'onSceneModeOptionClicked'");
    target.mPortraitModeBtn = Utils.castView(view, R.id.mPortraitModeBtn, "field 'mPortraitModeBtn'", ToggleButton.class);
    portraitModeBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View source) {
        target.onSceneModeOptionClicked(source);
      }
    });
    view = Utils.findRequiredView(source, R.id.mOutdoorModeBtn, "field 'mOutdoorModeBtn' and method 'onSceneModeOptionClicked'");
    target.mOutdoorModeBtn = Utils.castView(view, R.id.mOutdoorModeBtn, "field 'mOutdoorModeBtn'", ToggleButton.class);
    outdoorModeBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View source) {
        target.onSceneModeOptionClicked(source);
      }
    });
    view = Utils.findRequiredView(source, R.id.mIndoorModeBtn, "field 'mIndoorModeBtn' and method 'onSceneModeOptionClicked'");
    target.mIndoorModeBtn = Utils.castView(view, R.id.mIndoorModeBtn, "field 'mIndoorModeBtn'", ToggleButton.class);
    indoorModeBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View source) {
        target.onSceneModeOptionClicked(source);
      }
    });
    // Bound last and with no click handler, so unbind only clears this field.
    target.mSceneModeTextView = Utils.findRequiredViewAsType(source, R.id.mSceneModeTextView, "field 'mSceneModeTextView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ShotToolbarSceneModeFragment target = this.target;
    // A second unbind finds target already null and fails here before touching any view.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAutoModeBtn = null;
    target.mNightModeBtn = null;
    target.mPortraitModeBtn = null;
    target.mOutdoorModeBtn = null;
    target.mIndoorModeBtn = null;
    target.mSceneModeTextView = null;

    // Removing the listeners frees the views' hold on the fragment; without this, the destroyed
    // views would still point at the fragment.
    autoModeBtnView.setOnClickListener(null);
    autoModeBtnView = null;
    nightModeBtnView.setOnClickListener(null);
    nightModeBtnView = null;
    portraitModeBtnView.setOnClickListener(null);
    portraitModeBtnView = null;
    outdoorModeBtnView.setOnClickListener(null);
    outdoorModeBtnView = null;
    indoorModeBtnView.setOnClickListener(null);
    indoorModeBtnView = null;
  }
}
