/*
 * Declares the two sides of the 180 share screen. The view drives the Presenter from user actions
 * and refresh, and the presenter calls View2 to load the video, start sharing, pass on exported
 * files and show or hide the tutorial.
 */
package com.taltario.pi.solo.camera.browser.share180;

import android.app.Activity;

import com.taltario.media.type.MediaType;
import com.taltario.pi.solo.camera.browser.ShareIntentChooserFragment;
import com.taltario.pi.solo.camera.common.Refreshable;
import com.taltario.pi.solo.camera.common.ValueCallback;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;

import java.io.File;

public interface Share180Contract
{

  /**
   * Refreshable supplies refresh, which the fragment calls on every resume.
   */
  interface Presenter extends Refreshable
  {

    void goBack(Activity activity);

    void openEdit360(Activity activity);

    void shareExportedFile(String outputFilePath);

    void confirmTutorial();

    void shareTo(ShareIntentChooserFragment.ShareTarget target);
  }

  /**
   * The view receives its presenter through setPresenter, which the presenter's constructor calls.
   */
  interface View2 extends ValueCallback<Presenter>
  {

    void loadVideo(PiSoloMediaFile file, boolean stabilizationEnabled);

    void shareFile(
        File sourceFile,
        ShareIntentChooserFragment.ShareTarget shareTarget,
        MediaType type);

    void shareExportedFile(String outputFilePath);

    void showTutorial();

    void hideTutorial();
  }
}
