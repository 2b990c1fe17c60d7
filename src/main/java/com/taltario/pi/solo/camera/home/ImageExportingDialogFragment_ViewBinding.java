/*
 * Connects ImageExportingDialogFragment to its layout. The constructor looks up nine views. The
 * two image views only fill fragment fields, while the export button and the five projection
 * buttons fill fields and get click listeners. The close view gets a listener but no field. Export
 * and close both go to onClick, and the projection buttons go to onProjectionClicked. Each handler
 * tells its views apart by the id of the view passed in. The clickable views are kept here so
 * unbind can detach their listeners after clearing the fragment's fields, and a second unbind
 * throws.
 */
package com.taltario.pi.solo.camera.home;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class ImageExportingDialogFragment_ViewBinding implements Unbinder {
  private ImageExportingDialogFragment target;

  /**
   * These views are kept because unbind must remove their listeners after the fragment's fields
   * are nulled, and close has no fragment field at all.
   */
  private View exportView;

  private View projectionBallView;

  private View projectionLittlePlanetView;

  private View projectionWideAngleView;

  private View projectionUltraWideAngleView;

  private View projectionEqualtenglarView;

  private View closeView;

  @UiThread
  public ImageExportingDialogFragment_ViewBinding(ImageExportingDialogFragment target, View source) {
    this.target = target;

    // The two image views get no listener, so this binding keeps no reference of its own to them.
    target.backgroundFrame = Utils.findRequiredViewAsType(source, R.id.backgroundFrame, "field 'backgroundFrame'", ImageView.class);
    target.previewImage = Utils.findRequiredViewAsType(source, R.id.previewImage, "field 'previewImage'", ImageView.class);
    View view;
    // The quoted text names the field and method in the error thrown when the view is missing or
    // has the wrong type.
    view = Utils.findRequiredView(source, R.id.export, "field 'export' and method 'onClick'");
    target.export = Utils.castView(view, R.id.export, "field 'export'", Button.class);
    exportView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      // The debouncing listener ignores extra clicks on any debouncing listener until the main
      // thread re-enables them, so a double tap fires once.
      @Override
      public void doClick(View v) {
        // Passing v lets onClick switch between export and close by id.
        target.onClick(v);
      }
    });
    // All five projection buttons share onProjectionClicked, which picks the projection from the
    // tapped view's id.
    view = Utils.findRequiredView(source, R.id.mProjectionBall, "field 'mProjectionBall' and method 'onProjectionClicked'");
    target.mProjectionBall = Utils.castView(view, R.id.mProjectionBall, "field 'mProjectionBall'", ImageButton.class);
    projectionBallView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onProjectionClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mProjectionLittlePlanet, "field 'mProjectionLittlePlanet' and method 'onProjectionClicked'");
    target.mProjectionLittlePlanet = Utils.castView(view, R.id.mProjectionLittlePlanet, "field 'mProjectionLittlePlanet'", ImageButton.class);
    projectionLittlePlanetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onProjectionClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mProjectionWideAngle, "field 'mProjectionWideAngle' and method 'onProjectionClicked'");
    target.mProjectionWideAngle = Utils.castView(view, R.id.mProjectionWideAngle, "field 'mProjectionWideAngle'", ImageButton.class);
    projectionWideAngleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onProjectionClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mProjectionUltraWideAngle, "field 'mProjectionUltraWideAngle' and method 'onProjectionClicked'");
    target.mProjectionUltraWideAngle = Utils.castView(view, R.id.mProjectionUltraWideAngle, "field 'mProjectionUltraWideAngle'", ImageButton.class);
    projectionUltraWideAngleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onProjectionClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mProjectionEqualtenglar, "field 'mProjectionEqualtenglar' and method 'onProjectionClicked'");
    target.mProjectionEqualtenglar = Utils.castView(view, R.id.mProjectionEqualtenglar, "field 'mProjectionEqualtenglar'", ImageButton.class);
    projectionEqualtenglarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onProjectionClicked(v);
      }
    });
    // Close gets a listener but no field, matching the fragment, which declares no close field.
    view = Utils.findRequiredView(source, R.id.close, "method 'onClick'");
    closeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ImageExportingDialogFragment target = this.target;
    // Clearing target first makes any later unbind fail at this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets the fragment drop its views once its view is destroyed.
    target.backgroundFrame = null;
    target.previewImage = null;
    target.export = null;
    target.mProjectionBall = null;
    target.mProjectionLittlePlanet = null;
    target.mProjectionWideAngle = null;
    target.mProjectionUltraWideAngle = null;
    target.mProjectionEqualtenglar = null;

    // Each listener reaches the fragment through its anonymous class, so each one is removed and
    // the view reference dropped.
    exportView.setOnClickListener(null);
    exportView = null;
    projectionBallView.setOnClickListener(null);
    projectionBallView = null;
    projectionLittlePlanetView.setOnClickListener(null);
    projectionLittlePlanetView = null;
    projectionWideAngleView.setOnClickListener(null);
    projectionWideAngleView = null;
    projectionUltraWideAngleView.setOnClickListener(null);
    projectionUltraWideAngleView = null;
    projectionEqualtenglarView.setOnClickListener(null);
    projectionEqualtenglarView = null;
    closeView.setOnClickListener(null);
    closeView = null;
  }
}
