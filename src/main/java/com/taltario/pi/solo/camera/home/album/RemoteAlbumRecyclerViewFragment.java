/*
 * Specializes the album list for media held on a remote device: paging, refresh, delete, download,
 * export and reconnect requests are all forwarded to a parent fragment implementing
 * RemoteAlbumListener, which is resolved in onCreateView. When fresh items arrive, updateItems
 * copies their local-download state into the matching groupedMedia entries and replaces only those
 * adapter rows instead of rebuilding the list. Status layouts for no connection, no SD card and an
 * empty album are inflated into the adapter's empty view, and the options menu is limited to what
 * remote media supports.
 */
package com.taltario.pi.solo.camera.home.album;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.common.collect.Lists;
import com.google.common.base.Preconditions;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.browser.browse.BrowseActivity;
import com.taltario.pi.solo.camera.home.PanoramaExporter;
import com.taltario.pi.solo.camera.home.album.paging.PagingRequest;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class RemoteAlbumRecyclerViewFragment extends AlbumRecyclerViewFragment {
    /**
     * Set from the parent fragment in onCreateView; every forwarding method dereferences it, so
     * calls made before the view exists throw NullPointerException.
     */
    private RemoteAlbumRecyclerViewFragment.RemoteAlbumListener listener;

    public static RemoteAlbumRecyclerViewFragment newInstance() {
        RemoteAlbumRecyclerViewFragment fragment = new RemoteAlbumRecyclerViewFragment();
        return fragment;
    }

    public RemoteAlbumRecyclerViewFragment() {
    }

    // Status that defines various layouts for the Fragment view
    public static enum RemoteStatus {
        STATUS_NO_SD_CARD,
        STATUS_NO_CONNECTION,
        STATUS_EMPTY_ALBUM
    }

    private void refreshOptionsMenu() {
        // Makes the activity run onPrepareOptionsMenu again, so the select and download items are
        // re-evaluated against the current selection.
        getActivity().invalidateOptionsMenu();
    }

    // called when an album item is clicked.
    @Override
    void onItemClicked(PiSoloMediaFile item) {
        // checkNotNull throws NullPointerException for a null item before either branch runs.
        Log.v(TAG, "Remote image clicked: " + Preconditions.checkNotNull(item).getName());

        // Local or checked items open in the browser by file URI; otherwise only available items
        // open for download, and an item that is neither is ignored.
        if (item.isLocal() || item.isChecked()) {
            // Java assert statements run only when assertions are enabled, so this URI check is
            // normally skipped at runtime.
            assert item.getUri().toString().startsWith("file");

            Bundle bundle = new Bundle();
            // The whole item travels as a Serializable extra, under a different key from the
            // download branch below.
            bundle.putSerializable("BROWSER_ACTIVITY_SHARE_FILE", item);
            Intent intent = new Intent(context, BrowseActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);

        } else if (item.isAvailable()) {
            assert item.getUri().toString().startsWith("http")
                    || item.getUri().toString().startsWith("https");
            Bundle bundle = new Bundle();
            bundle.putSerializable("BROWSER_ACTIVITY_DOWNLOAD_FILE",
                    Preconditions.checkNotNull(item));
            Intent intent = new Intent(context, BrowseActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    // Asks the listener to load the next page.
    @Override
    void loadNextPage(PagingRequest paging) {
        // The paging request is logged and handed to the listener unchanged; this fragment fetches
        // nothing itself.
        Log.v(TAG, "onLoadMoreDataRequested: REMOTE " + String.format("limit = %d, after = %s, more data = %b", paging.getLimit(),
            paging.getNextLink(), paging.hasMore()));
        listener.requestLoadMore(paging);
    }

    @Override
    public void updateItems(List<PiSoloMediaFile> newItems) {
        // With nothing grouped yet there is nothing to patch, so only the listener is told the
        // refresh finished.
        if (isGroupedMediaEmpty()) {
            listener.onDataRefreshed();
        } else {
            // copy the local state of the new items into the grouped media
            for (PiSoloMediaFile newItem : newItems) {
                try {
                    // Formatting and then parsing truncates the date to dateFormat's precision to
                    // get the group key; with a day-only pattern, for example, 10:42 on a day
                    // becomes midnight of that day.
                    String newItemGroup = dateFormat.format(newItem.getDate());
                    Date date = dateFormat.parse(newItemGroup);
                    if (groupedMedia.containsKey(date)) {
                        // date found, now find the timestamp
                        java.util.List index = Lists.newArrayList(groupedMedia.get(date).descendingMap().keySet());
                        // The position among the group's timestamps in descending order is used as
                        // the row offset inside its section, so sections must be displayed newest
                        // first; -1 means no entry has exactly this timestamp and the item is
                        // skipped.
                        int itemIndex = index.indexOf(newItem.getDate());
                        if (itemIndex >= 0) {
                            // timestamp found (complex because we must find the offset to set value)
                            PiSoloMediaFile item = groupedMedia.get(date).get(newItem.getDate());
                            if (item != null) {
                                // update the grouped media local fields
                                item.setLocal(newItem.isLocal());
                                // The stored object itself is updated, so groupedMedia stays
                                // current even if no matching header row is found below.
                                item.setChecked(newItem.isChecked());
                                item.setLocalFile(newItem.getLocalFile());
                                int dataItemIndex = itemIndex;
                                // Finds the header whose text equals the group's formatted date;
                                // the target row is header position plus one plus the offset, e.g.
                                // a header at row 7 with offset 2 gives row 10.
                                for (int i = 0; i < adapter.getData().size(); i++) {
                                    AlbumSectionItem sectionItem = (AlbumSectionItem) adapter.getItem(i);
                                    if (sectionItem.isHeader) {
                                        if (sectionItem.header.equalsIgnoreCase(dateFormat.format(date))) {
                                            // add section header offset to index
                                            adapter.setData(i + 1 + dataItemIndex, new AlbumSectionItem(item));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (ParseException e) {
                    // A date that cannot be parsed back only skips this item; the loop continues
                    // with the rest.
                    Log.e(TAG, "updateData: ", e);
                }
            }
            // refreshUi is skipped for an empty batch, but the listener is notified either way.
            if (newItems.size() > 0) {
                refreshUi();
            }
            listener.onDataRefreshed();
        }
    }

    @Override
    void onItemSelected(PiSoloMediaFile item) {
        // Any selection change can enable or disable download, so the menu is rebuilt each time.
        refreshOptionsMenu();
    }

    @Override
    void onItemDeselected(PiSoloMediaFile item) {
        refreshOptionsMenu();
    }

    @Override
    void deleteItems(Set<PiSoloMediaFile> items) {
        listener.deleteItems(items);
    }

    /**
     * Share is hidden for remote media in onPrepareOptionsMenu, so nothing is done here.
     */
    @Override
    void shareItems(Set<PiSoloMediaFile> items) {
    }

    @Override
    void downloadItems(Set<PiSoloMediaFile> items) {
        // The selection set is copied into a list because showItems takes a List; the order
        // follows the set's iteration order.
        listener.showItems(Lists.newArrayList(items));
    }

    @Override
    void exportItems(Set<PiSoloMediaFile> items, PanoramaExporter.ExportProjection projection) {
        listener.applyItemsAction(items, projection);
    }

    @Override
    void onRefresh() {
        Log.v(TAG, "onRefreshDataRequested: REMOTE");
        listener.refreshRemote();
    }

    @Override
    void refreshUi() {
        // Select is enabled only while grouped media exist.
        selectMenuItem.setEnabled(!isGroupedMediaEmpty());
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // The listener is resolved before the base view is built; a parent of the wrong type
        // throws ClassCastException here, while a null parent casts without error and leaves
        // listener null.
        attachListener(getParentFragment());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        selectMenuItem.setEnabled(!isGroupedMediaEmpty());
        // share-menu-item not supported for remote
        shareMenuItem.setVisible(false);
        // Download starts disabled and is enabled by the first selected item that is available and
        // not yet local; selecting one local item and one available remote item enables it.
        downloadMenuItem.setEnabled(false);
        for (PiSoloMediaFile item : getSelectedItems()) {
            // Only download media not already local
            if (item.isAvailable() && !item.isLocal()) {
                downloadMenuItem.setEnabled(true);
                break;
            }
        }
    }

    @Override
    View getEmptyView() {
        // With no items, the default empty view is the no-connection layout, including its connect
        // button.
        return createStatusView(RemoteStatus.STATUS_NO_CONNECTION);
    }

    private View createStatusView(RemoteStatus status) {
        View view;
        // With three constants, the default branch is reached only by STATUS_NO_CONNECTION, the
        // one layout that wires a button.
        switch (Preconditions.checkNotNull(status)) {
            case STATUS_EMPTY_ALBUM: {
                view = LayoutInflater.from(context).inflate(R.layout.home_album_remote_empty_frag, null);
                break;
            }
            case STATUS_NO_SD_CARD: {
                view = LayoutInflater.from(context).inflate(R.layout.home_album_remote_no_sdcard_frag, null);
                break;
            }
            default: {
                view = LayoutInflater.from(context).inflate(R.layout.home_album_remote_no_connection_frag, null);
                // Button to connect remote ap.
                Button mConnectToDevice = (Button) view.findViewById(R.id.mConnectToDevice);
                mConnectToDevice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener field is read when the click happens, not when the view is
                        // created.
                        listener.connectDevice();
                    }
                });

                break;
            }
        }
        return view;
    }

    private void attachListener(Fragment parent) {
        try {
            // Casting null succeeds, so only a non-null parent of the wrong type reaches the
            // handler.
            this.listener = (RemoteAlbumRecyclerViewFragment.RemoteAlbumListener) parent;
        } catch (ClassCastException e) {
            throw new ClassCastException(parent.toString() + " must implement RemoteAlbumRecyclerViewFragmentListener!");
        }
    }

    public void showNoConnection() {
        View statusView = createStatusView(RemoteStatus.STATUS_NO_CONNECTION);
        // Setting the empty view and clearing the rows together leaves the status layout as the
        // only thing shown; unlike showEmptyAlbum, clearItems is not called.
        adapter.setEmptyView(statusView);
        // The backing list is cleared directly, bypassing the adapter's own notifications, so
        // notifyDataSetChanged must follow.
        adapter.getData().clear();
        adapter.notifyDataSetChanged();
    }

    public void showEmptyAlbum() {
        clearItems();
        View statusView = createStatusView(RemoteStatus.STATUS_EMPTY_ALBUM);
        adapter.setEmptyView(statusView);
        adapter.getData().clear();
        adapter.notifyDataSetChanged();
    }

    public void showNoSdCard() {
        View statusView = createStatusView(RemoteStatus.STATUS_NO_SD_CARD);
        adapter.setEmptyView(statusView);
        adapter.getData().clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Callbacks the parent fragment must implement; onDataRefreshed is called after every
     * updateItems, whether or not any row was patched.
     */
    public interface RemoteAlbumListener {
        void requestLoadMore(PagingRequest paging);

        void showItems(List<PiSoloMediaFile> downloadItems);

        void deleteItems(Set<PiSoloMediaFile> itemsToDelete);

        void applyItemsAction(Set<PiSoloMediaFile> items, PanoramaExporter.ExportProjection projection);

        void connectDevice();

        void refreshRemote();

        void onDataRefreshed();
    }
}
