/*
 * Runs the browse screen against a StandInCamera that serves a folder from a temporary directory.
 * One test fetches a camera photo and saves it to the phone album, one deletes a photo already on
 * the phone, and one deletes a camera photo on the camera. The camera built by cameraPhoto is kept
 * in a field so the After method can stop it, and waitFor polls until each asynchronous step shows
 * its result.
 */
package com.taltario.pi.solo.camera.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import com.google.common.collect.Lists;
import com.taltario.media.file.download.FileDownloader;
import com.taltario.media.type.MediaType;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.browser.browse.BrowseActivity;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;
import com.taltario.stub.camera.StandInCamera;
import com.taltario.net.http.ServerConfig;
import java.io.File;
import java.net.URI;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Download from the camera, delete on the phone and on the camera. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BrowseFilesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInCamera camera;

    @After
    public void stopCamera() throws Exception {
        // Only the tests that call cameraPhoto start a camera, so the field may still be null
        // here.
        if (camera != null) camera.stop();
    }

    /**
     * Starts the camera, points the app's server settings at it and writes a JPEG under its Photo
     * folder, returning a media file whose URI addresses that file on the camera.
     */
    private PiSoloMediaFile cameraPhoto(String name) throws Exception {
        // port 80 (where the app looks) on a loopback address of its own
        String address = "127.0." + (1 + new java.util.Random().nextInt(250)) + "." + (2 + new java.util.Random().nextInt(250));
        camera = new StandInCamera(folder.newFolder("sdcard")).start(address, 80, 0);
        ServerConfig.setServerAddress(address);
        ServerConfig.setPort(camera.eventPort());
        new File(camera.root(), "Photo").mkdirs();
        BrowseScreen.jpeg(new File(new File(camera.root(), "Photo"), name));
        return new PiSoloMediaFile(name, MediaType.PHOTO, new URI(camera.url() + "/file/sdcard/DCIM/Photo/" + name));
    }

    @Test
    public void downloadsCameraFileToThePhone() throws Exception {
        PiSoloMediaFile photo = cameraPhoto("capture_20260101120000.jpg");
        BrowseActivity activity = BrowseScreen.open(new Intent().putExtra("BROWSER_ACTIVITY_DOWNLOAD_FILE", photo));
        // The test waits until the requested file is marked checked before it expects a local copy
        // of it.
        BrowseScreen.waitFor(photo::isChecked);
        assertTrue(photo.getLocalFile().isFile());
        BrowseScreen.click(activity, R.id.mDownloadBtn);
        File saved = new File(FileDownloader.getStorageDirectory(true), "capture_20260101120000.jpg");
        // waitFor gives up silently after 200 polls, so the assertion on the next line is what
        // reports a download that never arrived.
        BrowseScreen.waitFor(saved::isFile);
        assertTrue(saved.isFile());
    }

    @Test
    public void deletesPhoneFile() throws Exception {
        PiSoloMediaFile photo = BrowseScreen.localPhoto("capture_20260101120000.jpg");
        File file = photo.getLocalFile();
        BrowseActivity activity = BrowseScreen.open(new Intent()
                .putExtra("BROWSER_REQUEST_SHARE_FILES", Lists.newArrayList(photo))
                .putExtra("BROWSER_REQUEST_SHARE_SELECTED_FILE_INDEX", 0));
        BrowseScreen.click(activity, R.id.mDeleteBtn);
        BrowseScreen.confirmDialog();
        assertFalse(file.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletesCameraFile() throws Exception {
        PiSoloMediaFile photo = cameraPhoto("capture_20260101120000.jpg");
        // A local copy and the checked flag are set up front, so the test needs no fetch step
        // before deleting.
        photo.setLocalFile(BrowseScreen.jpeg(folder.newFile("cached.jpg")));
        photo.setChecked(true);
        BrowseActivity activity = BrowseScreen.open(new Intent().putExtra("BROWSER_ACTIVITY_SHARE_FILE", photo));
        BrowseScreen.click(activity, R.id.mDeleteBtn);
        BrowseScreen.confirmDialog();
        File onCamera = new File(new File(camera.root(), "Photo"), "capture_20260101120000.jpg");
        BrowseScreen.waitFor(() -> !onCamera.exists());
        assertFalse(onCamera.exists());
        BrowseScreen.waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }
}
