/*
 * Connects the fragment's annotated fields to views in the inflated layout and routes clicks on
 * the five action buttons to onViewClicked. The constructor looks up each id under the given root
 * view and assigns the matching field; it fails with a message naming the field when a view is
 * missing or has the wrong type. The five clickable views are also kept in fields of their own, so
 * unbind can detach their listeners. unbind clears every field on the fragment, then the
 * listeners, and may run only once per binding.
 */
package com.taltario.pi.solo.camera.browser.browse.toolbar;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

public class BrowseActionControlBarFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null value marks the binding as already released.
   */
  private BrowseActionControlBarFragment target;

  /**
   * This field and the next four hold the clickable views so that unbind can remove their click
   * listeners.
   */
  private View editCropView;

  private View downloadView;

  private View deleteView;

  private View afterShotView;

  private View littlePlanetBackgroundView;

  /**
   * Must be called on the UI thread with the root view inflated from the fragment's layout, and
   * every required id must exist under that view.
   */
  @UiThread
  public BrowseActionControlBarFragment_ViewBinding(BrowseActionControlBarFragment target,
      View source) {
    this.target = target;

    View view;
    target.mControlBar = Utils.findRequiredViewAsType(source, R.id.mControlBar, "field 'mControlBar'", LinearLayout.class);
    target.mScreenshotBtnLayout = Utils.findRequiredViewAsType(source, R.id.mLittlePlanetBackgroundBtnLayout, "field 'mScreenshotBtnLayout'", RelativeLayout.class);
    target.mEditLayout = Utils.findRequiredViewAsType(source, R.id.mRotateCropBtnLayout, "field 'mEditLayout'", RelativeLayout.class);
    // findRequiredView followed by castView lets a single lookup both fill the field and receive
    // the click listener; the description string names the field and the method for error
    // messages.
    view = Utils.findRequiredView(source, R.id.mEditCropBtn, "field 'mEditBtn' and method 'onViewClicked'");
    target.mEditBtn = Utils.castView(view, R.id.mEditCropBtn, "field 'mEditBtn'", ImageButton.class);
    editCropView = view;
    // The debouncing listener drops further clicks that arrive before the current one has been
    // handled. It passes the clicked view to onViewClicked, which dispatches on the view's id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.mDownloadBtnLayout = Utils.findRequiredViewAsType(source, R.id.mDownloadBtnLayout, "field 'mDownloadBtnLayout'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.mDownloadBtn, "field 'mDownloadBtn' and method 'onViewClicked'");
    target.mDownloadBtn = Utils.castView(view, R.id.mDownloadBtn, "field 'mDownloadBtn'", ImageButton.class);
    downloadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.mDeleteBtnLayout = Utils.findRequiredViewAsType(source, R.id.mDeleteBtnLayout, "field 'mDeleteBtnLayout'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.mDeleteBtn, "field 'mDeleteBtn' and method 'onViewClicked'");
    target.mDeleteBtn = Utils.castView(view, R.id.mDeleteBtn, "field 'mDeleteBtn'", ImageButton.class);
    deleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.mAfterShotLayout = Utils.findRequiredViewAsType(source, R.id.mAfterShotLayout, "field 'mAfterShotLayout'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.mAftershot, "field 'mAfterShot' and method 'onViewClicked'");
    target.mAfterShot = Utils.castView(view, R.id.mAftershot, "field 'mAfterShot'", ImageButton.class);
    afterShotView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // The theme strip buttons get no listener here; the fragment attaches ToolbarClickListener to
    // them in onViewCreated.
    target.mARGraphContainer = Utils.findRequiredViewAsType(source, R.id.mARGraphContainer, "field 'mARGraphContainer'", LinearLayout.class);
    target.mImportBtn = Utils.findRequiredViewAsType(source, R.id.mImportBtn, "field 'mImportBtn'", ImageButton.class);
    target.mImageBtn = Utils.findRequiredViewAsType(source, R.id.mImageBtn, "field 'mImageBtn'", ImageButton.class);
    target.mMirrorBtn = Utils.findRequiredViewAsType(source, R.id.mMirrorBtn, "field 'mMirrorBtn'", ImageButton.class);
    target.mAlphaBlackBtn = Utils.findRequiredViewAsType(source, R.id.mAlphaBlackBtn, "field 'mAlphaBlackBtn'", ImageButton.class);
    target.mLittlePlanetBackgroundLayout = Utils.findRequiredViewAsType(source, R.id.mLittlePlanetBackgroundLayout, "field 'mLittlePlanetBackgroundLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.mLittlePlanetBackgroundBtn, "field 'mLittlePlanetBackgroundBtn' and method 'onViewClicked'");
    target.mLittlePlanetBackgroundBtn = Utils.castView(view, R.id.mLittlePlanetBackgroundBtn, "field 'mLittlePlanetBackgroundBtn'", ImageButton.class);
    littlePlanetBackgroundView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    BrowseActionControlBarFragment target = this.target;
    // Clearing the target first means a second call to unbind throws IllegalStateException instead
    // of clearing everything again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Setting the fragment's view fields to null lets the destroyed view hierarchy be collected
    // while the fragment itself lives on.
    target.mControlBar = null;
    target.mScreenshotBtnLayout = null;
    target.mEditLayout = null;
    target.mEditBtn = null;
    target.mDownloadBtnLayout = null;
    target.mDownloadBtn = null;
    target.mDeleteBtnLayout = null;
    target.mDeleteBtn = null;
    target.mAfterShotLayout = null;
    target.mAfterShot = null;
    target.mARGraphContainer = null;
    target.mImportBtn = null;
    target.mImageBtn = null;
    target.mMirrorBtn = null;
    target.mAlphaBlackBtn = null;
    target.mLittlePlanetBackgroundLayout = null;
    target.mLittlePlanetBackgroundBtn = null;

    // The anonymous click listeners capture the fragment, so they are removed so that the released
    // views no longer hold a reference to it.
    editCropView.setOnClickListener(null);
    editCropView = null;
    downloadView.setOnClickListener(null);
    downloadView = null;
    deleteView.setOnClickListener(null);
    deleteView = null;
    afterShotView.setOnClickListener(null);
    afterShotView = null;
    littlePlanetBackgroundView.setOnClickListener(null);
    littlePlanetBackgroundView = null;
  }
}
