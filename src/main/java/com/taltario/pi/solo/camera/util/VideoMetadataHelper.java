/*
 * Reads video metadata with the platform MediaMetadataRetriever, falling back to
 * FFmpegMediaMetadataRetriever for durations and unreadable frames. It also matches a video's
 * height to a PlaybackCapability and emits evenly spaced 100x100 thumbnails. Millisecond durations
 * can be formatted as clock text, and paths are classified as photo or video by their extension.
 * Each call creates and releases its own retrievers, so the shared singleton holds no state
 * between calls.
 */
package com.taltario.pi.solo.camera.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.taltario.pi.solo.camera.common.PreferencesHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class VideoMetadataHelper {
    public static final String TAG = VideoMetadataHelper.class.getName();
    private static VideoMetadataHelper INSTANCE = new VideoMetadataHelper();
    private VideoMetadataHelper() {}


    public enum MediaType {
        PHOTO,
        VIDEO,
        UNKNOWN_TYPE
    }




    public static VideoMetadataHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Release errors are logged at debug level and swallowed, so cleanup in finally blocks never
     * replaces the caller's result.
     */
    public static void releaseQuietly(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            Log.d(TAG, "releaseQuietly: ", e);
        }
    }




    /**
     * Returns the duration in milliseconds, or -1. The platform retriever is tried first; any
     * failure there, such as a missing or non-numeric value, leaves -1 and triggers the FFmpeg
     * retriever. If both fail, -1 is returned.
     */
    private int readDurationMs(String uriPath) {
        int rse = -1;
        MediaMetadataRetriever mm =  new MediaMetadataRetriever();
        try {
            mm.setDataSource(uriPath);
            String s = mm.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            rse = Integer.parseInt(s);
        } catch (Exception e) {
        } finally {
            releaseQuietly(mm);
        }
        if ( rse < 0 ) {
            FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();
            try {
                mmr.setDataSource(uriPath);
                String s = mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION);
                rse = Integer.parseInt(s);
            } catch (Exception e1) {
                Log.d(TAG, "getVideoDuration: video might broken " + uriPath, e1);
            } finally {
                mmr.release();
            }
        }
        return rse;
    }

    public int getVideoDuration(Uri uri) {
        return readDurationMs(uri.getPath());
    }



    /**
     * Matching uses the height alone, checked against three PlaybackCapability resolutions. A
     * return inside try still runs the finally release.
     */
    public PreferencesHelper.PlaybackCapability getVideoResolution(String uri) throws Exception {

        int res = 0, width = 0;
        MediaMetadataRetriever mm = new MediaMetadataRetriever();
        try {
            mm.setDataSource(Preconditions.checkNotNull(uri) );

            res = Integer.parseInt(mm.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            width = Integer.parseInt(mm.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));

            if ( res == PreferencesHelper.PlaybackCapability.RES_1920_1920.getResolution() )
                return PreferencesHelper.PlaybackCapability.RES_1920_1920;

            if ( res == PreferencesHelper.PlaybackCapability.RES_1440_1440.getResolution() )
                return PreferencesHelper.PlaybackCapability.RES_1440_1440;

            if ( res == PreferencesHelper.PlaybackCapability.RES_1080_1080.getResolution() )
                return PreferencesHelper.PlaybackCapability.RES_1080_1080;

        } catch (Exception e) {
            Log.e(TAG, "getVideoResolution: ", e);
        } finally {
            releaseQuietly(mm);
        }

        // Reached for any unmatched height or any read failure; width and height show 0 when they
        // were never parsed.
        throw new Exception(String.format("Unable to detect video resolution: width = %s, height = %s" ,width, res));

    }

    public PreferencesHelper.PlaybackCapability getVideoResolution(URI uri) throws Exception {
        return getVideoResolution(Preconditions.checkNotNull(uri).getPath());
    }




    /**
     * The same growing list is emitted after each frame, so the first emission holds 1 bitmap and
     * the last holds count. count must be above 0. Example: a 10,000 ms video with count 4 gives
     * 2,500 ms, or 2,500,000 us, and frames at 0, 2.5, 5 and 7.5 seconds. A duration of -1 gives
     * an interval of 0, so every frame comes from time 0.
     */
    public Observable<ArrayList<Bitmap>> extractThumbnails(String uri, int count) {
        return Observable.create(new ObservableOnSubscribe<ArrayList<Bitmap>>() {

            @Override
            public void subscribe(ObservableEmitter<ArrayList<Bitmap>> observer) {
                ArrayList<Bitmap> images = new ArrayList<>();
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(uri);
                long intervalUs = ( getVideoDuration(new File(uri).toURI()) / count ) * 1000L;
                FFmpegMediaMetadataRetriever ffmmr;
                Bitmap thumb;
                for (int i = 0; i < count; ++i) {
                    thumb = retriever.getFrameAtTime(i * intervalUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    // Fall back to FFmpeg when the platform retriever cannot decode the frame
                    if (thumb == null) {
                        ffmmr = new FFmpegMediaMetadataRetriever();
                        ffmmr.setDataSource(uri);
                        thumb = ffmmr.getFrameAtTime(i * intervalUs, 3);
                        ffmmr.release();
                    }
                    // extractThumbnail scales and centre-crops the frame to 100x100; the full-size
                    // frame is then recycled to free its memory.
                    Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(thumb, 100, 100);
                    images.add(ThumbImage);
                    if ( thumb != null && !thumb.isRecycled()) {
                        thumb.recycle();
                    }
                    observer.onNext(images);
                }
                releaseQuietly(retriever);
            }
        });

    }



    /**
     * Examples: 3,725,000 ms gives "01:02:05", and 65,000 ms gives "01:05". Under one second, 600
     * ms rounds up to "00:01", while 400 ms or -1 stays "00:00".
     */
    public String formatDuration(int dur) {
        String time = "00:00";
        try {
            int sec = (dur/1000) % 60;
            int min = (dur/60000) % 60;
            int hour = dur/3600000;
            if (hour > 0) {
                time = String.format("%02d:%02d:%02d", hour, min, sec);
            } else if ((min > 0) || (sec > 0)) {
                time = String.format("%02d:%02d", min, sec);
            } else {
                float msec = (dur / 1000f) % 60;
                if (msec >= 0.5f)
                    time = String.format("%02d:%02d", 0, 1);
            }

        } catch (NumberFormatException e) {
            time = String.format("%02d:%02d", 0, 0);
        }
        return time;
    }

    public int getVideoDuration(URI uri) {
        return readDurationMs(uri.getPath());
    }





    /**
     * Only the text after the last dot is checked, case-insensitively, so "clip.MP4" is VIDEO. A
     * path like "/a.b/file" yields "b/file" and therefore UNKNOWN_TYPE. Null or empty input also
     * gives UNKNOWN_TYPE through the explicit check.
     */
    public MediaType getMediaType( String uri ) {
        assert uri != null && uri.length( ) != 0;
        if (uri == null || uri.length() <= 0) {
            Log.d(TAG, "Unknown media type found : " + uri);
            return MediaType.UNKNOWN_TYPE;
        }

        String [] mediaElements = uri.split("\\.");
        if ( mediaElements.length < 2 ) {
            Log.d(TAG, "Filename extension not exist : " + uri);
            return MediaType.UNKNOWN_TYPE;
        }

        String extName = mediaElements[mediaElements.length - 1];
        if (        extName.equalsIgnoreCase ( "jpg" )
                ||  extName.equalsIgnoreCase( "jpeg" ) )

            return MediaType.PHOTO;

        else if ( extName.equalsIgnoreCase( "mp4" ) )
            return MediaType.VIDEO;

        else if ( extName.equalsIgnoreCase( "png" ) ) {
            return MediaType.PHOTO;
        }

        Log.d(TAG, "Unknown media type found : " + uri);
        return MediaType.UNKNOWN_TYPE;
    }

    /**
     * An unreadable video has duration -1, which formats as "00:00".
     */
    public String getFormattedDuration(URI uri) {
        return formatDuration(getVideoDuration(uri));
    }


}
