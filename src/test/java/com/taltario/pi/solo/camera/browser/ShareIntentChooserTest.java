package com.taltario.pi.solo.camera.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.adobe.xmp.XMPMeta;
import com.taltario.media.type.MediaType;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.util.ExifUtils;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The share sheet: a photo goes out to another app as an equirectangular JPEG with its panorama metadata. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShareIntentChooserTest {

    /** The screen that hosts the share sheet, as Share 180 does: the chosen target starts the transcode. */
    public static class Host extends Fragment implements ShareIntentChooserFragment.ShareCallback {
        File photo;
        final ShareIntentChooserFragment chooser = new ShareIntentChooserFragment();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            FrameLayout frame = new FrameLayout(inflater.getContext());
            frame.setId(View.generateViewId());
            return frame;
        }

        @Override
        public void onViewCreated(View view, Bundle state) {
            getChildFragmentManager().beginTransaction().add(view.getId(), chooser).commitNow();
        }

        @Override
        public void onShareTargetSelected(ShareIntentChooserFragment.ShareTarget target) {
            chooser.startTranscode(null, null, photo, target, true, MediaType.PHOTO, false);
        }

        @Override public void onShareFailed() { }
        @Override public void onOutOfMemory(OutOfMemoryError e) { }
    }

    /** FileProvider keeps each authority's roots in a static cache; the next test has other folders. */
    @After
    public void forgetProviderRoots() throws Exception {
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void sharesPhotoAsEquirectangularJpegWithPanoramaMetadata() throws Exception {
        Host host = new Host();
        host.photo = BrowseScreen.jpeg(File.createTempFile("capture_", ".jpg"));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();

        BrowseScreen.click(activity, R.id.mFbShareBtn);
        // the engine renders the 5000x2500 frame in software here: give it time
        for (int i = 0; i < 6 && shadowOf(activity).peekNextStartedActivity() == null; i++)
            BrowseScreen.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        File shared = new File(activity.getExternalCacheDir(), uri.getLastPathSegment());
        assertTrue(shared.isFile());
        XMPMeta xmp = ExifUtils.readXmp(shared.getPath());
        String pano = "http://ns.google.com/photos/1.0/panorama/";
        assertEquals("equirectangular", xmp.getPropertyString(pano, "GPano:ProjectionType"));
        assertEquals(5000, (int) xmp.getPropertyInteger(pano, "GPano:FullPanoWidthPixels"));
        assertNotNull(new android.media.ExifInterface(shared.getPath()).getAttribute(android.media.ExifInterface.TAG_MAKE));
        assertTrue(activity.isFinishing());
    }
}
