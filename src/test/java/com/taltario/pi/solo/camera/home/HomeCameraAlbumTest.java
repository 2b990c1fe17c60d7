/*
 * Fills the camera's Photo folder with 41 photo files, then drives the first album page through
 * listing, paging, downloading two selected files and deleting one. The files are written before
 * home.start, so the camera already holds them when the app first asks. File sizes grow with the
 * loop index, so a downloaded file's length shows which photo it was.
 */
package com.taltario.pi.solo.camera.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.afollestad.materialdialogs.DialogAction;
import com.taltario.media.file.download.FileDownloader;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.home.album.AlbumRecyclerViewFragment;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The camera album: the camera's files page by page with thumbnails, downloading and deleting chosen ones. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HomeCameraAlbumTest {
    @Rule
    public final HomeTestSupport home = new HomeTestSupport();

    @Before
    public void setUp() throws Exception {
        File photos = new File(home.camera.root(), "Photo");
        SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMddHHmmss");
        // Names start an hour back and step one second, giving 40 distinct
        // capture_yyyyMMddHHmmss.jpg files of 1000 to 1039 bytes.
        long t = System.currentTimeMillis() - 3600000;
        for (int i = 0; i < 40; i++) {
            Files.write(new File(photos, "capture_" + stamp.format(new Date(t + i * 1000L)) + ".jpg").toPath(), new byte[1000 + i]);
        }
        // a second photo taken in the same second as the oldest
        Files.write(new File(photos, "capture_" + stamp.format(new Date(t)) + "_1.jpg").toPath(), new byte[999]);
        home.start();
    }

    @Test
    public void listsDownloadsAndDeletesTheCameraFiles() throws Exception {
        home.connect();
        AlbumRecyclerViewFragment album = home.album(0);
        // The first page holds 36 files. Scrolling to the end loads the rest, 41 in all counting
        // the extra same-second photo.
        HomeTestSupport.waitFor(() -> HomeTestSupport.files(album).size() == 36);
        // A camera file's thumbnail comes from the camera's HTTP file path under DCIM/Photo, by
        // file name.
        assertEquals("http://" + home.address + "/file/sdcard/DCIM/Photo/" + HomeTestSupport.files(album).get(0).getName(), HomeTestSupport.files(album).get(0).getThumbnailUri().toString());
        HomeTestSupport.waitFor(() -> HomeTestSupport.scrollToEnd(album) && HomeTestSupport.files(album).size() == 41);

        List<PiSoloMediaFile> files = HomeTestSupport.files(album);
        HomeTestSupport.menu(album, R.id.mAlbumMenuSelect);
        album.getSelectedItems().add(files.get(0));
        album.getSelectedItems().add(files.get(1));
        HomeTestSupport.menu(album, R.id.mAlbumMenuDownload);
        // The expected 1038 bytes is loop index 38. So the album lists newest first, with index 39
        // at position 0 and index 38 at position 1.
        File local = new File(FileDownloader.getStorageDirectory(true), files.get(1).getName());
        HomeTestSupport.waitFor(() -> local.length() == 1000 + 38);
        // Once downloaded, the entry turns local and the selection is cleared.
        HomeTestSupport.waitFor(() -> HomeTestSupport.files(album).get(1).isLocal() && album.getSelectedItems().isEmpty());

        HomeTestSupport.menu(album, R.id.mAlbumMenuSelect);
        album.getSelectedItems().add(files.get(39));
        HomeTestSupport.menu(album, R.id.mAlbumMenuDelete);
        // Deleting asks for confirmation first; the positive button sends the delete to the
        // camera.
        HomeTestSupport.waitFor(() -> HomeTestSupport.dialog() != null);
        HomeTestSupport.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        File onCamera = new File(new File(home.camera.root(), "Photo"), files.get(39).getName());
        HomeTestSupport.waitFor(() -> !onCamera.exists());
        HomeTestSupport.waitFor(() -> !HomeTestSupport.files(album).contains(files.get(39)));
        // Of the 41 files, only the deleted one is gone, so downloading removed nothing from the
        // camera.
        assertEquals(40, new File(home.camera.root(), "Photo").list().length);
    }
}
