/*
 * Pairs the crop screen's display, which takes its presenter through the callback type it extends,
 * with a presenter that handles pause, crop confirmation, image choice and whether to finish.
 */
package com.taltario.pi.solo.camera.browser.cropimage;

import android.content.Intent;
import android.graphics.Bitmap;

import com.taltario.pi.solo.camera.common.Refreshable;
import com.taltario.pi.solo.camera.common.ValueCallback;

import java.io.File;

public interface CropImageContract {

  interface CropImageDisplay extends ValueCallback<CropImagePresenter> {

    void openImagePicker();

    void finishWithResult(Intent data);

    void showImage(File image);

    void hideLoading();

    void showDefaultLoading();
  }

  interface CropImagePresenter extends Refreshable {

    void onPause();

    void onCropConfirmed(Bitmap bitmap);

    void onImageSelected(File image);

    /**
     * The fragment asks this only on a resume that follows a pause; true finishes the activity.
     */
    boolean shouldFinish();
  }
}
