/*
 * Declares the two sides of the photo edit screen. EditPresenterImpl implements EditView to
 * receive the photo list, new images and the final save. It drives an EditPresenter to show
 * photos, toggle crop and report changed images.
 */
package com.taltario.pi.solo.camera.browser.edit;

import com.taltario.pi.solo.camera.common.Refreshable;
import com.taltario.pi.solo.camera.common.ValueCallback;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;

import java.io.File;
import java.util.ArrayList;

public interface EditContract {

	interface EditPresenter extends ValueCallback<EditView> {

		void showPhoto(PiSoloMediaFile photo);

		void setCropVisible(boolean isVisible);

		void onImageChanged(PiSoloMediaFile photo);
	}

	interface EditView  extends Refreshable {

		void showNewPhoto(File photo);

		void saveFinalResult(File file, EditPresenterImpl.EditParams params);

		void setPhotoList(ArrayList<PiSoloMediaFile> allPhotoList, int index);
	}
}
