/*
 * Fills the phone's album folder with 105 small photos, starts Home, and checks the phone tab's
 * album. The first test checks that the album lists the files in two loads, 100 and then the
 * remaining 5 after scrolling to the end, and that tapping a row opens BrowseActivity. The second
 * test checks that the import menu launches the file picker, and that feeding a picked path back
 * as its result opens BrowseActivity for that file.
 */
package com.taltario.pi.solo.camera.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.home.album.AlbumRecyclerViewFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The phone's album: its photos and videos page by page, opening one, and picking a file of the phone to open. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HomeLocalAlbumTest {
    @Rule
    public final HomeTestSupport home = new HomeTestSupport();

    @Before
    public void setUp() throws Exception {
        // 105 is one more page than the first load of 100 holds, so a second load of 5 is needed.
        HomeTestSupport.phoneAlbum(105);
        home.start();
    }

    @Test
    public void listsThePhonesFilesPageByPageAndOpensOne() throws Exception {
        AlbumRecyclerViewFragment album = home.album(1);
        HomeTestSupport.waitFor(() -> HomeTestSupport.files(album).size() == 100);
        // scrollToEnd always returns true, so each poll scrolls to the end again until the
        // remaining 5 files are listed.
        HomeTestSupport.waitFor(() -> HomeTestSupport.scrollToEnd(album) && HomeTestSupport.files(album).size() == 105);

        RecyclerView list = album.getView().findViewById(R.id.mRecyclerView);
        list.scrollToPosition(0);
        // Adapter positions count day-header rows as well as files; the row must be laid out
        // before it can be clicked.
        HomeTestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent[] opened = new Intent[1];
        HomeTestSupport.waitFor(() -> (opened[0] = shadowOf(home.activity).getNextStartedActivity()) != null);
        assertEquals("com.taltario.pi.solo.camera.browser.browse.BrowseActivity", opened[0].getComponent().getClassName());
    }

    @Test
    public void picksAFileOfThePhoneAndOpensIt() throws Exception {
        AlbumRecyclerViewFragment album = home.album(1);
        HomeTestSupport.menu(album, R.id.menu_import_photo);
        // Robolectric records the picker launch instead of running it, which lets the test answer
        // with its own result.
        ShadowActivity.IntentForResult picker = shadowOf(home.activity).getNextStartedActivityForResult();
        assertEquals("droidninja.filepicker.FilePickerActivity", picker.intent.getComponent().getClassName());

        // Any file in the album folder serves as the picked file; its path is sent back under the
        // picker's SELECTED_PHOTOS key.
        File photo = HomeTestSupport.phoneAlbum(1).listFiles()[0];
        ArrayList<String> picked = new ArrayList<>(Collections.singletonList(photo.getPath()));
        shadowOf(home.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", picked));
        Intent[] opened = new Intent[1];
        // getNextStartedActivity removes each recorded intent it returns, so the loop skips other
        // started activities until it reaches BrowseActivity.
        HomeTestSupport.waitFor(() -> (opened[0] = shadowOf(home.activity).getNextStartedActivity()) != null
                && opened[0].getComponent().getClassName().endsWith(".BrowseActivity"));
        // The file name in the extras' string form shows that the picked file was the one handed
        // over.
        assertTrue(opened[0].getExtras().toString().contains(photo.getName()));
    }
}
