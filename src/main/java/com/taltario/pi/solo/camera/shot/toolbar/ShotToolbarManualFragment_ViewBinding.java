/*
 * Connects a ShotToolbarManualFragment to the views of its inflated layout, and later disconnects
 * it. The constructor looks up each view by resource id inside the given source view and stores it
 * in the fragment's fields. It also attaches a touch listener to four relative layouts, and each
 * listener forwards its touches to the fragment's onManualLayoutTouched. unbind reverses this: it
 * nulls the fragment's view fields, removes the four listeners and drops its own references.
 * unbind may run only once for each binding.
 */
package com.taltario.pi.solo.camera.shot.toolbar;

import android.annotation.SuppressLint;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class ShotToolbarManualFragment_ViewBinding implements Unbinder {
  /**
   * Fragment being bound. It is non-null from construction until the first unbind, and unbind uses
   * a null value here to detect a second call.
   */
  private ShotToolbarManualFragment target;

  /**
   * The four View fields keep the layouts that received touch listeners, so that unbind can detach
   * those listeners after the fragment's own fields have been nulled.
   */
  private View isoLayoutView;

  private View shutterLayoutView;

  private View isoTouchLayoutView;

  private View shutterTouchLayoutView;

  /**
   * Must run on the UI thread, after source has been inflated. Each lookup fails with an exception
   * when its id is missing or the view has the wrong type, and the quoted description names the
   * field in that error.
   */
  @UiThread
  @SuppressLint("ClickableViewAccessibility")
  public ShotToolbarManualFragment_ViewBinding(final ShotToolbarManualFragment target, View source) {
    this.target = target;

    View view;
    // Plain lookups come first; they have no listener, so the lookup and the cast happen in one
    // call.
    target.mISObar = Utils.findRequiredViewAsType(source, R.id.mISObar, "field 'mISObar'", SeekBar.class);
    target.mShutterbar = Utils.findRequiredViewAsType(source, R.id.mShutterbar, "field 'mShutterbar'", SeekBar.class);
    target.mISOTextView = Utils.findRequiredViewAsType(source, R.id.mISOTextView, "field 'mISOTextView'", TextView.class);
    target.mISOValueTextView = Utils.findRequiredViewAsType(source, R.id.mISOValueTextView, "field 'mISOValueTextView'", TextView.class);
    target.mShutterTextView = Utils.findRequiredViewAsType(source, R.id.mShutterTextView, "field 'mShutterTextView'", TextView.class);
    target.mShutterValueTextView = Utils.findRequiredViewAsType(source, R.id.mShutterValueTextView, "field 'mShutterValueTextView'", TextView.class);
    target.mISOTextViewLayout = Utils.findRequiredViewAsType(source, R.id.mISOTextViewLayout, "field 'mISOTextViewLayout'", LinearLayout.class);
    target.mShutterTextViewLayout = Utils.findRequiredViewAsType(source, R.id.mShutterTextViewLayout, "field 'mShutterTextViewLayout'", LinearLayout.class);
    // For views that also get a listener, the untyped view is fetched first and cast separately,
    // because the same reference is needed both for the typed field and for setOnTouchListener.
    view = Utils.findRequiredView(source, R.id.mISOlayout, "field 'mISOlayout' and method 'onManualLayoutTouched'");
    target.mISOlayout = Utils.castView(view, R.id.mISOlayout, "field 'mISOlayout'", RelativeLayout.class);
    isoLayoutView = view;
    // The anonymous listener captures the final target parameter. onManualLayoutTouched's boolean
    // result is returned to Android and decides whether this layout consumes the touch event.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.onManualLayoutTouched(v, event);
      }
    });
    // Same pattern as the ISO layout. The shutter touches go to the same handler, which has to
    // tell the two layouts apart by the View v that it receives.
    view = Utils.findRequiredView(source, R.id.mShutterLyaout, "field 'mShutterLyaout' and method 'onManualLayoutTouched'");
    target.mShutterLyaout = Utils.castView(view, R.id.mShutterLyaout, "field 'mShutterLyaout'", RelativeLayout.class);
    shutterLayoutView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.onManualLayoutTouched(v, event);
      }
    });
    target.mISOTextView1 = Utils.findRequiredViewAsType(source, R.id.mISOTextView1, "field 'mISOTextView1'", TextView.class);
    target.mISOTextView2 = Utils.findRequiredViewAsType(source, R.id.mISOTextView2, "field 'mISOTextView2'", TextView.class);
    target.mISOTextView3 = Utils.findRequiredViewAsType(source, R.id.mISOTextView3, "field 'mISOTextView3'", TextView.class);
    target.mISOTextView4 = Utils.findRequiredViewAsType(source, R.id.mISOTextView4, "field 'mISOTextView4'", TextView.class);
    target.mISOTextView5 = Utils.findRequiredViewAsType(source, R.id.mISOTextView5, "field 'mISOTextView5'", TextView.class);
    target.mISOTextView6 = Utils.findRequiredViewAsType(source, R.id.mISOTextView6, "field 'mISOTextView6'", TextView.class);
    target.mShutterTextView1 = Utils.findRequiredViewAsType(source, R.id.mShutterTextView1, "field 'mShutterTextView1'", TextView.class);
    target.mShutterTextView2 = Utils.findRequiredViewAsType(source, R.id.mShutterTextView2, "field 'mShutterTextView2'", TextView.class);
    target.mShutterTextView3 = Utils.findRequiredViewAsType(source, R.id.mShutterTextView3, "field 'mShutterTextView3'", TextView.class);
    target.mShutterTextView4 = Utils.findRequiredViewAsType(source, R.id.mShutterTextView4, "field 'mShutterTextView4'", TextView.class);
    target.mShutterTextView5 = Utils.findRequiredViewAsType(source, R.id.mShutterTextView5, "field 'mShutterTextView5'", TextView.class);
    target.mShutterTextView6 = Utils.findRequiredViewAsType(source, R.id.mShutterTextView6, "field 'mShutterTextView6'", TextView.class);
    // The touch-area layouts are wired to the same shared handler as the two layouts above.
    view = Utils.findRequiredView(source, R.id.mISOTouchLayout, "field 'mISOTouchLayout' and method 'onManualLayoutTouched'");
    target.mISOTouchLayout = Utils.castView(view, R.id.mISOTouchLayout, "field 'mISOTouchLayout'", RelativeLayout.class);
    isoTouchLayoutView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.onManualLayoutTouched(v, event);
      }
    });
    view = Utils.findRequiredView(source, R.id.mShutterTouchLayout, "field 'mShutterTouchLayout' and method 'onManualLayoutTouched'");
    target.mShutterTouchLayout = Utils.castView(view, R.id.mShutterTouchLayout, "field 'mShutterTouchLayout'", RelativeLayout.class);
    shutterTouchLayoutView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.onManualLayoutTouched(v, event);
      }
    });
  }

  /**
   * Releases the binding. A second call hits the null check and throws IllegalStateException
   * instead of silently doing nothing.
   */
  @Override
  @CallSuper
  public void unbind() {
    ShotToolbarManualFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before any other step, so a repeated call is rejected even if a later step in this
    // method fails.
    this.target = null;

    // Nulling the fields stops the fragment from holding views whose layout has been discarded.
    target.mISObar = null;
    target.mShutterbar = null;
    target.mISOTextView = null;
    target.mISOValueTextView = null;
    target.mShutterTextView = null;
    target.mShutterValueTextView = null;
    target.mISOTextViewLayout = null;
    target.mShutterTextViewLayout = null;
    target.mISOlayout = null;
    target.mShutterLyaout = null;
    target.mISOTextView1 = null;
    target.mISOTextView2 = null;
    target.mISOTextView3 = null;
    target.mISOTextView4 = null;
    target.mISOTextView5 = null;
    target.mISOTextView6 = null;
    target.mShutterTextView1 = null;
    target.mShutterTextView2 = null;
    target.mShutterTextView3 = null;
    target.mShutterTextView4 = null;
    target.mShutterTextView5 = null;
    target.mShutterTextView6 = null;
    target.mISOTouchLayout = null;
    target.mShutterTouchLayout = null;

    // The listeners are removed because each one still references target. Each View field is then
    // set to null after its listener has been removed.
    isoLayoutView.setOnTouchListener(null);
    isoLayoutView = null;
    shutterLayoutView.setOnTouchListener(null);
    shutterLayoutView = null;
    isoTouchLayoutView.setOnTouchListener(null);
    isoTouchLayoutView = null;
    shutterTouchLayoutView.setOnTouchListener(null);
    shutterTouchLayoutView = null;
  }
}
