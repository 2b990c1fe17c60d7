/*
 * Binds the browse screen's layout views to fields of a BrowseFragment and routes their clicks to
 * its methods. The constructor looks up each view by ID in the given source view, casts it to the
 * field's type and stores it on the fragment. For clickable views it also attaches a listener that
 * calls back into the fragment, and it keeps that view in a private field. unbind() undoes both
 * steps: it nulls the fragment's bound fields, detaches the stored listeners and drops the
 * fragment reference, so it can run only once per binding.
 */
package com.taltario.pi.solo.camera.browser.browse;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class BrowseFragment_ViewBinding implements Unbinder {
    /**
     * Fragment that receives the views and click callbacks; unbind() sets it to null, and a null
     * value marks the binding as cleared.
     */
    private BrowseFragment target;

    /**
     * Views that carry click listeners are kept here because the fragment has no field for some of
     * them (the tutorial confirm button) and unbind() must reach each one to detach its listener.
     */
    private View previousBtnView;

    private View nextBtnView;

    private View projectionBallView;

    private View projectionLittlePlanetView;

    private View projectionWideAngleView;

    private View projectionUltraWideAngleView;

    private View tutorialConfirmButtonView;

    /**
     * Must run on the UI thread with an inflated source view. If any listed ID is missing, or a
     * view has the wrong type, the lookup throws and names the field or method in its message, so
     * a layout change cannot go unnoticed.
     */
    @UiThread
    public BrowseFragment_ViewBinding(final BrowseFragment target, View source) {
        this.target = target;

        View view;
        // Binds view fields one at a time in this order; a failure part way leaves the earlier
        // fields set on the fragment.
        target.mBrowseToolbar = Utils.findRequiredViewAsType(source, R.id.mBrowseToolbar, "field 'mBrowseToolbar'", Toolbar.class);
        target.mAfterShotRecordingDurationLayout = Utils.findRequiredViewAsType(source, R.id.mAfterShotRecordingDurationLayout, "field 'mAfterShotRecordingDurationLayout'", LinearLayout.class);
        target.mScreenshotFlashLayout = Utils.findRequiredViewAsType(source, R.id.mScreenshotFlashLayout, "field 'mScreenshotFlashLayout'", RelativeLayout.class);
        // The field name and the layout ID differ here (mFileNavigateView vs mImageNavigateView);
        // a layout rename must update the ID, not the field.
        target.mFileNavigateView = Utils.findRequiredViewAsType(source, R.id.mImageNavigateView, "field 'mFileNavigateView'", RelativeLayout.class);
        // Uses findRequiredView plus castView instead of the typed lookup, because the untyped
        // view is needed to attach the listener and to keep for unbind().
        view = Utils.findRequiredView(source, R.id.mPreviousBtn, "field 'mPreviousBtn' and method 'goPreviousPage'");
        target.mPreviousBtn = Utils.castView(view, R.id.mPreviousBtn, "field 'mPreviousBtn'", ImageButton.class);
        previousBtnView = view;
        // The debouncing listener is meant to drop rapid repeat taps, so a double tap does not
        // move two pages.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.goPreviousPage();
            }
        });
        view = Utils.findRequiredView(source, R.id.mNextBtn, "field 'mNextBtn' and method 'goNextPage'");
        target.mNextBtn = Utils.castView(view, R.id.mNextBtn, "field 'mNextBtn'", ImageButton.class);
        nextBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.goNextPage();
            }
        });
        target.mControllerView = Utils.findRequiredViewAsType(source, R.id.mBottomControllerView, "field 'mControllerView'", RelativeLayout.class);
        target.mSnackBarLayout = Utils.findRequiredViewAsType(source, R.id.mSnackBarLayout, "field 'mSnackBarLayout'", CoordinatorLayout.class);
        target.mTutorialLayout = Utils.findRequiredViewAsType(source, R.id.mTutorialLayout, "field 'mTutorialLayout'", RelativeLayout.class);
        target.mDownloadFragmentPlaceHolder = Utils.findRequiredViewAsType(source, R.id.mDownloadFragmentPlaceHolder, "field 'mDownloadFragmentPlaceHolder'", FrameLayout.class);
        target.mVideoTutorialFragmentPlaceHolder = Utils.findRequiredViewAsType(source, R.id.mVideoTutorialFragmentPlaceHolder, "field 'mVideoTutorialFragmentPlaceHolder'", FrameLayout.class);
        // Another field whose name differs from its layout ID
        // (mBrowseActionControlBarPlaceHolder).
        target.mActionControlBarPlaceHolder = Utils.findRequiredViewAsType(source, R.id.mBrowseActionControlBarPlaceHolder, "field 'mActionControlBarPlaceHolder'", FrameLayout.class);
        target.mBrowseAftershotControlBarPlaceHolder = Utils.findRequiredViewAsType(source, R.id.mBrowseAftershotControlBarPlaceHolder, "field 'mBrowseAftershotControlBarPlaceHolder'", FrameLayout.class);
        target.mAftershotRecordingDot = Utils.findRequiredViewAsType(source, R.id.mAftershotRecordingDot, "field 'mAftershotRecordingDot'", ImageView.class);
        target.mAftershotDurationCounter = Utils.findRequiredViewAsType(source, R.id.mAftershotDurationCounter, "field 'mAftershotDurationCounter'", TextView.class);
        target.mProjectionOptionContainer = Utils.findRequiredViewAsType(source, R.id.mProjectionOptionContainer, "field 'mProjectionOptionContainer'", LinearLayout.class);
        // The four projection buttons share one handler; each passes the clicked view, so
        // changeProjection must tell them apart by the view itself, for example by its ID.
        view = Utils.findRequiredView(source, R.id.mProjectionBall, "field 'mProjectionBall' and method 'changeProjection'");
        target.mProjectionBall = Utils.castView(view, R.id.mProjectionBall, "field 'mProjectionBall'", ImageButton.class);
        projectionBallView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.changeProjection(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.mProjectionLittlePlanet, "field 'mProjectionLittlePlanet' and method 'changeProjection'");
        target.mProjectionLittlePlanet = Utils.castView(view, R.id.mProjectionLittlePlanet, "field 'mProjectionLittlePlanet'", ImageButton.class);
        projectionLittlePlanetView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.changeProjection(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.mProjectionWideAngle, "field 'mProjectionWideAngle' and method 'changeProjection'");
        target.mProjectionWideAngle = Utils.castView(view, R.id.mProjectionWideAngle, "field 'mProjectionWideAngle'", ImageButton.class);
        projectionWideAngleView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.changeProjection(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.mProjectionUltraWideAngle, "field 'mProjectionUltraWideAngle' and method 'changeProjection'");
        target.mProjectionUltraWideAngle = Utils.castView(view, R.id.mProjectionUltraWideAngle, "field 'mProjectionUltraWideAngle'", ImageButton.class);
        projectionUltraWideAngleView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.changeProjection(v);
            }
        });
        target.mSwitcherLayout = Utils.findRequiredViewAsType(source, R.id.mSwitcherLayout, "field 'mSwitcherLayout'", RelativeLayout.class);
        target.mSpacingView = Utils.findRequiredView(source, R.id.mSpacingView, "field 'mSpacingView'");
        // The confirm button is looked up only for its click handler; it has no field on the
        // fragment.
        view = Utils.findRequiredView(source, R.id.mBrowseTutorialConfirmButton, "method 'tutorialConfirmButtonClicked'");
        tutorialConfirmButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.tutorialConfirmButtonClicked();
            }
        });
    }

    /**
     * Subclasses that override this must call super, or the fragment keeps its views and
     * listeners.
     */
    @CallSuper
    @Override
    public void unbind() {
        BrowseFragment target = this.target;
        // A second call, or a call after a failed constructor left no target, throws here instead
        // of clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields so that the binding counts as released even if a later step
        // throws.
        this.target = null;

        target.mBrowseToolbar = null;
        target.mAfterShotRecordingDurationLayout = null;
        target.mScreenshotFlashLayout = null;
        target.mFileNavigateView = null;
        target.mPreviousBtn = null;
        target.mNextBtn = null;
        target.mControllerView = null;
        target.mSnackBarLayout = null;
        target.mTutorialLayout = null;
        target.mDownloadFragmentPlaceHolder = null;
        target.mVideoTutorialFragmentPlaceHolder = null;
        target.mActionControlBarPlaceHolder = null;
        target.mBrowseAftershotControlBarPlaceHolder = null;
        target.mAftershotRecordingDot = null;
        target.mAftershotDurationCounter = null;
        target.mProjectionOptionContainer = null;
        target.mProjectionBall = null;
        target.mProjectionLittlePlanet = null;
        target.mProjectionWideAngle = null;
        target.mProjectionUltraWideAngle = null;
        target.mSwitcherLayout = null;
        target.mSpacingView = null;

        // Removing listeners keeps the views from holding the fragment through the anonymous
        // listener classes after unbinding; the fields are then nulled so this binding drops the
        // views too.
        previousBtnView.setOnClickListener(null);
        previousBtnView = null;
        nextBtnView.setOnClickListener(null);
        nextBtnView = null;
        projectionBallView.setOnClickListener(null);
        projectionBallView = null;
        projectionLittlePlanetView.setOnClickListener(null);
        projectionLittlePlanetView = null;
        projectionWideAngleView.setOnClickListener(null);
        projectionWideAngleView = null;
        projectionUltraWideAngleView.setOnClickListener(null);
        projectionUltraWideAngleView = null;
        tutorialConfirmButtonView.setOnClickListener(null);
        tutorialConfirmButtonView = null;
    }
}
