/*
 * Walks the app's start screens as Robolectric records them. On a first run, the intro's start
 * button leads on to the benchmark screen; a later run with file access granted and a known
 * playback capability goes to Home. The benchmark test plays the bundled sample once, stores
 * RES_1920_1920, and skips the sample when the capability is already known. It still goes Home,
 * with the capability left unknown, when the cache folder is a plain file. The last test denies
 * file access and expects a dialog that keeps the benchmark screen open.
 */
package com.taltario.pi.solo.camera.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import java.io.File;
import java.util.ArrayList;
import com.afollestad.materialdialogs.MaterialDialog;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.home.HomeActivity;
import com.taltario.pi.solo.camera.main.benchmark.BenchmarkActivity;
import com.taltario.pi.solo.camera.main.intro.IntroScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app's start: the intro on the first run, then the benchmark screen; Home on later runs; no file access, no way on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheIntroOnceThenGoesOnToHome() throws Exception {
        Intent intent = StartFlow.next(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(IntroScreenActivity.class.getName(), intent.getComponent().getClassName());
        Activity intro = StartFlow.open(intent);
        intro.findViewById(R.id.mStartButton).performClick();
        // The intro leads to one more screen, and that screen leads to the benchmark.
        intent = StartFlow.next(StartFlow.open(StartFlow.next(intro)));
        assertEquals(BenchmarkActivity.class.getName(), intent.getComponent().getClassName());

        // A later run, file access granted and the playback capability known: on to Home.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainPresenter.blackList.toArray(new String[0]));
        // A playback capability that is already known lets a later run reach Home.
        PreferencesHelper.getInstance().setPlaybackCapability(PreferencesHelper.PlaybackCapability.RES_1440_1440);
        intent = StartFlow.next(StartFlow.open(StartFlow.next(Robolectric.buildActivity(MainActivity.class).setup().get())));
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void benchmarkPlaysTheBundledSampleOnTheEngineAndStoresTheCapabilityOnce() throws Exception {
        StartFlow.decodeVideos();
        // The permissions to request travel to the benchmark screen in this extra.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), BenchmarkActivity.class)
                .putExtra("BENCHMARK_REQUEST_PERMISSIONS", new ArrayList<>(MainPresenter.blackList));
        Activity benchmark = StartFlow.open(start);
        StartFlow.answerPermissions(benchmark, true);
        assertEquals(HomeActivity.class.getName(), StartFlow.next(benchmark).getComponent().getClassName());
        assertEquals(PreferencesHelper.PlaybackCapability.RES_1920_1920, PreferencesHelper.getInstance().getPlaybackCapability());
        File sample = new File(benchmark.getCacheDir(), "PiSOLO_1920_benchmark.mp4");
        // delete() returns true only if the file existed, which shows the sample was copied to the
        // cache.
        assertTrue(sample.delete());

        // Measured once: the next time it goes straight Home without playing the sample again.
        assertEquals(HomeActivity.class.getName(), StartFlow.next(StartFlow.open(start)).getComponent().getClassName());
        // The second run went Home without copying the sample again, since the capability was
        // already stored.
        assertFalse(sample.exists());

        // A sample that can't be copied (no cache folder to write to) goes Home too, leaving the capability unknown.
        PreferencesHelper.getInstance().setPlaybackCapability(PreferencesHelper.PlaybackCapability.RES_UNKNOWN);
        File cache = benchmark.getCacheDir();
        for (File f : cache.listFiles()) {
            f.delete();
        }
        // Replacing the cache folder with a plain file of the same name leaves the sample no
        // folder to be copied into.
        assertTrue(cache.delete() && cache.createNewFile());
        assertEquals(HomeActivity.class.getName(), StartFlow.next(StartFlow.open(start)).getComponent().getClassName());
        assertEquals(PreferencesHelper.PlaybackCapability.RES_UNKNOWN, PreferencesHelper.getInstance().getPlaybackCapability());
    }

    @Test
    public void refusesToGoOnWithoutFileAccessAndSaysSo() throws Exception {
        // The connect tutorial is marked as seen before MainActivity starts, and MainActivity's
        // next screen is opened as the benchmark.
        PreferencesHelper.getInstance().setMainConnectTutorialConfirmed(true);
        Activity benchmark = StartFlow.open(StartFlow.next(Robolectric.buildActivity(MainActivity.class).setup().get()));
        StartFlow.answerPermissions(benchmark, false);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(benchmark.getString(R.string.permission_manual_grant_file_access), dialog.getContentView().getText().toString());
        // The denial leaves the screen open with the dialog rather than moving on.
        assertFalse(benchmark.isFinishing());
    }
}
