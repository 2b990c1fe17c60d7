/*
 * Binds ShareUploadProgressFragment's four view fields from its layout and wires the cancel image
 * to onCancelDownloadClicked; the image gets no field, only a listener. unbind nulls the fields
 * and removes the listener, and it throws if called twice.
 */
package com.taltario.pi.solo.camera.share.facebook;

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

public class ShareUploadProgressFragment_ViewBinding implements Unbinder {
  private ShareUploadProgressFragment target;

  private View cancelUploadView;

  @UiThread
  public ShareUploadProgressFragment_ViewBinding(final ShareUploadProgressFragment target,
      View source) {
    this.target = target;

    View view;
    target.mUploadProgressBar = Utils.findRequiredViewAsType(source, R.id.mUploadProgressBar, "field 'mUploadProgressBar'", ProgressBar.class);
    target.mUploadMask = Utils.findRequiredViewAsType(source, R.id.mUploadMask, "field 'mUploadMask'", RelativeLayout.class);
    target.mTotalSizeTextView = Utils.findRequiredViewAsType(source, R.id.mTotalSizeTextView, "field 'mTotalSizeTextView'", TextView.class);
    target.mUploadedSizeTextView = Utils.findRequiredViewAsType(source, R.id.mUploadedSizeTextView, "field 'mUploadedSizeTextView'", TextView.class);
    // The cancel view is kept only so unbind can detach its debounced listener.
    view = Utils.findRequiredView(source, R.id.mCancelUploadImageView, "method 'onCancelDownloadClicked'");
    cancelUploadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onCancelDownloadClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ShareUploadProgressFragment target = this.target;
    // target is cleared on the first call, so a repeated unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mUploadProgressBar = null;
    target.mUploadMask = null;
    target.mTotalSizeTextView = null;
    target.mUploadedSizeTextView = null;

    cancelUploadView.setOnClickListener(null);
    cancelUploadView = null;
  }
}
