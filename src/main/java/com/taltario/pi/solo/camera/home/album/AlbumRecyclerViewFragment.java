/*
 * Shows album media files in a three-column grid, with one header per calendar day, and drives
 * paging, selection and the toolbar actions for subclasses that supply the data and carry out the
 * actions. Pages arrive through onPageLoaded and onPageReloaded, and later changes through
 * addItems, updateItems and removeItems. Each of these keeps groupedMedia and the adapter's flat
 * list in step, then calls refreshUi. In the adapter a header sits directly before its day's
 * files, which follow newest first. Menu clicks switch Mode and call invalidateOptionsMenu, and
 * the onPrepareOptionsMenu pass that follows applies the mode to the toolbar and the adapter.
 */
package com.taltario.pi.solo.camera.home.album;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseFragment;
import com.taltario.pi.solo.camera.home.PanoramaExporter;
import com.taltario.pi.solo.camera.home.album.paging.PagedResult;
import com.taltario.pi.solo.camera.home.album.paging.PagingRequest;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;

import droidninja.filepicker.FilePickerBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

public abstract class AlbumRecyclerViewFragment extends BaseFragment {
    protected static final String TAG = AlbumRecyclerViewFragment.class.getSimpleName();
    protected AlbumSectionAdapter adapter;
    protected Toolbar toolbar;
    protected TextView titleView;
    protected MenuItem selectMenuItem;
    protected MenuItem exportMenuItem;
    protected MenuItem downloadMenuItem;
    protected MenuItem shareMenuItem;
    protected MenuItem deleteMenuItem;
    protected ActionMenuView importMenu;
    /**
     * Formats to day precision only. Formatting a timestamp and parsing it back through this
     * pattern gives midnight of its day, which is how group keys and header texts are made; the
     * same text is compared, ignoring case, with header strings in the adapter.
     */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("dd, MMM, yyyy", Locale.US);
    /**
     * The outer key is the day at midnight and the inner key is the file's full timestamp, and
     * both maps sort ascending. The adapter shows each day in the inner map's descending order, so
     * a file's position in the descending values equals its row offset after the header.
     */
    protected TreeMap<Date, TreeMap<Date, PiSoloMediaFile>> groupedMedia = Maps.newTreeMap();
    @BindView(R.id.mRecyclerView)
    RecyclerView mRecyclerView;
    private Unbinder unbinder;
    /**
     * Paging state from the latest loaded or reloaded page. It is null until the first page
     * arrives, and the load-more listener does nothing while it is null.
     */
    private PagingRequest loadMoreState;
    private final int columnCount = 3;
    protected Mode mode = Mode.MODE_NORMAL;
    /**
     * After setSelectedMedia has been called the adapter holds this same set, so the adapter's
     * setEditMode(false) empties it too.
     */
    private Set<PiSoloMediaFile> selectedItems = Sets.newHashSet();
    private BitmapDrawable placeholderDrawable = null;

    public AlbumRecyclerViewFragment() {
        // Required empty public constructor
    }

    /**
     * Adds a file to an existing day group unless a file with the same name, ignoring case, is
     * already there, then inserts its row after the group's header. The adapter index is the
     * header index plus one plus the file's newest-first position. With the header at 4 and the
     * group holding t3 and t1, adding t2 gives t3, t2, t1, so chIdx is 1 and the row goes in at 6.
     * If no matching header is in the adapter, only the map changes.
     */
    private void addItemToGroup(Date group, PiSoloMediaFile mediaFile) {
        boolean found = false;
        for (PiSoloMediaFile md : groupedMedia.get(group).values()) {
            if (md.getName().equalsIgnoreCase(mediaFile.getName())) {
                found = true;
                break;
            }
        }
        if (!found) {
            // Files are keyed by timestamp, so a file with the same timestamp as one already in
            // the group replaces it in the map.
            groupedMedia.get(group).put(mediaFile.getDate(), mediaFile);
            for (int i = 0; i < adapter.getData().size(); ++i) {
                AlbumSectionItem sectionItem = (AlbumSectionItem) adapter.getItem(i);
                if (sectionItem.isHeader && sectionItem.header.equalsIgnoreCase(dateFormat.format(group))) {
                    int chIdx = Lists.newArrayList(groupedMedia.get(group).descendingMap().values()).indexOf(mediaFile);
                    adapter.addData(i + chIdx + 1, new AlbumSectionItem(mediaFile));
                    break;
                }
            }
        }
    }

