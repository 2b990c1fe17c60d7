/*
 * Shows a remote album (pager page 0) and a local album (page 1) as two child fragments under a
 * tab strip, and relays between them and a parent fragment that must implement
 * HomeAlbumFragmentListener. Callbacks from the children are forwarded to the parent, usually with
 * their album source attached. The parent's calls (showPage, appendPage, appendAlbumItems,
 * showAlbumItems, removeAlbumItems) are routed to the matching child. EventBus events arrive on
 * the main thread between onCreateView and onDestroyView; they update the children or set a
 * pending-refresh flag that is flushed only once its album is the current page. The children and
 * the listener are set in onCreateView, so the routing methods must not be called before it.
 */
package com.taltario.pi.solo.camera.home.album;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.common.collect.Lists;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseFragment;
import com.taltario.pi.solo.camera.data.PhotoListHolder;
import com.taltario.pi.solo.camera.data.PhotoListHolder2;
import com.taltario.pi.solo.camera.data.PhotoListWrapper;
import com.taltario.pi.solo.camera.data.RemoteItemAddedEvent;
import com.taltario.pi.solo.camera.home.HomeContract.AlbumSource;
import com.taltario.pi.solo.camera.home.PanoramaExporter;
import com.taltario.pi.solo.camera.home.album.paging.PagedResult;
import com.taltario.pi.solo.camera.home.album.paging.PagingRequest;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import me.xiaopan.psts.PagerSlidingTabStrip;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.google.common.base.Preconditions.checkNotNull;

public class HomeAlbumFragment extends BaseFragment implements LocalAlbumRecyclerViewFragment.LocalAlbumRecyclerViewFragmentListener, RemoteAlbumRecyclerViewFragment.RemoteAlbumListener {
    private static final String TAG = HomeAlbumFragment.class.getName();
    private LocalAlbumRecyclerViewFragment localAlbumFragment;
    private RemoteAlbumRecyclerViewFragment remoteAlbumFragment;

    @BindView(R.id.mSlidingTab)
    PagerSlidingTabStrip mSlidingTab;
    @BindView(R.id.mRemoteAlbumTab)
    RelativeLayout mRemoteAlbumTab;
    @BindView(R.id.mLocalAlbumTab)
    RelativeLayout mLocalAlbumTab;
    @BindView(R.id.mAlbumViewPager)
    ViewPager mAlbumViewPager;

    private Unbinder unbinder;
    private HomeAlbumFragmentListener listener;

    /**
     * Starts as ALBUM_REMOTE to match page 0 and changes only in onPageSelected; it decides which
     * pending flag the flush methods may clear and how onRemoteAlbumItemAdded reacts.
     */
    private AlbumSource currentAlbum = AlbumSource.ALBUM_REMOTE;
    /**
     * Set when an album change arrives that cannot be refreshed at once; the matching flush method
     * clears it and sends one refresh request once that album is current.
     */
    private boolean pendingRemoteRefresh;
    private boolean pendingLocalRefresh;

    /**
     * Handles for the delayed hide-loading timers started by onDataRefreshed; they are held
     * weakly, so an entry may read null, and they are disposed together in onDestroyView.
     */
    private List<WeakReference<Disposable>> subscriptions = Lists.newArrayList();

    /**
     * attach HomeAlbumFragment's listener to the parent fragment
     */
    private void attachParentListener(Fragment parentFragment) {
        try {
            // Casting a null parent succeeds and leaves listener null, so a fragment without a
            // parent fails only at its first callback; a parent of the wrong type fails here with
            // a message naming the required interface.
            listener = (HomeAlbumFragmentListener) parentFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(parentFragment.toString() + " must implement "
                    + HomeAlbumFragmentListener.class.getSimpleName() + "!");
        }
    }

    public static HomeAlbumFragment newInstance() {
        HomeAlbumFragment fragment = new HomeAlbumFragment();
        return fragment;
    }

