/*
 * Opens one local photo or video in the browse screen and checks what the menu items and edit
 * buttons start: a screenshot written to the album, a cropped screenshot sent to the crop screen,
 * the photo editor and the Share 180 screen, and the 360 editor for video. The snapshot tests
 * click the menu item first and then feed the view a bitmap through engineDeliversSnapshot,
 * because that bitmap is the picture that gets saved or cropped.
 */
package com.taltario.pi.solo.camera.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import com.google.common.collect.Lists;
import com.taltario.media.file.download.FileDownloader;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.browser.browse.BrowseActivity;
import com.taltario.pi.solo.camera.browser.browse.aftershot.IVERecordFragment;
import com.taltario.pi.solo.camera.browser.edit.EditActivity;
import com.taltario.pi.solo.camera.browser.edit360.Edit360Activity;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;
import com.taltario.media.type.MediaType;
import com.taltario.pi.solo.camera.browser.share180.Share180Activity;
import com.taltario.pi.solo.camera.browser.snapshotCrop.SnapshotCropActivity;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Screenshots of the view (to the album or cropped for sharing) and the editors opened from the photo. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BrowseSnapshotTest {

    private BrowseActivity openPhoto() throws Exception {
        return BrowseScreen.open(new Intent()
                .putExtra("BROWSER_REQUEST_SHARE_FILES", Lists.newArrayList(BrowseScreen.localPhoto("capture_20260101120000.jpg")))
                .putExtra("BROWSER_REQUEST_SHARE_SELECTED_FILE_INDEX", 0));
    }

    /** The 360 view answers a snapshot request with the picture it shows. */
    private static void engineDeliversSnapshot(BrowseActivity activity) {
        // Looks only among the children of the activity's first fragment; if no IVERecordFragment
        // is there, no snapshot is delivered, and the tests that wait on its result time out in
        // waitFor and fail their assertions.
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments())
            if (f instanceof IVERecordFragment)
                ((IVERecordFragment) f).onSnapshotSuccess(Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void savesScreenshotToTheAlbum() throws Exception {
        BrowseActivity activity = openPhoto();
        shadowOf(activity).clickMenuItem(R.id.menu_screenshot);
        File saved = new File(FileDownloader.getStorageDirectory(true), "Screenshot_.jpg");
        // the picture is written off the main thread
        TestScheduler worker = new TestScheduler();
        // The handler is installed before the snapshot arrives, so the write that the snapshot
        // triggers is queued on the TestScheduler and runs only when triggerActions is called.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> worker);
        try {
            engineDeliversSnapshot(activity);
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after the main looper idles and before the worker runs, this shows the file
            // is not written on the main thread.
            assertFalse(saved.exists());
            worker.triggerActions();
        } finally {
            // Resetting the handler in finally keeps the TestScheduler from leaking into later
            // tests even when an assertion fails.
            RxJavaPlugins.setComputationSchedulerHandler(null);
        }
        // Waiting for the toast first gives the save time to finish before the file and the
        // message are checked.
        BrowseScreen.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(saved.isFile());
        assertEquals(activity.getString(R.string.browse_screenshot_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cropsScreenshotForSharing() throws Exception {
        BrowseActivity activity = openPhoto();
        shadowOf(activity).clickMenuItem(R.id.menu_share_cropped_view);
        engineDeliversSnapshot(activity);
        // Peeking does not consume the intent, so the following getNextStartedActivity still
        // returns it.
        BrowseScreen.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(SnapshotCropActivity.class.getName(), crop.getComponent().getClassName());
        assertTrue(((File) crop.getSerializableExtra("REQUEST_CROP_SNAPSHOT_FILE")).isFile());
    }

    @Test
    public void opensPhotoEditorAndShare180() throws Exception {
        BrowseActivity activity = openPhoto();
        BrowseScreen.click(activity, R.id.mEditCropBtn);
        org.robolectric.shadows.ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EditActivity.class.getName(), edit.intent.getComponent().getClassName());
        // The default of -1 for the index extra means a missing extra fails instead of passing as
        // 0.
        assertEquals(654, edit.requestCode);
        assertEquals(0, edit.intent.getIntExtra("REQUEST_CURRENT_INDEX", -1));

        shadowOf(activity).clickMenuItem(R.id.menu_share_360);
        Intent share180 = shadowOf(activity).getNextStartedActivity();
        assertEquals(Share180Activity.class.getName(), share180.getComponent().getClassName());
        // True is the default here, so the assertion passes only if the extra is present and
        // false.
        assertFalse(share180.getBooleanExtra("REQUEST_SHARE_180_STABILIZATION_STATUS", true));
    }

    @Test
    public void opens360EditorForVideo() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        File file = new File(FileDownloader.getStorageDirectory(true), "video_20260101120000.mp4");
        // The video file holds 16 zero bytes; the assertions below look only at which screen
        // starts and with which file and flag.
        java.nio.file.Files.write(file.toPath(), new byte[16]);
        PiSoloMediaFile video = new PiSoloMediaFile(file.getName(), MediaType.VIDEO, file.toURI());
        video.setLocalFile(file);
        video.setLocal(true);
        video.setAvailable(false);
        BrowseActivity activity = BrowseScreen.open(new Intent()
                .putExtra("BROWSER_REQUEST_SHARE_FILES", Lists.newArrayList(video))
                .putExtra("BROWSER_REQUEST_SHARE_SELECTED_FILE_INDEX", 0));
        shadowOf(activity).clickMenuItem(R.id.menu_share_360);
        Intent edit360 = shadowOf(activity).getNextStartedActivity();
        assertEquals(Edit360Activity.class.getName(), edit360.getComponent().getClassName());
        assertEquals(file.getName(), ((PiSoloMediaFile) edit360.getSerializableExtra("REQUEST_EDIT_360_FILE")).getName());

        // Both menu items open the same editor; the normal-video one differs by the
        // equirectangular flag being false.
        shadowOf(activity).clickMenuItem(R.id.menu_share_normal_video);
        Intent normal = shadowOf(activity).getNextStartedActivity();
        assertEquals(Edit360Activity.class.getName(), normal.getComponent().getClassName());
        assertFalse(normal.getBooleanExtra("REQUEST_SHARE_EQUIRETANGULAR_VIDEO", true));
    }
}
