/*
 * Binds the menu layout to an Edit360MenuFragment: it sets the three layout fields and the eleven
 * toggle-button fields and attaches click listeners. Taps on the two tab buttons go to
 * onMenuClicked, the three add-on buttons to onAddonOptionClicked, the four style buttons to
 * onStyleOptionClicked, and the view-mode button to onViewModeSwitchClicked. Every view that gets
 * a listener is also kept here, so that unbind can detach each listener after it nulls the
 * fragment's fields.
 */
package com.taltario.pi.solo.camera.browser.edit360;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class Edit360MenuFragment_ViewBinding implements Unbinder {
  private Edit360MenuFragment target;

  /**
   * Each of these holds a view that has a click listener so unbind can clear it, and most of the
   * same views are also stored on the fragment.
   */
  private View viewMenuStyle;

  private View viewMenuAddon;

  private View viewAvatar;

  private View viewTimestamp;

  private View viewComment;

  private View viewImportPhoto;

  private View viewWhite;

  private View viewModeSwitch;

  private View viewAlpha;

  private View viewBlack;

  @UiThread
  public Edit360MenuFragment_ViewBinding(final Edit360MenuFragment target, View source) {
    this.target = target;

    View view;
    // The layout containers are bound by type only and get no listener.
    target.m360EditorMenuContainer = Utils.findRequiredViewAsType(source, R.id.m360EditorMenuContainer, "field 'm360EditorMenuContainer'", RelativeLayout.class);
    // The lookup is split from the cast so one View both fills the ToggleButton field and receives
    // the listener; castView throws if the view is not a ToggleButton.
    view = Utils.findRequiredView(source, R.id.m360EditMenuStyle, "field 'm360EditMenuStyle' and method 'onMenuClicked'");
    target.m360EditMenuStyle = Utils.castView(view, R.id.m360EditMenuStyle, "field 'm360EditMenuStyle'", ToggleButton.class);
    viewMenuStyle = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Passing v lets onMenuClicked tell the two tabs apart by id, since both buttons share
        // this handler.
        target.onMenuClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.m360EditMenuAddon, "field 'm360EditMenuAddon' and method 'onMenuClicked'");
    target.m360EditMenuAddon = Utils.castView(view, R.id.m360EditMenuAddon, "field 'm360EditMenuAddon'", ToggleButton.class);
    viewMenuAddon = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onMenuClicked(v);
      }
    });
    target.m360EditorMenuOptionAddonLayout = Utils.findRequiredViewAsType(source, R.id.m360EditorMenuOptionAddonLayout, "field 'm360EditorMenuOptionAddonLayout'", LinearLayout.class);
    // The three add-on buttons all route to onAddonOptionClicked, which chooses by view id.
    view = Utils.findRequiredView(source, R.id.m360EditAvatar, "field 'm360EditAvatar' and method 'onAddonOptionClicked'");
    target.m360EditAvatar = Utils.castView(view, R.id.m360EditAvatar, "field 'm360EditAvatar'", ToggleButton.class);
    viewAvatar = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAddonOptionClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.m360EditTimestamp, "field 'm360EditTimestamp' and method 'onAddonOptionClicked'");
    target.m360EditTimestamp = Utils.castView(view, R.id.m360EditTimestamp, "field 'm360EditTimestamp'", ToggleButton.class);
    viewTimestamp = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAddonOptionClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.m360EditComment, "field 'm360EditComment' and method 'onAddonOptionClicked'");
    target.m360EditComment = Utils.castView(view, R.id.m360EditComment, "field 'm360EditComment'", ToggleButton.class);
    viewComment = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAddonOptionClicked(v);
      }
    });
    target.m360EditorMenuOptionStyleLayout = Utils.findRequiredViewAsType(source, R.id.m360EditorMenuOptionStyleLayout, "field 'm360EditorMenuOptionStyleLayout'", LinearLayout.class);
    // The four style buttons all route to onStyleOptionClicked in the same way.
    view = Utils.findRequiredView(source, R.id.m360EditAlpha, "field 'm360EditAlpha' and method 'onStyleOptionClicked'");
    target.m360EditAlpha = Utils.castView(view, R.id.m360EditAlpha, "field 'm360EditAlpha'", ToggleButton.class);
    viewAlpha = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onStyleOptionClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.m360EditBlack, "field 'm360EditBlack' and method 'onStyleOptionClicked'");
    target.m360EditBlack = Utils.castView(view, R.id.m360EditBlack, "field 'm360EditBlack'", ToggleButton.class);
    viewBlack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onStyleOptionClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.m360EditWhite, "field 'm360EditWhite' and method 'onStyleOptionClicked'");
    target.m360EditWhite = Utils.castView(view, R.id.m360EditWhite, "field 'm360EditWhite'", ToggleButton.class);
    viewWhite = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onStyleOptionClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.m360EditImportPhoto, "field 'm360EditImportPhoto' and method 'onStyleOptionClicked'");
    target.m360EditImportPhoto = Utils.castView(view, R.id.m360EditImportPhoto, "field 'm360EditImportPhoto'", ToggleButton.class);
    viewImportPhoto = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onStyleOptionClicked(v);
      }
    });
    // Only a listener is bound here; the fragment keeps no field for this view, so viewModeSwitch
    // is the sole reference used to detach it.
    view = Utils.findRequiredView(source, R.id.mViewModeSwitchTo180, "method 'onViewModeSwitchClicked'");
    viewModeSwitch = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewModeSwitchClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    Edit360MenuFragment target = this.target;
    // A second unbind throws, so the fragment must call it exactly once per binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // From here on, fragment methods that touch these fields throw NullPointerException.
    target.m360EditorMenuContainer = null;
    target.m360EditMenuStyle = null;
    target.m360EditMenuAddon = null;
    target.m360EditorMenuOptionAddonLayout = null;
    target.m360EditAvatar = null;
    target.m360EditTimestamp = null;
    target.m360EditComment = null;
    target.m360EditorMenuOptionStyleLayout = null;
    target.m360EditAlpha = null;
    target.m360EditBlack = null;
    target.m360EditWhite = null;
    target.m360EditImportPhoto = null;

    // Each removed listener is an anonymous class that captures target, so clearing them lets go
    // of the fragment.
    viewMenuStyle.setOnClickListener(null);
    viewMenuStyle = null;
    viewMenuAddon.setOnClickListener(null);
    viewMenuAddon = null;
    viewAvatar.setOnClickListener(null);
    viewAvatar = null;
    viewTimestamp.setOnClickListener(null);
    viewTimestamp = null;
    viewComment.setOnClickListener(null);
    viewComment = null;
    viewAlpha.setOnClickListener(null);
    viewAlpha = null;
    viewBlack.setOnClickListener(null);
    viewBlack = null;
    viewWhite.setOnClickListener(null);
    viewWhite = null;
    viewImportPhoto.setOnClickListener(null);
    viewImportPhoto = null;
    viewModeSwitch.setOnClickListener(null);
    viewModeSwitch = null;
  }
}
