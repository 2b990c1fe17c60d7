/*
 * Drives the 360 browse and edit fragments inside an IveHost with native graphics and checks what
 * they show and report: photo versus video controls, view modes, touch pan and double-tap zoom,
 * video play, pause and seek, a saved edit, and a little planet export. The test photo's colour
 * bands (magenta sky, green horizon, grey ground) let one pixel of a snapshot tell which way the
 * view looks. Fragments report through the host's callbacks as strings in host.events, and the
 * tests wait on these with IveHost.await, which runs the main looper while the engine's own
 * threads work.
 */
package com.taltario.pi.solo.camera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import com.taltario.ive.sdk.IVEPosition;
import com.taltario.ive.sdk.ImageToolSetting;
import com.taltario.ive.sdk.IveNativeSdk;
import com.taltario.ive.view.IVESurfaceView;
import com.taltario.ive.view.IVESurfaceViewEditor;
import com.taltario.media.type.MediaType;
import com.taltario.pi.solo.camera.home.PanoramaExporter;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;
import com.taltario.pi.solo.camera.player.PhotoIVEPlayer;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The 360 view and its players, through the playback fragments as the screens host them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IvePlaybackTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Shows the fragment first so its renderer is running, then loads the banded photo, and
     * returns once onStartPlayback has put "start" in the events.
     */
    private IveHost showPhoto(IVEBrowseFragment fragment) throws Exception {
        IveHost host = IveHost.show(fragment);
        fragment.setMediaFile(IveHost.photo());
        IveHost.await(() -> host.events.contains("start"));
        return host;
    }

    @Test
    public void opensPhotoAndVideo() throws Exception {
        IVEBrowseFragment fragment = IVEBrowseFragment.newInstance2(new IVESurfaceView(context));
        IveHost host = showPhoto(fragment);
        assertEquals(View.GONE, fragment.mControllerContainer.getVisibility());
        // At the starting position the centre looks at the horizon, so it falls in the green band.
        assertEquals(Color.GREEN, host.snapshotColor(fragment, false));

        // Cleared so that the next wait sees the video's own start rather than the photo's.
        host.events.clear();
        // The shadow player reports each source as 8000 ms long with no preparation delay, which
        // the duration check reads back.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        File video = new File(context.getCacheDir(), "VIDEO_20190102030405.mp4");
        // Sixteen zero bytes are enough for the file to exist; the length comes from the shadow's
        // media info, not from the file's contents.
        Files.write(video.toPath(), new byte[16]);
        fragment.setMediaFile(IveHost.media(video, MediaType.VIDEO));
        IveHost.await(() -> host.events.contains("start"));
        assertEquals(View.VISIBLE, fragment.mControllerContainer.getVisibility());
        assertEquals(8000, fragment.getPlayerDuration());
    }

    @Test
    public void switchesViewMode() throws Exception {
        IVEBrowseFragment fragment = IVEBrowseFragment.newInstance2(new IVESurfaceView(context));
        IveHost host = showPhoto(fragment);
        // Each mode is told apart by one pixel: little planet puts the ground at the centre,
        // equirect puts the sky on the top row (y = 2), and ball puts the horizon at the centre.
        fragment.setViewMode(IveNativeSdk.ViewMode.LITTLEPLANET);
        assertEquals("the planet shows the ground in its middle", Color.GRAY, host.snapshotColor(fragment, false));
        fragment.setViewMode(IveNativeSdk.ViewMode.EQUIRECT);
        assertEquals("the whole panorama shows the sky at its top", Color.MAGENTA, host.snapshotColor(fragment, true));
        fragment.setViewMode(IveNativeSdk.ViewMode.BALL);
        assertEquals(Color.GREEN, host.snapshotColor(fragment, false));
    }

    @Test
    public void pansAndZoomsByTouch() throws Exception {
        IVEBrowseFragment fragment = IVEBrowseFragment.newInstance2(new IVESurfaceView(context));
        showPhoto(fragment);
        View view = fragment.surfaceView;
        long t = SystemClock.uptimeMillis();
        // A drag of 80 pixels to the right within 100 ms, which must turn the pan below -5 while
        // leaving the zoom at 180.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 180, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 180, 200, 0));
        IVEPosition position = fragment.getPosition();
        assertTrue("dragging right turns the view left: " + position.pan, position.pan < -5);
        assertEquals(180, position.zoom, 0.01);

        // Moves the event clock a second on, so these taps are not joined to the drag; two taps
        // 120 ms apart at one point make a double tap.
        t = t + 1000;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 150, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 120, t + 120, MotionEvent.ACTION_DOWN, 150, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 120, t + 160, MotionEvent.ACTION_UP, 150, 200, 0));
        assertEquals("a double tap zooms in to the nearest view", 78, fragment.getPosition().zoom, 0.01);
    }

    @Test
    public void playsPausesAndSeeksVideo() throws Exception {
        IVEBrowseFragment fragment = IVEBrowseFragment.newInstance2(new IVESurfaceView(context));
        IveHost host = IveHost.show(fragment);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        File video = new File(context.getCacheDir(), "VIDEO_20190102030405.mp4");
        Files.write(video.toPath(), new byte[16]);
        fragment.setMediaFile(IveHost.media(video, MediaType.VIDEO));
        IveHost.await(() -> host.events.contains("start"));

        // The first click starts play, and the 8000 ms length shows as 00:08; idling the looper
        // before the second click lets work posted by the start run before the pause.
        fragment.mVideoControlButton.performClick();
        assertTrue(host.events.contains("playing"));
        assertEquals("00:08", fragment.mDurationText.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        fragment.mVideoControlButton.performClick();
        assertTrue(host.events.contains("paused"));
        // After the looper runs, the player, the elapsed text and the host's seek event must all
        // show 5000 ms.
        fragment.seekTo2(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, fragment.getPlayerPosition());
        assertEquals("00:05", fragment.mElapseText.getText().toString());
        assertTrue(host.events.contains("seek 5000"));
    }

    @Test
    public void snapshotShowsTheView() throws Exception {
        IVEBrowseFragment fragment = IVEBrowseFragment.newInstance2(new IVESurfaceView(context));
        IveHost host = showPhoto(fragment);
        // A tilt of 60 with a zoom of 100 points the centre of the view into the sky band.
        IVEPosition up = new IVEPosition();
        up.tilt = 60;
        up.zoom = 100;
        fragment.setPosition(up);
        assertEquals("looking up shows the sky", Color.MAGENTA, host.snapshotColor(fragment, false));
        // The snapshot width is the view width rounded down to a multiple of 4, so a width of 482
        // would give 480.
        assertEquals(fragment.surfaceView.getWidth() / 4 * 4, host.snapshot.getWidth());
    }

    @Test
    public void appliesEditToPhotoAndSavesIt() throws Exception {
        IVEEditFragment fragment = IVEEditFragment.newInstance(new IVESurfaceViewEditor(context));
        IveHost host = IveHost.show(fragment);
        fragment.setMediaFile(IveHost.photo());
        IveHost.await(() -> host.events.contains("start"));

        // Previews the enhance filter at 40 and waits for onFilterCompleted before the edit is
        // applied.
        fragment.setImageFilter2(IveNativeSdk.ImageFilterMode.IMAGEFILTER_ENHANCE, 40);
        IveHost.await(() -> host.events.contains("filter"));
        // Applies the first ImageToolSetting value of 0.5, with the rest at 0; onCaptureSaved then
        // stores the written file in host.saved.
        fragment.applyEdit(new ImageToolSetting(0.5f, 0, 0, 0), IveNativeSdk.ImageFilterMode.IMAGEFILTER_ENHANCE, 0);
        IveHost.await(() -> host.saved != null);
        Bitmap saved = decode(host.saved);
        // The saved photo keeps the source width of 64.
        assertEquals(64, saved.getWidth());
        // Pixel (32, 3) lies in the magenta sky, where green starts at 0, so green above 40 with
        // red and blue above 240 shows the photo got brighter.
        int sky = saved.getPixel(32, 3);
        assertTrue("brighter sky: " + Integer.toHexString(sky), Color.red(sky) > 240 && Color.green(sky) > 40 && Color.blue(sky) > 240);
    }

    @Test
    public void exportsPhotoInProjection() throws Exception {
        // Built first, as IveHost.show does, because this test creates no host.
        new PreferencesHelper(context);
        PiSoloMediaFile photo = IveHost.photo();
        // The photo player is used here without any fragment: the test waits for onDisplay, and
        // any onError fails it.
        PhotoIVEPlayer player = new PhotoIVEPlayer(context);
        boolean[] shown = new boolean[1];
        player.setPhotoIVEPlayerListener(new PhotoIVEPlayer.PhotoIVEPlayerListener() {
            @Override public void onDisplay() { shown[0] = true; }
            @Override public void onError(Throwable e) { throw new AssertionError(e); }
        });
        player.displayPhoto(android.net.Uri.fromFile(photo.getLocalFile()));
        IveHost.await(() -> shown[0]);

        PanoramaExporter.ExportProjection projection = PanoramaExporter.ExportProjection.PROJECTION_PARAMETER_LITTLE_PLANET;
        // A direct buffer of 4 bytes per pixel at the projection's source size, in the platform's
        // byte order, for drawToByteBuffer to fill.
        ByteBuffer buffer = ByteBuffer.allocateDirect(projection.getSourceWidth() * projection.getSourceHeight() * 4).order(ByteOrder.nativeOrder());
        PanoramaExporter.PanoParams params = new PanoramaExporter.PanoParams();
        // Each RxJava step is taken with blockingGet: the player is drawn into the buffer, the
        // buffer becomes a bitmap, and the bitmap is saved to a temp file.
        ByteBuffer drawn = PanoramaExporter.drawToByteBuffer(context, player, buffer, projection, params).blockingGet();
        Bitmap bitmap = PanoramaExporter.createBitmap(drawn, false, params).blockingGet();
        File file = PanoramaExporter.saveBitmapToTempFile(context, bitmap).blockingGet();

        Bitmap exported = decode(file);
        // The little planet export is 2160 wide and 3840 tall.
        assertEquals(2160, exported.getWidth());
        assertEquals(3840, exported.getHeight());
        // Its centre, (1080, 1920), falls on the grey ground, whose green of 0x88 may vary by up
        // to 16 after saving.
        int middle = exported.getPixel(1080, 1920);
        assertEquals("the planet's middle is the ground", 0x88, Color.green(middle), 16);
    }

    /**
     * Reads a saved file into a bitmap; BitmapFactory gives null for an undecodable file, and the
     * test then fails at its first use.
     */
    private static Bitmap decode(File file) throws Exception {
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
