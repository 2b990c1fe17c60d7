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
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.browser.browse.BrowseActivity;
import com.taltario.pi.solo.camera.home.PanoramaExporter;
import com.taltario.pi.solo.camera.home.album.paging.PagingRequest;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static com.google.common.base.Preconditions.checkNotNull;

public class LocalAlbumRecyclerViewFragment extends AlbumRecyclerViewFragment {
    private LocalAlbumRecyclerViewFragmentListener listener;

    /**
     * Attach the underlying listener into the parent fragment listener
     */
    private void attachParentListener(Fragment parentFragment) {
        try {
            listener = (LocalAlbumRecyclerViewFragmentListener) parentFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(parentFragment.toString() + " must implement "
                    + LocalAlbumRecyclerViewFragmentListener.class.getSimpleName() + "!");
        }
    }

    /**
     * Create an object instance of LocalAlbumRecyclerViewFragment
     *
     * @return new fragment instance
     */
    public static LocalAlbumRecyclerViewFragment newInstance() {
        LocalAlbumRecyclerViewFragment fragment = new LocalAlbumRecyclerViewFragment();
        return fragment;
    }

    @Override
    void onItemSelected(PiSoloMediaFile file) {
        Log.d(TAG, "onImageSelected: " + file.getName());
    }

    @Override
    void onItemClicked(PiSoloMediaFile file) {
        Log.v(TAG, "Local image clicked: " + file.getName());
        Intent intent = new Intent(context, BrowseActivity.class);
        Bundle bundle = new Bundle();
        if (file.isLocal()) {
            ArrayList<PiSoloMediaFile> media = Lists.newArrayList(getAllItems());
            int position = media.indexOf(file);
            bundle.putSerializable("BROWSER_REQUEST_SHARE_FILES", media);
            bundle.putInt("BROWSER_REQUEST_SHARE_SELECTED_FILE_INDEX", position);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    void onItemDeselected(PiSoloMediaFile file) {
        Log.d(TAG, "onImageUnSelected:" + file.getName());
    }

    @Override
    void downloadItems(Set<PiSoloMediaFile> items) {

    }

    @Override
    void shareItems(Set<PiSoloMediaFile> items) {
        listener.onItemsReported(Lists.newArrayList(items));
    }

    @Override
    void exportItems(Set<PiSoloMediaFile> items, PanoramaExporter.ExportProjection operation) {
        listener.onItemSetOperated(items, operation);
    }

    @Override
    void deleteItems(Set<PiSoloMediaFile> items) {
        listener.onItemSetReported(items);
    }

    @Override
    void loadNextPage(PagingRequest request) {
        Log.v(TAG, "onLoadMoreDataRequested: LOCAL " +
                String.format("limit = %d, offset = %d, more data = %b", request.getLimit(), request.getOffset(), request.hasMore()));
        listener.onLoadMore(checkNotNull(request));
    }

    @Override
    void onRefresh() {
        Log.v(TAG, "onRefreshDataRequested: LOCAL");
        listener.refreshLocalAlbum();
    }

    @Override
    void refreshUi() {
        if (selectMenuItem != null) {
            checkNotNull(selectMenuItem).setEnabled(!isGroupedMediaEmpty());
        }
    }

    @Override
    View getEmptyView() {
        View emptyView = LayoutInflater.from(context).inflate(R.layout.home_album_local_empty_frag, null);
        Button importSamplePhoto = (Button) emptyView.findViewById(R.id.mImportSamplePhoto);
        importSamplePhoto.setOnClickListener((clickedView) -> listener.importSamplePhotos());
        return emptyView;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        attachParentListener(getParentFragment());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (downloadMenuItem != null) {
            downloadMenuItem.setVisible(false);
        }
        if (selectMenuItem != null) {
            selectMenuItem.setEnabled(!isGroupedMediaEmpty());
        }
    }

    /**
     * LocalAlbumRecyclerViewFragmentListener defines the callback interface
     */
    public interface LocalAlbumRecyclerViewFragmentListener {

        /**
         * Callback when a list of items (local) is reported
         *
         * @param items a list of selected items
         */
        void onItemsReported(List<PiSoloMediaFile> items);

        /**
         * Callback when a list of items (local) is reported by calling the fragment's method and user's action
         *
         * @param items a set containing selected items
         */
        void onItemSetReported(Set<PiSoloMediaFile> items);

        /**
         * Callback when a list of items (local) is reported by calling the fragment's method and user's action
         *
         * @param items     a set containing selected items
         * @param operation the operation type to perform on selected items
         */
        void onItemSetOperated(Set<PiSoloMediaFile> items, PanoramaExporter.ExportProjection operation);

        /**
         * Request more data
         *
         * @param request a PagingRequest object
         */
        void onLoadMore(PagingRequest request);

        /**
         * Callback when user wants to import sample photos
         */
        void importSamplePhotos();

        /**
         * Callback when a refresh of the local album is requested
         */
        void refreshLocalAlbum();
    }
}
