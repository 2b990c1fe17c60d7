// Stand-in for android-transcoder's format presets: the H.264/AAC output format of a transcode.
package net.media.transcoder.format;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

public class VideoFormatPresets {
    private final int frameRate;
    private final int videoBitrate;
    private final int audioBitrate;
    private final int audioChannels;

    private VideoFormatPresets(int frameRate, int videoBitrate, int audioBitrate, int audioChannels) {
        this.frameRate = frameRate;
        this.videoBitrate = videoBitrate;
        this.audioBitrate = audioBitrate;
        this.audioChannels = audioChannels;
    }

    public static VideoFormatPresets createStrategy(int frameRate, int videoBitrate, int audioBitrate, int audioChannels) {
        return new VideoFormatPresets(frameRate, videoBitrate, audioBitrate, audioChannels);
    }

    /**
     * The encoder format for a video of the given format's size: H.264 from a surface at this
     * rate and bitrate, a key frame every 3 seconds.
     */
    public MediaFormat buildVideoFormat(MediaFormat input) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                input.getInteger(MediaFormat.KEY_WIDTH), input.getInteger(MediaFormat.KEY_HEIGHT));
        format.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        return format;
    }

    public MediaFormat buildAudioFormat(MediaFormat input) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                input.getInteger(MediaFormat.KEY_SAMPLE_RATE), audioChannels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate);
        return format;
    }
}
