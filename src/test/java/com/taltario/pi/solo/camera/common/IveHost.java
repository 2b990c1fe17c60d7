package com.taltario.pi.solo.camera.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.taltario.media.type.MediaType;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** A parent screen for the 360 playback fragments: shows one in an activity and records what it reports. */
public class IveHost extends Fragment implements IVEPlaybackFragment.PlaybackCallback,
        IVEBrowseFragment.SnapshotListener, IVEEditFragment.EditListener {
    final List<String> events = new CopyOnWriteArrayList<>();
    volatile Bitmap snapshot;
    volatile File saved;
    private IVEPlaybackFragment child;

    /** Shows the fragment and waits until its 360 view runs its renderer. */
    static IveHost show(IVEPlaybackFragment fragment) {
        new PreferencesHelper(RuntimeEnvironment.getApplication());
        // windows drawn in software: the hardware renderer is needless here and slow
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(IveHost.class.getClassLoader(), "android.view.ThreadedRenderer"), "sRendererEnabled", false);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        IveHost host = new IveHost();
        host.child = fragment;
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
        await(() -> fragment.getPosition() != null);
        return host;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(View.generateViewId());
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        getChildFragmentManager().beginTransaction().add(view.getId(), child).commitNow();
    }

    /**
     * A 64x32 equirect photo: magenta sky above 18 degrees, green around the horizon, grey ground below -18 degrees
     * (colours with red = blue: this host's bitmaps keep their bytes in another order than a device's).
     */
    static PiSoloMediaFile photo() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 64; x++)
                bitmap.setPixel(x, y, y < 13 ? Color.MAGENTA : y < 19 ? Color.GREEN : Color.GRAY);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "PHOTO_20190102030405.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return media(file, MediaType.PHOTO);
    }

    static PiSoloMediaFile media(File file, MediaType type) {
        PiSoloMediaFile media = new PiSoloMediaFile(file.getName(), type);
        media.setLocalFile(file);
        media.setLocal(true);
        return media;
    }

    /** Runs the main looper until the condition holds (the renderer and decoders run on their own threads). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Takes a snapshot of the view and returns the colour at its centre, or at its top middle. */
    int snapshotColor(IVEBrowseFragment fragment, boolean top) {
        snapshot = null;
        fragment.takeSnapshot();
        await(() -> snapshot != null);
        return snapshot.getPixel(snapshot.getWidth() / 2, top ? 2 : snapshot.getHeight() / 2);
    }

    @Override public void onSnapshotReady(Bitmap bitmap) { snapshot = bitmap; }
    @Override public void onCaptureSaved(boolean success, File path) { saved = path; events.add("saved " + success); }
    @Override public void onFilterCompleted(float value) { events.add("filter"); }
    @Override public void onSeek(int millis) { events.add("seek " + millis); }
    @Override public void onMediaFailed(PiSoloMediaFile mediaFile) { events.add("failed"); }
    @Override public void onStartPlayback() { events.add("start"); }
    @Override public void onPlaybackStopped() { events.add("stopped"); }
    @Override public void onPlaybackStarted() { events.add("playing"); }
    @Override public void onPlaybackPaused() { events.add("paused"); }
    @Override public void onPlaybackCompleted() { events.add("completed"); }
}
