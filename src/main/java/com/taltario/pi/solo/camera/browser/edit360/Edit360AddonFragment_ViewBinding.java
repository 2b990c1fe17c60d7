/*
 * Fills the fifteen @BindView fields of Edit360AddonFragment from an inflated layout and attaches
 * click listeners that call its six @OnClick handlers. Seven views get listeners, because the
 * calendar text and the calendar icon share one handler. ButterKnife.bind in the fragment's
 * onCreateView returns this object as its Unbinder. unbind(), called from onDestroyView, nulls
 * every field and removes every listener it attached. The constructor must run before unbind, and
 * unbind may run only once per instance.
 */
package com.taltario.pi.solo.camera.browser.edit360;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class Edit360AddonFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; null marks bindings that are already cleared.
   */
  private Edit360AddonFragment target;

  /**
   * The raw views that got click listeners are kept so unbind can detach those listeners; there
   * are seven.
   */
  private View addonTextView;

  private View textDeleteButtonView;

  private View addonAvatarView;

  private View avatarDeleteButtonView;

  private View calendarTextView;

  private View calendarDeleteButtonView;

  private View calendarIconView;

  @UiThread
  public Edit360AddonFragment_ViewBinding(final Edit360AddonFragment target, View source) {
    this.target = target;

    View view;
    target.m360EditAddonContainer = Utils.findRequiredViewAsType(source, R.id.m360EditAddonContainer, "field 'm360EditAddonContainer'", RelativeLayout.class);
    target.m360EditAddonLayout = Utils.findRequiredViewAsType(source, R.id.m360EditAddonLayout, "field 'm360EditAddonLayout'", LinearLayout.class);
    target.m360EditAddonTextLayoutContainer = Utils.findRequiredViewAsType(source, R.id.m360EditAddonTextLayoutContainer, "field 'm360EditAddonTextLayoutContainer'", RelativeLayout.class);
    target.m360EditAddonTextBorder = Utils.findRequiredViewAsType(source, R.id.m360EditAddonTextBorder, "field 'm360EditAddonTextBorder'", RelativeLayout.class);
    // Pattern for each clickable view: look it up once, cast it into the field, keep the raw
    // reference, then attach a listener that calls the handler.
    view = Utils.findRequiredView(source, R.id.m360EditAddonText, "field 'm360EditAddonText' and method 'onAddonTextClicked'");
    target.m360EditAddonText = Utils.castView(view, R.id.m360EditAddonText, "field 'm360EditAddonText'", EditText.class);
    addonTextView = view;
    // A DebouncingOnClickListener ignores further clicks until the current one has been processed
    // on the main thread, which keeps double taps from running a handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAddonTextClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.m360EditAddonTextDeleteButton, "field 'm360EditAddonTextDeleteButton' and method 'onTextDeleteButtonClicked'");
    target.m360EditAddonTextDeleteButton = Utils.castView(view, R.id.m360EditAddonTextDeleteButton, "field 'm360EditAddonTextDeleteButton'", ImageButton.class);
    textDeleteButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTextDeleteButtonClicked();
      }
    });
    target.m360EditAddonAvatarLayoutContainer = Utils.findRequiredViewAsType(source, R.id.m360EditAddonAvatarLayoutContainer, "field 'm360EditAddonAvatarLayoutContainer'", RelativeLayout.class);
    target.m360EditAddonAvatarBorder = Utils.findRequiredViewAsType(source, R.id.m360EditAddonAvatarBorder, "field 'm360EditAddonAvatarBorder'", RelativeLayout.class);
    // The avatar image itself is clickable; its handler tells the listener, which decides how to
    // pick a new image.
    view = Utils.findRequiredView(source, R.id.m360EditAddonAvatar, "field 'm360EditAddonAvatar' and method 'onAddonAvatarClicked'");
    target.m360EditAddonAvatar = Utils.castView(view, R.id.m360EditAddonAvatar, "field 'm360EditAddonAvatar'", ImageView.class);
    addonAvatarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAddonAvatarClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.m360EditAddonAvatarDeleteButton, "field 'm360EditAddonAvatarDeleteButton' and method 'onAvatarDeleteButtonClicked'");
    target.m360EditAddonAvatarDeleteButton = Utils.castView(view, R.id.m360EditAddonAvatarDeleteButton, "field 'm360EditAddonAvatarDeleteButton'", ImageButton.class);
    avatarDeleteButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAvatarDeleteButtonClicked();
      }
    });
    target.m360EditAddonCalendarLayoutContainer = Utils.findRequiredViewAsType(source, R.id.m360EditAddonCalendarLayoutContainer, "field 'm360EditAddonCalendarLayoutContainer'", RelativeLayout.class);
    target.m360EditAddonCalendarBorder = Utils.findRequiredViewAsType(source, R.id.m360EditAddonCalendarBorder, "field 'm360EditAddonCalendarBorder'", RelativeLayout.class);
    // The calendar text and the icon below have separate listener objects that call the same
    // handler.
    view = Utils.findRequiredView(source, R.id.m360EditAddonCalendarText, "field 'm360EditAddonCalendarText' and method 'onAddonCalendarClicked'");
    target.m360EditAddonCalendarText = Utils.castView(view, R.id.m360EditAddonCalendarText, "field 'm360EditAddonCalendarText'", TextView.class);
    calendarTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAddonCalendarClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.m360EditAddonCalendarDeleteButton, "field 'm360EditAddonCalendarDeleteButton' and method 'onCalendarDeleteButtonClicked'");
    target.m360EditAddonCalendarDeleteButton = Utils.castView(view, R.id.m360EditAddonCalendarDeleteButton, "field 'm360EditAddonCalendarDeleteButton'", ImageButton.class);
    calendarDeleteButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCalendarDeleteButtonClicked();
      }
    });
    // Same handler as the calendar text, so tapping either the icon or the date opens the same
    // callback.
    view = Utils.findRequiredView(source, R.id.m360EditAddonCalendarIcon, "field 'm360EditAddonCalendarIcon' and method 'onAddonCalendarClicked'");
    target.m360EditAddonCalendarIcon = Utils.castView(view, R.id.m360EditAddonCalendarIcon, "field 'm360EditAddonCalendarIcon'", ImageView.class);
    calendarIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAddonCalendarClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    Edit360AddonFragment target = this.target;
    // A second call throws, so onDestroyView must unbind exactly once for each bind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so the bindings count as released from this point
    // on.
    this.target = null;

    // Nulling the view fields lets the destroyed view tree be freed while the fragment lives on;
    // fragment code must not touch them until the next bind.
    target.m360EditAddonContainer = null;
    target.m360EditAddonLayout = null;
    target.m360EditAddonTextLayoutContainer = null;
    target.m360EditAddonTextBorder = null;
    target.m360EditAddonText = null;
    target.m360EditAddonTextDeleteButton = null;
    target.m360EditAddonAvatarLayoutContainer = null;
    target.m360EditAddonAvatarBorder = null;
    target.m360EditAddonAvatar = null;
    target.m360EditAddonAvatarDeleteButton = null;
    target.m360EditAddonCalendarLayoutContainer = null;
    target.m360EditAddonCalendarBorder = null;
    target.m360EditAddonCalendarText = null;
    target.m360EditAddonCalendarDeleteButton = null;
    target.m360EditAddonCalendarIcon = null;

    // Each anonymous listener holds the fragment, so removing them cuts the link from the old
    // views back to it.
    addonTextView.setOnClickListener(null);
    addonTextView = null;
    textDeleteButtonView.setOnClickListener(null);
    textDeleteButtonView = null;
    addonAvatarView.setOnClickListener(null);
    addonAvatarView = null;
    avatarDeleteButtonView.setOnClickListener(null);
    avatarDeleteButtonView = null;
    calendarTextView.setOnClickListener(null);
    calendarTextView = null;
    calendarDeleteButtonView.setOnClickListener(null);
    calendarDeleteButtonView = null;
    calendarIconView.setOnClickListener(null);
    calendarIconView = null;
  }
}
