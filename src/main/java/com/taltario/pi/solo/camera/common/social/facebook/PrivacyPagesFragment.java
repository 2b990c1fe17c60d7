/*
 * List of page items that reports each tapped page, and each request for more pages, to a
 * PageListener supplied through setListener. It shows no empty view and does nothing extra when
 * items change. onStart throws if the listener was not set first.
 */
package com.taltario.pi.solo.camera.common.social.facebook;

import android.util.Log;
import android.view.View;

import com.google.common.base.Preconditions;
import com.taltario.pi.solo.camera.common.social.model.PagingInfo;
import com.taltario.pi.solo.camera.common.social.model.item.PageItem;

public class PrivacyPagesFragment extends PrivacyRecyclerViewFragment<PageItem> {

    public interface PageListener {

        void onPageSelected(PageItem item);

        void loadMorePages(PagingInfo item);
    }

    private PageListener listener;

    @Override
    View getEmptyView() {
        return null;
    }

    /**
     * Throws NullPointerException if no listener was set.
     */
    @Override
    void onItemSelected(PageItem data) {
        Log.d(TAG, "onDataSelected: " + data);
        Preconditions.checkNotNull(listener).onPageSelected(data);
    }

    @Override
    void loadMore(PagingInfo paging) {
        // A null cursor throws here instead of being forwarded.
        Preconditions.checkNotNull(listener).loadMorePages(Preconditions.checkNotNull(paging));
    }

    @Override
    void onItemsChanged() {
    }

    public static PrivacyPagesFragment newInstance() {
        return new PrivacyPagesFragment();
    }

    public void setListener(PageListener listener) {
        this.listener = Preconditions.checkNotNull(listener);
    }

    @Override
    public void onStart() {

        // Stops the fragment from starting without a listener, before any tap can need one.
        if (listener == null || !(listener instanceof PrivacyPagesFragment.PageListener)) {
            throw new ClassCastException(" must implement FacebookPrivacyPageListener!");
        }

        super.onStart();
    }
}
