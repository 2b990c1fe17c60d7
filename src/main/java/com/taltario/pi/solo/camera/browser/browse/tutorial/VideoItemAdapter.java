/*
 * Binds each YoutubeVideo in the list to a row of browse_tutorial_item_layout, loading the video's
 * medium thumbnail with Glide and setting its description text.
 */
package com.taltario.pi.solo.camera.browser.browse.tutorial;

import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.common.base.Strings;
import com.taltario.pi.solo.camera.GlideApp;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.model.youtube.YoutubeVideo;

import java.util.List;

public class VideoItemAdapter extends BaseQuickAdapter {

  /**
   * Shared by every row: the thumbnail is cropped to fill the ImageView, with no load animation.
   */
  private RequestOptions glideOptions = new RequestOptions().centerCrop().dontAnimate();

  public VideoItemAdapter(@Nullable List data) {
    super(R.layout.browse_tutorial_item_layout, data);
  }

  protected void bindVideoItem(BaseViewHolder viewHolder, YoutubeVideo item) {
    assert item != null;
    // A null or empty URL skips the load entirely and leaves the ImageView as it is.
    if (!Strings.isNullOrEmpty(item.snippet.thumbnails.mediumThumbnail.url)) {
      GlideApp.with(mContext).load(item.snippet.thumbnails.mediumThumbnail.url).apply(this.glideOptions).into((ImageView) viewHolder.getView(R.id.mThumbnail));
    }
    viewHolder.setText(R.id.mDescription, item.snippet.details.description);
  }

  @Override
  protected void convert(BaseViewHolder helper, Object item) {
    // Every item must be a YoutubeVideo; any other type throws ClassCastException here.
    bindVideoItem(helper, (YoutubeVideo) item);
  }
}
