/*
 * Defines the two sides of the snapshot crop screen: the view shows the image, the loading state
 * and the save result, while the presenter stores the image file and saves crops.
 */
package com.taltario.pi.solo.camera.browser.snapshotCrop;

import android.graphics.Bitmap;

import com.taltario.pi.solo.camera.common.Refreshable;
import com.taltario.pi.solo.camera.common.ValueCallback;

import java.io.File;

public interface SnapshotCropContract {

  interface View2 extends ValueCallback<Presenter> {
    void showCroppedImage(File imageFile);

    void onImageSaved(File imageFile);

    void hideLoading();

    void showDefaultLoading();
  }

  interface Presenter extends Refreshable {
    void unsubscribe();

    void saveCroppedBitmap(Bitmap croppedBitmap);

    void setImageFile(File imageFile);
  }
}
