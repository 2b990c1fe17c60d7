package com.taltario.pi.solo.camera.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import com.taltario.media.file.download.FileDownloader;
import com.taltario.media.type.MediaType;
import com.taltario.pi.solo.camera.browser.browse.BrowseActivity;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared setup of the browse tests: media files as the albums hand them on, and the browse screen. */
final class BrowseScreen {

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** FileProvider keeps each authority's roots in a static cache; the next test has other folders. */
    static void forgetFileProviderRoots() throws Exception {
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Clicks and lets the main thread run what the click posted (ButterKnife re-arms its clicks by a post). */
    static void click(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The file the activity sent to another app through the system chooser, as a share of the given type. */
    static File sharedThroughChooser(android.app.Activity activity, String type) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        org.junit.Assert.assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        org.junit.Assert.assertEquals(Intent.ACTION_SEND, send.getAction());
        org.junit.Assert.assertEquals(type, send.getType());
        android.net.Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        return new File(activity.getExternalCacheDir(), uri.getLastPathSegment());
    }

    /** A photo in the phone's album, as the local album lists it. */
    static PiSoloMediaFile localPhoto(String name) throws IOException {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        File dir = FileDownloader.getStorageDirectory(true);
        dir.mkdirs();
        File file = jpeg(new File(dir, name));
        PiSoloMediaFile item = new PiSoloMediaFile(name, MediaType.PHOTO, file.toURI());
        item.setLocalFile(file);
        item.setLocal(true);
        item.setAvailable(false);
        item.setChecked(false);
        return item;
    }

    /** A file outside the app's album, as Home hands it on after the system picker. */
    static PiSoloMediaFile outsidePhoto(File file) {
        PiSoloMediaFile item = new PiSoloMediaFile(file.getName(), MediaType.PHOTO);
        item.setUri(file.toURI());
        item.setLocalFile(file);
        item.setAvailable(false);
        item.setLocal(false);
        item.setChecked(true);
        return item;
    }

    static File jpeg(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Confirms the dialog showing now. */
    static void confirmDialog() {
        ((com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static BrowseActivity open(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        new com.taltario.pi.solo.camera.common.PreferencesHelper(app);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        return Robolectric.buildActivity(BrowseActivity.class, intent.setClass(app, BrowseActivity.class)).setup().get();
    }
}
