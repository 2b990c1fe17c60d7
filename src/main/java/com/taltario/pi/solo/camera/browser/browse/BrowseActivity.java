/*
 * Hosts the media browsing screen: it attaches a BrowseFragment to the content frame, pairs it
 * with a BrowsePresenter, and tells the presenter what to show based on which extra the launching
 * intent carries. The extras are checked in a fixed order and only the first one present is used,
 * so a local share list wins over a single remote file. Activity results are forwarded to both the
 * fragment and the presenter.
 */
package com.taltario.pi.solo.camera.browser.browse;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.collect.Lists;
import com.google.common.base.Preconditions;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseActivity;
import com.taltario.pi.solo.camera.home.HomeContract;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;
import com.taltario.pi.solo.camera.util.FragmentHelper;

import java.util.ArrayList;

public class BrowseActivity extends BaseActivity {

  private BrowseFragment browseFragment;

  private BrowseContract.BrowseView resultHandler;

  private MaterialDialog dialog;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The fragment sees the result first, then the presenter.
    browseFragment.onActivityResult(requestCode, resultCode, data);
    resultHandler.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    enableImmersiveMode();
    setContentView(R.layout.browse_act);
    // After a configuration change the fragment manager restores the existing fragment, so a new
    // one is added only on first creation.
    browseFragment = (BrowseFragment) getSupportFragmentManager().findFragmentById(R.id.contentFrame);
    if (browseFragment == null) {
      browseFragment = BrowseFragment.newInstance();
      FragmentHelper.addFragment(
          getSupportFragmentManager(), browseFragment,
          R.id.contentFrame
      );
    }

    // A new presenter is made on every onCreate, even when the fragment was restored.
    resultHandler = new BrowsePresenter(browseFragment, this);

    // Start to browse!
    Intent intent = getIntent();

    if (intent.getSerializableExtra("BROWSER_REQUEST_SHARE_FILES") != null) {

      // Local share list: the selected index defaults to -1 when the intent lacks it.
      resultHandler.showMediaList(
          (ArrayList<PiSoloMediaFile>) Preconditions.checkNotNull(intent.getSerializableExtra("BROWSER_REQUEST_SHARE_FILES")),
          Preconditions.checkNotNull(intent.getIntExtra("BROWSER_REQUEST_SHARE_SELECTED_FILE_INDEX", -1)),
          HomeContract.AlbumSource.ALBUM_LOCAL
      );
    } else if (intent.getSerializableExtra("BROWSER_ACTIVITY_SHARE_FILE") != null) {

      // A single remote file is wrapped in a one-element list at index 0 so it goes through the
      // same list display.
      ArrayList<PiSoloMediaFile> fileList = Lists.newArrayList();
      fileList.add((PiSoloMediaFile) Preconditions.checkNotNull(intent.getSerializableExtra("BROWSER_ACTIVITY_SHARE_FILE")));

      resultHandler.showMediaList(fileList, 0, HomeContract.AlbumSource.ALBUM_REMOTE);
    } else if (intent.getSerializableExtra("BROWSER_ACTIVITY_DOWNLOAD_FILE") != null) {

      PiSoloMediaFile file = (PiSoloMediaFile) Preconditions.checkNotNull(
          intent.getSerializableExtra(
              "BROWSER_ACTIVITY_DOWNLOAD_FILE"
          )
      );
      resultHandler.showMediaWithAction(file, HomeContract.AlbumSource.ALBUM_REMOTE);
    } else if (intent.getSerializableExtra("BROWSER_ACTIVITY_SHOW_OUTSIDE_FILE") != null) {

      PiSoloMediaFile file = (PiSoloMediaFile) Preconditions.checkNotNull(
          intent.getSerializableExtra(
              "BROWSER_ACTIVITY_SHOW_OUTSIDE_FILE"
          )
      );
      resultHandler.showMedia(Preconditions.checkNotNull(file));
    } else {
      // With no known extra nothing is shown; the assertion fires only when assertions are
      // enabled.
      assert false : "Unhandled intent!";
    }
  }

  @Override
  protected void onDestroy() {
    // Dismissed before destruction so an open dialog does not outlive the window.
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
    super.onDestroy();
  }

}
