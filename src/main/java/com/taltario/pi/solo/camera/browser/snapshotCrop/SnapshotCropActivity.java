/*
 * Shows the crop screen for one snapshot file: it finds or adds the crop fragment in the content
 * frame, then builds a presenter for that fragment and gives it the file from the launching
 * intent.
 */
package com.taltario.pi.solo.camera.browser.snapshotCrop;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseActivity;
import com.taltario.pi.solo.camera.util.FragmentHelper;

import java.io.File;

/**
 * Hosts SnapshotCropFragment for the snapshot handed in as REQUEST_CROP_SNAPSHOT_FILE.
 */
public class SnapshotCropActivity extends BaseActivity {

    private SnapshotCropPresenter presenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.snapshot_crop_act);

        // After recreation the fragment manager already holds the fragment, so it is reused
        // instead of added twice.
        SnapshotCropFragment fragment = (SnapshotCropFragment) getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        if (fragment == null) {
            fragment = new SnapshotCropFragment();
            FragmentHelper.addFragment(getSupportFragmentManager(), fragment, R.id.contentFrame);
        }

        // A new presenter is built on every onCreate, recreations included, so it always gets the
        // file again.
        presenter = new SnapshotCropPresenter(fragment, this);
        presenter.setImageFile((File) getIntent().getSerializableExtra("REQUEST_CROP_SNAPSHOT_FILE"));
    }
}
