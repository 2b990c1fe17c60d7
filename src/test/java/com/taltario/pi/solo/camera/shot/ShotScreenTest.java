/*
 * Drives the shoot screen end to end under Robolectric. setUp unpacks two AR theme archives into
 * the app cache, starts the camera object on a temporary card folder and opens ShotActivity
 * through the ShotScreen helpers. It then waits until the status bar shows a card capacity of 6301
 * and the camera reports a phone. Each test acts through real views or pushed camera events, then
 * waits for both the camera's settings and the screen to follow. The two tests that count time
 * swap RxJava's computation scheduler for a TestScheduler and restore it in finally, so later
 * tests run on the real one.
 */
package com.taltario.pi.solo.camera.shot;

import static com.taltario.pi.solo.camera.shot.ShotScreen.await;
import static com.taltario.pi.solo.camera.shot.ShotScreen.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.taltario.ive.sdk.IveNativeSdk;
import com.taltario.ive.view.IVESurfaceView;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.shot.toolbar.ShotToolbarMenuFragment;
import com.taltario.pi.solo.camera.shot.toolbar.ShotToolbarWhiteBalanceFragment;
import com.taltario.stub.camera.StandInCamera;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/** The shoot screen's jobs, from ShotActivity through the presenter to the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShotScreenTest {
    /**
     * A fresh folder for each test, handed to startCamera as the card root, so the photo counts in
     * each test begin from an empty card.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInCamera camera;
    /**
     * Fragments and views are all looked up through this controller, so it must be opened before
     * modes and statusBar are read.
     */
    private ActivityController<ShotActivity> controller;
    private ShotModeFragment modes;
    private ShotStatusBarFragment statusBar;

    @Before
    public void setUp() throws Exception {
        // the AR themes, as the app unpacks them from its assets at start
        for (String theme : new String[]{"ar_sky_1.zip", "ar_night_2.zip"}) {
            // Each archive unpacks into a cache folder named after the archive itself, extension
            // included, for example cacheDir/ar_sky_1.zip/.
            File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), theme);
            try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(RuntimeEnvironment.getApplication().getAssets().open(theme))) {
                // getNextEntry moves the stream to the next entry and gives null after the last
                // one, which ends the loop.
                for (java.util.zip.ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    File out = new File(dir, e.getName());
                    if (e.isDirectory()) {
                        out.mkdirs();
                    } else {
                        // A file entry may come before any entry for its folder, so its parent
                        // folders are created here as well.
                        out.getParentFile().mkdirs();
                        // Files.copy reads the zip stream only to the end of the current entry,
                        // and REPLACE_EXISTING lets a later test unpack over files already in the
                        // cache.
                        java.nio.file.Files.copy(zip, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        camera = ShotScreen.startCamera(folder.newFolder("sdcard"));
        controller = ShotScreen.open();
        modes = child(ShotModeFragment.class);
        statusBar = child(ShotStatusBarFragment.class);
        // 6301 is the capacity shown before any photo; the photo and status bar tests expect 6300
        // after one shot.
        await(() -> "6301".equals(statusBar.mSDCapacityText.getText().toString()));
        // Only after this network change does setUp wait for camera.hasPhone, so every test begins
        // with it true.
        controller.get().onNetworkChange(3);
        await(camera::hasPhone);
    }

    @After
    public void tearDown() throws Exception {
        ShotScreen.close(controller, camera);
    }

    private <T extends Fragment> T child(Class<T> type) {
        return ShotScreen.child(controller, type);
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    /** Clicks a toolbar menu button, then an option in the panel it opens. */
    private void pick(int menuButton, int panel, int option) throws InterruptedException {
        click(view(menuButton));
        // The option lies in a panel that becomes visible only after the menu button's click, so
        // the second click must wait for it.
        await(() -> view(panel).getVisibility() == View.VISIBLE);
        click(view(panel).findViewById(option));
    }

    private void release(SeekBar bar, int progress) {
        // setProgress alone reports the change as not from the user, so the listener is called
        // again by hand with fromUser true and then told the drag has ended, as a finger release
        // would.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private int photosOnCard() {
        File[] photos = new File(camera.root(), "Photo").listFiles();
        // A missing Photo folder gives null from listFiles, which counts as no photos.
        return photos == null ? 0 : photos.length;
    }

    /** Whether a dialog with this message is showing. */
    private static boolean showing(int message) {
        // Robolectric keeps every dialog ever shown, so each one is checked for still showing;
        // only MaterialDialogs whose content text equals the string resource count.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof MaterialDialog && d.isShowing() && ((MaterialDialog) d).getContentView().getText().toString().equals(text(message))) {
                return true;
            }
        }
        return false;
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private int batteryIcon() {
        // getCreatedFromResId gives the drawable resource the icon was loaded from, so tests
        // compare it with R.drawable ids.
        return shadowOf(statusBar.mBatteryCapacityImage.getDrawable()).getCreatedFromResId();
    }

    private IVESurfaceView preview() {
        // A breadth-first walk of RTMPLiveFragment's view tree; the first IVESurfaceView found is
        // returned, and a tree without one fails the test.
        View root = child(RTMPLiveFragment.class).getView();
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(root);
        while (!views.isEmpty()) {
            View v = views.poll();
            if (v instanceof IVESurfaceView) {
                return (IVESurfaceView) v;
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    views.add(((ViewGroup) v).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no preview view");
    }

    private void touch(View v, float x0, float x1, long upAfterMs) {
        long t = SystemClock.uptimeMillis();
        // Every event sits at the vertical middle of the view, so only x changes.
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // One move at half the duration, halfway between x0 and x1: for a 40 ms gesture from 0.2
        // to 0.9 of the width, the move comes at 20 ms at 0.55 of the width.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + upAfterMs / 2, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + upAfterMs, MotionEvent.ACTION_UP, x1, y, 0));
    }

    @Test
    public void opensLivePreview() throws Exception {
        // In photo mode setting 121 reads "0"; AR planet mode is expected to make it "1".
        await(() -> camera.isStreaming() && "0".equals(camera.setting(121)));
        assertEquals(View.VISIBLE, preview().getVisibility());
        assertTrue(modes.mPhotoModeTextView.isSelected());
    }

    @Test
    public void switchesModeByTapAndSwipeAndTheProjection() throws Exception {
        click(modes.mVideoModeTextView);
        // Video mode shows the card capacity in minutes, so the text ends with that unit.
        await(() -> modes.mVideoModeTextView.isSelected() && statusBar.mSDCapacityText.getText().toString().endsWith(text(R.string.camera_activity_mins)));
        View preview = preview();
        // A left-to-right swipe over the preview goes from video to photo, and the reverse swipe
        // goes back to video.
        touch(preview, preview.getWidth() * 0.2f, preview.getWidth() * 0.9f, 40);
        await(() -> modes.mPhotoModeTextView.isSelected());
        touch(preview, preview.getWidth() * 0.9f, preview.getWidth() * 0.2f, 40);
        await(() -> modes.mVideoModeTextView.isSelected());
        click(modes.mARPlanetModeTextView);
        await(() -> "1".equals(camera.setting(121)) && modes.mARPlanetModeTextView.isSelected());
        click(modes.mLiveModeTextView);
        // Live mode hides the card capacity altogether.
        await(() -> modes.mLiveModeTextView.isSelected() && statusBar.mSDCapacityText.getVisibility() != View.VISIBLE);
        click(modes.mPhotoModeTextView);
        click(modes.mProjectionTypeSwitcher);
        // A switcher click in photo mode puts the view into WIDE_ANGLE.
        await(() -> modes.getViewMode() == IveNativeSdk.ViewMode.WIDE_ANGLE);
    }

    /** The pictures saved on the phone whose names start with the prefix. */
    private static List<File> picturesOnPhone(String prefix) {
        // listFiles gives null when the Pictures directory does not exist, which is treated as no
        // pictures.
        File[] files = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).listFiles();
        List<File> found = new ArrayList<>();
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().startsWith(prefix)) found.add(f);
        }
        return found;
    }

    /** The phone's geocoder names every place Paris, France. */
    @Implements(Geocoder.class)
    public static class ParisGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.FRANCE);
            address.setLocality("Paris");
            address.setCountryName("France");
            return Collections.singletonList(address);
        }
    }

    @Test
    public void takesNormalWideAngleAndArPlanetPhotos() throws Exception {
        click(modes.mShootingButton);
        // One photo on the card lowers the capacity from 6301 to 6300.
        await(() -> photosOnCard() == 1 && "6300".equals(statusBar.mSDCapacityText.getText().toString()));

        // With wide angle on, the shot also leaves a picture in the phone's Pictures directory
        // whose name starts PiSOLO_WIDE_ANGLE_.
        click(modes.mProjectionTypeSwitcher);
        click(modes.mShootingButton);
        await(() -> photosOnCard() == 2 && picturesOnPhone("PiSOLO_WIDE_ANGLE_").size() == 1);

        // The second switcher click undoes the first before AR planet mode is picked.
        click(modes.mProjectionTypeSwitcher);
        click(modes.mARPlanetModeTextView);
        // The AR shot waits until the theme list holds an entry and the first one is selected.
        await(() -> modes.mARGraphContainer.getChildCount() > 0 && modes.mARGraphContainer.getChildAt(0).isSelected());
        click(modes.mShootingButton);
        await(() -> photosOnCard() == 3 && picturesOnPhone("PiSOLO_AR_").size() == 1);
    }

    @Test
    @Config(shadows = ParisGeocoder.class)
    public void arPhotoCarriesTheGlassWithPlaceAndDate() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A GPS fix at 48.8566 N, 2.3522 E, stamped now, becomes the last known location, with the
        // provider on and the permission granted.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8566);
        here.setLongitude(2.3522);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        click(modes.mARPlanetModeTextView);
        await(() -> modes.mARGraphContainer.getChildCount() > 0 && modes.mARGraphContainer.getChildAt(0).isSelected());
        click(modes.mARStamp);
        ShotGlassFragment glass = child(ShotGlassFragment.class);
        // The city line joins the shadow geocoder's country and locality, in that order.
        await(() -> "France．Paris".equals(glass.mCityTextView.getText().toString()) && glass.mStampLayout.getVisibility() == View.VISIBLE);
        assertEquals(new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH).format(new Date()), glass.mDateTextView.getText().toString());
        click(modes.mShootingButton);
        // the GPS tags go only into a photo that carries the glass
        await(() -> picturesOnPhone("PiSOLO_AR_").size() == 1 && "N".equals(exif(picturesOnPhone("PiSOLO_AR_").get(0), ExifInterface.TAG_GPS_LATITUDE_REF)));
        // 48.8566 degrees is 48 degrees plus 0.8566 × 60 = 51.396 minutes, which is 51 minutes
        // plus 0.396 × 60 = 23.76 seconds, written as the rationals 48/1,51/1,23760/1000; the
        // positive latitude gives the ref "N" checked above.
        assertEquals("48/1,51/1,23760/1000", exif(picturesOnPhone("PiSOLO_AR_").get(0), ExifInterface.TAG_GPS_LATITUDE));
    }

    private static String exif(File photo, String tag) {
        try {
            // A file that cannot be read gives null, so the await before this keeps polling.
            return new ExifInterface(photo.getAbsolutePath()).getAttribute(tag);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    @Test
    public void recordsVideoWithinBatteryTemperatureAndCardLimits() throws Exception {
        click(modes.mVideoModeTextView);
        click(modes.mShootingButton);
        await(() -> camera.isRecording() && statusBar.mVideoDurationLayout.getVisibility() == View.VISIBLE);
        // While the camera is recording, this event must stop the recording and bring up the
        // low-battery alert.
        camera.pushEvent("81:5");
        await(() -> !camera.isRecording() && showing(R.string.alert_low_battery_disable_recording));

        // A higher value in the same event brings back the high battery icon.
        camera.pushEvent("81:80");
        await(() -> batteryIcon() == R.drawable.icn_battery_high);
        camera.pushEvent("137:TEMP_OVER");
        await(() -> showing(R.string.shot_warn_camera_overheated_message));
        click(modes.mShootingButton);
        // Two seconds of main-looper time let any delayed start run before the assert that nothing
        // is recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(!camera.isRecording());

        camera.pushEvent("137:TEMP_NORMAL");
        // Back at normal temperature, a capacity of 100000 KB reported with a card-inserted event
        // shows 0 minutes, and shooting then brings up the card-full dialog.
        camera.setCapacityKb(100000);
        camera.pushEvent("80:INSERTED");
        await(() -> statusBar.mSDCapacityText.getText().toString().equals("0" + text(R.string.camera_activity_mins)));
        click(modes.mShootingButton);
        await(() -> showing(R.string.common_sd_full_message));
        assertTrue(!camera.isRecording());
    }

    @Test
    public void recordingStopsAtItsTimeLimit() throws Exception {
        // The recording's one-second count runs on a clock the test moves.
        TestScheduler clock = new TestScheduler();
        // From here on, Schedulers.computation() gives this TestScheduler, which runs nothing
        // until the test advances it.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            click(modes.mVideoModeTextView);
            click(modes.mShootingButton);
            await(() -> camera.isRecording() && statusBar.mVideoDurationLayout.getVisibility() == View.VISIBLE);
            // The camera answers the start with its own "recording" event, which starts the count again: let it come.
            ShotScreen.settle(2000);
            // 20 × 60 − 1 = 1199 s, one second short of 20 minutes.
            clock.advanceTimeBy(20 * 60 - 1, TimeUnit.SECONDS);
            // Runs the main-thread work posted by the advanced ticks, so the assert sees their
            // effect.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(camera.isRecording());
            // At 1200 s the recording must end.
            clock.advanceTimeBy(1, TimeUnit.SECONDS);
            await(() -> !camera.isRecording());
        } finally {
            // Clearing the handler gives later tests the real computation scheduler again.
            RxJavaPlugins.setComputationSchedulerHandler(null);
        }
    }

    @Test
    public void selfieTimerCountsDownBeforeThePhoto() throws Exception {
        pick(R.id.mSelfieTimerBtn, R.id.mSelfieModeOptionsPlaceHolder, R.id.mSelfie_three_sec_btn);
        // Setting 62 must read "3", and the toolbar icon must be the three-second timer.
        await(() -> "3".equals(camera.setting(62)) && shadowOf(((ImageView) view(R.id.mSelfieTimerBtn)).getDrawable()).getCreatedFromResId() == R.drawable.ic_camera_timer_three_btn);
        // The icon changes on the tap; the presenter takes the timer only when the camera's answer is back.
        ShotScreen.settle(1000);
        // The countdown's one-second ticks run on a clock the test moves, so none passes unseen.
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            click(modes.mShootingButton);
            // each number shows in turn: the clock moves a tenth of a tick at a time until it does
            for (String count : new String[]{"3", "2", "1"}) {
                await(() -> {
                    boolean shown = statusBar.mSelfieCountdownTimer.getVisibility() == View.VISIBLE
                            && count.equals(statusBar.mSelfieCountdownTimer.getText().toString());
                    // The clock moves only while the number is not yet shown; at 100 ms a poll,
                    // one tick needs at most ten polls, so the screen stops on each number instead
                    // of passing it unseen.
                    if (!shown) clock.advanceTimeBy(100, TimeUnit.MILLISECONDS);
                    return shown;
                });
            }
            // After "1", the clock keeps moving until the photo lands on the card.
            await(() -> {
                clock.advanceTimeBy(100, TimeUnit.MILLISECONDS);
                return photosOnCard() == 1;
            });
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null);
        }
    }

    @Test
    public void setsWhiteBalance() throws Exception {
        pick(R.id.mAutoWbBtn, R.id.mWhiteBalanceModeOptionsPlaceHolder, R.id.mDaylightBtn);
        // Picking daylight sets setting 56 to "6000".
        await(() -> "6000".equals(camera.setting(56)));
        // The toolbar's reset to auto is what the panel shows again when its view comes back.
        child(ShotToolbarMenuFragment.class).resetWhiteBalance();
        Fragment panel = null;
        // Keeps the last white-balance panel among the toolbar's child fragments.
        for (Fragment f : child(ShotToolbarMenuFragment.class).getChildFragmentManager().getFragments()) {
            panel = f instanceof ShotToolbarWhiteBalanceFragment ? f : panel;
        }
        // Detach and then attach, each committed at once, destroy and rebuild the panel's view
        // now, so the asserts read the rebuilt view.
        panel.getFragmentManager().beginTransaction().detach(panel).commitNow();
        panel.getFragmentManager().beginTransaction().attach(panel).commitNow();
        assertTrue(panel.getView().findViewById(R.id.mAutoWbBtn).isSelected());
        assertFalse(panel.getView().findViewById(R.id.mDaylightBtn).isSelected());
    }

    @Test
    public void setsSceneMode() throws Exception {
        pick(R.id.mSceneBtn, R.id.mSceneModeOptionsPlaceHolder, R.id.mNightModeBtn);
        await(() -> "1".equals(camera.setting(89)));
    }

    @Test
    public void setsManualIsoAndShutter() throws Exception {
        click(view(R.id.mImageToolBtn));
        await(() -> view(R.id.mManualModeOptionsPlaceHolder).getVisibility() == View.VISIBLE);
        // Only that some value reached the camera is checked: setting 111 after ISO step 2, then
        // setting 110 after shutter step 3.
        release((SeekBar) view(R.id.mISObar), 2);
        await(() -> camera.setting(111) != null);
        release((SeekBar) view(R.id.mShutterbar), 3);
        await(() -> camera.setting(110) != null);
    }

    @Test
    public void setsExposureValue() throws Exception {
        // The EV bar at step 7 is expected to set setting 53 to "2".
        release(statusBar.mEVSeekBar, 7);
        await(() -> "2".equals(camera.setting(53)));
    }

    @Test
    public void tapMetersTheExposureThere() throws Exception {
        View preview = preview();
        // The same start and end x at the centre over 10 ms make a tap, not a swipe.
        touch(preview, preview.getWidth() / 2f, preview.getWidth() / 2f, 10);
        await(() -> "12".equals(camera.setting(131)));
    }

    @Test
    public void statusBarShowsBatteryAndStorage() throws Exception {
        // The battery state left by setUp shows the high icon.
        assertEquals(R.drawable.icn_battery_high, batteryIcon());
        camera.pushEvent("81:30");
        await(() -> batteryIcon() == R.drawable.icn_battery_low);
        // A shot in photo mode lowers the capacity to 6300, as in the photo test.
        click(modes.mShootingButton);
        await(() -> "6300".equals(statusBar.mSDCapacityText.getText().toString()));
    }

    @Test
    public void cameraSideEventsChangeTheScreen() throws Exception {
        // A press event from the camera side takes a photo with no tap on the screen.
        camera.pushEvent("82:PRESS");
        await(() -> photosOnCard() == 1);
        // Outside recording this event only changes the icon to empty; the video test expects the
        // same event to stop a recording.
        camera.pushEvent("81:5");
        await(() -> batteryIcon() == R.drawable.icn_battery_empty);
        camera.pushEvent("80:REMOVED");
        // Removing the card brings up the no-card alert and hides the capacity text.
        await(() -> showing(R.string.alert_no_sd_card_inserted) && statusBar.mSDCapacityText.getVisibility() != View.VISIBLE);
    }
}
