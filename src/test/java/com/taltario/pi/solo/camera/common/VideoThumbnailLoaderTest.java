/*
 * Checks that Glide's registry has a model loader for a local video media file and that its
 * fetcher returns an image stream of a video frame at the requested 64×32 size. The test writes a
 * 16-byte file and hands Robolectric's shadow retriever a 64×32 bitmap for that path, so no real
 * video is decoded. It then runs the loader's fetcher, catches the result in the callback and
 * decodes it with BitmapFactory.
 */
package com.taltario.pi.solo.camera.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.taltario.media.type.MediaType;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** A local video gets its thumbnail from the loader the app registers with Glide. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoThumbnailLoaderTest {
    @Test
    public void videoFileGetsJpegThumbnailThroughGlide() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File video = new File(context.getCacheDir(), "VIDEO_20190102030405.mp4");
        // The bytes are never a real video: the frame comes from the shadow retriever, which looks
        // it up by this file's path on the next line.
        Files.write(video.toPath(), new byte[16]);
        // -1 is the frame-time argument of the shadow call. The 64×32 bitmap matches both the size
        // the load asks for and the size asserted at the end, so the frame passes through
        // unscaled.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), -1, Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
        PiSoloMediaFile media = new PiSoloMediaFile(video.getName(), MediaType.VIDEO);
        media.setLocalFile(video);

        // Takes the first loader the registry lists for PiSoloMediaFile, so the test expects the
        // app's video loader to be that first entry.
        ModelLoader<PiSoloMediaFile, ?> loader = Glide.get(context).getRegistry().getModelLoaders(media).get(0);
        // A one-element array lets the anonymous callback hand out its result. The decode reads it
        // right after loadData returns, so the fetch must complete before loadData returns, or
        // data[0] is still null.
        final Object[] data = new Object[1];
        loader.buildLoadData(media, 64, 32, new Options()).fetcher.loadData(Priority.NORMAL, new DataFetcher.DataCallback<Object>() {
            @Override public void onDataReady(Object result) { data[0] = result; }
            // A failed fetch becomes an AssertionError, so the test fails at the fetch rather than
            // later at the decode.
            @Override public void onLoadFailed(Exception e) { throw new AssertionError(e); }
        });

        Bitmap thumbnail = BitmapFactory.decodeStream((InputStream) data[0]);
        assertEquals(64, thumbnail.getWidth());
        assertEquals(32, thumbnail.getHeight());
    }
}
