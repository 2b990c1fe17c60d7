/*
 * Wires the share chooser fragment's views to its fields and click handlers, in the form
 * ButterKnife uses for generated bindings. The constructor looks up each required view in the
 * source hierarchy, failing if one is absent or of the wrong type, and attaches debouncing click
 * listeners that call the fragment's transcode methods for the Facebook, LINE and save buttons.
 * unbind must be called once: it clears the fragment's fields and detaches the listeners it set.
 */
package com.taltario.pi.solo.camera.browser;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class ShareIntentChooserFragment_ViewBinding implements Unbinder {
  private ShareIntentChooserFragment target;

  /**
   * The clickable views are kept so unbind can remove their listeners after the target fields are
   * cleared.
   */
  private View lineView;
  private View facebookView;
  private View saveView;

  @UiThread
  public ShareIntentChooserFragment_ViewBinding(final ShareIntentChooserFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.mFbShareBtn, "field 'mFbShareBtn' and method 'transcodeForFacebook'");
    target.mFbShareBtn = Utils.castView(view, R.id.mFbShareBtn, "field 'mFbShareBtn'", ToggleButton.class);
    facebookView = view;
    // DebouncingOnClickListener ignores repeated clicks arriving in quick succession, so a fast
    // double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.transcodeForFacebook();
      }
    });
    view = Utils.findRequiredView(source, R.id.mLineShareBtn, "field 'mLineShareBtn' and method 'transcodeForLine'");
    target.mLineShareBtn = Utils.castView(view, R.id.mLineShareBtn, "field 'mLineShareBtn'", ToggleButton.class);
    lineView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.transcodeForLine();
      }
    });
    // The save button's layout id is mSave360Btn while the field is mSaveShareBtn; the description
    // string is what appears in the error if the view is missing.
    view = Utils.findRequiredView(source, R.id.mSave360Btn, "field 'mSaveShareBtn' and method 'transcodeForSave'");
    target.mSaveShareBtn = Utils.castView(view, R.id.mSave360Btn, "field 'mSaveShareBtn'", ToggleButton.class);
    saveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.transcodeForSave();
      }
    });
    target.mTranscodeSurfaceViewLayout = Utils.findRequiredViewAsType(source, R.id.mTranscodeSurfaceViewLayout, "field 'mTranscodeSurfaceViewLayout'", RelativeLayout.class);
    target.mLineShareBtnLayout = Utils.findRequiredViewAsType(source, R.id.mLineShareBtnLayout, "field 'mLineShareBtnLayout'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ShareIntentChooserFragment target = this.target;
    // A second unbind throws, since target is nulled on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFbShareBtn = null;
    target.mLineShareBtn = null;
    target.mSaveShareBtn = null;
    target.mTranscodeSurfaceViewLayout = null;
    target.mLineShareBtnLayout = null;

    facebookView.setOnClickListener(null);
    facebookView = null;
    lineView.setOnClickListener(null);
    lineView = null;
    saveView.setOnClickListener(null);
    saveView = null;
  }
}
