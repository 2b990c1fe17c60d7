/*
 * Exercises the snapshot crop screen under Robolectric. A 400x200 JPEG is written to the external
 * cache, and the crop activity is started with that file as an extra. The test waits until the
 * crop view can produce an image, then picks the square ratio and fires the share menu action.
 * Finally it decodes the file that was handed to the chooser. BrowseScreen supplies the polling
 * wait and the lookup of the shared file.
 */
package com.taltario.pi.solo.camera.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.Toolbar;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.browser.snapshotCrop.SnapshotCropActivity;
import com.theartofdev.edmodo.cropper.CropImageView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A browse snapshot is cropped to a chosen ratio and handed to Android's share sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SnapshotCropTest {

    @After
    public void forgetProviderRoots() throws Exception {
        // Runs after every test, so whatever BrowseScreen state this clears does not outlive the
        // test that set it up.
        BrowseScreen.forgetFileProviderRoots();
    }

    @Test
    public void cropsSnapshotToSquareAndSharesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File snapshot = new File(app.getExternalCacheDir(), "snapshot.jpg");
        try (FileOutputStream out = new FileOutputStream(snapshot)) {
            // The source is 400 wide and 200 high. A square crop of it is therefore limited by the
            // height, which gives the 200x200 the assertions expect.
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        SnapshotCropActivity activity = Robolectric.buildActivity(SnapshotCropActivity.class,
                new Intent(app, SnapshotCropActivity.class).putExtra("REQUEST_CROP_SNAPSHOT_FILE", snapshot)).setup().get();
        CropImageView cropView = activity.findViewById(R.id.mSnapshotCropView);
        // The crop view loads its image in the background. Clicking the ratio or share before
        // getCroppedImage returns non-null would act on a view with nothing in it.
        BrowseScreen.waitFor(() -> cropView.getCroppedImage() != null);

        activity.findViewById(R.id.mSquareRatioBtn).performClick();
        ((Toolbar) activity.findViewById(R.id.mToolbar)).getMenu().performIdentifierAction(R.id.menu_snapshot_crop_share, 0);
        // Sharing is complete once the shadow records a started activity. That recorded chooser
        // intent is what sharedThroughChooser reads the file from.
        BrowseScreen.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Bitmap cropped = BitmapFactory.decodeFile(BrowseScreen.sharedThroughChooser(activity, "image/jpeg").getPath());
        assertNotNull(cropped);
        // Example: 400x200 cut to 1:1 keeps a 200-wide window across the full 200 height, so both
        // sides are 200.
        assertEquals(200, cropped.getWidth());
        assertEquals(200, cropped.getHeight());
    }
}