    /**
     * Sorts each file into its day group. When the day is new, the group is created and its header
     * row is appended at the end of the adapter list, so that day's files land after all earlier
     * rows. Does nothing while the adapter is null, before onViewCreated; a file whose day text
     * fails to parse is logged and skipped.
     */
    private void groupAndAddItems(List<PiSoloMediaFile> mediaFileList) {
        if (adapter != null) {
            for (PiSoloMediaFile mf : mediaFileList) {
                try {
                    String date = dateFormat.format(mf.getDate());
                    Date now = dateFormat.parse(date);
                    if (groupedMedia.containsKey(now)) {
                        addItemToGroup(now, mf);
                    } else {
                        // The header must be in the adapter before addItemToGroup runs, because it
                        // searches the adapter for the header to work out the insert index.
                        groupedMedia.put(now, Maps.newTreeMap());
                        Preconditions.checkNotNull(adapter).addData(new AlbumSectionItem(true, date));
                        addItemToGroup(now, mf);
                    }
                } catch (ParseException e) {
                    Log.e(TAG, "grouping: ", e);
                }
            }
        }
    }

    /**
     * Runs only while the fragment is marked visible to the user. With a selection, the title
     * shows the count through the format resource and all four action items are enabled; with
     * none, the title follows the mode and the items are disabled. The items stay null until
     * onPrepareOptionsMenu has run, which is why each is checked.
     */
    private void updateToolbarStatus() {
        Log.d(TAG, "updateToolbarStatus: " + isHidden() + " " + getUserVisibleHint());
        if (getUserVisibleHint()) {
            if (selectedItems.size() > 0) {
                titleView.setText(String.format(getResources().getString(R.string.album_image_selected_title),
                        selectedItems.size()));
                if (exportMenuItem != null) {
                    exportMenuItem.setEnabled(true);
                }
                if (downloadMenuItem != null) {
                    downloadMenuItem.setEnabled(true);
                }
                if (shareMenuItem != null) {
                    shareMenuItem.setEnabled(true);
                }
                if (deleteMenuItem != null) {
                    deleteMenuItem.setEnabled(true);
                }
            } else {
                switch (mode) {
                    case MODE_FILE_SELECTION:
                        titleView.setText(R.string.album_image_select_title);
                        break;
                    case MODE_NORMAL:
                    default:
                        titleView.setText(R.string.album_title);
                        break;
                }
                if (exportMenuItem != null) {
                    exportMenuItem.setEnabled(false);
                }
                if (downloadMenuItem != null) {
                    downloadMenuItem.setEnabled(false);
                }
                if (shareMenuItem != null) {
                    shareMenuItem.setEnabled(false);
                }
                if (deleteMenuItem != null) {
                    deleteMenuItem.setEnabled(false);
                }
            }
        }
    }

    public Set<PiSoloMediaFile> getSelectedItems() {
        assert selectedItems != null;
        return selectedItems;
    }

    abstract void onItemClicked(PiSoloMediaFile mf);

    /**
     * Stores the page's paging state for the next load-more request and appends its files by day.
     * If more pages follow, the load-more footer is finished before the files are added; on the
     * last page the files are added first and then load-more is ended. Either way pull-down
     * refresh is switched back on after the up-fetch listener turned it off.
     */
    public void onPageLoaded(PagedResult<PiSoloMediaFile> pagedResult) {
        loadMoreState = Preconditions.checkNotNull(pagedResult).getPaging();
        if (Preconditions.checkNotNull(pagedResult).hasMorePages()) {
            adapter.loadMoreComplete();
            groupAndAddItems(pagedResult.getItems());
        } else {
            groupAndAddItems(pagedResult.getItems());
            adapter.loadMoreEnd(true);
        }
        adapter.setUpFetchEnable(true);
        refreshUi();
    }

    abstract void loadNextPage(PagingRequest paging);

