/*
 * Checks that a path under the app's cache directory maps, through the provider registered under
 * the package name plus ".provider", to a content URI whose first path segment is "cache",
 * followed by the file name.
 */
package com.taltario.pi.solo.camera;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Files in the cache are shared through the manifest's provider, as the share and export screens do. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileProviderTest {
    @Test
    public void sharesCacheFileThroughProvider() {
        Context context = RuntimeEnvironment.getApplication();
        // The file is never created; only its path is turned into a URI.
        File file = new File(context.getCacheDir(), "share.jpg");
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        assertEquals("content://com.taltario.pi.solo.camera.provider/cache/share.jpg", uri.toString());
    }
}
