/*
 * Connects an ImageToolFragment to the views of its inflated layout and routes their touch and
 * click events back to it, following ButterKnife's Unbinder contract. The constructor looks up
 * each id in the source view and stores the typed view in the fragment's field. For interactive
 * views it also installs a listener that forwards to a fragment method, and keeps that view in a
 * private field here. unbind later undoes both halves: it clears the fragment's fields and
 * detaches every listener, and it may be called only once per binding.
 */
package com.taltario.pi.solo.camera.browser.edit;

import android.annotation.SuppressLint;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

/**
 * Each instance serves one fragment and view pair. target stays non-null from construction until
 * unbind, and unbind uses it as its already-cleared check.
 */
public class ImageToolFragment_ViewBinding implements Unbinder {
  private ImageToolFragment target;

  /**
   * Views that received a listener are kept separately from the fragment's fields. unbind nulls
   * the fragment fields first and still needs these references afterwards to detach the listeners.
   */
  private View beforeAfterBtnView;

  private View sharpnessSeekBarLayoutView;

  private View brightnessBtnView;

  private View contrastBtnView;

  private View saturationBtnView;

  private View sharpnessBtnView;

  private View brightnessSeekBarContainerView;

  private View contrastSeekBarContainerView;

  private View saturationSeekBarContainerView;

