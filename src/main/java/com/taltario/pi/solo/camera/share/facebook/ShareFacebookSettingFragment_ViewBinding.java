/*
 * Connects ShareFacebookSettingFragment to its layout: the constructor finds each annotated view
 * in the source view, casts it into the fragment's field, and routes clicks on the touch layout
 * and the post button to onViewClicked. unbind reverses this, nulling the fields and removing the
 * listeners so the views no longer keep the fragment reachable. A binding can be unbound only
 * once.
 */
package com.taltario.pi.solo.camera.share.facebook;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class ShareFacebookSettingFragment_ViewBinding implements Unbinder {
  private ShareFacebookSettingFragment target;

  /**
   * Kept only so unbind can remove the click listener; postButtonView serves the same purpose for
   * the post button.
   */
  private View touchLayoutView;

  private View postButtonView;

  @UiThread
  public ShareFacebookSettingFragment_ViewBinding(final ShareFacebookSettingFragment target,
      View source) {
    this.target = target;

    View view;
    // Each required lookup fails with an exception when the id is missing from the layout or the
    // view has the wrong type, so the layout and these fields must stay in step.
    target.mAvatarImageView = Utils.findRequiredViewAsType(source, R.id.mAvatarImageView, "field 'mAvatarImageView'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.mTouchLayout, "field 'mTouchLayout' and method 'onViewClicked'");
    target.mTouchLayout = Utils.castView(view, R.id.mTouchLayout, "field 'mTouchLayout'", RelativeLayout.class);
    touchLayoutView = view;
    // Both clicks go through a debouncing listener, so a further click that arrives before the
    // previous one has been handled is dropped.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.mPostBtn, "field 'mPostBtn' and method 'onViewClicked'");
    target.mPostBtn = Utils.castView(view, R.id.mPostBtn, "field 'mPostBtn'", Button.class);
    postButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    target.mPrivacyTextView = Utils.findRequiredViewAsType(source, R.id.mPrivacyTextView, "field 'mPrivacyTextView'", TextView.class);
    target.mContentEditText = Utils.findRequiredViewAsType(source, R.id.mContentEditText, "field 'mContentEditText'", EditText.class);
    target.mPhotoView = Utils.findRequiredViewAsType(source, R.id.mPhotoView, "field 'mPhotoView'", ImageView.class);
    target.mPrivacyContainer = Utils.findRequiredViewAsType(source, R.id.mPrivacyContainer, "field 'mPrivacyContainer'", RelativeLayout.class);
    target.mVideoInfoLayout = Utils.findRequiredViewAsType(source, R.id.mVideoInfoLayout, "field 'mVideoInfoLayout'", LinearLayout.class);
    target.mVideoDuration = Utils.findRequiredViewAsType(source, R.id.mVideoDuration, "field 'mVideoDuration'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ShareFacebookSettingFragment target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAvatarImageView = null;
    target.mTouchLayout = null;
    target.mPostBtn = null;
    target.mPrivacyTextView = null;
    target.mContentEditText = null;
    target.mPhotoView = null;
    target.mPrivacyContainer = null;
    target.mVideoInfoLayout = null;
    target.mVideoDuration = null;

    // Listeners are removed last, after the fields are cleared, so the views no longer reference
    // the fragment.
    touchLayoutView.setOnClickListener(null);
    touchLayoutView = null;
    postButtonView.setOnClickListener(null);
    postButtonView = null;
  }
}
