/*
 * Renders the album's flat list of day headers and media rows. Headers get their day text; media
 * rows get a Glide thumbnail, a local marker, a duration for videos and a selection checkbox. Edit
 * mode and the selected set are held here, and changing either rebinds every row. Subclasses must
 * supply the loading placeholder.
 */
package com.taltario.pi.solo.camera.home.album;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.SectionEntity;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.taltario.pi.solo.camera.GlideApp;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;

import java.util.List;
import java.util.Set;

public abstract class AlbumSectionAdapter extends BaseSectionQuickAdapter {
    private boolean editMode;
    private Set<PiSoloMediaFile> selectedMedia = Sets.newHashSet();

    /**
     * Media rows use the item layout and headers the group layout; the list is untyped, so items
     * are cast to AlbumSectionItem when bound.
     */
    public AlbumSectionAdapter(List data) {
        super(R.layout.home_album_recycler_item_layout,
                R.layout.home_album_recycler_group_layout, data);
    }

    protected void bindHeader(BaseViewHolder helper, AlbumSectionItem item) {
        if (item.isHeader) {
            ((TextView) helper.getView(R.id.mGroupTitle)).setText(item.header);
        }
    }

    /**
     * Keeps the given set itself, not a copy, so the caller's later changes show on the next
     * rebind, and clearing it here clears the caller's set too.
     */
    public void setSelectedMedia(Set<PiSoloMediaFile> selectedMediaList) {
        selectedMedia = selectedMediaList;
        notifyDataSetChanged();
    }

    /**
     * Leaving edit mode empties the selected set, which may be the fragment's own set, then
     * rebinds every row.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;

        if (!editMode) {
            selectedMedia.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Returns null here, so no fallback image is applied unless a subclass overrides this.
     */
    public BitmapDrawable getFallbackDrawable() {
        return null;
    }

    public abstract BitmapDrawable getLoadingDrawable();

    /**
     * The wrapped file must be non-null. Photos, and videos that are neither local nor checked,
     * also need a non-null thumbnail URI.
     */
    protected void bindItem(BaseViewHolder helper, AlbumSectionItem item) {
        helper.getView(R.id.mLocal).setVisibility(Preconditions.checkNotNull(item.t).isLocal() ? View.VISIBLE : View.INVISIBLE);

        RequestOptions options = new RequestOptions()
                .placeholder(getLoadingDrawable())
                .dontAnimate();
        if (getFallbackDrawable() != null) {
            options.fallback(getFallbackDrawable());
        }
        switch (item.t.getType()) {
            case PHOTO:
                helper.getView(R.id.mDuration).setVisibility(View.INVISIBLE);
                GlideApp.with(mContext)
                        .load(Preconditions.checkNotNull(item.t.getThumbnailUri()).toString())
                        .apply(options)
                        .into((ImageView) helper.getView(R.id.mThumbnail));
                break;
            case VIDEO:
                ((TextView) helper.getView(R.id.mDuration)).setText(item.t.getDuration());
                helper.getView(R.id.mDuration).setVisibility(View.VISIBLE);
                PiSoloMediaFile mediaFile = Preconditions.checkNotNull(item.t);
                // Local or checked videos pass the media file object itself to Glide as the model;
                // the others load from the thumbnail URI string.
                if (mediaFile.isLocal() || mediaFile.isChecked()) {
                    GlideApp.with(mContext)
                            .load(item.t)
                            .apply(options)
                            .into((ImageView) helper.getView(R.id.mThumbnail));
                } else {
                    GlideApp.with(mContext)
                            .load(Preconditions.checkNotNull(item.t.getThumbnailUri()).toString())
                            .apply(options)
                            .into((ImageView) helper.getView(R.id.mThumbnail));
                }
                break;
        }

        AppCompatCheckBox cb = helper.getView(R.id.mSelectedCheckBox);
        if (editMode) {
            cb.setVisibility(View.VISIBLE);
        } else {
            cb.setVisibility(View.GONE);
        }
        // The checkbox state is set on every bind, because recycled views keep the previous row's
        // state.
        cb.setChecked(selectedMedia.contains(item.t));
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        AlbumSectionItem eachItem = (AlbumSectionItem) item;
        bindItem(helper, eachItem);
    }

    @Override
    protected void convertHead(BaseViewHolder helper, SectionEntity item) {
        AlbumSectionItem header = (AlbumSectionItem) item;
        bindHeader(helper, header);
    }

}
