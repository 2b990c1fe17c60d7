/*
 * List of group items that reports each tapped group, and each request for more groups, to a
 * GroupListener supplied through setListener. It shows no empty view and does nothing extra when
 * items change. onStart throws if the listener was not set first.
 */
package com.taltario.pi.solo.camera.common.social.facebook;

import android.util.Log;
import android.view.View;

import com.google.common.base.Preconditions;
import com.taltario.pi.solo.camera.common.social.model.PagingInfo;
import com.taltario.pi.solo.camera.common.social.model.item.GroupItem;

public class PrivacyGroupsFragment extends PrivacyRecyclerViewFragment<GroupItem> {

    public interface GroupListener {

        void onGroupSelected(GroupItem item);

        void loadMoreGroups(PagingInfo item);
    }

    private GroupListener listener;

    @Override
    View getEmptyView() {
        return null;
    }

    /**
     * Throws NullPointerException if no listener was set.
     */
    @Override
    void onItemSelected(GroupItem data) {
        Log.d(TAG, "onDataSelected: " + data);
        Preconditions.checkNotNull(listener).onGroupSelected(data);
    }

    @Override
    void loadMore(PagingInfo paging) {
        // A null cursor throws here instead of being forwarded.
        Preconditions.checkNotNull(listener).loadMoreGroups(Preconditions.checkNotNull(paging));
    }

    @Override
    void onItemsChanged() {
    }

    public static PrivacyGroupsFragment newInstance() {
        return new PrivacyGroupsFragment();
    }

    public void setListener(GroupListener listener) {
        this.listener = Preconditions.checkNotNull(listener);
    }

    @Override
    public void onStart() {

        // Stops the fragment from starting without a listener, before any tap can need one.
        if (listener == null || !(listener instanceof PrivacyGroupsFragment.GroupListener)) {
            throw new ClassCastException(" must implement FacebookPrivacyGroupListener!");
        }

        super.onStart();
    }
}
