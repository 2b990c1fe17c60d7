/*
 * List of event items that reports each tapped event, and each request for more events, to an
 * EventListener supplied through setListener. It adds no empty view and does nothing extra when
 * items change. The listener must be set before the fragment starts, because onStart throws if it
 * is missing.
 */
package com.taltario.pi.solo.camera.common.social.facebook;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Preconditions;
import com.taltario.pi.solo.camera.common.social.model.PagingInfo;
import com.taltario.pi.solo.camera.common.social.model.item.EventItem;

public class PrivacyEventsFragment extends PrivacyRecyclerViewFragment<EventItem> {

    private EventListener listener;

    @Override
    View getEmptyView() {
        return null;
    }

    /**
     * Throws NullPointerException if no listener was set, so a tap is never silently lost.
     */
    @Override
    void onItemSelected(EventItem data) {
        Log.d(TAG, "onDataSelected: " + data);
        Preconditions.checkNotNull(listener).onEventSelected(data);
    }

    @Override
    void loadMore(PagingInfo paging) {
        // A null paging cursor throws here instead of reaching the listener.
        Preconditions.checkNotNull(listener).loadMoreEvents(Preconditions.checkNotNull(paging));
    }

    @Override
    void onItemsChanged() {
    }

    public static PrivacyEventsFragment newInstance() {
        return new PrivacyEventsFragment();
    }

    /**
     * A null listener is rejected at once, so onStart can rely on a set field meaning a real
     * listener.
     */
    public void setListener(EventListener listener) {
        this.listener = Preconditions.checkNotNull(listener);
    }

    @Override
    public void onStart() {

        // Fails as soon as the fragment starts without setListener, before any tap or load-more
        // request can reach the missing listener.
        if (listener == null || !(listener instanceof PrivacyEventsFragment.EventListener)) {
            throw new ClassCastException(" must implement FacebookPrivacyEventListener!");
        }

        super.onStart();
    }

    public interface EventListener {

        void onEventSelected(EventItem item);

        void loadMoreEvents(PagingInfo paging);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
