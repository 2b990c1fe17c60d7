/*
 * Connects ShotSocialMediaAssociationFragment's bound fields and click methods to an inflated
 * layout; ButterKnife.bind in the fragment creates it. The constructor looks up each view by id,
 * stores it in the fragment's field, and installs debounced click listeners. These call
 * startLiveSession, signOutFacebook, setPrivacy and, from two separate views, changeLiveFormat.
 * The clicked views are kept so unbind can detach their listeners, and unbind also nulls the
 * fragment's fields. A second unbind throws.
 */
package com.taltario.pi.solo.camera.shot.live;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class ShotSocialMediaAssociationFragment_ViewBinding implements Unbinder {
  /**
   * Doubles as the bound flag: it becomes null on the first unbind.
   */
  private ShotSocialMediaAssociationFragment target;

  private View startLiveSessionView;

  private View signOutFacebookView;

  private View formatChangeView;

  private View liveFormatLayoutView;

  /**
   * The privacy selector has no field in the fragment, so this is the only reference used to
   * remove its listener.
   */
  private View privacySelectorView;

  @UiThread
  public ShotSocialMediaAssociationFragment_ViewBinding(
      final ShotSocialMediaAssociationFragment target, View source) {
    this.target = target;

    View view;
    // A missing id or wrong view type fails with an error whose message uses this description
    // string.
    target.mAvatar = Utils.findRequiredViewAsType(source, R.id.mAvatar, "field 'mAvatar'", CircleImageView.class);
    target.mUserFullName = Utils.findRequiredViewAsType(source, R.id.mUserFullName, "field 'mUserFullName'", TextView.class);
    // Found and cast in two steps because the same view is both stored in a field and given a
    // click listener.
    view = Utils.findRequiredView(source, R.id.mStartLiveSession, "field 'mStartLiveSession' and method 'startLiveSession'");
    target.mStartLiveSession = Utils.castView(view, R.id.mStartLiveSession, "field 'mStartLiveSession'", ImageButton.class);
    startLiveSessionView = view;
    // The debouncing listener ignores further clicks until the main thread resets it, so a quick
    // double tap starts the session once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.startLiveSession();
      }
    });
    view = Utils.findRequiredView(source, R.id.mLogoutFacebook, "field 'mLogoutFacebook' and method 'signOutFacebook'");
    target.mLogoutFacebook = Utils.castView(view, R.id.mLogoutFacebook, "field 'mLogoutFacebook'", TextView.class);
    signOutFacebookView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.signOutFacebook();
      }
    });
    target.mLiveDescription = Utils.findRequiredViewAsType(source, R.id.mLiveDescription, "field 'mLiveDescription'", EditText.class);
    target.mFacebookPrivacy = Utils.findRequiredViewAsType(source, R.id.mFacebookPrivacy, "field 'mFacebookPrivacy'", TextView.class);
    view = Utils.findRequiredView(source, R.id.mFormatChangeBtn, "field 'mFormatChangeBtn' and method 'changeLiveFormat'");
    target.mFormatChangeBtn = Utils.castView(view, R.id.mFormatChangeBtn, "field 'mFormatChangeBtn'", ImageButton.class);
    formatChangeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.changeLiveFormat();
      }
    });
    target.mLiveFormatTextView = Utils.findRequiredViewAsType(source, R.id.mLiveFormatTextView, "field 'mLiveFormatTextView'", TextView.class);
    // A second view routed to the same handler; each tap on either view toggles the projection
    // once.
    view = Utils.findRequiredView(source, R.id.mLiveFormatLayout, "field 'mLiveFormatLayout' and method 'changeLiveFormat'");
    target.mLiveFormatLayout = Utils.castView(view, R.id.mLiveFormatLayout, "field 'mLiveFormatLayout'", RelativeLayout.class);
    liveFormatLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.changeLiveFormat();
      }
    });
    // Only the click method is bound here, with no field assignment.
    view = Utils.findRequiredView(source, R.id.mFacebookPrivacySelector, "method 'setPrivacy'");
    privacySelectorView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setPrivacy();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // The local copy lets the field be nulled first, so a repeated call reaches the exception.
    ShotSocialMediaAssociationFragment target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    // Drops the fragment's references to views that belong to the destroyed view hierarchy.
    target.mAvatar = null;
    target.mUserFullName = null;
    target.mStartLiveSession = null;
    target.mLogoutFacebook = null;
    target.mLiveDescription = null;
    target.mFacebookPrivacy = null;
    target.mFormatChangeBtn = null;
    target.mLiveFormatTextView = null;
    target.mLiveFormatLayout = null;

    // Removes the listeners because each anonymous listener holds the fragment through target.
    startLiveSessionView.setOnClickListener(null);
    startLiveSessionView = null;
    signOutFacebookView.setOnClickListener(null);
    signOutFacebookView = null;
    formatChangeView.setOnClickListener(null);
    formatChangeView = null;
    liveFormatLayoutView.setOnClickListener(null);
    liveFormatLayoutView = null;
    privacySelectorView.setOnClickListener(null);
    privacySelectorView = null;
  }
}
