/*
 * Copies a bundled sample JPEG over the one photo in the phone's album, then starts Home. The test
 * selects that photo on the phone tab and exports it in the little-planet projection through the
 * export dialog. It then checks that exactly one jpg reaches the public Pictures folder, and that
 * the success toast still appears after Home's fragment is removed. The exportDialog helper looks
 * for the dialog fragment both among the children of each top-level fragment and at the top level
 * itself.
 */
package com.taltario.pi.solo.camera.home;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;

import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.home.album.AlbumRecyclerViewFragment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Exporting a 360 photo of the phone's album in a chosen projection. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HomeExportTest {
    @Rule
    public final HomeTestSupport home = new HomeTestSupport();

    @Before
    public void setUp() throws Exception {
        // phoneAlbum(1) writes a small placeholder file; copying the asset over it gives the
        // export real JPEG data to work on.
        File photo = HomeTestSupport.phoneAlbum(1).listFiles()[0];
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("sample/capture_20260101120000.jpg")) {
            Files.copy(in, photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Home is started only once the file holds its final content, so the album reads it as it
        // is.
        home.start();
    }

    @Test
    public void exportsThePhotoInTheChosenProjection() throws Exception {
        AlbumRecyclerViewFragment album = home.album(1);
        // The album loads its files asynchronously; waitFor keeps running the main looper until
        // the one file is listed.
        HomeTestSupport.waitFor(() -> HomeTestSupport.files(album).size() == 1);
        // Selection mode is entered through the menu before the file is added to the selection
        // that the export menu item acts on.
        HomeTestSupport.menu(album, R.id.mAlbumMenuSelect);
        album.getSelectedItems().add(HomeTestSupport.files(album).get(0));
        HomeTestSupport.menu(album, R.id.mAlbumMenuExportToSystemPhoto);

        // The dialog is attached asynchronously, and findViewById needs its inflated view, so both
        // must exist first.
        HomeTestSupport.waitFor(() -> exportDialog() != null && exportDialog().getView() != null);
        exportDialog().getView().findViewById(R.id.mProjectionLittlePlanet).performClick();
        assertTrue(exportDialog().getView().findViewById(R.id.mProjectionLittlePlanet).isSelected());
        ImageView preview = exportDialog().getView().findViewById(R.id.previewImage);
        // Clicking export is held back until the preview has a drawable and the button is enabled.
        HomeTestSupport.waitFor(() -> preview.getDrawable() != null && exportDialog().getView().findViewById(R.id.export).isEnabled());
        exportDialog().getView().findViewById(R.id.export).performClick();

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The file is written away from the main thread, so the test polls until exactly one jpg
        // exists.
        HomeTestSupport.waitFor(() -> pictures.listFiles(f -> f.isFile() && f.getName().endsWith(".jpg")).length == 1);

        // Leaving Home before the delayed success message still shows it.
        home.activity.getSupportFragmentManager().beginTransaction()
                .remove(home.activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame)).commitNow();
        // ShadowToast records the latest toast text, which is compared with the localized success
        // string.
        HomeTestSupport.waitFor(() -> home.activity.getString(R.string.home_export_photo_export_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Returns the first match it finds, or null while no dialog is attached yet; the callers'
     * waits handle the null.
     */
    private DialogFragment exportDialog() {
        for (android.support.v4.app.Fragment f : home.activity.getSupportFragmentManager().getFragments()) {
            for (android.support.v4.app.Fragment c : f.getChildFragmentManager().getFragments()) {
                if (c instanceof ImageExportingDialogFragment) {
                    return (DialogFragment) c;
                }
            }
            if (f instanceof ImageExportingDialogFragment) {
                return (DialogFragment) f;
            }
        }
        return null;
    }
}
