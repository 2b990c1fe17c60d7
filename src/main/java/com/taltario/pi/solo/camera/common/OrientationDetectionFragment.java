/*
 * Tracks device rotation while the fragment is resumed and turns each change into a pair of
 * Orientation angles passed to the subclass hook onOrientationChanged. It can also animate the
 * indicator container. The listener is created in onCreate, enabled in onResume and disabled in
 * onPause and onDestroy. currentOrientation holds the last index from 0 to 3, which maps to 0, 90,
 * 180 or 270 degrees, with -90 used in place of 270 so a step between 0 and 270 turns 90 degrees.
 * Recording mode pins reporting to index 3, and animateRotation, set through the loading calls,
 * decides whether views rotate.
 */
package com.taltario.pi.solo.camera.common;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.taltario.pi.solo.camera.util.DeviceOrientationListener;

public abstract class OrientationDetectionFragment extends BaseFragment {

    /**
     * Each constant carries its angle in degrees; ORIENTATION_90_NEGATIVE is the -90 form of 270,
     * used for steps next to 0.
     */
    public enum Orientation {

        ORIENTATION_0(0),
        ORIENTATION_90(90),
        ORIENTATION_180(180),
        ORIENTATION_270(270),
        ORIENTATION_90_NEGATIVE(-90);

        private float degrees;
        Orientation(float degrees) {
            this.degrees = degrees;
        }

        public float getDegrees() {
            return degrees;
        }
    }

    private static final String TAG = OrientationDetectionFragment.class.getName();
    private final int angleThreshold = 15;
    private DeviceOrientationListener orientationSensor;
    /**
     * Last reported orientation index, 0 to 3, starting at 0; the listener compares each new index
     * against it.
     */
    private int currentOrientation = 0;

    private boolean orientationLocked = false;
    private boolean animateRotation = false;

    /**
     * Both angles are negated, so views turn opposite to the device. For example, from 0 to 90
     * animates 0 to -90 about each view's centre over 500 ms, and fillAfter holds the final angle.
     */
    protected void rotateViews(float from, float to, View...views) {

        float startAngle = -from;
        float endAngle = -to;
        for (View view: views) {

            // Any running animation is cleared first so the new one starts from startAngle; views
            // that are not visible only get the clear.
            view.clearAnimation();
            if (view.getVisibility() == View.VISIBLE) {
                RotateAnimation rotateAnimation = new RotateAnimation(startAngle, endAngle,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);

                rotateAnimation.setInterpolator(context, android.R.anim.decelerate_interpolator);
                rotateAnimation.setDuration(500);
                rotateAnimation.setFillAfter(true);
                rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                view.startAnimation(rotateAnimation);
            }
        }

    }

    protected abstract void onOrientationChanged(int deviceOrientation,
                                                 Orientation originDegrees,
                                                 Orientation targetDegrees);

    /**
     * Stores the flag before showing the title through the base class; later orientation changes
     * read it to decide on animation.
     */
    protected void setTitleAnimated(@NonNull String title, boolean animateRotation) {
        this.animateRotation = animateRotation;
        super.showLoading(title);
    }

    @Override
    protected void showLoading(@NonNull String title) {
        setTitleAnimated(title, false);
    }

    /**
     * Locking drives the listener with index 3 and pins the state there. Unlocking acts only in
     * portrait configuration, reporting a step from -90 to 0 and resetting the index to 0.
     */
    public void setRecordingMode(boolean orientationLocked) {
        if (orientationLocked) {
            this.orientationLocked = true;
            // Because orientationLocked is already true, the listener reports index 3 with 0 to
            // -90 unless the current index is already 3.
            orientationSensor.onDeviceOrientationChanged(3);
            currentOrientation = 3;
        } else {
            this.orientationLocked = false;
            if (getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT) {
                onOrientationChanged(0,
                        Orientation.ORIENTATION_90_NEGATIVE,
                        Orientation.ORIENTATION_0);
                currentOrientation = 0;
                if (animateRotation)
                    rotateViews(Orientation.ORIENTATION_90_NEGATIVE.getDegrees(),
                            Orientation.ORIENTATION_0.getDegrees(), getIndicatorContainer());
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        orientationSensor = new DeviceOrientationListener(getActivity()) {
            @Override
            public void onScreenOrientationChanged(int newScreenOrientation) { }

            @Override
            public void onDeviceOrientationChanged(int newDeviceOrientation) {

                int targetOrientation = newDeviceOrientation;
                // A repeated report of the same index does nothing.
                if (OrientationDetectionFragment.this.currentOrientation != targetOrientation) {
                    Orientation originDegrees = null;
                    Orientation targetDegrees = null;

                    // An index outside 0 to 3 matches no case and leaves its angle null.
                    switch(OrientationDetectionFragment.this.currentOrientation) {
                        case 0:
                            originDegrees = Orientation.ORIENTATION_0;
                            break;
                        case 1:
                            originDegrees = Orientation.ORIENTATION_90;
                            break;
                        case 2:
                            originDegrees = Orientation.ORIENTATION_180;
                            break;
                        case 3:
                            originDegrees = Orientation.ORIENTATION_270;
                            break;
                    }

                    switch(targetOrientation) {
                        case 0:
                            targetDegrees = Orientation.ORIENTATION_0;
                            break;
                        case 1:
                            targetDegrees = Orientation.ORIENTATION_90;
                            break;
                        case 2:
                            targetDegrees = Orientation.ORIENTATION_180;
                            break;
                        case 3:
                            targetDegrees = Orientation.ORIENTATION_270;
                            break;
                    }

                    // Example: moving from 0 to 3 reports 0 to -90, so the rotation spans 90
                    // degrees rather than 270; moving from 3 to 0 reports -90 to 0.
                    if (originDegrees == Orientation.ORIENTATION_0
                            && targetDegrees == Orientation.ORIENTATION_270){
                        targetDegrees = Orientation.ORIENTATION_90_NEGATIVE;
                    }
                    if (originDegrees == Orientation.ORIENTATION_270
                            && targetDegrees == Orientation.ORIENTATION_0) {
                        originDegrees = Orientation.ORIENTATION_90_NEGATIVE;
                    }

                    // While locked, every change is reported as 0 to -90 at index 3, only once;
                    // later events return here before any animation.
                    if (orientationLocked) {
                        originDegrees = Orientation.ORIENTATION_0;
                        targetDegrees = Orientation.ORIENTATION_90_NEGATIVE;
                        if (OrientationDetectionFragment.this.currentOrientation != 3) {
                            OrientationDetectionFragment.this.onOrientationChanged(3, originDegrees, targetDegrees);
                            currentOrientation = 3;
                        } else {
                            return;
                        }
                    } else {
                        OrientationDetectionFragment.this.onOrientationChanged(targetOrientation, originDegrees, targetDegrees);
                        currentOrientation = targetOrientation;
                    }

                    // The animation uses the same angle pair just given to the subclass.
                    if (animateRotation)
                        OrientationDetectionFragment.this.rotateViews(originDegrees.getDegrees(), targetDegrees.getDegrees(),
                                OrientationDetectionFragment.this.getIndicatorContainer());
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The sensor is enabled on every resume and disabled on every pause; it is disabled here
        // as well.
        orientationSensor.disable();
    }

    @Override
    public void onResume() {
        super.onResume();
        orientationSensor.enable();
    }

    @Override
    public void onPause() {
        super.onPause();
        orientationSensor.disable();
    }

    @Override
    protected void showDefaultLoading() {
        // Default loading turns off rotation animation until a title is set with animation
        // requested again.
        animateRotation = false;
        super.showDefaultLoading();
    }
}
