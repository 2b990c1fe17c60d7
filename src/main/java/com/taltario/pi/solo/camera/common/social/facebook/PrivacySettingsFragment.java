/*
 * Fixed list of three visibility options, public, friends and only me. It is filled when its view
 * is created, with only me shown as checked. Each option keeps its enum number as a string label
 * and a localized title as its key. Choosing a row maps the label back to its Visibility and
 * passes it to the SettingsListener. Nothing is paged, so load-more requests are ignored.
 */
package com.taltario.pi.solo.camera.common.social.facebook;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.social.model.PagedResult;
import com.taltario.pi.solo.camera.common.social.model.PagingInfo;
import com.taltario.pi.solo.camera.common.social.model.item.SettingItem;

public class PrivacySettingsFragment extends PrivacyRecyclerViewFragment<SettingItem> {

    public static PrivacySettingsFragment newInstance() {
        return new PrivacySettingsFragment();
    }

    /**
     * The numbers are written as labels and read back to match a chosen row, so they must stay
     * distinct.
     */
    public enum Visibility {
        PUBLIC(0), FRIENDS(1), ONLY_ME(2);

        private final int value;

        Visibility(int v) {
            this.value = v;
        }
    }

    public interface SettingsListener {

        void onVisibilitySelected(Visibility visibility);
    }

    private SettingsListener listener;

    @Override
    View getEmptyView() {
        return null;
    }

    @Override

    void onItemSelected(SettingItem data) {
        Log.d(TAG, "onDataSelected: " + data);

        // Finds the option whose number, as a string, equals the row's label, so a row labeled "1"
        // yields FRIENDS. A label with no match notifies no one.
        for (Visibility v : Visibility.values()) {
            if (String.valueOf(v.value).equals(data.getLabel())) {
                Preconditions.checkNotNull(listener).onVisibilitySelected(v);
                break;
            }
        }
    }

    @Override
    void loadMore(PagingInfo paging) {
        //the options are fixed, there is nothing more to load
    }

    public void setListener(SettingsListener listener) {
        this.listener = Preconditions.checkNotNull(listener);
    }

    @Override
    void onItemsChanged() {
    }

    /**
     * Builds the three options, loads them as one result, then checks only me. Selecting it this
     * way only draws the check mark, and the listener is not told of this default.
     */
    public void populateOptions() {

        SettingItem pub = new SettingItem(String.valueOf(Visibility.PUBLIC.value)
                , getResources().getString(R.string.shot_live_setting_facebook_privacy_public));
        SettingItem fri = new SettingItem(String.valueOf(Visibility.FRIENDS.value)
                , getResources().getString(R.string.shot_live_setting_facebook_privacy_friends));
        SettingItem pri = new SettingItem(String.valueOf(Visibility.ONLY_ME.value)
                , getResources().getString(R.string.shot_live_setting_facebook_privacy_private));
        onDataLoaded(new PagedResult<SettingItem>(Lists.newArrayList(pub, fri, pri)));

        selectItem(pri);
    }

    @Override
    public void onStart() {

        // Throws unless setListener was called before the fragment starts.
        if (listener == null || !(listener instanceof PrivacySettingsFragment.SettingsListener)) {
            throw new ClassCastException(" must implement FacebookPrivacySettingsListener!");
        }

        super.onStart();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The base call creates the adapter that populateOptions loads into, so it must come
        // first.
        super.onViewCreated(view, savedInstanceState);
        populateOptions();
    }
}
