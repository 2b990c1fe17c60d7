package com.taltario.pi.solo.camera.home.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltario.camera.Callback;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseFragment;

/**
 * Memory card page: how full the camera's card is, how much space is left, and a button that asks
 * the parent fragment to format the card.
 */
public class SettingStorageDetailFragment extends BaseFragment {

    private TextView mStorageUsed;
    private TextView mStorageFree;
    private Toolbar toolbar;

    public static SettingStorageDetailFragment newInstance() {
        return new SettingStorageDetailFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home_setting_detail_storage_frag, container, false);
        mStorageUsed = rootView.findViewById(R.id.mStorageUsed);
        mStorageFree = rootView.findViewById(R.id.mStorageFree);
        // The page covers the list, so its touches do not reach the rows underneath.
        rootView.setOnTouchListener((v, event) -> true);
        rootView.findViewById(R.id.mStorageFormat).setOnClickListener(v -> {
            if (getParentFragment() instanceof StorageDetailListener) {
                ((StorageDetailListener) getParentFragment()).formatStorage();
            }
        });
        toolbar = getActivity().findViewById(R.id.mHomeToolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        toolbar.setNavigationIcon(R.mipmap.icn_back_white);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isVisible()) {
            toolbar.setNavigationIcon(null);
            getFragmentManager().beginTransaction().hide(this).commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the card's state; null (no card) clears the figures. The space left is the card's
     * available kilobytes (the camera reports them in KB), shown in megabytes.
     */
    public void updateStorageInfo(Callback storage) {
        if (mStorageUsed == null) {
            return;
        }
        if (storage == null) {
            mStorageUsed.setText("");
            mStorageFree.setText("");
            return;
        }
        mStorageUsed.setText(getString(R.string.setting_storage_used, storage.getPercent()));
        mStorageFree.setText(getString(R.string.setting_storage_free, Callback.toMegabytes(storage.getTotalBytes() * 1024)));
    }

    public interface StorageDetailListener {
        void formatStorage();
    }
}
