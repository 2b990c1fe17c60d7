/*
 * Asks the device codec list for encoders whose names start with "OMX." and that handle a given
 * MIME type. It reports the upper bound of the supported heights, or of the widths supported for a
 * given height. Both methods walk codecs in list order, stop at the first matching encoder, and
 * return 0 when none matches. The MIME type must be a video type, since the result comes from the
 * codec's video capabilities.
 */
package com.taltario.pi.solo.camera.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;
import android.util.Range;

public class MediaCodecHelper {
    public static int getMaxHeight(String mimeType) {
        int max = 0;
        int codecCount = MediaCodecList.getCodecCount();
        for ( int i = 0; i < codecCount; i++ ) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            String name = info.getName();
            // Only encoders with the "OMX." name prefix are considered; other encoders are skipped
            // even if they support the type.
            if ( info.isEncoder() && name.startsWith("OMX.") ) {
                String supportedTypes[] = info.getSupportedTypes();
                for ( int t = 0; t < supportedTypes.length; t ++ ) {
                    String supportedType = supportedTypes[t];
                    if ( supportedType.equalsIgnoreCase(mimeType) ) {
                        Log.i("MediaCodecHelper", "name = " + name + " supportedType = " + supportedType);
                        MediaCodecInfo.CodecCapabilities cap = info.getCapabilitiesForType(supportedType);
                        MediaCodecInfo.VideoCapabilities vc = cap.getVideoCapabilities();
                        Range<Integer> range = vc.getSupportedHeights();
                        max = range.getUpper();
                        break;
                    }
                }
                // max stays 0 only when no supported type matched, so a nonzero bound ends the
                // scan. The first matching encoder wins, not the one with the largest limit.
                if ( max != 0 )
                    break;
            }
        }
        return max;
    }

    public static int getMaxWidth(String mimeType, int height) {
        int max = 0;
        int codecCount = MediaCodecList.getCodecCount();
        for ( int i = 0; i < codecCount; i++ ) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            String name = info.getName();
            if ( info.isEncoder() && name.startsWith("OMX.") ) {
                String supportedTypes[] = info.getSupportedTypes();
                for ( int t = 0; t < supportedTypes.length; t ++ ) {
                    String supportedType = supportedTypes[t];
                    if ( supportedType.equalsIgnoreCase(mimeType) ) {
                        Log.i("MediaCodecHelper", "name = " + name + " supportedType = " + supportedType);
                        MediaCodecInfo.CodecCapabilities cap = info.getCapabilitiesForType(supportedType);
                        MediaCodecInfo.VideoCapabilities vc = cap.getVideoCapabilities();
                        // The width range depends on the height passed in, so callers should pass
                        // a height within the range getMaxHeight reports.
                        Range<Integer> range = vc.getSupportedWidthsFor(height);
                        max = range.getUpper();
                        break;
                    }
                }
                if ( max != 0 )
                    break;
            }
        }
        return max;
    }
}
