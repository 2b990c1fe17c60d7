/*
 * Holds one encoded audio buffer as a byte array plus its MediaCodec buffer info. The buffer and
 * info are either copied out of a codec buffer or the given objects are kept as they are.
 */
package com.taltario.ive.live;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class EncodedAudioData {
    private static final String TAG = "EncodedAudioData";
    private byte[] data;
    private MediaCodec.BufferInfo bufferInfo;

    public EncodedAudioData(ByteBuffer outp, MediaCodec.BufferInfo info) {
        data = new byte[info.size];
        // Copies info.size bytes from the buffer's current position, which moves that position
        // forward; the info fields go into a new BufferInfo rather than keeping the caller's.
        outp.get(data, 0, data.length);
        bufferInfo = new MediaCodec.BufferInfo();
        bufferInfo.set(info.offset, info.size, info.presentationTimeUs, info.flags);
    }

    public EncodedAudioData(byte[] data, MediaCodec.BufferInfo info) {
        this.data = data;
        bufferInfo = info;
    }

    public MediaCodec.BufferInfo getBufferInfo() {
        return bufferInfo;
    }

    public byte[] getData() {
        return data;
    }
}
