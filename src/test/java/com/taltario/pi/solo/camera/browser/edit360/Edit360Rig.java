package com.taltario.pi.solo.camera.browser.edit360;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.taltario.ive.view.IVESurfaceView;
import com.taltario.media.type.MediaType;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Shared setup of the 360 editor and share 180 tests: media files, waiting, the engine view's layers. */
final class Edit360Rig {
    private Edit360Rig() {
    }

    static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        new PreferencesHelper(app);
        return app;
    }

    /** A local 360 photo (an equirect JPEG) of the given colour. */
    static PiSoloMediaFile photo(int color) throws IOException {
        File file = new File(app().getExternalCacheDir(), "capture_20190102030405.jpg");
        writeJpeg(file, 400, 200, color);
        return media(file, MediaType.PHOTO);
    }

    static PiSoloMediaFile media(File file, MediaType type) {
        PiSoloMediaFile media = new PiSoloMediaFile(file.getName(), type, file.toURI());
        media.setLocal(true);
        media.setLocalFile(file);
        return media;
    }

    static File writeJpeg(File file, int width, int height, int color) throws IOException {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** Runs the main looper (its clock moving with real time) until done holds, at most 10 s. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Clicks the view and lets the main looper run, as ButterKnife's listeners take one click per loop. */
    static void click(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The centre colour of a layer, or null while the engine view has none. */
    static Integer layerColor(View root, String name) {
        String layer = layer(root, name);
        return layer == null ? null : colorAtCentre(layer);
    }

    static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() >= end);
    }

    static IVESurfaceView surface(View root) {
        if (root instanceof IVESurfaceView) {
            return (IVESurfaceView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                IVESurfaceView found = surface(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The file:// path of a layer the engine view was given ("Background" or "Foreground"). */
    static String layer(View root, String name) {
        return ReflectionHelpers.getField(surface(root), "m" + name + "ImageFile");
    }

    static int colorAtCentre(String fileUri) {
        Bitmap bitmap = decode(fileUri);
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    static int pixel(String fileUri, int x, int y) {
        return decode(fileUri).getPixel(x, y);
    }

    static Bitmap decode(String fileUri) {
        Bitmap bitmap;
        try (java.io.FileInputStream in = new java.io.FileInputStream(fileUri.replace("file://", ""))) {
            bitmap = android.graphics.BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return bitmap;
    }
}
