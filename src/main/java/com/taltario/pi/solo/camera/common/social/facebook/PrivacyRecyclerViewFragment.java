/*
 * Base for the picker's single-choice lists. It shows SocialItem entries in a RecyclerView through
 * PrivacySelectionAdapter, keeps one checked item, and asks its subclass for more data as the user
 * nears the end. onViewCreated builds the adapter, so onDataLoaded, selectItem and clearSelection
 * need it to have run. Each onDataLoaded replaces the shown items and stores the result's paging
 * cursor. The load-more listener hands that cursor to the subclass's loadMore, which sends the
 * request outward, and the answer comes back through onDataLoaded.
 */
package com.taltario.pi.solo.camera.common.social.facebook;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseFragment;
import com.taltario.pi.solo.camera.common.social.model.PagedResult;
import com.taltario.pi.solo.camera.common.social.model.PagingInfo;
import com.taltario.pi.solo.camera.common.social.model.SocialItem;

import java.util.List;

public abstract class PrivacyRecyclerViewFragment<P extends SocialItem> extends BaseFragment {

    protected final static String TAG = PrivacyRecyclerViewFragment.class.getSimpleName();

    @BindView(R.id.mRecyclerView)
    RecyclerView mRecyclerView;
    private Unbinder unbinder;
    private PrivacySelectionAdapter<P> adapter;
    /**
     * Mirror of the items added to the adapter, used to skip duplicates by equals.
     */
    private List<P> items = Lists.newArrayList();
    /**
     * Paging cursor of the last loaded result. It is null when there is none or after reset.
     */
    private PagingInfo callback;

    /**
     * Appends each new item to both the mirror list and the adapter and skips any already present,
     * so a result holding [A, B, A] adds only A and B. A null result changes nothing and skips
     * onItemsChanged.
     */
    private void addItems(PagedResult<P> paged) {
        if (paged != null) {
            for (P item : paged.getItems()) {

                if (!items.contains(item)) {
                    items.add(item);
                    adapter.addData(new PrivacySectionItem<P>(item));
                }
            }

            onItemsChanged();

        }
    }

    //view shown while the list is empty, or null for none
    abstract View getEmptyView();

    //send an event for individual item selection to the supervisor
    abstract void onItemSelected(P data);

    //fragment level of data loading finished
    public void onDataLoaded(PagedResult<P> paged) {
        // Clearing first means a result replaces what was shown rather than adding to it.
        reset();
        callback = paged == null ? null : paged.getPaging();
        addItems(paged);
        // With a further page, the load-more state is marked complete and re-enabled. Otherwise
        // load-more is ended with its footer hidden.
        if (paged != null && paged.hasNextPage()) {
            adapter.loadMoreComplete();
            adapter.setEnableLoadMore(true);
        } else {
            adapter.loadMoreEnd(true);
        }
    }

    //load the next page of data
    //descended classes will delegate this to data source
    abstract void loadMore(PagingInfo paging);

    //mark the given item as the selected one
    public void selectItem(P data) {
        // Throws if called before onViewCreated has made the adapter.
        Preconditions.checkNotNull(adapter).setSelected(data);
    }

    //called after new items were added to the list
    abstract void onItemsChanged();

    /**
     * Empties the adapter, cursor and mirror list. Before onViewCreated there is no adapter, so
     * nothing is cleared.
     */
    public void reset() {
        if (adapter != null) {
            adapter.setNewData(Lists.newArrayList());
            callback = null;
            items.clear();
        }
    }

    public void clearSelection() {
        Preconditions.checkNotNull(adapter).clearSelection();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_album_recycler_frag, container, false);
        unbinder = ButterKnife.bind(this, v);

        return v;
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A fresh adapter is made each time the view is created, which drops any earlier items and
        // selection.
        adapter = new PrivacySelectionAdapter<P>();
        View empty = getEmptyView();
        if (empty != null) {
            adapter.setEmptyView(empty);
        }

        //local view event handler
        adapter.setOnItemClickListener((adapter, view1, position) -> {
            // The lambda parameter shadows the field, so the field is reached through this.
            PrivacySectionItem<P> sData = (PrivacySectionItem<P>) this.adapter.getData().get(position);
            //update selection
            this.adapter.setSelected(sData.t);
            // The check mark moves before the subclass reports the choice outward.
            onItemSelected(sData.t);
        });

        // Fetching at the top of the list stays off, and only loading at the end is used.
        adapter.setUpFetchEnable(false);
        adapter.setOnLoadMoreListener(() -> {
            //request of data load from a supervisor
            Log.d(TAG, "onLoadMoreRequested: ");
            // More is requested only when the last result left a cursor that reports itself
            // usable. Otherwise the request is ignored.
            if (callback != null && callback.isUsable()) {
                loadMore(callback);
            }
        });
        // Keeps load-more from firing while the items do not yet fill the list.
        adapter.disableLoadMoreIfNotFullPage(mRecyclerView);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        mRecyclerView.setAdapter(this.adapter);
    }
}
