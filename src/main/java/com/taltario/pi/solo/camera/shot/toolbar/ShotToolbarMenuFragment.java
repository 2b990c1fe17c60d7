/*
 * Runs the shot toolbar's menu row of manual, scene, white-balance and selfie-timer buttons. Each
 * button opens an option panel, and each panel hosts a child fragment. onCreateView inflates the
 * layout, casts the parent fragment to ShotToolbarMenuListener, and adds the four child fragments
 * in one transaction with this fragment as their listener. onViewCreated then builds the
 * menuButtons and placeHolders lists, and every method that loops over them needs that step to
 * have run first. Choices made in the child panels come back through the listener callbacks here.
 * Each callback forwards the choice to the parent listener, updates the button icon or selection,
 * and for most choices closes the panel.
 */
package com.taltario.pi.solo.camera.shot.toolbar;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.common.collect.Lists;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.OrientationDetectionFragment;

import java.util.ArrayList;

public class ShotToolbarMenuFragment extends OrientationDetectionFragment
        implements ShotToolbarManualFragment.ExposureListener, ShotToolbarSceneModeFragment.SceneModeListener,
        ShotToolbarSelfieFragment.SelfieModeListener, ShotToolbarWhiteBalanceFragment.WhiteBalanceModeListener {

    /**
     * Delay in milliseconds before an option panel opens when a different menu button is tapped.
     */
    private static final int delayMs = 100;

    private enum ToolbarMenuItem {
        WDR, SELFIE_TIMER, AWB, SCENE, MANUAL, DEFAULT
    }

    /**
     * Last menu item opened by a tap. It changes only in onMenuClicked, so closing a panel through
     * a mode choice leaves it unchanged.
     */
    private ToolbarMenuItem selectedItem = ToolbarMenuItem.DEFAULT;

    public interface ShotToolbarMenuListener {
        void onModeChanged(ShotToolbarManualFragment.IsoValue type);

        void onManualShutterSelected(ShotToolbarManualFragment.ShutterSpeed value);

        void onSceneModeSelected(ShotToolbarSceneModeFragment.SceneMode mode);

        void onSelfieTimerSelected(ShotToolbarSelfieFragment.SelfieTimer timer);

        void onWhiteBalanceSelected(ShotToolbarWhiteBalanceFragment.WhiteBalanceMode mode);
    }

    private ShotToolbarSceneModeFragment.SceneMode sceneModeOption = ShotToolbarSceneModeFragment.SceneMode.DEFAULT;

    private ShotToolbarWhiteBalanceFragment.WhiteBalanceMode whiteBalanceOption = ShotToolbarWhiteBalanceFragment.WhiteBalanceMode.DEFAULT;

    private ShotToolbarSelfieFragment.SelfieTimer selfieTimerOption = ShotToolbarSelfieFragment.SelfieTimer.DEFAULT;

    /**
     * These three fields are written by onOrientationChanged. setMenuVisibility reads the two
     * orientations to rotate buttons again when they are shown.
     */
    private int displayRotation;
    private OrientationDetectionFragment.Orientation currentOrientation2 = OrientationDetectionFragment.Orientation.ORIENTATION_0;
    private OrientationDetectionFragment.Orientation targetOrientation = OrientationDetectionFragment.Orientation.ORIENTATION_0;

    @BindView(R.id.mBackBtn) ImageButton mBackBtn;
    @BindView(R.id.mImageToolBtn) ImageButton mManualBtn;
    @BindView(R.id.mSceneBtn) ImageButton mSceneBtn;
    @BindView(R.id.mAutoWbBtn) ImageButton mWhiteBalanceBtn;
    @BindView(R.id.mSelfieTimerBtn) ImageButton mSelfieTimerBtn;

    @BindView(R.id.mManualModeOptionsPlaceHolder) FrameLayout mManualModeOptionsPlaceHolder;
    @BindView(R.id.mSceneModeOptionsPlaceHolder) FrameLayout mSceneModeOptionsPlaceHolder;
    @BindView(R.id.mWhiteBalanceModeOptionsPlaceHolder) FrameLayout mWhiteBalanceModeOptionsPlaceHolder;
    @BindView(R.id.mSelfieModeOptionsPlaceHolder) FrameLayout mSelfieModeOptionsPlaceHolder;

    @BindView(R.id.mTitleLayout) RelativeLayout mTitleLayout;

    /**
     * Both lists stay null until onViewCreated fills them.
     */
    private ArrayList<ImageButton> menuButtons;
    private ArrayList<FrameLayout> placeHolders;

    private Unbinder unbinder;
    private ShotToolbarMenuListener listener;
    private ShotToolbarSceneModeFragment sceneModeFragment;
    private ShotToolbarWhiteBalanceFragment whiteBalanceFragment;
    private ShotToolbarSelfieFragment selfieFragment;
    private ShotToolbarManualFragment manualFragment;

    public ShotToolbarMenuFragment() {
    }

    /**
     * A parent that does not implement ShotToolbarMenuListener causes a ClassCastException whose
     * message names that parent. A null parent passes the cast and leaves listener null.
     */
    private void setListener(Fragment parent) {
        try {
            listener = (ShotToolbarMenuListener) parent;
        } catch (ClassCastException e) {
            throw new ClassCastException(parent.toString() + " must implement ShotToolbarMenuListener!");
        }
    }

    /**
     * Hides every placeholder first, so at most one panel is visible afterwards. With show false
     * the loop has already hidden the panel, and the switch only clears the button's selected
     * state. DEFAULT and WDR match no case, so passing them only hides all panels.
     */
    private void showOptionPanel(ToolbarMenuItem menuItem, boolean show) {
        for (FrameLayout frameLayout : placeHolders) {
            frameLayout.setVisibility(View.GONE);
        }

        switch (menuItem) {
            case SELFIE_TIMER:
                if (show) {
                    mSelfieTimerBtn.setSelected(true);
                    mSelfieModeOptionsPlaceHolder.setVisibility(View.VISIBLE);
                } else {
                    mSelfieTimerBtn.setSelected(false);
                    mSelfieModeOptionsPlaceHolder.setVisibility(View.GONE);
                }
                break;
            case AWB:
                if (show) {
                    mWhiteBalanceBtn.setSelected(true);
                    mWhiteBalanceModeOptionsPlaceHolder.setVisibility(View.VISIBLE);
                } else {
                    mWhiteBalanceBtn.setSelected(false);
                    mWhiteBalanceModeOptionsPlaceHolder.setVisibility(View.GONE);
                }
                break;
            case SCENE:
                if (show) {
                    mSceneBtn.setSelected(true);
                    mSceneModeOptionsPlaceHolder.setVisibility(View.VISIBLE);
                } else {
                    mSceneModeOptionsPlaceHolder.setVisibility(View.GONE);
                    mSceneBtn.setSelected(false);
                }
                break;
            case MANUAL:
                if (show) {
                    mManualBtn.setSelected(true);
                    mManualModeOptionsPlaceHolder.setVisibility(View.VISIBLE);
                    // For MANUAL, the tick labels are laid out only after the placeholder has
                    // become VISIBLE.
                    manualFragment.layoutTickLabels();
                } else {
                    mManualBtn.setSelected(false);
                    mManualModeOptionsPlaceHolder.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Scene modes without a case, such as DEFAULT, leave the current icon unchanged. WHITE_BALANCE
     * updateWhiteBalanceIcon below behaves the same for its DEFAULT.
     */
    private void updateSceneIcon(ShotToolbarSceneModeFragment.SceneMode sceneMode) {
        switch (sceneMode) {
            case AUTO:
                mSceneBtn.setImageResource(R.drawable.ic_camera_scene_auto_btn);
                break;
            case NIGHT:
                mSceneBtn.setImageResource(R.drawable.ic_camera_scene_night_btn);
                break;
            case PORTRAIT:
                mSceneBtn.setImageResource(R.drawable.ic_camera_scene_portrait_btn);
                break;
            case OUTDOOR:
                mSceneBtn.setImageResource(R.drawable.ic_camera_scene_outdoor_btn);
                break;
            case INDOOR:
                mSceneBtn.setImageResource(R.drawable.ic_camera_scene_indoor_btn);
                break;
        }
    }

    private void updateWhiteBalanceIcon(ShotToolbarWhiteBalanceFragment.WhiteBalanceMode wbMode) {
        switch (wbMode) {
            case AUTO:
                mWhiteBalanceBtn.setImageResource(R.drawable.ic_camera_white_balance_auto_btn);
                break;
            case SHADE:
                mWhiteBalanceBtn.setImageResource(R.drawable.ic_camera_white_balance_shade_btn);
                break;
            case DAYLIGHT:
                mWhiteBalanceBtn.setImageResource(R.drawable.ic_camera_white_balance_daylight_btn);
                break;
            case TUNGSTEN_BULB:
                mWhiteBalanceBtn.setImageResource(R.drawable.ic_camera_white_balance_tungsten_btn);
                break;
            case WHITE_FLUORESCENT:
                mWhiteBalanceBtn.setImageResource(R.drawable.icn_camera_white_balance_fluorescent);
                break;
            case CLOUDY:
                mWhiteBalanceBtn.setImageResource(R.drawable.ic_camera_white_balance_cloudy);
                break;
        }
    }

    /**
     * DEFAULT shows the timer-off icon. Unlike the other two icon methods, every value used in
     * this file therefore sets an icon.
     */
    private void updateSelfieTimerIcon(ShotToolbarSelfieFragment.SelfieTimer timer) {
        switch (timer) {
            case DEFAULT:
                mSelfieTimerBtn.setImageResource(R.drawable.ic_camera_timer_off_btn);
                break;
            case THREE:
                mSelfieTimerBtn.setImageResource(R.drawable.ic_camera_timer_three_btn);
                break;
            case TEN:
                mSelfieTimerBtn.setImageResource(R.drawable.ic_camera_timer_ten_btn);
                break;
        }
    }

    /**
     * Resets the icon and the child panel to auto, but does not notify the listener and does not
     * change whiteBalanceOption.
     */
    public void resetWhiteBalance() {
        mWhiteBalanceBtn.setImageResource(R.drawable.ic_camera_white_balance_auto_btn);
        whiteBalanceFragment.resetToAuto();
    }

    /**
     * Stores the last transition, then rotates the four menu buttons from the old angle to the new
     * one. The back button and the option panels are not rotated here.
     */
    @Override
    protected void onOrientationChanged(int rotation, OrientationDetectionFragment.Orientation fromOrientation,
            OrientationDetectionFragment.Orientation toOrientation) {
        displayRotation = rotation;
        currentOrientation2 = fromOrientation;
        targetOrientation = toOrientation;
        rotateViews(fromOrientation.getDegrees(), toOrientation.getDegrees(), mManualBtn, mSceneBtn, mWhiteBalanceBtn,
                mSelfieTimerBtn);
    }

    /**
     * A manual ISO choice is forwarded to the listener as onModeChanged. The manual button is then
     * marked selected and given the manual icon, while its panel stays open.
     */
    @Override
    public void onIsoSelected(ShotToolbarManualFragment.IsoValue iso) {
        listener.onModeChanged(iso);

        selectMenuItem(ToolbarMenuItem.MANUAL);
        mManualBtn.setImageResource(R.drawable.ic_shot_menu_toolbar_manual);
    }

    @Override
    public void onShutterSelected(ShotToolbarManualFragment.ShutterSpeed shutter) {
        listener.onManualShutterSelected(shutter);

        selectMenuItem(ToolbarMenuItem.MANUAL);
        mManualBtn.setImageResource(R.drawable.ic_shot_menu_toolbar_manual);
    }

    /**
     * Shows the given ISO and shutter values in the manual panel. The manual button is set to its
     * off state, and the listener is not called.
     */
    public void applyManualSettings(ShotToolbarManualFragment.IsoValue iso, ShotToolbarManualFragment.ShutterSpeed shutter) {
        mManualBtn.setSelected(false);
        mManualBtn.setImageResource(R.drawable.ic_manual_btn_off);
        manualFragment.showSettings(iso, shutter);
    }

    /**
     * Deselects all four buttons, then selects the one for item. DEFAULT and WDR leave every
     * button deselected. selectedItem is not changed here.
     */
    public void selectMenuItem(ToolbarMenuItem item) {
        for (View view : menuButtons) {
            view.setSelected(false);
        }
        switch (item) {
            case SELFIE_TIMER:
                mSelfieTimerBtn.setSelected(true);
                break;
            case AWB:
                mWhiteBalanceBtn.setSelected(true);
                break;
            case SCENE:
                mSceneBtn.setSelected(true);
                break;
            case MANUAL:
                mManualBtn.setSelected(true);
                break;
        }
    }

    /**
     * Each overload forwards the choice to the parent, records it, updates the button icon and
     * then closes that panel. For example, choosing NIGHT sends onSceneModeSelected(NIGHT), shows
     * the night icon and hides the scene panel.
     */
    @Override
    public void onModeSelected(ShotToolbarSceneModeFragment.SceneMode sceneMode) {
        listener.onSceneModeSelected(sceneMode);
        sceneModeOption = sceneMode;
        updateSceneIcon(sceneMode);
        showOptionPanel(ToolbarMenuItem.SCENE, false);
    }

    @Override
    public void onModeSelected(ShotToolbarWhiteBalanceFragment.WhiteBalanceMode wbMode) {
        listener.onWhiteBalanceSelected(wbMode);
        whiteBalanceOption = wbMode;
        updateWhiteBalanceIcon(wbMode);
        showOptionPanel(ToolbarMenuItem.AWB, false);
    }

    @Override
    public void onModeSelected(ShotToolbarSelfieFragment.SelfieTimer timer) {
        listener.onSelfieTimerSelected(timer);
        selfieTimerOption = timer;
        updateSelfieTimerIcon(timer);
        showOptionPanel(ToolbarMenuItem.SELFIE_TIMER, false);
    }

    /**
     * Buttons use GONE and so give up their space, while the title and back button use INVISIBLE
     * and keep their place in the layout.
     */
    public void setMenuVisibility(boolean menuVisible, boolean optionsVisible, boolean toolbarVisible) {
        final int menuVisibility = menuVisible ? View.VISIBLE : View.GONE;
        for (ImageButton imgBtn : menuButtons) {
            imgBtn.setVisibility(menuVisibility);
            // Visible buttons keep the rotation of the current orientation
            if (menuVisible && targetOrientation != Orientation.ORIENTATION_0) {
                rotateViews(currentOrientation2.getDegrees(), targetOrientation.getDegrees(), imgBtn);
            } else {
                imgBtn.clearAnimation();
            }
        }

        final int optionsBoxVisibility = optionsVisible ? View.VISIBLE : View.GONE;
        // Applies one visibility to all four panels, so passing optionsVisible true can show
        // several panels at once. This bypasses showOptionPanel.
        for (FrameLayout frameLayout : placeHolders) {
            frameLayout.setVisibility(optionsBoxVisibility);
        }

        if (toolbarVisible) {
            mTitleLayout.setVisibility(View.VISIBLE);
            mBackBtn.setVisibility(View.VISIBLE);
        } else {
            mTitleLayout.setVisibility(View.INVISIBLE);
            mBackBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Selects the timer in the child panel and shows its icon without calling the listener.
     * onModeSelected, by contrast, does notify the listener.
     */
    public void setSelfieTimer(ShotToolbarSelfieFragment.SelfieTimer timer) {
        updateSelfieTimerIcon(timer);
        selfieFragment.selectMode(timer);
    }

    /**
     * Shows the off icon and clears the scene panel's selection. sceneModeOption keeps its last
     * value.
     */
    public void resetSceneMode() {
        mSceneBtn.setImageResource(R.drawable.ic_scene_btn_off);
        sceneModeFragment.clearSelection();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.shot_toolbar_menu_frag, container, false);

        unbinder = ButterKnife.bind(this, view);

        // The listener is taken from the parent fragment, so this fragment must be nested inside a
        // fragment that implements ShotToolbarMenuListener.
        setListener(getParentFragment());

        // A single transaction adds all four child fragments, each into its own placeholder and
        // each recorded on the back stack under an empty name. Every placeholder is hidden before
        // the commit, so no panel is visible at first.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        selfieFragment = new ShotToolbarSelfieFragment();
        selfieFragment.setModeListener(this);
        transaction.add(R.id.mSelfieModeOptionsPlaceHolder, selfieFragment);
        transaction.addToBackStack("");
        mSelfieModeOptionsPlaceHolder.setVisibility(View.GONE);

        whiteBalanceFragment = new ShotToolbarWhiteBalanceFragment();
        whiteBalanceFragment.setListener(this);
        transaction.add(R.id.mWhiteBalanceModeOptionsPlaceHolder, whiteBalanceFragment);
        transaction.addToBackStack("");
        mWhiteBalanceModeOptionsPlaceHolder.setVisibility(View.GONE);

        sceneModeFragment = new ShotToolbarSceneModeFragment();
        sceneModeFragment.setModeListener(this);
        transaction.add(R.id.mSceneModeOptionsPlaceHolder, sceneModeFragment);
        transaction.addToBackStack("");
        mSceneModeOptionsPlaceHolder.setVisibility(View.GONE);

        manualFragment = new ShotToolbarManualFragment();
        manualFragment.setListener(this);
        transaction.add(R.id.mManualModeOptionsPlaceHolder, manualFragment);
        transaction.addToBackStack("");
        mManualModeOptionsPlaceHolder.setVisibility(View.GONE);

        // The commit is asynchronous, so the child fragments are attached only after this method
        // returns.
        transaction.commit();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after super so that the views bound in onCreateView are released while the fragment
        // is torn down.
        unbinder.unbind();
    }

    /**
     * The first tap on a button that is not selectedItem records it and opens its panel after
     * delayMs. Further taps on the same button toggle that panel right away. For example, a tap on
     * AWB opens its panel after 100 ms. A second AWB tap finds the panel VISIBLE and closes it,
     * and a third tap opens it again.
     */
    @OnClick
    public void onMenuClicked(View view) {
        switch (view.getId()) {
            case R.id.mAutoWbBtn:
                selectMenuItem(ToolbarMenuItem.AWB);
                if (selectedItem == ToolbarMenuItem.AWB) {
                    showOptionPanel(ToolbarMenuItem.AWB,
                            mWhiteBalanceModeOptionsPlaceHolder.getVisibility() != View.VISIBLE);
                } else {
                    selectedItem = ToolbarMenuItem.AWB;
                    // The runnable is posted on the inherited handler, and it opens the panel even
                    // if the user taps another button during the delay.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showOptionPanel(ToolbarMenuItem.AWB, true);
                        }
                    }, delayMs);
                }
                break;
            case R.id.mSelfieTimerBtn:
                selectMenuItem(ToolbarMenuItem.SELFIE_TIMER);
                if (selectedItem == ToolbarMenuItem.SELFIE_TIMER) {
                    showOptionPanel(ToolbarMenuItem.SELFIE_TIMER,
                            mSelfieModeOptionsPlaceHolder.getVisibility() != View.VISIBLE);
                } else {
                    selectedItem = ToolbarMenuItem.SELFIE_TIMER;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showOptionPanel(ToolbarMenuItem.SELFIE_TIMER, true);
                        }
                    }, delayMs);
                }
                break;
            case R.id.mImageToolBtn:
                selectMenuItem(ToolbarMenuItem.MANUAL);
                if (selectedItem == ToolbarMenuItem.MANUAL) {
                    showOptionPanel(ToolbarMenuItem.MANUAL,
                            mManualModeOptionsPlaceHolder.getVisibility() != View.VISIBLE);
                } else {
                    selectedItem = ToolbarMenuItem.MANUAL;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showOptionPanel(ToolbarMenuItem.MANUAL, true);
                        }
                    }, delayMs);
                }
                break;
            case R.id.mSceneBtn:
                selectMenuItem(ToolbarMenuItem.SCENE);
                if (selectedItem == ToolbarMenuItem.SCENE) {
                    showOptionPanel(ToolbarMenuItem.SCENE, mSceneModeOptionsPlaceHolder.getVisibility() != View.VISIBLE);
                } else {
                    selectedItem = ToolbarMenuItem.SCENE;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showOptionPanel(ToolbarMenuItem.SCENE, true);
                        }
                    }, delayMs);
                }
                break;
            case R.id.mBackBtn:
                // The back button delegates to the activity's normal back handling.
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list order is manual, scene, white balance, selfie. placeHolders follows the same
        // order, but no code pairs the two lists by index.
        menuButtons = Lists.newArrayList(new ImageButton[]{mManualBtn, mSceneBtn, mWhiteBalanceBtn, mSelfieTimerBtn});
        placeHolders = Lists.newArrayList(new FrameLayout[]{mManualModeOptionsPlaceHolder, mSceneModeOptionsPlaceHolder, mWhiteBalanceModeOptionsPlaceHolder, mSelfieModeOptionsPlaceHolder});
    }
}
