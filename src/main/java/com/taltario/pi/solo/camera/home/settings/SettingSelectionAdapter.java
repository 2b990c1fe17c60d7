/*
 * Feeds the settings RecyclerView a sectioned list in which headers show a group title and rows
 * show a setting. Each row shows its id as the title, dims it when the item has no value, hides an
 * empty subtitle and reveals at most one trailing widget, chosen by the item's widget type. All
 * switch rows share one checked-change listener, which passes the new state to every listener
 * registered through addListener, each held only weakly.
 */
package com.taltario.pi.solo.camera.home.settings;

import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.SectionEntity;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.taltario.pi.solo.camera.GlideApp;
import com.taltario.pi.solo.camera.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SettingSelectionAdapter extends BaseSectionQuickAdapter {

    /**
     * Held weakly, so registering a listener here does not keep it alive; the caller must keep its
     * own reference.
     */
    private List<WeakReference<SettingChangeListener>> listeners = Lists.newArrayList();

    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Iterates the live list, so a listener must not call addListener or removeListener
            // from inside its callback.
            for (WeakReference<SettingChangeListener> reference :
                    SettingSelectionAdapter.this.listeners) {
                SettingChangeListener listener = reference.get();
                if (listener != null) {
                    // The setting type is fixed, so a change on any switch row is reported under
                    // this one type.
                    listener.onSettingChanged(SettingItem.SettingType.SETTING_TYPE_FLURRY_LOGGING,
                            isChecked);
                }
            }
        }
    };

    public SettingSelectionAdapter(List data) {
        // The first layout inflates setting rows and the second inflates section headers.
        super(R.layout.home_setting_recycler_item_layout, R.layout.home_setting_recycler_group_layout, data);
    }

    @Override
    protected void convertHead(BaseViewHolder helper, SectionEntity item) {
        // Both hooks cast to SettingSection, so every entry in the data list must be one.
        bindHeader(helper, (SettingSection) item);
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        bindItem(helper, (SettingSection) item);
    }

    protected void bindHeader(BaseViewHolder helper, SettingSection item) {
        if (!item.isHeader) {
            return;
        }

        TextView title = helper.getView(R.id.mSettingGroupTitle);
        title.setText(item.header);
    }

    public void addListener(SettingChangeListener listener) {
        // Adding the same listener twice stores two references, so that listener is notified twice
        // per change.
        listeners.add(new WeakReference<SettingChangeListener>(listener));
    }

    protected void bindItem(BaseViewHolder helper, SettingSection item) {
        SettingItem settingItem = (SettingItem) item.t;
        TextView title = helper.getView(R.id.mSettingItemTitle);
        TextView subTitle = helper.getView(R.id.mSettingItemSubtitle);

        // Both branches set the same title; only the color differs, primary text when the item has
        // a value and gray otherwise.
        if (settingItem.hasValue()) {
            title.setText(item.t.getId());
            title.setTextColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
        }
        else {
            title.setText(item.t.getId());
            title.setTextColor(ContextCompat.getColor(mContext, R.color.gray7f));
        }

        if (Strings.isNullOrEmpty(item.t.getTitle())) {
            subTitle.setVisibility(View.GONE);
        }
        else {
            subTitle.setVisibility(View.VISIBLE);
            subTitle.setText(item.t.getTitle());
            subTitle.setTextColor(ContextCompat.getColor(mContext, R.color.gray7f));
        }

        Switch settingSwitch = helper.getView(R.id.mWidgetSwitch);
        CircleImageView settingImage = helper.getView(R.id.mWidgetCircleImage);
        ImageView settingLogo = helper.getView(R.id.mWidgetImage);

        // All three widgets are hidden first because rows are recycled and may still show the
        // widget of an item bound earlier.
        settingSwitch.setVisibility(View.GONE);
        settingImage.setVisibility(View.GONE);
        settingLogo.setVisibility(View.GONE);

        switch (settingItem.getWidgetType()) {
            case WIDGET_TYPE_SWITCH: {
                settingSwitch.setVisibility(View.VISIBLE);
                // Only the listener is set here; the switch's checked state is not taken from the
                // item.
                settingSwitch.setOnCheckedChangeListener(checkedListener);
            }
            break;
            case WIDGET_TYPE_CIRCLE_IMAGE: {
                settingImage.setVisibility(View.VISIBLE);
                Object data = settingItem.getExtra();
                assert data instanceof Bitmap;
                Bitmap bitmapData = (Bitmap) data;
                // A null extra falls back to a placeholder drawable.
                if (bitmapData != null) {
                    settingImage.setImageBitmap(bitmapData);
                }
                else {
                    settingImage.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
                }
            }
            break;
            case WIDGET_TYPE_IMAGE: {
                Object data = settingItem.getExtra();
                assert data instanceof Integer;
                final Integer resource = (Integer) data;
                // The extra is a drawable resource id loaded through Glide; zero or a negative id
                // leaves the logo hidden.
                if (resource > 0) {
                    GlideApp.with(mContext)
                            .load(resource)
                            .into(settingLogo);

                    settingLogo.setVisibility(View.VISIBLE);
                }
                else {
                    settingLogo.setVisibility(View.GONE);
                }
            }
            break;
        }
    }

    /**
     * Removes every stored reference to this exact listener, comparing by identity over a copy so
     * removal inside the loop is allowed; references whose listener was already collected stay in
     * the list.
     */
    public void removeListener(SettingChangeListener listener) {
        // Listeners are stored wrapped in weak references, so match on the referent
        for (WeakReference<SettingChangeListener> reference : new ArrayList<>(listeners)) {
            if (reference.get() == listener) {
                listeners.remove(reference);
            }
        }
    }

    public interface SettingChangeListener {
        void onSettingChanged(SettingItem.SettingType type, boolean enable);
    }

}
