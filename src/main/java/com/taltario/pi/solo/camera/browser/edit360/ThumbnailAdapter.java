/*
 * Supplies a RecyclerView with one item per bitmap in a list the caller owns. onCreateViewHolder
 * inflates the item layout and caches its ImageView in a holder, and onBindViewHolder fills that
 * view from the list entry at the bound position.
 */
package com.taltario.pi.solo.camera.browser.edit360;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.taltario.pi.solo.camera.R;

import java.util.ArrayList;

public class ThumbnailAdapter
    extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailViewHolder>
{
  private ArrayList<Bitmap> bitmaps;

  /**
   * The list is kept by reference, not copied, so the item count and the bound images follow
   * whatever the caller's list holds at bind time.
   */
  public ThumbnailAdapter(ArrayList<Bitmap> imgList)
  {
    bitmaps = imgList;
  }

  @Override
  public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    //inflate your layout and pass it to view holder
    View v = LayoutInflater
        .from(parent.getContext())
        .inflate(R.layout.edit360_video_trimmer_recycle_view, parent, false);
    return new ThumbnailViewHolder(v);
  }

  @Override
  public void onBindViewHolder(final ThumbnailViewHolder holder, final int position)
  {
    // setup item view
    holder.thumbnail.setImageBitmap(bitmaps.get(position));
    // The click handler only logs the position captured when this item was bound.
    holder.itemView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Log.d("", "onClick: item " + position + " is clicked");
      }
    });
  }

  @Override
  public int getItemCount()
  {
    return bitmaps.size();
  }

  public static class ThumbnailViewHolder extends RecyclerView.ViewHolder
  {

    private final ImageView thumbnail;

    public ThumbnailViewHolder(View itemView)
    {
      super(itemView);
      // The ImageView is looked up once per holder, so rebinding does not search the view tree
      // again.
      thumbnail = (ImageView) itemView.findViewById(R.id.mThumbnailImgView);
    }
  }
}
