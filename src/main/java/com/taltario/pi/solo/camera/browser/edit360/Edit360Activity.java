/*
 * Hosts an Edit360Fragment in the contentFrame container, wires a new Edit360Presenter to it, and
 * feeds that presenter the media file and options carried by the launching intent. A photo gets
 * only the photo stabilization flag, while any other media type also gets autoplay, position, view
 * mode and a ThemeConfig. Activity results go first to the fragment in contentFrame and then to
 * the shared social manager.
 */
package com.taltario.pi.solo.camera.browser.edit360;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;

import com.google.common.base.Preconditions;
import com.taltario.ive.sdk.IVEPosition;
import com.taltario.ive.sdk.IveNativeSdk;
import com.taltario.media.type.MediaType;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseActivity;
import com.taltario.pi.solo.camera.common.model.ThemeConfig;
import com.taltario.pi.solo.camera.common.social.FacebookManager;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;
import com.taltario.pi.solo.camera.util.FragmentHelper;

public class Edit360Activity extends BaseActivity {
  /**
   * Singleton taken when the activity is constructed; it receives every activity result after the
   * content fragment does.
   */
  private FacebookManager socialManager = FacebookManager.getInstance();
  private EditContracts.Presenter presenter;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    final FragmentManager fragmentManager = getSupportFragmentManager();

    // No null check here: onCreate always puts a fragment into contentFrame, either restored or
    // newly added.
    fragmentManager.findFragmentById(R.id.contentFrame).onActivityResult(requestCode, resultCode, data);
    Preconditions.checkNotNull(socialManager).onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    enableImmersiveMode();

    setContentView(R.layout.edit360_act);

    final FragmentManager fragmentManager = getSupportFragmentManager();
    Edit360Fragment edit360Fragment =
        (Edit360Fragment) fragmentManager.findFragmentById(R.id.contentFrame);

    // After recreation the FragmentManager restores the earlier fragment, so a new one is added
    // only on a fresh start; this keeps two fragments from stacking in the same frame.
    if (edit360Fragment == null) {
      edit360Fragment = Edit360Fragment.newInstance();
      FragmentHelper.addFragment(fragmentManager, edit360Fragment, R.id.contentFrame);
    }

    // A new presenter is built on each onCreate, including when the fragment was restored.
    presenter = new Edit360Presenter(edit360Fragment, this);

    final Intent intent = getIntent();
    if (intent.getSerializableExtra("REQUEST_EDIT_360_FILE") != null) {
      final PiSoloMediaFile file = (PiSoloMediaFile) intent.getSerializableExtra("REQUEST_EDIT_360_FILE");

      // Only MediaType.PHOTO takes this branch; every other type is handled as video below.
      if (file.getType() == MediaType.PHOTO) {
        presenter.loadMedia(file,
            intent.getBooleanExtra("REQUEST_EDIT_360_PHOTO_STABILIZATION_STATUS", false));
      } else {
        presenter.loadMedia(file,
            intent.getBooleanExtra("REQUEST_EDIT_360_VIDEO_STABILIZATION_STATUS", false));
        // Autoplay defaults to true when the extra is absent, while both stabilization flags
        // default to false; position, view mode and theme are null when their extras are missing.
        presenter.setAutoPlay(intent.getBooleanExtra("REQUEST_SHARE_EQUIRETANGULAR_VIDEO", true));
        presenter.setPosition((IVEPosition) intent.getSerializableExtra("REQUEST_EDIT_360_VIDEO_POSITION"));
        presenter.setViewMode((IveNativeSdk.ViewMode) intent.getSerializableExtra("REQUEST_EDIT_360_VIEW_MODE"));
        presenter.setCallback((ThemeConfig) intent.getSerializableExtra("REQUEST_NORMAL_VIDEO_LITTLE_PLANET_BACKGROUND"));
      }
    } else {
      assert false : "Unhandled intent!";
    }
  }
}
