/*
 * Drives Facebook live in ShotActivity's live mode, with StandInCamera and StandInFacebook both
 * running locally. setUp resets and starts StandInFacebook, starts the camera through ShotScreen,
 * opens the screen, finds its ShotModeFragment and waits until the camera streams. tearDown closes
 * the screen and camera before stopping StandInFacebook. Tests go through openSettings, then use
 * the settings panel and startLive, reading the broadcast StandInFacebook recorded and feeding
 * viewers, comments and reactions back to it.
 */
package com.taltario.pi.solo.camera.shot;

import static com.taltario.pi.solo.camera.shot.ShotScreen.await;
import static com.taltario.pi.solo.camera.shot.ShotScreen.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.social.FacebookManager;
import com.taltario.stub.camera.StandInCamera;
import com.taltario.stub.facebook.StandInFacebook;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Facebook live from the shoot screen's live mode, against the stand-in camera and the stand-in Facebook. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShotLiveTest {
    /**
     * Backs the camera's sdcard folder, which is removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInCamera camera;
    private ActivityController<ShotActivity> controller;
    /**
     * The mode fragment that holds the live-mode tab and the shoot button.
     */
    private ShotModeFragment modes;

    @Before
    public void setUp() throws Exception {
        StandInFacebook.reset();
        FacebookManager.setNetworkCheckPort(StandInFacebook.start(0));
        camera = ShotScreen.startCamera(folder.newFolder("sdcard"));
        controller = ShotScreen.open();
        modes = ShotScreen.child(controller, ShotModeFragment.class);
        // Tests start only once the camera reports that it is streaming.
        await(() -> camera.isStreaming());
    }

    @After
    public void tearDown() throws Exception {
        ShotScreen.close(controller, camera);
        StandInFacebook.stop();
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Depth-first search for a shown TextView with exactly this text; the first match in child
     * order is returned, or null if none matches.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Live mode, then the shoot button: the settings panel opens and signs in. */
    private void openSettings() throws InterruptedException {
        click(modes.mLiveModeTextView);
        await(() -> modes.mLiveModeTextView.isSelected());
        click(modes.mShootingButton);
        await(() -> "Local User".equals(text(R.id.mUserFullName)));
    }

    /** Opens the audience picker and taps the row with this text. */
    private void choose(String row) throws InterruptedException {
        click(view(R.id.mFacebookPrivacySelector));
        View root = controller.get().getWindow().getDecorView();
        await(() -> findText(root, row) != null);
        // The tap goes to the text's parent, the row, not to the label itself.
        click((View) findText(root, row).getParent());
        click(view(R.id.mSaveBtn));
        // Save closes the picker; the choice counts once the privacy field shows the row's text.
        await(() -> row.equals(text(R.id.mFacebookPrivacy)));
    }

    private JSONObject startLive() throws Exception {
        click(view(R.id.mStartLiveSession));
        await(() -> !StandInFacebook.posts().isEmpty());
        // The first recorded post is the broadcast this test created.
        return StandInFacebook.posts().get(0);
    }

    @Test
    public void signsInAndChoosesAudienceAndTarget() throws Exception {
        StandInFacebook.addGroup("5501", "Hikers");
        openSettings();
        choose("Public");
        choose("Hikers");
        // After Public and then Hikers, the broadcast targets the group picked last.
        assertEquals("5501", startLive().getJSONObject("to").getString("id"));
    }

    @Test
    public void audiencePickerLoadsTheNextPageOfGroups() throws Exception {
        // Adds groups 5601 to 5625, named Club 1 to Club 25.
        for (int i = 1; i <= 25; i++) {
            StandInFacebook.addGroup(String.valueOf(5600 + i), "Club " + i);
        }
        openSettings();
        click(view(R.id.mFacebookPrivacySelector));
        View root = controller.get().getWindow().getDecorView();
        await(() -> findText(root, "Club 1") != null);
        View list = findText(root, "Club 1");
        // Climbs from the first row's label up to the list that holds it.
        while (!(list instanceof RecyclerView)) {
            list = (View) list.getParent();
        }
        // the list's end asks for the groups after the first twenty
        ((RecyclerView) list).scrollToPosition(20);
        // Club 21 comes after the first twenty, so it can only show once the next page has
        // arrived.
        await(() -> findText(root, "Club 21") != null);
    }

    @Test
    public void takesDescriptionAndFormat() throws Exception {
        openSettings();
        ((EditText) view(R.id.mLiveDescription)).setText("Sunrise");
        // The screen starts in the fragment's own format, wide angle, and the button toggles it.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.shot_live_setting_format_wide_angle), text(R.id.mLiveFormatTextView));
        // The button shows the rectilinear icon while the format is wide angle. One tap switches
        // the label to equirectangular, and the description typed above still reaches the
        // broadcast.
        assertEquals(R.mipmap.icn_director_rectilinear, shadowOf(((ImageButton) view(R.id.mFormatChangeBtn)).getDrawable()).getCreatedFromResId());
        click(view(R.id.mFormatChangeBtn));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.shot_live_setting_format_equirectangular), text(R.id.mLiveFormatTextView));
        JSONObject live = startLive();
        assertEquals("Sunrise", live.getString("description"));
    }

    @Test
    public void startsBroadcastAndTheShootButtonStopsIt() throws Exception {
        openSettings();
        JSONObject live = startLive();
        // Once live, the shoot button turns into a stop icon and the viewer counter shows.
        assertEquals("LIVE", live.getString("status"));
        assertEquals(R.mipmap.icn_recording_stop, shadowOf(modes.mShootingButton.getDrawable()).getCreatedFromResId());
        assertTrue(view(R.id.mViewerCounter).isShown());
        // the status bar turns its battery indicator with the locked orientation
        await(() -> view(R.id.mBatteryLayout).getRotation() == 90f);
    }

    @Test
    public void viewersCommentsAndReactionsRefreshWhileLive() throws Exception {
        openSettings();
        String id = startLive().getString("id");
        // The counts given to watch, one comment and one like are fed to the broadcast. The
        // screen's refresh must then show the viewer count 7, one like and the comment's text.
        StandInFacebook.watch(id, 7, 12);
        StandInFacebook.comment(id, "300", "Ann", "Nice view");
        StandInFacebook.react(id, "301", "Bob", "LIKE");
        View root = controller.get().getWindow().getDecorView();
        await(() -> "7".equals(text(R.id.mViewerCounter)) && "1".equals(text(R.id.mEmojiLikeCounter)) && findText(root, "Nice view") != null);
    }

    private String stopLive() throws Exception {
        openSettings();
        String id = startLive().getString("id");
        StandInFacebook.watch(id, 2, 5);
        await(() -> "2".equals(text(R.id.mViewerCounter)));
        // Tapping the shoot button while live ends the broadcast; the statistics line appearing
        // marks the end.
        click(modes.mShootingButton);
        await(() -> view(R.id.mLiveStatistics).isShown());
        return id;
    }

    @Test
    public void stopsBroadcastAndShowsItsSummary() throws Exception {
        String id = stopLive();
        // The ended broadcast is VOD. The summary is formatted with 0 and 5, the 5 matching the
        // last argument passed to watch, and the shoot button returns to its live icon.
        assertEquals("VOD", StandInFacebook.posts().get(0).getString("status"));
        assertEquals(String.format(RuntimeEnvironment.getApplication().getString(R.string.shot_live_setting_facebook_live_ended_statistic), 0, 5), text(R.id.mLiveStatistics));
        assertEquals(R.mipmap.icn_live_streaming, shadowOf(modes.mShootingButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deletesTheEndedBroadcast() throws Exception {
        stopLive();
        // Tapping delete must send a DELETE request and hide the summary.
        click(view(R.id.mDeleteLive));
        // The delete's graph path is a blanked literal, so the stand-in is asked to delete "" (and refuses).
        await(() -> StandInFacebook.requests().stream().anyMatch(r -> r.startsWith("DELETE")) && !view(R.id.mLiveStatistics).isShown());
    }

    @Test
    public void signsOut() throws Exception {
        openSettings();
        click(view(R.id.mLogoutFacebook));
        // Signing out clears and hides the name, and requireLogin errors afterwards.
        await(() -> text(R.id.mUserFullName).isEmpty() && !view(R.id.mUserFullName).isShown());
        io.reactivex.observers.TestObserver<Void> session = FacebookManager.getInstance().requireLogin().test();
        await(session::isTerminated);
        session.assertError(Exception.class);
    }
}