    /**
     * Sends the pending remote refresh only while the remote page is current; the flag is cleared
     * before the request so it fires once. Example: a remote item arrives while page 1 is shown,
     * so the flag is set; selecting page 0 then sends a single requestAlbumRefresh(ALBUM_REMOTE).
     */
    private void flushPendingRemoteSelect() {
        switch (currentAlbum) {
            case ALBUM_REMOTE:
                if (pendingRemoteRefresh) {
                    pendingRemoteRefresh = false;
                    listener.requestAlbumRefresh(AlbumSource.ALBUM_REMOTE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Local counterpart of flushPendingRemoteSelect; pendingLocalRefresh is set by
     * onLocalAlbumItemAdded and sent here once the local page is current.
     */
    private void flushPendingLocalSelect() {
        switch (currentAlbum) {
            case ALBUM_LOCAL:
                if (pendingLocalRefresh) {
                    pendingLocalRefresh = false;
                    listener.requestAlbumRefresh(AlbumSource.ALBUM_LOCAL);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Get the current focused album type.
     * @return the current album type.
     */
    public AlbumSource getCurrentAlbum() {
        return currentAlbum;
    }

    /**
     * Callback when LocalAlbumRecyclerViewFragment has more data to load
     */
    @Override
    public void onLoadMore(PagingRequest request) {
        // A null request throws NullPointerException here, before it reaches the parent.
        listener.loadMoreAlbum(AlbumSource.ALBUM_LOCAL, checkNotNull(request));
    }

    /**
     * Album contents got updated
     */
    public void showPage(AlbumSource source, final PagedResult<PiSoloMediaFile> result) {
        // A null source throws; for the remote album an empty page also switches the remote child
        // to its empty-album view, while the local child gets no such call.
        switch (checkNotNull(source)) {
            case ALBUM_REMOTE:
                remoteAlbumFragment.onPageReloaded(result);
                if(result.getItems().isEmpty()){
                    remoteAlbumFragment.showEmptyAlbum();
                }
                break;
            case ALBUM_LOCAL:
                localAlbumFragment.onPageReloaded(result);
                break;
            default:
                break;
        }
    }

    /**
     * Append new items into album
     */
    public void appendAlbumItems(AlbumSource source, List<PiSoloMediaFile> items) {
        switch (checkNotNull(source)) {
            case ALBUM_REMOTE:
                remoteAlbumFragment.addItems(checkNotNull(items));
                break;
            case ALBUM_LOCAL:
                localAlbumFragment.addItems(checkNotNull(items));
                break;
            default:
                break;
        }
    }

    /**
     * Callback when LocalAlbumRecyclerViewFragment has new items reported by user selection
     *
     * @param items a list containing user selected items
     */
    @Override
    public void onItemsReported(List<PiSoloMediaFile> items) {
        listener.setAlbumItems(AlbumSource.ALBUM_LOCAL, items);
    }

    /**
     * Callback when LocalAlbumRecyclerViewFragment has new items reported by user selection
     *
     * @param items a set containing user selected items
     */
    @Override
    public void onItemSetReported(Set<PiSoloMediaFile> items) {
        listener.selectAlbumItems(AlbumSource.ALBUM_LOCAL, items);
    }

    @Override
    public void onItemSetOperated(Set<PiSoloMediaFile> items, PanoramaExporter.ExportProjection operation) {
        listener.operateAlbumItems(AlbumSource.ALBUM_LOCAL, items, operation);
    }

    /**
     * Returns the attached child's isGroupedMediaEmpty() result. If that child is not attached
     * yet, it logs, posts another call 100 ms later and returns true at once. It also returns true
     * when this fragment itself is not added or the source is neither album.
     */
    public boolean isAlbumReady(AlbumSource source) {
        if (isAdded()) {
            switch (source) {
                case ALBUM_LOCAL:
                    if (localAlbumFragment != null && localAlbumFragment.isAdded()) {
                        return checkNotNull(localAlbumFragment).isGroupedMediaEmpty();
                    }
                    Log.d(TAG, "wait 100 milliseconds for album can get ready to serve: " + source);
                    // Not ready yet: check again later and report true meanwhile
                    handler.postDelayed(() -> {
                        isAlbumReady(source);
                    }, TimeUnit.MILLISECONDS.toMillis(100));
                    return true;
                case ALBUM_REMOTE:
                    // The remote case leaves the switch and is handled by the attachment check
                    // below.
                    break;
                default:
                    return true;
            }
            if (remoteAlbumFragment != null && remoteAlbumFragment.isAdded()) {
                return checkNotNull(remoteAlbumFragment).isGroupedMediaEmpty();
            }
            Log.d(TAG, "wait 100 milliseconds for album can get ready to serve: " + source);
            // This re-check mirrors the local branch; the method then falls through to return
            // true.
            handler.postDelayed(() -> {
                isAlbumReady(source);
            }, TimeUnit.MILLISECONDS.toMillis(100));
        }
        return true;
    }

    /**
     * Callback when RemoteAlbumRecyclerViewFragment has more data to load
     */
    @Override
    public void requestLoadMore(PagingRequest request) {
        listener.loadMoreAlbum(AlbumSource.ALBUM_REMOTE, checkNotNull(request));
    }

    /**
     * Set the content of the album.
     *
     * @param source the source of the album
     * @param result the page data wrapper object
     */
    public void appendPage(AlbumSource source, final PagedResult<PiSoloMediaFile> result) {
        switch (checkNotNull(source)) {
            case ALBUM_REMOTE:
                // Forwards to the child's onPageLoaded, whereas showPage calls onPageReloaded;
                // there is no empty-album handling here.
                remoteAlbumFragment.onPageLoaded(result);
                break;
            case ALBUM_LOCAL:
                localAlbumFragment.onPageLoaded(result);
                break;
            default:
                break;
        }
    }

    /**
     * Show contents to the user
     *
     * @param source album type
     * @param items  items to display
     */
    public void showAlbumItems(AlbumSource source, List<PiSoloMediaFile> items) {
        switch (checkNotNull(source)) {
            case ALBUM_REMOTE:
                // Only the remote branch shows the loading indicator; onDataRefreshed hides it
                // again four seconds after the remote child reports a refresh.
                showDefaultLoading();
                remoteAlbumFragment.updateItems(checkNotNull(items));
                break;
            case ALBUM_LOCAL:
                localAlbumFragment.updateItems(checkNotNull(items));
                break;
            default:
                break;
        }
    }

    /**
     * Callback when RemoteAlbumRecyclerViewFragment has new items reported by user selection
     *
     * @param items a list containing user selected items
     */
    @Override
    public void showItems(List<PiSoloMediaFile> items) {
        listener.updateLocalItems(items);
    }

    @Override
    public void deleteItems(Set<PiSoloMediaFile> items) {
        // Remote deletions reach the parent through selectAlbumItems, the same method the local
        // child's deletions use via onItemSetReported; only the source argument tells them apart.
        listener.selectAlbumItems(AlbumSource.ALBUM_REMOTE, items);
    }

    @Override
    public void applyItemsAction(Set<PiSoloMediaFile> items, PanoramaExporter.ExportProjection operation) {
        listener.operateAlbumItems(AlbumSource.ALBUM_REMOTE, items, operation);
    }

    /**
     * Remove the array of items from displayed album content
     */
    public void removeAlbumItems(AlbumSource source, List<PiSoloMediaFile> items) {
        switch (checkNotNull(source)) {
            case ALBUM_REMOTE:
                remoteAlbumFragment.removeItems(checkNotNull(items));
                break;
            case ALBUM_LOCAL:
                localAlbumFragment.removeItems(checkNotNull(items));
                break;
            default:
                break;
        }
    }

    @Override
    public void importSamplePhotos() {
        listener.importSamplePhotos();
    }

    @Override
    public void refreshLocalAlbum() {
        listener.requestAlbumRefresh(AlbumSource.ALBUM_LOCAL);
    }

    @Override
    public void connectDevice() {
        // A device-connect request from the remote child is passed to the parent as refreshAlbums.
        listener.refreshAlbums();
    }

    /**
     * Callback when RemoteAlbumRecyclerViewFragment requests a refresh
     */
    @Override
    public void refreshRemote() {
        listener.requestAlbumRefresh(AlbumSource.ALBUM_REMOTE);
    }

    /**
     * The timer's Disposable is kept in subscriptions so onDestroyView can cancel it and
     * hideLoading does not run after the view is gone. Each call adds one entry, which stays in
     * the list until then. Errors are only logged.
     */
    @Override
    public void onDataRefreshed() {
        // Hide the loading indicator after 4 seconds
        Completable
                .complete()
                .delay(4L, TimeUnit.SECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Recorded on subscribe, before the four-second delay ends, so the timer
                        // can be cancelled during the whole wait.
                        subscriptions.add(new WeakReference<>(d));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onComplete() {
                        hideLoading();
                    }
                });
    }

    /**
     * Each of these remote-state methods forwards to one view state of the remote child and, like
     * the routing methods, needs onCreateView to have run first.
     */
    public void startRemoteAlbum() {
        this.remoteAlbumFragment.showNoConnection();
    }

    public void resetRemoteAlbum() {
        this.remoteAlbumFragment.showEmptyAlbum();
    }

    public void stopRemoteAlbum() {
        this.remoteAlbumFragment.showNoSdCard();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home_album_frag, container, false);
        // Fills the four @BindView fields; onDestroyView releases them through this unbinder.
        unbinder = ButterKnife.bind(this, rootView);

        // New child instances are made on every view creation, replacing any earlier ones held in
        // these fields.
        remoteAlbumFragment = RemoteAlbumRecyclerViewFragment.newInstance();
        localAlbumFragment = LocalAlbumRecyclerViewFragment.newInstance();

        // Attach the parent fragment listener
        attachParentListener(getParentFragment());
        // Must stay paired with the unregister in onDestroyView, since EventBus rejects
        // registering the same subscriber twice.
        EventBus.getDefault().register(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Iterates over a copy so that removing entries from subscriptions inside the loop cannot
        // disturb the iteration. Only live handles not yet disposed are disposed, and every entry
        // is removed.
        for (WeakReference<Disposable> weakReference : new CopyOnWriteArrayList<>(subscriptions)) {
            Disposable subscription = weakReference.get();
            if (subscription != null && !subscription.isDisposed()) {
                subscription.dispose();
            }
            subscriptions.remove(weakReference);
        }
        EventBus.getDefault().unregister(this);
        // Clears the bound view fields; calling it a second time throws IllegalStateException.
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding this fragment ends selection mode in both children; checkNotNull fails if this
        // runs before onCreateView created them.
        if (hidden) {
            if (checkNotNull(localAlbumFragment).isFileSelectionMode()) {
                localAlbumFragment.exitSelectionMode();
            }
            if (checkNotNull(remoteAlbumFragment).isFileSelectionMode()) {
                remoteAlbumFragment.exitSelectionMode();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocalAlbumItemAdded(PhotoListHolder itemsHolder) {
        Log.d(TAG, "onLocalAlbumItemAdded: " + itemsHolder.getPhotos());
        // The local refresh is deferred: the flag is flushed on the next onResume or page
        // selection, and only if local is current then. The same photos also go to the remote
        // child through showAlbumItems, which shows the loading indicator.
        pendingLocalRefresh = true;
        appendAlbumItems(AlbumSource.ALBUM_LOCAL, itemsHolder.getPhotos());
        showAlbumItems(AlbumSource.ALBUM_REMOTE, itemsHolder.getPhotos());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocalAlbumItemDeleted(PhotoListHolder2 itemsHolder) {
        Log.d(TAG, "onLocalAlbumItemDeleted: " + itemsHolder.getPhotos());
        // Each child gets its own ArrayList copy of the photos, so changes to one list do not
        // reach the other.
        removeAlbumItems(AlbumSource.ALBUM_LOCAL, Lists.newArrayList(itemsHolder.getPhotos()));
        showAlbumItems(AlbumSource.ALBUM_REMOTE, Lists.newArrayList(itemsHolder.getPhotos()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoteAlbumItemAdded(final RemoteItemAddedEvent event) {
        Log.d(TAG, "onRemoteAlbumItemAdded: ");
        // If visible with the remote page current, a remote refresh is requested at once. If
        // visible with the local page current, or not visible at all, only pendingRemoteRefresh is
        // set for a later flush.
        if (isVisible()) {
            switch (currentAlbum) {
                case ALBUM_REMOTE:
                    listener.requestAlbumRefresh(AlbumSource.ALBUM_REMOTE);
                    break;
                case ALBUM_LOCAL:
                default:
                    pendingRemoteRefresh = true;
                    break;
            }
        } else {
            pendingRemoteRefresh = true;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoteAlbumItemDeleted(PhotoListWrapper itemsWrapper) {
        Log.d(TAG, "onRemoteAlbumItemDeleted: " + itemsWrapper.getPhotos());
        // Mirrors onLocalAlbumItemDeleted with the roles swapped: the local child is updated with
        // the photos and the remote child removes them.
        showAlbumItems(AlbumSource.ALBUM_LOCAL, Lists.newArrayList(itemsWrapper.getPhotos()));
        removeAlbumItems(AlbumSource.ALBUM_REMOTE, Lists.newArrayList(itemsWrapper.getPhotos()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the flush matching currentAlbum can act, so a resume sends at most one refresh
        // request.
        flushPendingRemoteSelect();
        flushPendingLocalSelect();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Remote is placed at index 0 and local at index 1; the position checks in onPageSelected
        // rely on this order.
        HomeAlbumPagerAdapter pagerAdapter = new HomeAlbumPagerAdapter(getChildFragmentManager(),
                Lists.newArrayList(new Fragment[]{remoteAlbumFragment, localAlbumFragment}));
        mAlbumViewPager.setAdapter(pagerAdapter);
        mSlidingTab.setViewPager(mAlbumViewPager);
        mSlidingTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each branch records the new album, tells the parent, sends any pending refresh
                // for it and ends selection mode in the album just left. Positions other than 0
                // and 1 are ignored.
                if (position == 0) {
                    currentAlbum = AlbumSource.ALBUM_REMOTE;
                    Log.d(TAG, "onPageSelected: " + currentAlbum);
                    listener.notifyAlbumSwitched(currentAlbum);
                    flushPendingRemoteSelect();
                    if (localAlbumFragment.isFileSelectionMode()) {
                        localAlbumFragment.exitSelectionMode();
                    }
                } else if (position == 1) {
                    currentAlbum = AlbumSource.ALBUM_LOCAL;
                    Log.d(TAG, "onPageSelected: " + currentAlbum);
                    listener.notifyAlbumSwitched(currentAlbum);
                    flushPendingLocalSelect();
                    if (remoteAlbumFragment.isFileSelectionMode()) {
                        remoteAlbumFragment.exitSelectionMode();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // After 300 ms the pager scrolls to page 1, so the local album is the one finally shown
        // even though currentAlbum starts as remote.
        mAlbumViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAlbumViewPager.setCurrentItem(1, true);
            }
        }, 300);
    }

    /**
     * HomeAlbumFragmentListener defines the callback interface
     */
    public interface HomeAlbumFragmentListener {
        /**
         * Callback when user wants to import sample photos
         */
        void importSamplePhotos();

        /**
         * Called when the remote child asks to connect a device.
         */
        void refreshAlbums();

        /**
         * Request data refresh of the desired data
         */
        void requestAlbumRefresh(AlbumSource source);

        /**
         * Callback when a list of items (local) is reported
         */
        void setAlbumItems(AlbumSource source, List<PiSoloMediaFile> items);

        /**
         * Callback when a set of items is reported by the user's action
         */
        void selectAlbumItems(AlbumSource source, Set<PiSoloMediaFile> items);

        /**
         * Callback when a set of items is reported together with the operation to perform on them
         */
        void operateAlbumItems(AlbumSource source, Set<PiSoloMediaFile> items, PanoramaExporter.ExportProjection operation);

        /**
         * Callback when a list of items (remote) is reported
         */
        void updateLocalItems(List<PiSoloMediaFile> items);

        /**
         * Request more data of the desired album
         */
        void loadMoreAlbum(AlbumSource source, PagingRequest request);

        /**
         * Notify that the album is switched
         * @param source currently focused album source
         */
        void notifyAlbumSwitched(AlbumSource source);
    }

    /**
     * Serves the fixed list it is given, so the pager sees exactly as many pages as the list
     * holds; getItem returns null for a position past the end.
     */
    class HomeAlbumPagerAdapter extends FragmentPagerAdapter {
        List<Fragment> fragments;

        public HomeAlbumPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return position < fragments.size() ? fragments.get(position) : null;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
