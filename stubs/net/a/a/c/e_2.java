// Stand-in for the transcoder's format presets under the scrambled name net.a.a.c.e_2 (the same library as net.media.transcoder).
package net.a.a.c;

import net.media.transcoder.format.VideoFormatPresets;

public class e_2 {
    /** createStrategy(frameRate, videoBitrate, audioBitrate, audioChannels) */
    public static VideoFormatPresets a(int frameRate, int videoBitrate, int audioBitrate, int audioChannels) {
        return VideoFormatPresets.createStrategy(frameRate, videoBitrate, audioBitrate, audioChannels);
    }
}
