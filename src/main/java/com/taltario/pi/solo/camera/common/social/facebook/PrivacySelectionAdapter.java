/*
 * Adapter for the privacy lists. It draws each item's key as the row title and shows a checked box
 * only on rows that match the single selected item. convert casts each raw row to a
 * PrivacySectionItem before binding it. Changing the selection rebinds every row.
 */
package com.taltario.pi.solo.camera.common.social.facebook;

import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.social.model.SocialItem;

public class PrivacySelectionAdapter<P extends SocialItem> extends BaseQuickAdapter {

    private P selected;

    public PrivacySelectionAdapter() {
        super(R.layout.common_privacy_recycler_item);

    }

    public void clearSelection() {
        setSelected(null);
    }

    protected void bindItem(BaseViewHolder helper, PrivacySectionItem<P> item) {
        P data = item.t;
        helper.setText(R.id.mTitle, data.getKey());

        final AppCompatCheckBox cb = helper.getView(R.id.checkBox);
        // Matching is by key, so every row whose key equals the selected key is checked. A null
        // selection leaves all boxes hidden and unchecked.
        if (selected != null && data.getKey().equals(selected.getKey())) {
            cb.setChecked(true);
            cb.setVisibility(View.VISIBLE);
        } else {
            cb.setChecked(false);
            cb.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Refreshes the whole list, because the old and the new checked rows are not tracked by
     * position.
     */
    public void setSelected(P data) {
        this.selected = data;
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        bindItem(helper, (PrivacySectionItem<P>) item);
    }
}
