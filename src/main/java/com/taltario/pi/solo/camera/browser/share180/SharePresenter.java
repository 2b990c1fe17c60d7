/*
 * Drives the 180 share screen from a video and a stabilization flag set by setVideo. The
 * constructor registers itself with the view, and refresh loads the video and shows the tutorial
 * until it is confirmed. Share requests go to the view with the local file and media type, and
 * openEdit360 launches the 360 editor for a result.
 */
package com.taltario.pi.solo.camera.browser.share180;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.common.base.Preconditions;
import com.taltario.pi.solo.camera.browser.ShareIntentChooserFragment;
import com.taltario.pi.solo.camera.browser.edit360.Edit360Activity;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;

import java.io.File;

class SharePresenter implements Share180Contract.Presenter
{
  public static final String                TAG                    = SharePresenter.class.getName();
  private             Context               context                = null;
  private             Share180Contract.View2 view                   = null;
  private             PiSoloMediaFile       video                  = null;
  private             boolean               stabilizationEnabled   = false;

  public SharePresenter(@NonNull Share180Contract.View2 view, @NonNull Context context)
  {
    this.context = context;
    this.view = view;
    // Registering here gives the view its presenter as soon as construction ends, before any view
    // callback can reach it.
    this.view.setPresenter(this);
  }

  @Override
  public void goBack(Activity activity)
  {
    activity.finish();
  }

  @Override
  public void confirmTutorial()
  {
    view.hideTutorial();
    // The stored flag makes later refresh calls skip showTutorial.
    PreferencesHelper.getInstance().setShare180TutorialConfirmed(true);
  }

  public void setVideo(PiSoloMediaFile file, boolean stabilizationEnabled)
  {
    this.video = file;
    this.stabilizationEnabled = stabilizationEnabled;
  }

  @Override
  public void shareTo(ShareIntentChooserFragment.ShareTarget target)
  {
    // The local file is rebuilt as a new File from its string form; a null local file fails the
    // check before the view is called.
    view.shareFile(new File(Preconditions.checkNotNull(video.getLocalFile()).toString()), target, video.getType());
  }

  @Override
  public void shareExportedFile(String outputFilePath)
  {
    view.shareExportedFile(outputFilePath);
  }

  @Override
  public void openEdit360(Activity activity)
  {
    Intent intent = new Intent(
        activity,
        Edit360Activity.class);
    intent.putExtra("REQUEST_EDIT_360_FILE", Preconditions.checkNotNull(video));
    intent.putExtra("REQUEST_EDIT_360_PHOTO_STABILIZATION_STATUS", stabilizationEnabled);
    // Request code 366 is the code Share180Fragment.onActivityResult checks when the editor
    // returns through the activity.
    activity.startActivityForResult(intent, 366);
  }

  @Override
  public void refresh()
  {
    // Throws if setVideo has not run yet.
    view.loadVideo(Preconditions.checkNotNull(video), stabilizationEnabled);
    if (!PreferencesHelper.getInstance().isShare180TutorialConfirmed())
    {
      view.showTutorial();
    }
  }
}