  /**
   * Must run on the UI thread, as the annotation declares; source is the root searched for every
   * id. Every lookup is required, so a layout missing any of these ids, or holding one with a
   * different widget type, makes construction throw. The exception message includes the quoted
   * description, and fields assigned before the failing lookup stay set.
   */
  @UiThread
  @SuppressLint("ClickableViewAccessibility")
  public ImageToolFragment_ViewBinding(final ImageToolFragment target, View source) {
    this.target = target;

    // view is reused for each lookup that also needs a listener: it is found untyped, cast for the
    // fragment's field, then saved for unbind.
    View view;
    view = Utils.findRequiredView(source, R.id.mBeforeAfterBtn, "field 'mBeforeAfterBtn' and method 'onBeforeAfterBtnTouched'");
    target.mBeforeAfterBtn = Utils.castView(view, R.id.mBeforeAfterBtn, "field 'mBeforeAfterBtn'", ImageButton.class);
    beforeAfterBtnView = view;
    // The listener returns whatever onBeforeAfterBtnTouched returns, so the fragment decides
    // whether the button consumes the event. target is captured from the final parameter, so the
    // listener keeps the fragment reachable until unbind removes it.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.onBeforeAfterBtnTouched(event);
      }
    });
    // These lookups only fill fields and attach no listener, so unbind has nothing to undo for
    // them beyond clearing the field.
    target.mBrightnessSeekBarLayout = Utils.findRequiredViewAsType(source, R.id.mBrightnessSeekBarLayout, "field 'mBrightnessSeekBarLayout'", RelativeLayout.class);
    target.mBrightnessTextView = Utils.findRequiredViewAsType(source, R.id.mBrightnessTextView, "field 'mBrightnessTextView'", TextView.class);
    target.mBrightnessSeekBar = Utils.findRequiredViewAsType(source, R.id.mBrightnessSeekBar, "field 'mBrightnessSeekBar'", SeekBar.class);
    target.mContrastSeekBarLayout = Utils.findRequiredViewAsType(source, R.id.mContrastSeekBarLayout, "field 'mContrastSeekBarLayout'", RelativeLayout.class);
    target.mContrastTextView = Utils.findRequiredViewAsType(source, R.id.mContrastTextView, "field 'mContrastTextView'", TextView.class);
    target.mContrastSeekBar = Utils.findRequiredViewAsType(source, R.id.mContrastSeekBar, "field 'mContrastSeekBar'", SeekBar.class);
    target.mSaturationSeekBarLayout = Utils.findRequiredViewAsType(source, R.id.mSaturationSeekBarLayout, "field 'mSaturationSeekBarLayout'", RelativeLayout.class);
    target.mSaturationTextView = Utils.findRequiredViewAsType(source, R.id.mSaturationTextView, "field 'mSaturationTextView'", TextView.class);
    target.mSaturationSeekBar = Utils.findRequiredViewAsType(source, R.id.mSaturationSeekBar, "field 'mSaturationSeekBar'", SeekBar.class);
    // For sharpness, the container-touch handler is attached to mSharpnessSeekBarLayout itself.
    // Brightness, contrast and saturation attach the same handler to their separate
    // SeekBarContainer views further down, and their SeekBarLayout views get no listener. The
    // touched view v is the only thing that differs between these four callers.
    view = Utils.findRequiredView(source, R.id.mSharpnessSeekBarLayout, "field 'mSharpnessSeekBarLayout' and method 'onSeekBarContainerTouched'");
    target.mSharpnessSeekBarLayout = Utils.castView(view, R.id.mSharpnessSeekBarLayout, "field 'mSharpnessSeekBarLayout'", RelativeLayout.class);
    sharpnessSeekBarLayoutView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.onSeekBarContainerTouched(v, event);
      }
    });
    target.mSharpnessTextView = Utils.findRequiredViewAsType(source, R.id.mSharpnessTextView, "field 'mSharpnessTextView'", TextView.class);
    target.mSharpnessSeekBar = Utils.findRequiredViewAsType(source, R.id.mSharpnessSeekBar, "field 'mSharpnessSeekBar'", SeekBar.class);
    view = Utils.findRequiredView(source, R.id.mBrightnessBtn, "field 'mBrightnessBtn' and method 'onViewClicked'");
    target.mBrightnessBtn = Utils.castView(view, R.id.mBrightnessBtn, "field 'mBrightnessBtn'", ToggleButton.class);
    brightnessBtnView = view;
    // All four filter buttons share onViewClicked, so the fragment must branch on the clicked view
    // v. DebouncingOnClickListener filters rapid repeat clicks before calling doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mContrastBtn, "field 'mContrastBtn' and method 'onViewClicked'");
    target.mContrastBtn = Utils.castView(view, R.id.mContrastBtn, "field 'mContrastBtn'", ToggleButton.class);
    contrastBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mSaturationBtn, "field 'mSaturationBtn' and method 'onViewClicked'");
    target.mSaturationBtn = Utils.castView(view, R.id.mSaturationBtn, "field 'mSaturationBtn'", ToggleButton.class);
    saturationBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.mSharpnessBtn, "field 'mSharpnessBtn' and method 'onViewClicked'");
    target.mSharpnessBtn = Utils.castView(view, R.id.mSharpnessBtn, "field 'mSharpnessBtn'", ToggleButton.class);
    sharpnessBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The center points and progress backgrounds are bound as plain View with no type check.
    // Sharpness has a single progress background rather than a left and right pair.
    target.mSeekBarLayout = Utils.findRequiredViewAsType(source, R.id.mSeekBarLayout, "field 'mSeekBarLayout'", RelativeLayout.class);
    target.mBrightnessCenterPoint = Utils.findRequiredView(source, R.id.mBrightnessCenterPoint, "field 'mBrightnessCenterPoint'");
    target.mBrightnessRightProgressBackground = Utils.findRequiredView(source, R.id.mBrightnessRightProgressBackground, "field 'mBrightnessRightProgressBackground'");
    target.mBrightnessLeftProgressBackground = Utils.findRequiredView(source, R.id.mBrightnessLeftProgressBackground, "field 'mBrightnessLeftProgressBackground'");
    target.mContrastCenterPoint = Utils.findRequiredView(source, R.id.mContrastCenterPoint, "field 'mContrastCenterPoint'");
    target.mContrastRightProgressBackground = Utils.findRequiredView(source, R.id.mContrastRightProgressBackground, "field 'mContrastRightProgressBackground'");
    target.mContrastLeftProgressBackground = Utils.findRequiredView(source, R.id.mContrastLeftProgressBackground, "field 'mContrastLeftProgressBackground'");
    target.mSaturationCenterPoint = Utils.findRequiredView(source, R.id.mSaturationCenterPoint, "field 'mSaturationCenterPoint'");
    target.mSaturationRightProgressBackground = Utils.findRequiredView(source, R.id.mSaturationRightProgressBackground, "field 'mSaturationRightProgressBackground'");
    target.mSaturationLeftProgressBackground = Utils.findRequiredView(source, R.id.mSaturationLeftProgressBackground, "field 'mSaturationLeftProgressBackground'");
    target.mSharpnessProgressBackground = Utils.findRequiredView(source, R.id.mSharpnessProgressBackground, "field 'mSharpnessProgressBackground'");
    // This is the same handler as on the sharpness layout above; each container passes itself as
    // v.
    view = Utils.findRequiredView(source, R.id.mBrightnessSeekBarContainer, "field 'mBrightnessSeekBarContainer' and method 'onSeekBarContainerTouched'");
    target.mBrightnessSeekBarContainer = Utils.castView(view, R.id.mBrightnessSeekBarContainer, "field 'mBrightnessSeekBarContainer'", RelativeLayout.class);
    brightnessSeekBarContainerView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.onSeekBarContainerTouched(v, event);
      }
    });
    view = Utils.findRequiredView(source, R.id.mContrastSeekBarContainer, "field 'mContrastSeekBarContainer' and method 'onSeekBarContainerTouched'");
    target.mContrastSeekBarContainer = Utils.castView(view, R.id.mContrastSeekBarContainer, "field 'mContrastSeekBarContainer'", RelativeLayout.class);
    contrastSeekBarContainerView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.onSeekBarContainerTouched(v, event);
      }
    });
    view = Utils.findRequiredView(source, R.id.mSaturationSeekBarContainer, "field 'mSaturationSeekBarContainer' and method 'onSeekBarContainerTouched'");
    target.mSaturationSeekBarContainer = Utils.castView(view, R.id.mSaturationSeekBarContainer, "field 'mSaturationSeekBarContainer'", RelativeLayout.class);
    saturationSeekBarContainerView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.onSeekBarContainerTouched(v, event);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ImageToolFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // this.target is nulled before any other work, which makes a repeated call fail at the check
    // above; the local copy is what gets its fields cleared.
    this.target = null;

    // Dropping the fragment's view references lets the view hierarchy be released while the
    // fragment object itself lives on.
    target.mBeforeAfterBtn = null;
    target.mBrightnessSeekBarLayout = null;
    target.mBrightnessTextView = null;
    target.mBrightnessSeekBar = null;
    target.mContrastSeekBarLayout = null;
    target.mContrastTextView = null;
    target.mContrastSeekBar = null;
    target.mSaturationSeekBarLayout = null;
    target.mSaturationTextView = null;
    target.mSaturationSeekBar = null;
    target.mSharpnessSeekBarLayout = null;
    target.mSharpnessTextView = null;
    target.mSharpnessSeekBar = null;
    target.mBrightnessBtn = null;
    target.mContrastBtn = null;
    target.mSaturationBtn = null;
    target.mSharpnessBtn = null;
    target.mSeekBarLayout = null;
    target.mBrightnessCenterPoint = null;
    target.mBrightnessRightProgressBackground = null;
    target.mBrightnessLeftProgressBackground = null;
    target.mContrastCenterPoint = null;
    target.mContrastRightProgressBackground = null;
    target.mContrastLeftProgressBackground = null;
    target.mSaturationCenterPoint = null;
    target.mSaturationRightProgressBackground = null;
    target.mSaturationLeftProgressBackground = null;
    target.mSharpnessProgressBackground = null;
    target.mBrightnessSeekBarContainer = null;
    target.mContrastSeekBarContainer = null;
    target.mSaturationSeekBarContainer = null;

    // Listeners are removed through the references saved in the constructor, because the
    // fragment's own fields were just nulled. Without this step the views would keep calling into
    // a fragment whose view fields are now null.
    beforeAfterBtnView.setOnTouchListener(null);
    beforeAfterBtnView = null;
    sharpnessSeekBarLayoutView.setOnTouchListener(null);
    sharpnessSeekBarLayoutView = null;
    brightnessBtnView.setOnClickListener(null);
    brightnessBtnView = null;
    contrastBtnView.setOnClickListener(null);
    contrastBtnView = null;
    saturationBtnView.setOnClickListener(null);
    saturationBtnView = null;
    sharpnessBtnView.setOnClickListener(null);
    sharpnessBtnView = null;
    brightnessSeekBarContainerView.setOnTouchListener(null);
    brightnessSeekBarContainerView = null;
    contrastSeekBarContainerView.setOnTouchListener(null);
    contrastSeekBarContainerView = null;
    saturationSeekBarContainerView.setOnTouchListener(null);
    saturationSeekBarContainerView = null;
  }
}
