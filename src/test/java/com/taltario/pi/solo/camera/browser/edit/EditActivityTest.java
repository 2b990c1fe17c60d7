/*
 * Tests EditActivity opened from a one-photo list. openPhoto writes a 64x32 picture of magenta
 * sky, green horizon band and grey ground. open starts the activity with the list and index 0,
 * finds the EditFragment in contentFrame and the IVEEditFragment nested in it, and waits until the
 * editor reports a position. Tests drive the rotate/crop and filter tools with clicks and
 * synthetic touch events. They read the rendered result from the capture_ file in the cache,
 * reduced by column() to one character per row. Save tests mount external storage, answer the
 * MaterialDialog and wait with IveHost.await until the activity finishes.
 */
package com.taltario.pi.solo.camera.browser.edit;

import static com.taltario.pi.solo.camera.common.IveHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.taltario.media.file.download.FileDownloader;
import com.taltario.media.type.MediaType;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.IVEEditFragment;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;
import com.taltario.pi.solo.camera.util.ExifUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The photo editor, opened from Browse with the photo list and the index of the photo to edit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditActivityTest {
    /**
     * The three fields below are reassigned by every open call. The already-cropped test opens a
     * second photo and so replaces them.
     */
    private EditActivity activity;
    private EditFragment edit;
    private IVEEditFragment editor;

    @Before
    public void openPhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new PreferencesHelper(app);
        // Clears the static sRendererEnabled flag of android.view.ThreadedRenderer through
        // reflection. This happens before any activity is built here.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.view.ThreadedRenderer"), "sRendererEnabled", false);
        // 64x32 equirect: magenta sky, a green horizon band (rows 13-18), grey ground
        Bitmap image = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 64; x++)
                image.setPixel(x, y, y < 13 ? Color.MAGENTA : y < 19 ? Color.GREEN : Color.GRAY);
        File photo = new File(app.getCacheDir(), "PHOTO_20190102030405.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The data is PNG even though the name ends in .jpg; PNG keeps the exact colours.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        open(photo);
    }

    private void open(File photo) {
        Application app = RuntimeEnvironment.getApplication();
        PiSoloMediaFile media = new PiSoloMediaFile(photo.getName(), MediaType.PHOTO, photo.toURI());
        media.setLocal(true);
        // Points the media at the file just written in the cache.
        media.setLocalFile(photo);
        ArrayList<PiSoloMediaFile> list = new ArrayList<>();
        list.add(media);
        Intent intent = new Intent(app, EditActivity.class).putExtra("REQUEST_FILE_LIST", list).putExtra("REQUEST_CURRENT_INDEX", 0);
        activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        edit = (EditFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        editor = (IVEEditFragment) edit.getChildFragmentManager().findFragmentById(R.id.mIVEEditFragmentPlaceHolder);
        // The editor's position is null until it is ready. Every test's first action depends on
        // this wait.
        await(() -> editor.getPosition() != null);
    }

    /** Taps a view; the bindings ignore a second tap until the main looper has run. */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File capture(Activity activity) {
        File[] files = activity.getCacheDir().listFiles((dir, name) -> name.startsWith("capture_"));
        // Returns null while no capture file exists, which is what done's wait polls on. With
        // several matches the first one listFiles gives is used.
        return files.length == 0 ? null : files[0];
    }

    /** The centre column of a picture, top down: M sky, G horizon, . ground. */
    private static String column(File file) throws Exception {
        Bitmap picture = BitmapFactory.decodeStream(new FileInputStream(file));
        StringBuilder column = new StringBuilder();
        for (int y = 0; y < picture.getHeight(); y++) {
            int c = picture.getPixel(picture.getWidth() / 2, y);
            // Green above 150 with red below 100 gives G, and red above 150 with green below 100
            // gives M. Grey has equal middling channels and matches neither, so it gives '.'.
            column.append(Color.green(c) > 150 && Color.red(c) < 100 ? 'G' : Color.red(c) > 150 && Color.green(c) < 100 ? 'M' : '.');
        }
        return column.toString();
    }

    /** Rotate/crop's Done: the editor renders the transformed photo and shows it in place of the original. */
    private File done() {
        click(R.id.mDoneBtn);
        // Waits for both the capture file and a visible Save button before returning the file.
        await(() -> capture(activity) != null && activity.findViewById(R.id.mSaveBtn).getVisibility() == View.VISIBLE);
        return capture(activity);
    }

    @Test
    public void openedPhotoShowsTheImageToolsOnly() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mImageToolControlBarPlaceHolder).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mRegularFilterControlBarPlaceHolder).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mSaveBtn).getVisibility());
    }

    @Test
    public void cropChangesThePicture() throws Exception {
        click(R.id.mRotateCropBtn);
        ((CropToolFragment) edit.getChildFragmentManager().findFragmentById(R.id.mCropFramgmentPlaceHolder)).setScale(0.8f);
        String cropped = column(done());
        // The capture is still 32 rows high, so the crop shows in the row labels, not the length.
        assertEquals(32, cropped.length());
        assertNotEquals("MMMMMMMMMMMMMGGGGGG.............", cropped);
    }

    /** A photo saved cropped is cropped no further: touching the circle only says so. */
    @Test
    public void croppedPhotoSaysItIsAlreadyCropped() throws Exception {
        File photo = new File(activity.getCacheDir(), "PHOTO_20190102030406.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        XMPMeta cropped = XMPMetaFactory.create();
        // An EditByPiSolo value of 1 in the photoshop XMP namespace marks the photo as already
        // cropped. The saved-copy test expects 2 there instead.
        cropped.setProperty("http://ns.adobe.com/photoshop/1.0/", "EditByPiSolo", "1");
        ExifUtils.writeExif(photo.getPath(), cropped);
        open(photo);
        click(R.id.mRotateCropBtn);
        // A raw ACTION_DOWN at (10,10) is dispatched, so the check goes through the button's touch
        // handling, not its click.
        activity.findViewById(R.id.mCropToolBtn).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(activity.getString(R.string.edit_image_crop_rotate_repeat_crop_dialog_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotatingAQuarterTurnStandsTheHorizonUp() throws Exception {
        click(R.id.mRotateCropBtn);
        click(R.id.mRotateBtn);
        // After a quarter turn the horizon band runs top to bottom through the middle, so all 32
        // rows of the centre column read G.
        assertEquals("GGGGGGGGGGGGGGGGGGGGGGGGGGGGGGGG", column(done()));
    }

    /** The dial turns as far as it is dragged, also after the finger leaves its ring and comes back, and reopens there. */
    @Test
    public void dialKeepsTheDraggedAngle() throws Exception {
        click(R.id.mRotateCropBtn);
        RotateToolFragment dial = (RotateToolFragment) edit.getChildFragmentManager().findFragmentById(R.id.mRotateFramgmentPlaceHolder);
        View tool = activity.findViewById(R.id.mRotateTool);
        // (cx, cy) is the centre of the rotate tool. r, the drag radius, is 1.25 times half the
        // screen width.
        float cx = tool.getLeft() + tool.getWidth() / 2, cy = tool.getTop() + tool.getHeight() / 2;
        int r = (int) (1.25 * activity.getResources().getDisplayMetrics().widthPixels / 2.0);
        double a = Math.toRadians(20);
        // The finger goes down straight below the centre, at angle 0.
        tool.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx, cy + r, 0));
        // The moves go to radius r, then r+200 (off the ring), then back to r, all at 20 degrees.
        for (int d : new int[] {r, r + 200, r}) {
            // x = cx + d·sin20°, y = cy + d·cos20°. For example, d = r gives about (cx + 0.342r,
            // cy + 0.940r): 20 degrees round from straight down.
            tool.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, cx + (float) (d * Math.sin(a)), cy + (float) (d * Math.cos(a)), 0));
        }
        tool.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, cx + (float) (r * Math.sin(a)), cy + (float) (r * Math.cos(a)), 0));
        // The dial reports the 20-degree drag as -20, within 1.5 degrees.
        assertEquals(-20f, dial.getRotation(), 1.5f);

        done();
        click(R.id.mRotateCropBtn);
        // Reopening rotate/crop after Done must show the same angle.
        assertEquals(-20f, dial.getRotation(), 1.5f);
    }

    @Test
    public void beautyFilterIsAppliedAndOffersSave() {
        click(R.id.mRegularFilterBtn);
        SeekBar beauty = activity.findViewById(R.id.mBeautySeekBar);
        View touch = activity.findViewById(R.id.mSeekBarTouchLayout);
        float y = beauty.getHeight() / 2f;
        // The drag starts at the bar's middle and ends at 70 percent of its width, so progress
        // must end above 50.
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, beauty.getWidth() / 2f, y, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, beauty.getWidth() * 0.7f, y, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, beauty.getWidth() * 0.7f, y, 0));
        assertTrue(beauty.getProgress() > 50);
        // The latest dialog is the one shown while the filter is applied; Save is checked only
        // after it closes.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mSaveBtn).getVisibility());
    }

    @Test
    public void adjustingBrightnessShowsTheValueAndOffersSave() {
        SeekBar brightness = activity.findViewById(R.id.mBrightnessSeekBar);
        // Progress 120 shows as 20, so the text is progress minus 100. The fill is width·20/200 =
        // width/10 plus the thumb offset.
        brightness.setProgress(120);
        assertEquals("20", ((TextView) activity.findViewById(R.id.mBrightnessTextView)).getText().toString());
        // the bar is filled a tenth of its width to the right: 20 of its 200 steps
        assertEquals(brightness.getWidth() / 10 + brightness.getThumbOffset(), activity.findViewById(R.id.mBrightnessRightProgressBackground).getLayoutParams().width);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mSaveBtn).getVisibility());
    }

    /** A quarter turn, Done, then Save with the dialog's given choice (a copy, or over the original); the editor closes. */
    private void saveQuarterTurn(DialogAction choice) throws Exception {
        // Saving needs mounted external storage; without it the storage directory is not used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(R.id.mRotateCropBtn);
        click(R.id.mRotateBtn);
        done();
        click(R.id.mSaveBtn);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(choice).performClick();
        await(activity::isFinishing);
    }

    /** Waits for the loading dialog the last step showed to close: the editor has answered. */
    private static void awaitLoadingClosed() {
        // Keeps a reference to the dialog shown by the last step, so a dialog opened later does
        // not replace the one being waited on.
        Dialog loading = ShadowDialog.getLatestDialog();
        await(() -> !loading.isShowing());
    }

    @Test
    public void savedCopyGoesBackToBrowseWithItsEditTag() throws Exception {
        saveQuarterTurn(DialogAction.POSITIVE);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        List<?> photos = (List<?>) result.getSerializableExtra("REQUEST_FILE_LIST");
        // A saved copy is added beside the original, so the list has 2 entries, with the copy at
        // index 0.
        assertEquals(2, photos.size());
        assertEquals(0, result.getIntExtra("REQUEST_CURRENT_INDEX", -1));
        File saved = ((PiSoloMediaFile) photos.get(0)).getLocalFile();
        assertEquals(FileDownloader.getStorageDirectory(true), saved.getParentFile());
        // The saved copy's XMP carries EditByPiSolo = 2.
        assertEquals("2", ExifUtils.readExif(saved.getPath()).getPropertyString("http://ns.adobe.com/photoshop/1.0/", "EditByPiSolo"));
    }

    /** After a save that failed, Done on a new rotation shows it in the editor again instead of saving it. */
    @Test
    public void doneAfterAFailedSaveStaysInTheEditor() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File album = FileDownloader.getStorageDirectory(true);
        File aside = new File(album.getPath() + "-aside");
        // The album directory is moved aside and a plain file takes its name, so the save into the
        // album cannot succeed.
        assertTrue(album.renameTo(aside) && album.createNewFile());
        click(R.id.mRotateCropBtn);
        click(R.id.mRotateBtn);
        click(R.id.mDoneBtn);
        awaitLoadingClosed();
        click(R.id.mSaveBtn);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        awaitLoadingClosed();
        // Puts the album directory back before the second rotation.
        assertTrue(album.delete() && aside.renameTo(album));

        click(R.id.mRotateCropBtn);
        click(R.id.mRotateBtn);
        click(R.id.mDoneBtn);
        awaitLoadingClosed();
        // The activity is still open: Done showed the new rotation in the editor and did not save
        // and finish.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void savedOverTheOriginalGoesBackToBrowseInItsPlace() throws Exception {
        saveQuarterTurn(DialogAction.NEGATIVE);

        List<?> photos = (List<?>) shadowOf(activity).getResultIntent().getSerializableExtra("REQUEST_FILE_LIST");
        // Saving over the original replaces its entry, so the list still has one photo.
        assertEquals(1, photos.size());
        File saved = ((PiSoloMediaFile) photos.get(0)).getLocalFile();
        assertEquals(FileDownloader.getStorageDirectory(true), saved.getParentFile());
        assertTrue(saved.isFile());
    }
}