    /**
     * Copies the local, available and checked flags of each given file onto the file already
     * stored under the same timestamp in its day group, then replaces that row in the adapter so
     * it rebinds. Files whose day or timestamp is not stored are skipped. Nothing happens while no
     * group exists, and refreshUi runs only for a non-empty list.
     */
    public void updateItems(List<PiSoloMediaFile> mediaFileList) {
        if (!isGroupedMediaEmpty()) {
            for (PiSoloMediaFile mf : mediaFileList) {
                try {
                    Date date = dateFormat.parse(dateFormat.format(mf.getDate()));
                    if (groupedMedia.containsKey(date)) {
                        // The newest-first position gives the row's offset after the header, as in
                        // addItemToGroup.
                        int chIdx = Lists.newArrayList(groupedMedia.get(date).descendingMap().keySet()).indexOf(mf.getDate());
                        if (chIdx >= 0) {
                            PiSoloMediaFile orMf = groupedMedia.get(date).get(mf.getDate());
                            if (orMf != null) {
                                orMf.setLocal(mf.isLocal());
                                orMf.setAvailable(mf.isAvailable());
                                orMf.setChecked(mf.isChecked());
                                for (int i = 0; i < adapter.getData().size(); ++i) {
                                    AlbumSectionItem sectionItem = (AlbumSectionItem) adapter.getItem(i);
                                    if (sectionItem.isHeader && sectionItem.header.equalsIgnoreCase(dateFormat.format(date))) {
                                        // The new row wraps the stored object, not the passed one,
                                        // so the map and the adapter keep sharing the same
                                        // instance.
                                        adapter.setData(i + chIdx + 1, new AlbumSectionItem(orMf));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (ParseException e) {
                    Log.e(TAG, "updateData: ", e);
                }
            }
            if (mediaFileList.size() > 0) {
                refreshUi();
            }
        }
    }

    abstract void downloadItems(Set<PiSoloMediaFile> piSoloMediaFileSet);

    abstract void exportItems(Set<PiSoloMediaFile> piSoloMediaFileSet, PanoramaExporter.ExportProjection projection);

    abstract void onItemSelected(PiSoloMediaFile mf);

    /**
     * Replaces everything with the given page. The adapter list and groupedMedia are both emptied
     * before regrouping, so no old header or row survives, and pull-down refresh is switched off
     * afterwards.
     */
    public void onPageReloaded(PagedResult<PiSoloMediaFile> pagedResult) {
        loadMoreState = pagedResult.getPaging();
        if (adapter != null) {
            Preconditions.checkNotNull(adapter).setNewData(Lists.newArrayList());
        }
        groupedMedia.clear();
        groupAndAddItems(pagedResult.getItems());
        refreshUi();
        if (adapter != null) {
            adapter.setUpFetchEnable(false);
        }
    }

    /**
     * Removes each given file from its day group and its row from the adapter; when a group
     * becomes empty, its header row and map entry go as well. The file is found with indexOf, so
     * it must equal an object in the group; files not found are skipped.
     */
    public void removeItems(List<PiSoloMediaFile> mediaFileList) {
        if (!isGroupedMediaEmpty()) {
            for (PiSoloMediaFile mf : mediaFileList) {
                try {
                    Date date = dateFormat.parse(dateFormat.format(mf.getDate()));
                    if (groupedMedia.containsKey(date)) {
                        int chIdx = Lists.newArrayList(groupedMedia.get(date).descendingMap().values()).indexOf(mf);
                        if (chIdx >= 0) {
                            groupedMedia.get(date).remove(mf.getDate());
                            int k;
                            for (k = 0; k < adapter.getData().size(); ++k) {
                                AlbumSectionItem sectionItem = (AlbumSectionItem) adapter.getItem(k);
                                if (sectionItem.isHeader && sectionItem.header.equalsIgnoreCase(dateFormat.format(date))) {
                                    // chIdx was taken before the map removal, so it still points
                                    // at the old row. With the header at 0 and the group t3, t2,
                                    // t1, removing t2 gives chIdx 1 and removes row 2.
                                    adapter.remove(k + 1 + chIdx);
                                    break;
                                }
                            }
                            // no header was found for this date
                            if (k >= adapter.getData().size()) {
                                k = -1;
                            }
                            // k still points at the header, because only a row after it was
                            // removed.
                            if (k >= 0 && groupedMedia.get(date).values().isEmpty()) {
                                groupedMedia.remove(date);
                                adapter.remove(k);
                            }
                        }
                    }
                } catch (ParseException e) {
                    Log.e(TAG, "updateData: ", e);
                }
            }
            refreshUi();
        }
    }

    abstract void shareItems(Set<PiSoloMediaFile> piSoloMediaFileSet);

    abstract void onItemDeselected(PiSoloMediaFile mf);

    /**
     * Adds files only to an album that already has data; while groupedMedia is empty the files are
     * ignored, and the first data must come through onPageLoaded or onPageReloaded.
     */
    public void addItems(List<PiSoloMediaFile> mediaFileList) {
        if (!isGroupedMediaEmpty()) {
            groupAndAddItems(mediaFileList);
            refreshUi();
        }
    }

    abstract void deleteItems(Set<PiSoloMediaFile> piSoloMediaFileSet);

    public boolean isFileSelectionMode() {
        return mode == Mode.MODE_FILE_SELECTION;
    }

    /**
     * Turns off the adapter's edit state and clears the fragment's selection before subclasses
     * react through onModeChanged.
     */
    public void exitSelectionMode() {
        mode = Mode.MODE_NORMAL;
        adapter.setEditMode(false);
        selectedItems.clear();
        onModeChanged();
        toolbar.setNavigationIcon(null);
    }

    abstract void onRefresh();

    /**
     * Hook for subclasses, called by exitSelectionMode after the mode and the selection have been
     * reset; it does nothing here.
     */
    public void onModeChanged() {

    }

    public boolean isGroupedMediaEmpty() {
        return groupedMedia.isEmpty();
    }

    /**
     * Empties the album by reloading with an empty page, which also switches off pull-down
     * refresh, then clears the selection and updates the title and action items.
     */
    public void clearItems() {
        onPageReloaded(new PagedResult<>(Lists.newArrayList()));
        selectedItems.clear();
        updateToolbarStatus();
    }

    abstract void refreshUi();

    /**
     * Flattens all day groups into one list ordered newest first by each file's timestamp.
     */
    public List<PiSoloMediaFile> getAllItems() {
        TreeMap<Date, PiSoloMediaFile> allItems = Maps.newTreeMap();
        for (TreeMap<Date, PiSoloMediaFile> eachGroup : groupedMedia.values()) {
            for (PiSoloMediaFile mediaFile : eachGroup.values()) {
                allItems.put(mediaFile.getDate(), mediaFile);
            }
        }

        return Lists.newArrayList(allItems.descendingMap().values());
    }

    abstract View getEmptyView();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared before inflating so items are not repeated when it is rebuilt, and
        // the separate import menu view is refilled the same way. The toolbar's own title is
        // blanked because titleView shows the title.
        menu.clear();
        toolbar.setTitle("");
        titleView.setText(R.string.album_title);
        inflater.inflate(R.menu.home_album_frag_menu, menu);
        importMenu.getMenu().clear();
        inflater.inflate(R.menu.home_album_import_menu, importMenu.getMenu());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_album_recycler_frag, container, false);
        unbinder = ButterKnife.bind(this, view);

        // The toolbar, its title view and the import menu belong to the host activity's layout,
        // not this fragment's view, so they are looked up through getActivity() and the activity
        // must contain them.
        toolbar = getActivity().findViewById(R.id.mHomeToolbar);
        titleView = getActivity().findViewById(R.id.mHomeToolbarTitle);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setDisplayHomeAsUpEnabled(false);

        importMenu = getActivity().findViewById(R.id.mAlbumMenuImportImage);
        // Import menu clicks go into onOptionsItemSelected, so both menus share one handler.
        importMenu.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return AlbumRecyclerViewFragment.this.onOptionsItemSelected(item);
            }
        });

        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The selection actions pass a copy of the selection, because invalidateOptionsMenu leads
        // to onPrepareOptionsMenu, which in normal mode calls exitSelectionMode and clears
        // selectedItems. Each action sets normal mode first, so that pass leaves selection mode.
        // The import entries open a one-item picker for photos or videos, started from the host
        // activity.
        Set<PiSoloMediaFile> items = getSelectedItems();
        switch (item.getItemId()) {
            case R.id.menu_import_photo:
                FilePickerBuilder.getInstance()
                        .setMaxCount(1)
                        .setActivityTheme(R.style.AppTheme)
                        .enableVideoPicker(false)
                        .enableImagePicker(true)
                        .enableCameraSupport(false).pickPhoto(getActivity());
                break;
            case R.id.menu_import_video:
                FilePickerBuilder.getInstance()
                        .setMaxCount(1)
                        .setActivityTheme(R.style.AppTheme)
                        .enableVideoPicker(true)
                        .enableImagePicker(false)
                        .enableCameraSupport(false).pickPhoto(getActivity());
                break;
            case R.id.mAlbumMenuExportToSystemPhoto:
                mode = Mode.MODE_NORMAL;
                if (items != null) {
                    exportItems(Sets.newHashSet(items), PanoramaExporter.ExportProjection.PROJECTION_PARAMETER_BALL);
                }
                getActivity().invalidateOptionsMenu();
                break;
            case R.id.mAlbumMenuDownload:
                mode = Mode.MODE_NORMAL;
                if (items != null) {
                    downloadItems(Sets.newHashSet(items));
                }
                getActivity().invalidateOptionsMenu();
                break;
            case R.id.mAlbumMenuShare:
                mode = Mode.MODE_NORMAL;
                if (items != null) {
                    shareItems(Sets.newHashSet(items));
                }
                getActivity().invalidateOptionsMenu();
                break;
            case R.id.mAlbumMenuDelete:
                mode = Mode.MODE_NORMAL;
                if (items != null) {
                    deleteItems(Sets.newHashSet(items));
                }
                getActivity().invalidateOptionsMenu();
                break;
            case R.id.mAlbumMenuSelect:
                mode = Mode.MODE_FILE_SELECTION;
                getActivity().invalidateOptionsMenu();
                break;
            // The navigation icon is set only in selection mode, where it cancels the selection.
            case android.R.id.home:
                switch (mode) {
                    case MODE_FILE_SELECTION:
                        exitSelectionMode();
                        getActivity().invalidateOptionsMenu();
                        break;
                    case MODE_NORMAL:
                    default:
                        break;
                }
                break;
            default:
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Stores the menu items for updateToolbarStatus; findItem returns null for items that are
        // not in the menu, so later uses check for null.
        selectMenuItem = menu.findItem(R.id.mAlbumMenuSelect);
        exportMenuItem = menu.findItem(R.id.mAlbumMenuExportToSystemPhoto);
        downloadMenuItem = menu.findItem(R.id.mAlbumMenuDownload);
        shareMenuItem = menu.findItem(R.id.mAlbumMenuShare);
        deleteMenuItem = menu.findItem(R.id.mAlbumMenuDelete);

        Log.d(TAG, "onPrepareOptionsMenu: " + mode);

        // Selection mode puts the adapter in edit mode, shows the cancel icon and the four
        // actions, and hides import and select. Normal mode does the reverse through
        // exitSelectionMode, which also clears the selection. Both branches use the adapter, so
        // onViewCreated must have run.
        switch (mode) {
            case MODE_FILE_SELECTION:
                adapter.setEditMode(true);
                toolbar.setNavigationIcon(R.mipmap.icn_cancel);
                importMenu.setVisibility(View.INVISIBLE);
                titleView.setText(R.string.album_image_select_title);
                if (selectMenuItem != null) {
                    selectMenuItem.setVisible(false);
                }
                if (exportMenuItem != null) {
                    exportMenuItem.setVisible(true);
                }
                if (downloadMenuItem != null) {
                    downloadMenuItem.setVisible(true);
                }

                if (shareMenuItem != null) {
                    shareMenuItem.setVisible(true);
                }

                if (deleteMenuItem != null) {
                    deleteMenuItem.setVisible(true);
                }
                break;
            case MODE_NORMAL:
            default:
                exitSelectionMode();
                toolbar.setNavigationIcon(null);
                importMenu.setVisibility(View.VISIBLE);
                titleView.setText(R.string.album_title);
                if (selectMenuItem != null) {
                    selectMenuItem.setVisible(true);
                }
                if (downloadMenuItem != null) {
                    downloadMenuItem.setVisible(false);
                }

                if (shareMenuItem != null) {
                    shareMenuItem.setVisible(false);
                }

                if (deleteMenuItem != null) {
                    deleteMenuItem.setVisible(false);
                }

                if (exportMenuItem != null) {
                    exportMenuItem.setVisible(false);
                }
                break;
        }
        updateToolbarStatus();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The loading placeholder is a 270 by 270 bitmap with the loading text centred
        // horizontally on x 135, half the width, at baseline y 135. It is built here whenever
        // placeholderDrawable is null.
        adapter = new AlbumSectionAdapter(Lists.newArrayList()) {
            @Override
            public BitmapDrawable getLoadingDrawable() {
                if (placeholderDrawable == null) {
                    Bitmap placeholderBitmap = Bitmap.createBitmap(270, 270, Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(placeholderBitmap);
                    String text = getResources().getString(R.string.home_album_loading_file);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setTextSize(30);
                    paint.setColor(ContextCompat.getColor(mContext, R.color.homeAlbumLoadingTextColor));
                    paint.setStyle(Paint.Style.FILL);
                    paint.setAntiAlias(true);
                    float textWidth = paint.measureText(text);
                    // Subtracting half the measured width centres the text: text 100 px wide
                    // starts at x 85.
                    canvas.drawText(text, (float) 135 - textWidth / 2f, 135, paint);
                    return new BitmapDrawable(placeholderBitmap);
                }

                return placeholderDrawable;
            }
        };
        adapter.setEmptyView(getEmptyView());
        // Header rows are ignored. In selection mode a tap toggles the file in selectedItems,
        // tells the subclass, and hands the set to the adapter so the checkboxes redraw; in normal
        // mode the file goes to onItemClicked.
        adapter.setOnItemClickListener((adapter1, view1, position) -> {
            if (!((AlbumSectionItem) adapter.getData().get(position)).isHeader) {
                PiSoloMediaFile mf = ((AlbumSectionItem) adapter.getData().get(position)).t;

                switch (mode) {
                    case MODE_FILE_SELECTION:
                        if (selectedItems.contains(mf)) {
                            selectedItems.remove(mf);
                            onItemDeselected(mf);
                        } else {
                            selectedItems.add(mf);
                            onItemSelected(mf);
                        }
                        adapter.setSelectedMedia(selectedItems);
                        updateToolbarStatus();
                        break;
                    case MODE_NORMAL:
                        onItemClicked(mf);
                        updateToolbarStatus();
                        break;
                    default:
                        break;
                }
            }
        });
        adapter.setUpFetchEnable(true);
        // Pull-down refresh is switched off as soon as it fires, so it cannot fire again until
        // onPageLoaded switches it back on.
        adapter.setUpFetchListener(() -> {
            onRefresh();
            adapter.setUpFetchEnable(false);
        });

        adapter.setEnableLoadMore(true);
        // Asks for the next page only when paging state exists and reports more pages.
        adapter.setOnLoadMoreListener(() -> {
            Log.d(TAG, "onLoadMoreRequested: ");
            if (loadMoreState != null) {
                if (loadMoreState.hasMore()) {
                    loadNextPage(loadMoreState);
                }
            }
        });

        // One text view id serves the loading, end and failed states of the footer layout.
        adapter.setLoadMoreView(new LoadMoreView() {
            @Override
            public int getLayoutId() {
                return R.layout.main_album_media_load_more_layout;
            }

            @Override
            protected int getLoadEndViewId() {
                return R.id.mLoadingText;
            }

            @Override
            protected int getLoadFailViewId() {
                return R.id.mLoadingText;
            }

            @Override
            protected int getLoadingViewId() {
                return R.id.mLoadingText;
            }
        });

        //disable load more if not full page
        adapter.disableLoadMoreIfNotFullPage(mRecyclerView);

        mRecyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(TAG, "setUserVisibleHint: " + isVisibleToUser);
    }

    public enum Mode {
        MODE_FILE_SELECTION,
        MODE_NORMAL
    }
}
