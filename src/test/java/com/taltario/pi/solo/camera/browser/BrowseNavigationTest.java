/*
 * Opens the browse screen on a two-photo album at index 0, moves right and then back left. After
 * each move it checks that only the arrow pointing away from the current end is enabled.
 */
package com.taltario.pi.solo.camera.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import com.google.common.collect.Lists;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.browser.browse.BrowseActivity;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A photo opened from the local album; the arrows move to the next and the previous file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BrowseNavigationTest {
    @Test
    public void movesToNextAndPreviousFile() throws Exception {
        ArrayList<PiSoloMediaFile> album = Lists.newArrayList(BrowseScreen.localPhoto("capture_20260101120000.jpg"),
                BrowseScreen.localPhoto("capture_20260101120100.jpg"));
        BrowseActivity activity = BrowseScreen.open(new Intent()
                .putExtra("BROWSER_REQUEST_SHARE_FILES", album).putExtra("BROWSER_REQUEST_SHARE_SELECTED_FILE_INDEX", 0));
        // Waiting on the next arrow gives the screen time to set up both arrows before the
        // previous one is checked; at index 0 there is nothing before.
        BrowseScreen.waitFor(() -> activity.findViewById(R.id.mNextBtn).isEnabled());
        assertFalse(activity.findViewById(R.id.mPreviousBtn).isEnabled());

        BrowseScreen.click(activity, R.id.mNextBtn);
        // After one step the index is 1, the last of two, so previous turns on and next turns off.
        BrowseScreen.waitFor(() -> activity.findViewById(R.id.mPreviousBtn).isEnabled());
        assertTrue(activity.findViewById(R.id.mPreviousBtn).isEnabled());
        assertFalse(activity.findViewById(R.id.mNextBtn).isEnabled());

        BrowseScreen.click(activity, R.id.mPreviousBtn);
        // Back at index 0 the arrow states are as at the start.
        BrowseScreen.waitFor(() -> activity.findViewById(R.id.mNextBtn).isEnabled());
        assertTrue(activity.findViewById(R.id.mNextBtn).isEnabled());
        assertFalse(activity.findViewById(R.id.mPreviousBtn).isEnabled());
    }
}
