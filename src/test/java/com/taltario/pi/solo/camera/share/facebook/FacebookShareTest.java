/*
 * Signs in and out through FacebookManager and drives ShareFacebookActivity against
 * StandInFacebook, which runs on a local port and records requests and posts. setUp resets and
 * starts it for each test and hands its port to FacebookManager's network check. Tests open the
 * share screen with an intent carrying a file and a projection, tap its controls, then wait on the
 * recorded posts, on the activity finishing, or on the text of a showing MaterialDialog. waitFor
 * alternates real sleeps, which let other threads answer, with main-looper idling, which lets the
 * screen react.
 */
package com.taltario.pi.solo.camera.share.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.social.FacebookManager;
import com.taltario.pi.solo.camera.common.social.model.Author;
import com.taltario.stub.facebook.StandInFacebook;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.reactivex.observers.TestObserver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Facebook sign-in and sharing, against the stand-in Facebook on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FacebookShareTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final FacebookManager facebook = FacebookManager.getInstance();

    @Before
    public void setUp() throws Exception {
        // Reset comes before start, so each test begins from a fresh StandInFacebook.
        StandInFacebook.reset();
        FacebookManager.setNetworkCheckPort(StandInFacebook.start(0));
    }

    @After
    public void tearDown() {
        StandInFacebook.stop();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Runs up to 1000 rounds of a 10 ms sleep plus 20 ms of main-looper time; if the condition
        // is still false at the end, the assertion fails with the given description.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private static <T> TestObserver<T> await(TestObserver<T> observer) throws InterruptedException {
        // Terminated means either completed or errored, so callers can then check values or
        // errors.
        waitFor("answered", () -> observer.isTerminated());
        return observer;
    }

    private Author signIn() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Returns the Author of the first emitted value; if the login errors instead, the empty
        // value list makes get(0) throw.
        return await(facebook.logIn(activity).test()).values().get(0);
    }

    private File media(String name, int size) throws Exception {
        File file = folder.newFile(name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength alone gives the file its exact byte size, which the posts' size fields are
            // checked against.
            out.setLength(size);
        }
        return file;
    }

    /** Opens the share screen on a 360 file, as Browse does, and waits for the signed-in user's preview. */
    private Activity openShare(File file) throws InterruptedException {
        // Counting the requests first makes the wait below end only on a request made after this
        // screen opened.
        int asked = StandInFacebook.requests().size();
        Activity activity = open(file);
        waitFor("profile read", () -> StandInFacebook.requests().size() > asked);
        // An extra 100 ms lets the screen show the profile it has just read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    private Activity open(File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareFacebookActivity.class)
                .putExtra("REQUEST_SHARE_FILE", file)
                .putExtra("REQUEST_SHARE_PROJECTION", "PROJECTION_TYPE_EQUIRETANGULAR");
        Activity activity = Robolectric.buildActivity(ShareFacebookActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static TextView findText(View view, String text) {
        // Depth-first search for a shown TextView whose text equals the given text exactly; the
        // first match in child order wins, and the result is null if none matches.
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

    /** Opens the privacy picker and taps the row with this text. */
    private void choose(Activity activity, String row) throws InterruptedException {
        // Tapping the touch layout opens the picker; its rows may appear later, hence the wait.
        activity.findViewById(R.id.mTouchLayout).performClick();
        View root = activity.getWindow().getDecorView();
        waitFor(row + " listed", () -> findText(root, row) != null);
        ((View) findText(root, row).getParent()).performClick();
        // Save applies the choice, and the assertion checks that the chosen row's text now labels
        // the privacy field.
        activity.findViewById(R.id.mSaveBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(row, ((TextView) activity.findViewById(R.id.mPrivacyTextView)).getText().toString());
    }

    private static String dialogText() {
        String text = null;
        // If several MaterialDialogs are showing, the last one in the shown list wins; the result
        // is null when none is showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MaterialDialog && dialog.isShowing()) text = ((MaterialDialog) dialog).getContentView().getText().toString();
        }
        return text;
    }

    @Test
    public void signsInAndOut() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StandInFacebook.setNextLogin(StandInFacebook.LoginAnswer.CANCEL);
        // A cancelled login errors with this message and leaves no session for requireLogin.
        assertEquals("Facebook login is canceled.", await(facebook.logIn(activity).test()).errors().get(0).getMessage());
        await(facebook.requireLogin().test()).assertError(Exception.class);

        Author me = signIn();
        assertEquals("Local User", me.getName());
        assertEquals(StandInFacebook.userId(), me.getId());
        assertNotNull(me.getProfileUrl());
        await(facebook.requireLogin().test()).assertComplete();

        await(facebook.logOut().test()).assertComplete();
        await(facebook.requireLogin().test()).assertError(Exception.class);
    }

    @Test
    public void postsWhereTheUserChose() throws Exception {
        signIn();
        StandInFacebook.addGroup("5501", "Hikers");
        File photo = media("pano.jpg", 4096);

        Activity first = openShare(photo);
        // A fresh share screen starts on Only me; choosing Public must post with the privacy value
        // EVERYONE.
        assertEquals("Only me", ((TextView) first.findViewById(R.id.mPrivacyTextView)).getText().toString());
        choose(first, "Public");
        first.findViewById(R.id.mPostBtn).performClick();
        waitFor("posted", first::isFinishing);
        assertEquals("EVERYONE", StandInFacebook.posts().get(0).getJSONObject("privacy").getString("value"));

        // The same photo shared to the group is sent to the group's id as a photos post, the
        // second one recorded.
        Activity second = openShare(photo);
        choose(second, "Hikers");
        second.findViewById(R.id.mPostBtn).performClick();
        waitFor("posted", second::isFinishing);
        JSONObject post = StandInFacebook.posts().get(1);
        assertEquals("5501", post.getJSONObject("to").getString("id"));
        assertEquals("photos", post.getString("type"));
    }

    @Test
    public void uploads360PhotoAndVideoWithProgressAndCancels() throws Exception {
        signIn();
        Activity photoShare = openShare(media("pano.jpg", 40_000));
        ((TextView) photoShare.findViewById(R.id.mContentEditText)).setText("Summit");
        photoShare.findViewById(R.id.mPostBtn).performClick();
        waitFor("photo posted", photoShare::isFinishing);
        JSONObject photo = StandInFacebook.posts().get(0);
        // A 360 photo post carries allow_spherical_photo, the exact file size and the edited
        // caption.
        assertTrue(photo.getBoolean("allow_spherical_photo"));
        assertEquals(40_000, photo.getLong("size"));
        assertEquals("Summit", photo.getString("caption"));

        // With an upload pace set, the test relies on catching the progress bar above zero before
        // the video post lands.
        StandInFacebook.setUploadPace(150);
        Activity videoShare = openShare(media("ride.mp4", 160_000));
        videoShare.findViewById(R.id.mPostBtn).performClick();
        ProgressBar bar = videoShare.findViewById(R.id.mUploadProgressBar);
        waitFor("progress shown", () -> bar.isShown() && bar.getProgress() > 0);
        // 160,000 / 1024 = 156.25, shown with one decimal as 156.3 KB.
        assertEquals("156.3 KB", ((TextView) videoShare.findViewById(R.id.mTotalSizeTextView)).getText().toString());
        waitFor("video posted", videoShare::isFinishing);
        JSONObject video = StandInFacebook.posts().get(1);
        assertTrue(video.getBoolean("spherical"));
        assertEquals("ride.mp4", video.getString("name"));
        assertEquals(160_000, video.getLong("size"));

        Activity cancelled = openShare(media("long.mp4", 200_000));
        cancelled.findViewById(R.id.mPostBtn).performClick();
        ProgressBar progress = cancelled.findViewById(R.id.mUploadProgressBar);
        waitFor("upload started", () -> progress.getProgress() > 0);
        cancelled.findViewById(R.id.mCancelUploadImageView).performClick();
        // Cancelling finishes the screen at once. The 2.5 s wait and idle give a stray upload time
        // to land, and a count still at two shows none did.
        assertTrue(cancelled.isFinishing());
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, StandInFacebook.posts().size());
    }

    @Test
    public void showsErrors() throws Exception {
        signIn();
        File photo = media("pano.jpg", 4096);

        // With StandInFacebook stopped, the screen's network check fails and the disconnected
        // alert shows. open is used here because openShare would wait for a profile read that
        // cannot come.
        StandInFacebook.stop();
        Activity offline = open(photo);
        String noNetwork = offline.getString(R.string.alert_internet_disconnected);
        waitFor("no network shown", () -> noNetwork.equals(dialogText()));

        // StandInFacebook restarts on a new port, and the network check must be pointed at that
        // port again.
        FacebookManager.setNetworkCheckPort(StandInFacebook.start(0));
        // The next photos request fails with this error, so the post is refused.
        StandInFacebook.failNext("photos", 200, "(#200) Permissions error");
        Activity refused = openShare(photo);
        String failed = refused.getString(R.string.share_warn_fail_to_share_image);
        refused.findViewById(R.id.mPostBtn).performClick();
        waitFor("refusal shown", () -> failed.equals(dialogText()));
        assertTrue(StandInFacebook.posts().isEmpty());
        // On refusal nothing is recorded and the screen stays open.
        assertFalse(refused.isFinishing());
    }
}
