/*
 * Shows an overlay menu with a gyro switch and a level calibration switch, and reports changes to
 * the parent fragment through ToolbarMenuListener. The parent sets each switch with setGyroState
 * or setLevelCalibrationState, passing whether the switch may be used and whether it is checked.
 * The change that follows is reported with programmatic set to true, so the parent's own updates
 * are marked apart from user taps. A disabled switch snaps back to unchecked and reports a click
 * instead. A touch on the container hides the menu and tells the parent it was dismissed.
 */
package com.taltario.pi.solo.camera.browser.browse.toolbar;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.common.base.Preconditions;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseFragment;

public class BrowseToolbarMenuFragment extends BaseFragment {
    private Unbinder unbinder;
    @BindView(R.id.mGyroSwitch) Switch mGyroSwitch;
    @BindView(R.id.mLevelCalibrationSwitch) Switch mLevelCalibrationSwitch;
    @BindView(R.id.mMenuContainer) RelativeLayout mMenuContainer;
    @BindView(R.id.mLevelCalibrationLayout) LinearLayout mLevelCalibrationLayout;
    private ToolbarMenuListener listener;
    /**
     * The enabled flags decide whether a switch may turn on. Each programmatic flag is set before
     * a setChecked from the parent and cleared at the end of the change callback.
     */
    private boolean gyroEnabled, gyroProgrammatic, levelCalibrationEnabled, levelCalibrationProgrammatic;

    private void attachListener(Fragment parent) {
        try {
            this.listener = (ToolbarMenuListener) parent;
        } catch (ClassCastException e) {
            throw new ClassCastException(parent.toString() + " must implement BrowseToolbarMenuListener!");
        }
    }

    public interface ToolbarMenuListener {
        void onGyroClicked();

        void onGyroChanged(boolean on, boolean programmatic);

        void onLevelCalibrationClicked();

        void onLevelCalibrationChanged(boolean on, boolean programmatic);

        void onMenuDismissed();
    }

    /**
     * setChecked fires onGyroValueChanged only when the checked state actually changes.
     */
    public void setGyroState(boolean enabled, boolean checked) {
        this.gyroEnabled = enabled;
        gyroProgrammatic = true;
        mGyroSwitch.setChecked(checked);
    }

    public void setLevelCalibrationVisible(boolean visible){
        if(visible)
            mLevelCalibrationLayout.setVisibility(View.VISIBLE);
        else
            mLevelCalibrationLayout.setVisibility(View.GONE);
    }

    public void setLevelCalibrationState(boolean enabled, boolean checked){
        this.levelCalibrationEnabled = enabled;
        levelCalibrationProgrammatic = true;
        mLevelCalibrationSwitch.setChecked(checked);
    }

    public void setMenuHidden(boolean hidden){
        if(hidden)
            mMenuContainer.setVisibility(View.GONE);
        else
            mMenuContainer.setVisibility(View.VISIBLE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.browse_toolbar_menu_frag, container, false);
        unbinder = ButterKnife.bind(this, view);
        attachListener(getParentFragment());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * When enabled, the new state is forwarded with the programmatic flag; setChecked(on) matches
     * the current state, so it triggers no second callback. When disabled, turning on is undone:
     * setChecked(false) re-enters this method with false, which changes nothing more, and the
     * listener is not told.
     */
    @OnCheckedChanged
    void onGyroValueChanged(boolean on) {
        if (gyroEnabled) {
            mGyroSwitch.setChecked(on);
            Preconditions.checkNotNull(listener).onGyroChanged(on, gyroProgrammatic);
        } else
            mGyroSwitch.setChecked(false);
        gyroProgrammatic = false;
    }

    /**
     * Runs on taps, separately from the checked-change callbacks. Only a tap on a disabled switch
     * is reported; taps on enabled switches reach the parent through the change callbacks.
     */
    @OnClick
    void onItemClicked(View view) {
        switch (view.getId()) {
            case R.id.mGyroSwitch:
                if (!gyroEnabled)
                    Preconditions.checkNotNull(listener).onGyroClicked();
                return;
            case R.id.mLevelCalibrationSwitch:
                if(!levelCalibrationEnabled)
                    Preconditions.checkNotNull(listener).onLevelCalibrationClicked();
                return;
            default:
                return;
        }
    }

    /**
     * Same rules as onGyroValueChanged, applied to the level calibration switch and its flags.
     */
    @OnCheckedChanged
    void onLevelCalibrationValueChanged(boolean on) {
        if (levelCalibrationEnabled) {
            mLevelCalibrationSwitch.setChecked(on);
            Preconditions.checkNotNull(listener).onLevelCalibrationChanged(on, levelCalibrationProgrammatic);
        } else
            mLevelCalibrationSwitch.setChecked(false);
        levelCalibrationProgrammatic = false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A touch that reaches the container hides the menu and reports the dismissal. Returning
        // true consumes the event so it goes no further.
        mMenuContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mMenuContainer.setVisibility(View.GONE);
                Preconditions.checkNotNull(listener).onMenuDismissed();

                return true;
            }
        });
    }
}
