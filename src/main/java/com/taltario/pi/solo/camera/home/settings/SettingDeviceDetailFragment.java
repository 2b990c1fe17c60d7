/*
 * Shows a full-screen detail page with a camera's serial number and firmware version on top of the
 * settings list. On view creation it takes over the host activity's toolbar and asks for
 * options-menu callbacks, so the home button hides the page again. Both labels stay as laid out
 * until the caller passes a camera to setSerialNumber and a changelog to setVersion, and both
 * setters need the view to be bound first.
 */
package com.taltario.pi.solo.camera.home.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.taltario.camera.CameraApi;
import com.taltario.camera.FirmwareChangelog;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseFragment;

public class SettingDeviceDetailFragment extends BaseFragment {
    private static final String TAG = SettingDeviceDetailFragment.class.getName();

    @BindView(R.id.mVersionNumber)
    TextView mVersionNumber;
    @BindView(R.id.mRootContainer)
    LinearLayout mRootContainer;
    @BindView(R.id.mSerialNumber)
    TextView mSerialNumber;

    private Unbinder unbinder;
    private Toolbar toolbar;
    private ActionMenuView actionMenuView;

    private TextView toolbarTitle;

    public static SettingDeviceDetailFragment newInstance() {
        return new SettingDeviceDetailFragment();
    }

    /**
     * Hides the fragment instead of removing it, so it stays attached and can be shown again; the
     * commit runs asynchronously.
     */
    private void closeDetail() {
        toolbar.setNavigationIcon(null);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.hide(this);
        transaction.commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Empties the shared toolbar's menu and hides the activity's action menu; the cancel icon
        // set here replaces the back icon set in onCreateView.
        menu.clear();
        toolbar.setTitle("");
        toolbarTitle.setText(R.string.settings);
        actionMenuView.setVisibility(View.INVISIBLE);
        toolbar.setNavigationIcon(R.mipmap.icn_cancel);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home_setting_detail_device_frag, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        // These views belong to the host activity, which must be an AppCompatActivity that
        // contains these ids; making the toolbar the support action bar sends its home button to
        // onOptionsItemSelected.
        toolbar = getActivity().findViewById(R.id.mHomeToolbar);
        toolbar.setNavigationIcon(R.mipmap.icn_back_white);
        toolbarTitle = getActivity().findViewById(R.id.mHomeToolbarTitle);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        actionMenuView = getActivity().findViewById(R.id.mAlbumMenuImportImage);
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // After this the bound fields are null, so setSerialNumber and setVersion must not be
        // called once the view is destroyed.
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                closeDetail();
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Swallow touches so they don't reach the views underneath this overlay
        mRootContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Shows the camera's name as the serial number; a null camera empties the label instead of
     * keeping the previous text.
     */
    public void setSerialNumber(CameraApi currentCamera) {
        if (currentCamera != null) {
            mSerialNumber.setText(currentCamera.getName());
        }
        else {
            mSerialNumber.setText("");
        }
    }

    /**
     * A null changelog empties the version label; otherwise the label shows the changelog's
     * version after a fixed prefix.
     */
    public void setVersion(FirmwareChangelog changelogList) {
        if (changelogList != null) {
            mVersionNumber.setText("ver. " + changelogList.getVersion());
        }
        else {
            mVersionNumber.setText("");
        }
    }
}
