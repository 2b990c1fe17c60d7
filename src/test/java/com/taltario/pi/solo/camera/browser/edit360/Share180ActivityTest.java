/*
 * Checks with Robolectric that the share 180 screen, started with a local blue 360 photo in its
 * intent extra, hands that photo to the playback fragment in its 180 holder. It also checks that
 * the screen shows a tutorial that its confirm button hides, and that its view mode button starts
 * the 360 editor for a result with the same photo.
 */
package com.taltario.pi.solo.camera.browser.edit360;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.browser.share180.Share180Activity;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Share 180: the photo shows in the player, and its 360 button opens the 360 editor on it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Share180ActivityTest {

    @Test
    public void photoShowsAndOpensInThe360Editor() throws Exception {
        PiSoloMediaFile photo = Edit360Rig.photo(Color.BLUE);
        Intent intent = new Intent(Edit360Rig.app(), Share180Activity.class).putExtra("REQUEST_SHARE_180_FILE", photo);
        Share180Activity activity = Robolectric.buildActivity(Share180Activity.class, intent).setup().get();
        // Lets half a second of real time pass on the main looper, so work posted while the screen
        // starts has run before its fragments are read.
        Edit360Rig.idleFor(500);

        // The playback fragment sits in the first top-level fragment's child manager under the 180
        // holder's id, and its private mediaFile field is read by reflection.
        Object playback = activity.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager()
                .findFragmentById(R.id.m180IVEHolder);
        // Compares local files rather than media objects, so the check holds whether or not the
        // fragment got the very same object.
        assertEquals(photo.getLocalFile(), ((PiSoloMediaFile) ReflectionHelpers.getField(playback, "mediaFile")).getLocalFile());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mTutorialLayout).getVisibility());
        Edit360Rig.click(activity, R.id.mShare180TutorialConfirmButton);
        assertEquals(View.GONE, activity.findViewById(R.id.mTutorialLayout).getVisibility());

        Edit360Rig.click(activity, R.id.mViewModeChangeBtn);
        // The editor is started for a result, so it is read from the shadow activity's record
        // instead of being launched.
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Edit360Activity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(366, edit.requestCode);
        assertEquals(photo.getLocalFile(), ((PiSoloMediaFile) edit.intent.getSerializableExtra("REQUEST_EDIT_360_FILE")).getLocalFile());
    }
}
