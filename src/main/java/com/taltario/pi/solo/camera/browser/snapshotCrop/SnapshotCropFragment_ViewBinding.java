/*
 * Wires a SnapshotCropFragment to its inflated layout: the constructor looks up each required view
 * by ID, stores it in the fragment's fields, and routes clicks on seven aspect-ratio toggle
 * buttons to a single handler. unbind undoes this by clearing those fields and detaching the
 * listeners, and it may run only once per binding; a second call throws.
 */
package com.taltario.pi.solo.camera.browser.snapshotCrop;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;
import com.theartofdev.edmodo.cropper.CropImageView;

public class SnapshotCropFragment_ViewBinding implements Unbinder {
    /**
     * The fragment being bound; unbind sets it to null, which also marks the binding as cleared.
     */
    private SnapshotCropFragment target;

    /**
     * The seven ratio buttons are kept here as plain Views only so that unbind can remove their
     * click listeners after the fragment's fields are nulled.
     */
    private View defaultRatioView;
    private View freeRatioView;
    private View squareRatioView;
    private View threeToTwoView;
    private View sixteenToNineView;
    private View twoToThreeView;
    private View nineToSixteenView;

    @UiThread
    public SnapshotCropFragment_ViewBinding(final SnapshotCropFragment target, View source) {
        this.target = target;

        // Reused for each clickable button, this holds the raw view that receives both the typed
        // field assignment and the click listener.
        View view;
        // findRequiredViewAsType fails at once if the ID is absent from the layout or the view has
        // another type, so a layout change that drops or retypes these views shows up here at bind
        // time.
        target.mScrollViewToolBar = Utils.findRequiredViewAsType(source, R.id.mScrollViewToolBar, "field 'mScrollViewToolBar'", HorizontalScrollView.class);
        target.mSnapshotCropView = Utils.findRequiredViewAsType(source, R.id.mSnapshotCropView, "field 'mSnapshotCropView'", CropImageView.class);
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.mToolbar, "field 'mToolbar'", Toolbar.class);
        // The description string is used only in the error message for a missing view, and it
        // names both the field and the handler method that depend on it.
        view = Utils.findRequiredView(source, R.id.mDefaultRatioBtn, "field 'mDefaultRatioBtn' and method 'onCropToolOptionChange'");
        target.mDefaultRatioBtn = Utils.castView(view, R.id.mDefaultRatioBtn, "field 'mDefaultRatioBtn'", ToggleButton.class);
        defaultRatioView = view;
        // Every ratio button calls the same onCropToolOptionChange with the clicked view, so the
        // fragment must tell the buttons apart from that argument; the debouncing listener
        // suppresses rapid repeated clicks.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCropToolOptionChange(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.mFreeRatioBtn, "field 'mFreeRatioBtn' and method 'onCropToolOptionChange'");
        target.mFreeRatioBtn = Utils.castView(view, R.id.mFreeRatioBtn, "field 'mFreeRatioBtn'", ToggleButton.class);
        freeRatioView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCropToolOptionChange(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.mSquareRatioBtn, "field 'mSquareRatioBtn' and method 'onCropToolOptionChange'");
        target.mSquareRatioBtn = Utils.castView(view, R.id.mSquareRatioBtn, "field 'mSquareRatioBtn'", ToggleButton.class);
        squareRatioView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCropToolOptionChange(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.mThreeToTwoBtn, "field 'mThreeToTwoBtn' and method 'onCropToolOptionChange'");
        target.mThreeToTwoBtn = Utils.castView(view, R.id.mThreeToTwoBtn, "field 'mThreeToTwoBtn'", ToggleButton.class);
        threeToTwoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCropToolOptionChange(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.mSixteenToNineBtn, "field 'mSixteenToNineBtn' and method 'onCropToolOptionChange'");
        target.mSixteenToNineBtn = Utils.castView(view, R.id.mSixteenToNineBtn, "field 'mSixteenToNineBtn'", ToggleButton.class);
        sixteenToNineView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCropToolOptionChange(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.mTwoToThreeBtn, "field 'mTwoToThreeBtn' and method 'onCropToolOptionChange'");
        target.mTwoToThreeBtn = Utils.castView(view, R.id.mTwoToThreeBtn, "field 'mTwoToThreeBtn'", ToggleButton.class);
        twoToThreeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCropToolOptionChange(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.mNineToSixteenBtn, "field 'mNineToSixteenBtn' and method 'onCropToolOptionChange'");
        target.mNineToSixteenBtn = Utils.castView(view, R.id.mNineToSixteenBtn, "field 'mNineToSixteenBtn'", ToggleButton.class);
        nineToSixteenView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCropToolOptionChange(v);
            }
        });
        // The default frame is bound without a listener, so only the fragment itself reads or
        // changes it.
        target.mDefaultFrame = Utils.findRequiredView(source, R.id.mDefaultFrame, "field 'mDefaultFrame'");
    }

    @Override
    @CallSuper
    public void unbind() {
        SnapshotCropFragment target = this.target;
        // A null target means unbind has already run, so a second call is a state error rather
        // than a no-op.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Nulling the stored target first is what lets the check above reject a second unbind.
        this.target = null;

        // Dropping the fragment's references lets the old view hierarchy be collected even while
        // the fragment instance is still referenced.
        target.mScrollViewToolBar = null;
        target.mSnapshotCropView = null;
        target.mToolbar = null;
        target.mDefaultRatioBtn = null;
        target.mFreeRatioBtn = null;
        target.mSquareRatioBtn = null;
        target.mThreeToTwoBtn = null;
        target.mSixteenToNineBtn = null;
        target.mTwoToThreeBtn = null;
        target.mNineToSixteenBtn = null;
        target.mDefaultFrame = null;

        // Each listener is removed before its reference is dropped because the listener captures
        // the fragment and would otherwise keep it reachable from the views.
        defaultRatioView.setOnClickListener(null);
        defaultRatioView = null;
        freeRatioView.setOnClickListener(null);
        freeRatioView = null;
        squareRatioView.setOnClickListener(null);
        squareRatioView = null;
        threeToTwoView.setOnClickListener(null);
        threeToTwoView = null;
        sixteenToNineView.setOnClickListener(null);
        sixteenToNineView = null;
        twoToThreeView.setOnClickListener(null);
        twoToThreeView = null;
        nineToSixteenView.setOnClickListener(null);
        nineToSixteenView = null;
    }
}
