/*
 * Binds the download fragment's progress bar, mask, thumbnail and two size labels to its fields,
 * in the form ButterKnife uses for generated bindings, and routes clicks on the cancel image to
 * onCancelDownloadClicked through a debouncing listener. Each lookup fails at construction if the
 * view is missing or of the wrong type. unbind reverses this once, nulling the fields and removing
 * the click listener.
 */
package com.taltario.pi.solo.camera.browser.browse;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltario.pi.solo.camera.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class BrowseDownloadFragment_ViewBinding implements Unbinder {
  private BrowseDownloadFragment target;

  private View cancelView;

  @UiThread
  public BrowseDownloadFragment_ViewBinding(final BrowseDownloadFragment target, View source) {
    this.target = target;

    View view;
    target.mDownloadProgressBar = Utils.findRequiredViewAsType(source, R.id.mDownloadProgressBar, "field 'mDownloadProgressBar'", ProgressBar.class);
    target.mDownloadMask = Utils.findRequiredViewAsType(source, R.id.mDownloadMask, "field 'mDownloadMask'", RelativeLayout.class);
    target.mThumbnailImgView = Utils.findRequiredViewAsType(source, R.id.mThumbnailImgView, "field 'mThumbnailImgView'", CircleImageView.class);
    target.mTotalSizeTextView = Utils.findRequiredViewAsType(source, R.id.mTotalSizeTextView, "field 'mTotalSizeTextView'", TextView.class);
    target.mDownloadedSizeTextView = Utils.findRequiredViewAsType(source, R.id.mDownloadedSizeTextView, "field 'mDownloadedSizeTextView'", TextView.class);
    // The cancel image has no field of its own; it is kept only as cancelView so unbind can detach
    // its listener.
    view = Utils.findRequiredView(source, R.id.mCancelDownloadImageView, "method 'onCancelDownloadClicked'");
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onCancelDownloadClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    BrowseDownloadFragment target = this.target;
    // Calling unbind a second time throws because target was cleared the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDownloadProgressBar = null;
    target.mDownloadMask = null;
    target.mThumbnailImgView = null;
    target.mTotalSizeTextView = null;
    target.mDownloadedSizeTextView = null;

    cancelView.setOnClickListener(null);
    cancelView = null;
  }
}
