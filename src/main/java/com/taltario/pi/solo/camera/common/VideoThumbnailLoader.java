/*
 * Plugs into Glide as a model loader that turns a video media file into a JPEG thumbnail stream.
 * handles accepts only VIDEO files, and buildLoadData rejects models with no name or no local
 * file. Otherwise it keys the cache by file name and returns a Fetcher. The Fetcher first tries
 * the platform thumbnail decoder, then falls back to FFmpeg, compresses the frame to JPEG in
 * memory and reports through Glide's callback; cleanup closes the stream afterwards.
 */
package com.taltario.pi.solo.camera.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.google.common.base.Strings;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import wseemann.media.FFmpegMediaMetadataRetriever;

import static com.google.common.base.Preconditions.checkNotNull;

public class VideoThumbnailLoader implements ModelLoader<PiSoloMediaFile, InputStream> {
    public static final String TAG = VideoThumbnailLoader.class.getName();
    private final Context context;

    /**
     * Factory for {@link VideoThumbnailLoader}s.
     */
    public static class Factory implements ModelLoaderFactory<PiSoloMediaFile, InputStream> {
        /**
         * Passed on to every loader this factory builds.
         */
        private final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader<PiSoloMediaFile, InputStream> build(MultiModelLoaderFactory factories) {
            // Each build call creates a new loader that shares the factory's context.
            return new VideoThumbnailLoader(context);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }

    VideoThumbnailLoader(Context context) {
        this.context = context;
    }

    @Override
    @Nullable
    public LoadData<InputStream> buildLoadData(@NonNull PiSoloMediaFile model, int width, int height, @NonNull Options options) {
        // Returning null tells Glide this loader cannot produce data for the model, so no fetch is
        // started.
        if (model == null
                || Strings.isNullOrEmpty(model.getName())
                || model.getLocalFile() == null)
            return null;

        // The cache key is the name alone, so two files with the same name share one cached
        // thumbnail.
        return new LoadData<InputStream>(new ObjectKey(model.getName()), new Fetcher(model));
    }

    @Override
    public boolean handles(PiSoloMediaFile model) {
        boolean result = false;
        // A null model throws a NullPointerException here rather than returning false.
        switch (checkNotNull(model).getType()) {
            case VIDEO:
                result = true;
                break;

            default:
                break;
        }
        return result;
    }

    class Fetcher implements DataFetcher<InputStream> {
        @NonNull private PiSoloMediaFile media;
        private InputStream stream;

        public Fetcher(PiSoloMediaFile model) {
            this.media = checkNotNull(model);
        }

        private byte[] bitmapToJpegBytes(Bitmap bitmap) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Quality 100 keeps the full frame in memory as JPEG bytes; the stream returned later
            // is built over this array.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        }

        private InputStream createThumbnail() throws FileNotFoundException {
            String path = media.getLocalFile().getPath();
            // The platform decoder may return null, for example for a format it cannot decode,
            // which triggers the FFmpeg path.
            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail (path, MediaStore.Video.Thumbnails.MINI_KIND);
            if (null == thumbnail) {
                Log.d(TAG, "Can't get video thumbnail with HW decoder, fallback to FFmpeg SW decoder: " + path);
                FFmpegMediaMetadataRetriever ffmpeg = new FFmpegMediaMetadataRetriever();
                try {
                    ffmpeg.setDataSource(path);
                    thumbnail = ffmpeg.getFrameAtTime(-1, FFmpegMediaMetadataRetriever.OPTION_CLOSEST);
                } finally {
                    // Released in finally so the retriever is freed even when setDataSource or
                    // frame extraction throws.
                    ffmpeg.release();
                }
            }
            if (null == thumbnail) {
                // Raised as FileNotFoundException so loadData turns it into onLoadFailed. Other
                // exceptions from the decoders are not caught and leave loadData directly.
                throw new FileNotFoundException("Can't decode video thumbnail: " + path);
            }
            return new ByteArrayInputStream(bitmapToJpegBytes(thumbnail));
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            try {
                // Decoding runs on the thread Glide calls this from. The stream is kept in a field
                // so cleanup can close it.
                stream = createThumbnail();
            } catch (FileNotFoundException e) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Failed to find thumbnail file", e);
                }
                callback.onLoadFailed(e);
                return;
            }
            callback.onDataReady(stream);
        }

        @Override
        public void cleanup() {
            // The stream stays null when decoding failed, so there is nothing to close then.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // Ignored.
                }
            }
        }

        @Override
        public void cancel() {
        }

        @Override
        @NonNull public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        @NonNull public DataSource getDataSource() {
            // Reported as local data, since the thumbnail is built from a file on the device.
            return DataSource.LOCAL;
        }
    }
}
