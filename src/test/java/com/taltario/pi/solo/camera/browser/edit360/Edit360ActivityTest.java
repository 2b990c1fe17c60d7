/*
 * Tests Edit360Activity, opened with a PiSoloMediaFile under REQUEST_EDIT_360_FILE. Edit360Rig
 * supplies the helpers: the application, test media and images, idling, clicks, and lookup of
 * named render layers ("Foreground", "Background") in the view tree. Each test sets its
 * preferences before open, such as the tutorial flag and the last date, since the activity reads
 * them at start. The tests cover the first-run tutorial, background styles saved to
 * PreferencesHelper, add-ons returned from CropImageActivity and from dialogs, saving a photo to
 * Pictures, and trimming a video to a 6-second span before saving.
 */
package com.taltario.pi.solo.camera.browser.edit360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.taltario.pi.solo.camera.browser.cropimage.CropImageActivity;

import com.taltario.pi.solo.camera.player.PhotoIVEPlayer;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.taltario.media.type.MediaType;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The 360 editor: a photo opened from Browse, its background style, its add-ons. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Edit360ActivityTest {

    private Edit360Activity open(PiSoloMediaFile media) {
        Intent intent = new Intent(Edit360Rig.app(), Edit360Activity.class).putExtra("REQUEST_EDIT_360_FILE", media);
        // setup drives the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(Edit360Activity.class, intent).setup().get();
    }

    @Test
    public void openedPhotoShowsWithTheTutorialOnFirstRun() throws Exception {
        PiSoloMediaFile photo = Edit360Rig.photo(Color.GREEN);
        Edit360Activity activity = open(photo);
        View root = activity.findViewById(R.id.contentFrame);
        // The photo is on screen once a Foreground layer exists.
        Edit360Rig.idleUntil(() -> Edit360Rig.layer(root, "Foreground") != null);

        // The playback fragment sits inside the first top-level fragment. Its private mediaFile
        // and player fields are read by reflection.
        Object playback = activity.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager()
                .findFragmentById(R.id.mIVEPlaybackFragmentPlaceHolder);
        assertEquals(photo.getLocalFile(), ((PiSoloMediaFile) ReflectionHelpers.getField(playback, "mediaFile")).getLocalFile());
        assertTrue(ReflectionHelpers.getField(playback, "player") instanceof PhotoIVEPlayer);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_edit360_share).isVisible());
        // For a photo, share is offered and preview is not; the video test uses the preview item.
        assertFalse(menu.findItem(R.id.menu_edit360_preview).isVisible());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.mTutorialLayout).getVisibility());
        Edit360Rig.click(activity, R.id.mEdit360TutorialConfirmButton);
        assertEquals(View.GONE, activity.findViewById(R.id.mTutorialLayout).getVisibility());
        // Confirming hides the tutorial and stores the flag. The later tests set that flag before
        // open so the tutorial stays hidden.
        assertTrue(PreferencesHelper.getInstance().isEdit360TutorialConfirmed());
    }

    @Test
    public void styleMenuPaintsTheBackgroundBlackOrWhiteOrClearsIt() throws Exception {
        Edit360Rig.app();
        PreferencesHelper.getInstance().setEdit360TutorialConfirmed(true);
        Edit360Activity activity = open(Edit360Rig.photo(Color.GREEN));
        View root = activity.findViewById(R.id.contentFrame);
        // A fixed 1.5 s of idling lets the photo load; there is no condition to wait on here.
        Edit360Rig.idleFor(1500);

        Edit360Rig.click(activity, R.id.m360EditBlack);
        // Objects.equals copes with the null layerColor gives before the layer exists.
        Edit360Rig.idleUntil(() -> Objects.equals(Color.BLACK, Edit360Rig.layerColor(root, "Background")));
        assertEquals(Color.BLACK, (int) Edit360Rig.layerColor(root, "Background"));
        Edit360Rig.click(activity, R.id.m360EditWhite);
        Edit360Rig.idleUntil(() -> Objects.equals(Color.WHITE, Edit360Rig.layerColor(root, "Background")));
        assertEquals(Color.WHITE, (int) Edit360Rig.layerColor(root, "Background"));
        // The chosen style is stored, not just drawn.
        assertEquals(Edit360MenuFragment.StyleOption.WHITE, PreferencesHelper.getInstance().getEdit360BackgroundStyle());

        Edit360Rig.click(activity, R.id.m360EditAlpha);
        // The alpha option removes the Background layer entirely instead of colouring it.
        Edit360Rig.idleUntil(() -> Edit360Rig.layer(root, "Background") == null);
        assertNull(Edit360Rig.layer(root, "Background"));
        assertEquals(View.GONE, activity.findViewById(R.id.mTutorialLayout).getVisibility());
    }

    @Test
    public void addonsAndACroppedBackgroundGoIntoTheLayers() throws Exception {
        Edit360Rig.app();
        PreferencesHelper.getInstance().setEdit360TutorialConfirmed(true);
        PreferencesHelper.getInstance().setEdit360Date("2019/07/08");
        Edit360Activity activity = open(Edit360Rig.photo(Color.GREEN));
        View root = activity.findViewById(R.id.contentFrame);
        Edit360Rig.idleFor(1500);
        // the date chosen last time is shown again
        assertEquals("2019/07/08", ((TextView) activity.findViewById(R.id.m360EditAddonCalendarText)).getText().toString());

        Edit360Rig.click(activity, R.id.m360EditMenuAddon);
        Edit360Rig.click(activity, R.id.m360EditAvatar);
        File avatar = Edit360Rig.writeJpeg(new File(activity.getCacheDir(), "avatar.jpg"), 100, 100, Color.RED);
        // The avatar button must have started CropImageActivity with request code 525. returnCrop
        // checks this and answers with the red JPEG.
        returnCrop(activity, 525, avatar);
        Edit360Rig.idleUntil(() -> activity.findViewById(R.id.m360EditAddonAvatarLayoutContainer).getVisibility() == View.VISIBLE);

        Edit360Rig.click(activity, R.id.m360EditComment);
        MaterialDialog textDialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) textDialog.findViewById(R.id.mText)).setText("Hello planet");
        textDialog.getActionButton(DialogAction.POSITIVE).performClick();
        Edit360Rig.click(activity, R.id.m360EditTimestamp);
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0 in DatePickerDialog, so (2020, 0, 2) is shown as 2020/01/02.
        datePicker.updateDate(2020, 0, 2);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks queued by the two dialogs' buttons before the texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hello planet", ((TextView) activity.findViewById(R.id.m360EditAddonText)).getText().toString());
        assertEquals("2020/01/02", ((TextView) activity.findViewById(R.id.m360EditAddonCalendarText)).getText().toString());

        // Back on the style menu the add-ons are drawn into the foreground layer: the avatar above the middle.
        String before = Edit360Rig.layer(root, "Foreground");
        Edit360Rig.click(activity, R.id.m360EditMenuStyle);
        Edit360Rig.idleUntil(() -> !Objects.equals(before, Edit360Rig.layer(root, "Foreground")));
        // (480, 352) is where the red avatar is expected in the foreground layer.
        int avatarPixel = Edit360Rig.pixel(Edit360Rig.layer(root, "Foreground"), 480, 352);
        assertTrue(Color.red(avatarPixel) > 200 && Color.green(avatarPixel) < 60);

        // The little planet's background: a picked and cropped image.
        Edit360Rig.click(activity, R.id.m360EditImportPhoto);
        // Importing a background must start the crop with request code 526; it is answered with a
        // blue JPEG.
        returnCrop(activity, 526, Edit360Rig.writeJpeg(new File(activity.getCacheDir(), "planet.jpg"), 100, 100, Color.BLUE));
        Edit360Rig.idleUntil(() -> Edit360Rig.layer(root, "Background") != null);
        int background = Edit360Rig.colorAtCentre(Edit360Rig.layer(root, "Background"));
        assertTrue(Color.blue(background) > 200 && Color.red(background) < 60);
        assertEquals(Edit360MenuFragment.StyleOption.IMPORT, PreferencesHelper.getInstance().getEdit360BackgroundStyle());
    }

    @Test
    public void savedPhotoIsWrittenToTheAlbumAndReturned() throws Exception {
        Edit360Rig.app();
        PreferencesHelper.getInstance().setEdit360TutorialConfirmed(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Edit360Activity activity = open(Edit360Rig.photo(Color.GREEN));
        Edit360Rig.idleFor(1500);

        shadowOf(activity).clickMenuItem(R.id.menu_edit360_share);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mSharingLayout).getVisibility());
        activity.findViewById(R.id.mSave360Btn).performClick();
        Edit360Rig.idleUntil(activity::isFinishing);

        assertEquals(2, shadowOf(activity).getResultCode());
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .listFiles((dir, name) -> name.startsWith("pi-solo_") && name.endsWith(".jpg"));
        assertEquals(1, saved.length);
        Bitmap equirect = Edit360Rig.decode(saved[0].getPath());
        // The saved picture is equirectangular: exactly twice as wide as it is high.
        assertEquals(2 * equirect.getHeight(), equirect.getWidth());
    }

    @Test
    public void trimmedVideoIsCutBetweenTheTwoPointsBeforeItIsSaved() throws Exception {
        Application app = Edit360Rig.app();
        PreferencesHelper.getInstance().setEdit360TutorialConfirmed(true);
        // 10 s, a key frame every second.
        File clip = new File(app.getExternalCacheDir(), "video_20190102030405.mp4");
        try (InputStream in = getClass().getResourceAsStream("/edit360/clip_10s.mp4")) {
            Files.copy(in, clip.toPath());
        }
        // Both the metadata retriever and the media player report the clip as 10000 ms long.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Edit360Activity activity = open(Edit360Rig.media(clip, MediaType.VIDEO));
        Edit360Rig.idleFor(1000);
        shadowOf(activity).clickMenuItem(R.id.menu_edit360_preview);

        // Drag the trim bar's start to the right until the span fits the 6 s limit: 4 s to 10 s.
        Edit360Rig.idleFor(200);
        RangeSlider slider = activity.findViewById(R.id.mRangeSlider);
        // The finger goes down at x = 5, by the left thumb, and moves right in 20-pixel steps up
        // to 600.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 10, 0));
        for (int x = 25; x < 600; x += 20) {
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 10, 0));
        }
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 600, 10, 0));
        Edit360Rig.idleFor(100);
        // For the 10 s clip the indices run to 1000, 10 ms each. A left index of 400-419 therefore
        // means a start of 4.00-4.19 s.
        assertEquals(1000, slider.getRightIndex());
        assertTrue(slider.getLeftIndex() >= 400 && slider.getLeftIndex() < 420);

        shadowOf(activity).clickMenuItem(R.id.menu_edit360_share);
        Edit360Rig.click(activity, R.id.mSave360Btn);
        Movie[] trimmed = new Movie[1];
        // Polls until exactly one trimmed_ file exists and parses as an MP4. A parse failure, as
        // while the file is still being written, counts as not ready.
        Edit360Rig.idleUntil(() -> {
            File[] out = app.getExternalCacheDir().listFiles((dir, name) -> name.startsWith("trimmed_"));
            try {
                trimmed[0] = out.length == 1 ? MovieCreator.build(out[0].getPath()) : null;
            } catch (Exception e) {
                trimmed[0] = null;
            }
            return trimmed[0] != null;
        });
        Track video = trimmed[0].getTracks().get(0);
        // Duration in timescale units divided by the timescale gives seconds; it must be 6 within
        // 0.15.
        assertEquals(6.0, (double) video.getDuration() / video.getTrackMetaData().getTimescale(), 0.15);
        // The first sync sample is sample 1, so the trimmed track starts on a key frame.
        assertEquals(1, video.getSyncSamples()[0]);
    }

    /**
     * Checks that the next activity started for a result is CropImageActivity with the given
     * request code. It then delivers RESULT_OK with the cropped file under REQUEST_CROP_FILE, the
     * key CropImageActivity's own test reads.
     */
    private static void returnCrop(Edit360Activity activity, int requestCode, File cropped) {
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(requestCode, crop.requestCode);
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("REQUEST_CROP_FILE", cropped));
    }
}
