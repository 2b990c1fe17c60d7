/*
 * Hosts the share sheet fragment inside a plain FragmentActivity, clicks one of its target buttons
 * and checks what leaves the screen. The Host fragment receives the chosen target and starts the
 * transcode of its media file. The photo test reads the XMP and EXIF of the file handed to the
 * Facebook screen. The video test feeds the decoder a prepared track, so the file sent through the
 * system chooser can be searched for its spherical XML.
 */
package com.taltario.pi.solo.camera.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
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
import com.taltario.pi.solo.camera.share.facebook.ShareFacebookActivity;
import com.taltario.pi.solo.camera.util.ExifUtils;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The share sheet: a photo goes to the Facebook share screen as an equirectangular JPEG, a video to another app with its spherical metadata. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShareIntentChooserTest {

    /** The screen that hosts the share sheet, as Share 180 does: the chosen target starts the transcode. */
    public static class Host extends Fragment implements ShareIntentChooserFragment.ShareCallback {
        /**
         * Set by each test before share is called; it is the source file handed to startTranscode.
         */
        File media;
        /**
         * Defaults to photo; the video test switches it.
         */
        MediaType type = MediaType.PHOTO;
        final ShareIntentChooserFragment chooser = new ShareIntentChooserFragment();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            FrameLayout frame = new FrameLayout(inflater.getContext());
            // The generated id gives the frame an id under which the child transaction in
            // onViewCreated can add the chooser.
            frame.setId(View.generateViewId());
            return frame;
        }

        @Override
        public void onViewCreated(View view, Bundle state) {
            // commitNow adds the chooser at once, so its buttons exist by the time share clicks
            // one.
            getChildFragmentManager().beginTransaction().add(view.getId(), chooser).commitNow();
        }

        @Override
        public void onShareTargetSelected(ShareIntentChooserFragment.ShareTarget target) {
            // Passes the host's media file, target and type; the remaining arguments are fixed for
            // both tests.
            chooser.startTranscode(null, null, media, target, true, type, false);
        }

        @Override public void onShareFailed() { }
        @Override public void onOutOfMemory(OutOfMemoryError e) { }
    }

    @After
    public void forgetProviderRoots() throws Exception {
        // Robolectric's registered data sources are reset alongside, since the video test
        // registers one.
        BrowseScreen.forgetFileProviderRoots();
        DataSource.reset();
    }

    private static FragmentActivity share(Host host, int button) throws Exception {
        // A bare FragmentActivity is enough because Host builds its own container view.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
        // After the click, up to six rounds of waitFor, each polling up to 200 times, run until an
        // activity start is seen, and the loop stops as soon as one is.
        BrowseScreen.click(activity, button);
        // the engine renders the 5000x2500 frame in software here: give it time
        for (int i = 0; i < 6 && shadowOf(activity).peekNextStartedActivity() == null; i++)
            BrowseScreen.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return activity;
    }

    @Test
    public void sharesPhotoToFacebookAsEquirectangularJpegWithPanoramaMetadata() throws Exception {
        Host host = new Host();
        host.media = BrowseScreen.jpeg(File.createTempFile("capture_", ".jpg"));
        FragmentActivity activity = share(host, R.id.mFbShareBtn);

        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareFacebookActivity.class.getName(), facebook.getComponent().getClassName());
        assertEquals("PROJECTION_TYPE_EQUIRETANGULAR", facebook.getStringExtra("REQUEST_SHARE_PROJECTION"));
        File shared = (File) facebook.getSerializableExtra("REQUEST_SHARE_FILE");
        assertTrue(shared.isFile());
        XMPMeta xmp = ExifUtils.readXmp(shared.getPath());
        String pano = "http://ns.google.com/photos/1.0/panorama/";
        assertEquals("equirectangular", xmp.getPropertyString(pano, "GPano:ProjectionType"));
        // The width expected in the XMP matches the 5000-pixel frame the engine renders.
        assertEquals(5000, (int) xmp.getPropertyInteger(pano, "GPano:FullPanoWidthPixels"));
        assertNotNull(new android.media.ExifInterface(shared.getPath()).getAttribute(android.media.ExifInterface.TAG_MAKE));
        // Finishing is expected once the file has been handed on.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharesVideoToAnotherAppWithSphericalMetadata() throws Exception {
        Host host = new Host();
        host.type = MediaType.VIDEO;
        host.media = File.createTempFile("video_", ".mp4");
        try (InputStream in = getClass().getResourceAsStream("/edit360/clip_10s.mp4")) {
            Files.copy(in, host.media.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // The registered width and height, 1920 by 960, match the track format added below.
        ShadowMediaMetadataRetriever.addMetadata(host.media.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(host.media.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "960");
        // Robolectric's extractor hands on the clip's bytes as its video track, and its muxer writes them back as they
        // are: the transcoded file is the clip itself.
        DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
        // The transform above maps every file descriptor to the name "clip", and the track is
        // registered under that name, so any file the transcoder opens reads this track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("clip"),
                MediaFormat.createVideoFormat("video/avc", 1920, 960), Files.readAllBytes(host.media.toPath()));
        FragmentActivity activity = share(host, R.id.mLineShareBtn);

        File shared = BrowseScreen.sharedThroughChooser(activity, "video/mp4");
        // ISO-8859-1 maps each byte to exactly one character, so the binary file can be searched
        // as text for the XML tag.
        String mp4 = new String(Files.readAllBytes(shared.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(mp4.contains("<GSpherical:ProjectionType>equirectangular</GSpherical:ProjectionType>"));
        assertTrue(activity.isFinishing());
    }
}
