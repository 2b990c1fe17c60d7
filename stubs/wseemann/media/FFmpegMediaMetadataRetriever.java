// Stand-in for FFmpegMediaMetadataRetriever (native FFmpeg, not runnable here): hands on to android.media.MediaMetadataRetriever.
package wseemann.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

public class FFmpegMediaMetadataRetriever {
    public static final int OPTION_CLOSEST = MediaMetadataRetriever.OPTION_CLOSEST;
    /**
     * Android's int key; FFmpegMediaMetadataRetriever's own keys are strings passed to
     * extractMetadata(String).
     */
    public static final int METADATA_KEY_DURATION = MediaMetadataRetriever.METADATA_KEY_DURATION;

    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    public void setDataSource(String path) throws IllegalArgumentException {
        retriever.setDataSource(path);
    }

    public String extractMetadata(int key) {
        return retriever.extractMetadata(key);
    }

    public Bitmap getFrameAtTime(long timeUs, int option) {
        return retriever.getFrameAtTime(timeUs, option);
    }

    public void release() {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing left to free.
        }
    }
}
