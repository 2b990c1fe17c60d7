/*
 * Tests CropImageActivity from pick to result. On setup the activity starts FilePickerActivity for
 * a result. The test writes a 300x100 JPEG in red, green and blue thirds and returns its path as
 * the picker's answer. It then waits until the crop view has an image and presses confirm. Last,
 * it reads the REQUEST_CROP_FILE extra of the result and checks that it is a 100x100 square from
 * the green middle. idleUntil does the waiting by polling the main looper, since loading and
 * cropping deliver their results through it.
 */
package com.taltario.pi.solo.camera.browser.cropimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.taltario.pi.solo.camera.R;
import com.theartofdev.edmodo.cropper.CropImageView;

import droidninja.filepicker.FilePickerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The 360 editor's image crop: pick a photo, crop it square, get the cropped file back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageActivityTest {

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // After 10 seconds it returns without failing; a timeout shows up as a failing assertion
        // afterwards.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // Each pass sleeps 10 ms, then runs queued main-looper tasks, so results posted from
            // background threads get delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void cropsThePickedImageAndReturnsTheFile() throws Exception {
        ActivityController<CropImageActivity> controller = Robolectric.buildActivity(CropImageActivity.class).setup();
        CropImageActivity activity = controller.get();
        // Setup must already have launched the picker for a result. Its intent is passed back to
        // receiveResult so the result matches that request.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FilePickerActivity.class.getName(), picker.intent.getComponent().getClassName());

        // 300x100: red, green, blue thirds; the 1:1 window is the green middle.
        Bitmap image = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GREEN);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        new Canvas(image).drawRect(0, 0, 100, 100, paint);
        paint.setColor(Color.BLUE);
        new Canvas(image).drawRect(200, 0, 300, 100, paint);
        File photo = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            image.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }

        // The result is delivered while the activity is paused and followed by resume, as happens
        // when returning from another activity.
        controller.pause();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("SELECTED_PHOTOS", new ArrayList<>(Collections.singletonList(photo.getPath()))));
        controller.resume();
        CropImageView cropView = activity.findViewById(R.id.cropImageView);
        idleUntil(() -> cropView.getCroppedImage() != null);
        activity.findViewById(R.id.mConfirmBtn).performClick();
        // Confirm finishes the activity asynchronously. Waiting for isFinishing ensures the result
        // intent has been set before it is read.
        idleUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File cropped = (File) shadowOf(activity).getResultIntent().getSerializableExtra("REQUEST_CROP_FILE");
        Bitmap result = BitmapFactory.decodeStream(new FileInputStream(cropped));
        assertEquals(100, result.getWidth());
        assertEquals(100, result.getHeight());
        int centre = result.getPixel(50, 50);
        // JPEG alters colours slightly, so channel ranges are checked, not exact green. Pixel
        // (50,50) lies 50 pixels from the red and blue edges of the crop.
        assertTrue(Color.green(centre) > 200 && Color.red(centre) < 60 && Color.blue(centre) < 60);
    }
}
