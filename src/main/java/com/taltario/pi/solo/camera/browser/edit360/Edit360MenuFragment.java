/*
 * Shows a menu with two tabs, Style with four background buttons and Add-on with three overlay
 * buttons, and reports each choice to the parent fragment through Edit360Listener. onCreateView
 * binds the views and casts the parent fragment to the listener, and onDestroyView unbinds them,
 * so the public methods work only while the view exists. Each group of toggle buttons acts like a
 * radio group: a click clears the whole group, marks the tapped button checked and selected, and
 * fires one callback. selectInitialOption opens the Style tab and then either picks the Alpha
 * style or, when PreferencesHelper holds usable saved settings, tells the listener that the editor
 * is ready.
 */
package com.taltario.pi.solo.camera.browser.edit360;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.common.base.Strings;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.PreferencesHelper;

import java.io.File;

public class Edit360MenuFragment extends Fragment {
  /**
   * Tab buttons; after any click onMenuClicked leaves exactly one of them checked.
   */
  @BindView(R.id.m360EditMenuStyle)
  ToggleButton m360EditMenuStyle;
  @BindView(R.id.m360EditMenuAddon)
  ToggleButton m360EditMenuAddon;
  @BindView(R.id.m360EditorMenuContainer)
  RelativeLayout m360EditorMenuContainer;
  @BindView(R.id.m360EditorMenuOptionStyleLayout)
  LinearLayout m360EditorMenuOptionStyleLayout;
  @BindView(R.id.m360EditorMenuOptionAddonLayout)
  LinearLayout m360EditorMenuOptionAddonLayout;
  /**
   * Style group; after a click onStyleOptionClicked leaves exactly one of these four checked and
   * selected.
   */
  @BindView(R.id.m360EditAlpha)
  ToggleButton m360EditAlpha;
  @BindView(R.id.m360EditBlack)
  ToggleButton m360EditBlack;
  @BindView(R.id.m360EditWhite)
  ToggleButton m360EditWhite;
  @BindView(R.id.m360EditImportPhoto)
  ToggleButton m360EditImportPhoto;
  /**
   * Add-on group, handled by onAddonOptionClicked with the same one-at-a-time rule.
   */
  @BindView(R.id.m360EditAvatar)
  ToggleButton m360EditAvatar;
  @BindView(R.id.m360EditTimestamp)
  ToggleButton m360EditTimestamp;
  @BindView(R.id.m360EditComment)
  ToggleButton m360EditComment;

  private Unbinder unbinder;
  /**
   * Set in onCreateView from the parent fragment, and every click handler calls it without a null
   * check, so it must be set before any click arrives.
   */
  private Edit360Listener listener;
  private Handler handler = new Handler();

