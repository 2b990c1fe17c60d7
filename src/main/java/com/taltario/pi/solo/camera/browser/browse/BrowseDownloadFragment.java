/*
 * Shows a download in progress inside a parent fragment: a round thumbnail, downloaded and total
 * sizes in human units, a percent progress bar, and a cancel control. The parent must implement
 * BrowseDownloadListener; it is attached during onCreateView, and the cancel click is routed back
 * to it. A full-screen mask consumes touches so the screen below cannot be used while the fragment
 * is shown. Callers push state in with showThumbnail and then repeated updateProgress calls.
 */
package com.taltario.pi.solo.camera.browser.browse;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.base.Preconditions;
import com.taltario.pi.solo.camera.GlideApp;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

public class BrowseDownloadFragment extends BaseFragment {

  public static final String TAG = BrowseDownloadFragment.class.getName();

  @BindView(R.id.mDownloadProgressBar)
  ProgressBar mDownloadProgressBar;

  @BindView(R.id.mDownloadMask)
  RelativeLayout mDownloadMask;

  @BindView(R.id.mThumbnailImgView)
  CircleImageView mThumbnailImgView;

  @BindView(R.id.mTotalSizeTextView)
  TextView mTotalSizeTextView;

  @BindView(R.id.mDownloadedSizeTextView)
  TextView mDownloadedSizeTextView;

  private Unbinder unbinder;

  private BrowseDownloadListener listener;

  /**
   * Glide target width and height in pixels for the thumbnail.
   */
  private final int thumbnailSize = 270;

  private String formatSize(long size) {
    String formattedSize;
    if (size < 1024) {
      formattedSize = size + " B";
    } else {
      // unit index: every 10 bits of the value is one step (K, M, G, ...)
      int u = (63 - Long.numberOfLeadingZeros(size)) / 10;
      // For 1536 bytes the highest set bit is 10, so u = 1, l = 1024 and the text is 1.5 KB;
      // negative sizes fall into the B branch.
      long l = 1L << (u * 10);
      formattedSize = String.format(
          "%.1f %sB", (double) size / l,
          " KMGTPE".charAt(u)
      );
    }
    return formattedSize;
  }

  private void attachListener(Fragment parentFragment) {
    try {
      // With no parent fragment the null cast succeeds and listener stays null, so a later cancel
      // click throws NullPointerException from checkNotNull.
      listener = (BrowseDownloadListener) parentFragment;
    } catch (ClassCastException e) {
      throw new ClassCastException(parentFragment.toString() +
          " must implement BrowseDownloadListener!");
    }
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The mask swallows all touches while downloading
    mDownloadMask.setOnTouchListener((v, event) -> true);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // Inflate layout for the fragment
    View rootView = inflater.inflate(R.layout.browse_download_frag, container, false);
    unbinder = ButterKnife.bind(this, rootView);
    attachListener(getParentFragment());
    return rootView;
  }

  @OnClick
  void onCancelDownloadClicked() {
    Preconditions.checkNotNull(listener).cancelDownload();
  }

  /**
   * Write the download progress to download fragment.
   *
   * @param downloadedSize amount of downloaded bytes so far
   * @param totalSize      total size of the download file
   */
  public void updateProgress(long downloadedSize, long totalSize) {
    mDownloadedSizeTextView.setText(formatSize(downloadedSize));
    mTotalSizeTextView.setText(formatSize(totalSize));
    // Percent is computed in float: 512 of 2048 bytes gives 0.25 * 100 = 25.
    mDownloadProgressBar.setProgress((int) (downloadedSize / (float) totalSize * 100));
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Clears the view fields; calling updateProgress or showThumbnail after this throws on the
    // nulled views.
    unbinder.unbind();
  }

  public void showThumbnail(File file) {
    RequestOptions options = new RequestOptions()
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .override(thumbnailSize, thumbnailSize)
        .dontAnimate()
        .dontTransform();

    // Disk caching is off and no transform or animation is applied, so the file is loaded fresh
    // each time at the fixed size.
    GlideApp.with(context)
        .load(Preconditions.checkNotNull(file))
        .apply(options)
        .into(mThumbnailImgView);
    // Sizes are reset to placeholders until the first updateProgress call.
    mTotalSizeTextView.setText("--");
    mDownloadedSizeTextView.setText("--");

  }

  public interface BrowseDownloadListener {
    /**
     * Invoked when user clicked the cancel download button.
     */
    void cancelDownload();
  }
}