  /**
   * Attach listener for interactions between the fragment and the container activity/fragment.
   *
   * @param context Object of context to attach the listener.
   */
  private void attachListener(Fragment context) {
    // A parent that does not implement Edit360Listener fails at once with a message naming it,
    // while a null parent passes the cast and leaves listener null.
    try {
      listener = (Edit360Listener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement Edit360MenuListener!");
    }
  }

  /**
   * Parse the shared value of preferences and decide the initial option.
   */
  public void selectInitialOption() {
    // Opens the Style tab first, which also reports MenuOption.STYLE to the listener before any
    // style or ready callback below.
    m360EditMenuStyle.callOnClick();

    // A saved path counts only if it is non-empty and the file still exists on disk, so a deleted
    // background or avatar file is treated as no setting.
    boolean isBackgroundExist = !Strings.isNullOrEmpty(PreferencesHelper.getInstance().getEdit360Background()) &&
        new File(PreferencesHelper.getInstance().getEdit360Background()).exists();
    boolean isAvatarExist = !Strings.isNullOrEmpty(PreferencesHelper.getInstance().getEdit360Avatar()) &&
        new File(PreferencesHelper.getInstance().getEdit360Avatar()).exists();
    // Unlike the two paths above, the text and date settings need no file check: non-empty text or
    // any stored date is enough.
    boolean isTimeExist = !Strings.isNullOrEmpty(PreferencesHelper.getInstance().getEdit360Text())
        || null != PreferencesHelper.getInstance().getEdit360Date();
    // Example: no background file, no avatar file, empty text and a null date make all three flags
    // false, so Alpha is clicked and the listener gets ALPHA_BLACK instead of onEditorReady.
    if (!isBackgroundExist && !isAvatarExist && !isTimeExist) {
      m360EditAlpha.callOnClick();
    } else {
      listener.onEditorReady();
    }
  }

  /**
   * Select the background style.
   *
   * @param option Object of {@link StyleOption}.
   */
  public void selectStyle(final StyleOption option) {
    // Update state
    switch (option) {
      case ALPHA_BLACK:
        // callOnClick runs the button's bound click listener, the same path as a tap, so the
        // listener callback fires, and calling selectStyle from inside onShareTargetSelected would
        // call back again.
        m360EditAlpha.callOnClick();
        break;
      case BLACK:
        m360EditBlack.callOnClick();
        break;
      case WHITE:
        m360EditWhite.callOnClick();
        break;
      case IMPORT:
        // IMPORT only marks the import button selected: it leaves the checked state and the other
        // buttons as they are and sends no callback.
        m360EditImportPhoto.setSelected(true);
        break;
    }
  }

  /**
   * Set whether the menu is hidden or not.
   *
   * @param isHidden True is hidden, and false is showing.
   */
  public void setMenuHidden(boolean isHidden) {
    // Update UI
    if (isHidden) {
      // GONE takes the container out of layout, not just out of sight, so the surrounding views
      // can use its space.
      m360EditorMenuContainer.setVisibility(View.GONE);
    } else {
      m360EditorMenuContainer.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Clear selection of add-on options.
   */
  public void clearAddonSelection() {
    // Resets the add-on group without any listener callback, unlike a click.
    m360EditAvatar.setSelected(false);
    m360EditAvatar.setChecked(false);
    m360EditTimestamp.setSelected(false);
    m360EditTimestamp.setChecked(false);
    m360EditComment.setSelected(false);
    m360EditComment.setChecked(false);
  }

  @OnClick({R.id.m360EditAvatar, R.id.m360EditTimestamp, R.id.m360EditComment})
  public void onAddonOptionClicked(View v) {
    // All three are cleared first; a tap on a ToggleButton that is already checked has toggled it
    // off before this handler runs, so clearing and then setting keeps the tapped button checked.
    m360EditAvatar.setChecked(false);
    m360EditAvatar.setSelected(false);
    m360EditTimestamp.setChecked(false);
    m360EditTimestamp.setSelected(false);
    m360EditComment.setChecked(false);
    m360EditComment.setSelected(false);

    // Example: tapping Timestamp while Avatar is checked leaves only Timestamp checked and
    // selected, and the listener receives AddonOption.TIMESTAMP.
    switch (v.getId()) {
      case R.id.m360EditAvatar:
        m360EditAvatar.setChecked(true);
        m360EditAvatar.setSelected(true);
        listener.onAddonOptionSelected(AddonOption.AVATAR);
        break;
      case R.id.m360EditTimestamp:
        m360EditTimestamp.setChecked(true);
        m360EditTimestamp.setSelected(true);
        listener.onAddonOptionSelected(AddonOption.TIMESTAMP);
        break;
      case R.id.m360EditComment:
        m360EditComment.setChecked(true);
        m360EditComment.setSelected(true);
        listener.onAddonOptionSelected(AddonOption.TEXT);
        break;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nullable
  public View onCreateView(LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.edit360_menu_frag, container, false);
    // The unbinder is kept for onDestroyView, and the fields and click handlers are live from this
    // point on.
    unbinder = ButterKnife.bind(this, view);
    // The listener comes from the parent fragment, not the activity, so this fragment must be
    // nested inside a fragment that implements Edit360Listener.
    attachListener(getParentFragment());
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Unbinding nulls every bound field and throws if it is done twice, so setMenuHidden,
    // selectStyle and the other public methods must not run after this.
    unbinder.unbind();
  }

  @OnClick({R.id.m360EditMenuStyle, R.id.m360EditMenuAddon})
  public void onMenuClicked(View v) {
    // Both option panels are hidden first, so afterwards only the panel for the tapped tab is
    // visible.
    m360EditorMenuOptionStyleLayout.setVisibility(View.GONE);
    m360EditorMenuOptionAddonLayout.setVisibility(View.GONE);
    switch (v.getId()) {
      case R.id.m360EditMenuStyle:
        m360EditMenuStyle.setChecked(true);
        m360EditMenuAddon.setChecked(false);
        m360EditorMenuOptionStyleLayout.setVisibility(View.VISIBLE);
        listener.onMenuOptionSelected(MenuOption.STYLE);
        break;
      case R.id.m360EditMenuAddon:
        m360EditMenuStyle.setChecked(false);
        m360EditMenuAddon.setChecked(true);
        m360EditorMenuOptionAddonLayout.setVisibility(View.VISIBLE);
        listener.onMenuOptionSelected(MenuOption.ADD_ON);
        break;
    }
  }

  @OnClick({R.id.m360EditAlpha, R.id.m360EditBlack, R.id.m360EditWhite, R.id.m360EditImportPhoto})
  public void onStyleOptionClicked(View v) {
    // Same clear-then-set pattern as the add-on group, here over four buttons.
    m360EditAlpha.setChecked(false);
    m360EditAlpha.setSelected(false);
    m360EditBlack.setChecked(false);
    m360EditBlack.setSelected(false);
    m360EditWhite.setChecked(false);
    m360EditWhite.setSelected(false);
    m360EditImportPhoto.setChecked(false);
    m360EditImportPhoto.setSelected(false);

    switch (v.getId()) {
      case R.id.m360EditAlpha:
        m360EditAlpha.setChecked(true);
        m360EditAlpha.setSelected(true);
        // Style choices are reported through onShareTargetSelected, with the matching StyleOption.
        listener.onShareTargetSelected(StyleOption.ALPHA_BLACK);
        break;
      case R.id.m360EditBlack:
        m360EditBlack.setChecked(true);
        m360EditBlack.setSelected(true);
        listener.onShareTargetSelected(StyleOption.BLACK);
        break;
      case R.id.m360EditWhite:
        m360EditWhite.setChecked(true);
        m360EditWhite.setSelected(true);
        listener.onShareTargetSelected(StyleOption.WHITE);
        break;
      case R.id.m360EditImportPhoto:
        m360EditImportPhoto.setChecked(true);
        m360EditImportPhoto.setSelected(true);
        listener.onShareTargetSelected(StyleOption.IMPORT);
        break;
    }
  }

  @OnClick(R.id.mViewModeSwitchTo180)
  public void onViewModeSwitchClicked() {
    // No local state changes; the switch of view mode is left entirely to the listener.
    listener.onViewModeSwitchRequested();
  }

  /**
   * All interactions with activity/fragment container.
   */
  public interface Edit360Listener {
    /**
     * Notify that previously saved editor settings were found.
     */
    void onEditorReady();

    /**
     * Notify when a background style is selected.
     *
     * @param option Selected style.
     */
    void onShareTargetSelected(StyleOption option);

    /**
     * Notify when changing the menu option.
     *
     * @param option Selected option.
     */
    void onMenuOptionSelected(MenuOption option);

    /**
     * Notify when it switch to 180 view mode.
     */
    void onViewModeSwitchRequested();

    /**
     * Notify when an add-on option is selected.
     *
     * @param option Selected option.
     */
    void onAddonOptionSelected(AddonOption option);
  }

  /**
   * Supported options of menu.
   */
  public enum MenuOption {
    ADD_ON, STYLE
  }

  /**
   * Background style options.
   */
  public enum StyleOption {
    /**
     * Each constant carries a fixed int from 0 to 3, returned by getValue, which today equals its
     * position in declaration order.
     */
    ALPHA_BLACK(0),
    BLACK(1),
    WHITE(2),
    IMPORT(3);

    private int value;

    StyleOption(int value) {
      this.value = value;
    }

    public int getValue() {
      return this.value;
    }
  }

  /**
   * Add-on options.
   */
  public enum AddonOption {
    AVATAR, TIMESTAMP, TEXT
  }
}
