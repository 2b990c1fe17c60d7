// Stand-in for the native spherical-metadata injector: writes the Spherical Video V1 uuid box into an MP4's video track, in Java.
package com.pedro.metadatavideo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Copies an MP4 and adds to its first video track the uuid box that marks it as an
 * equirectangular 360 video. The moov box grows by that box; chunk offsets that point behind it
 * are moved on as far.
 */
public class VideoInjector {
    private static final byte[] SPHERICAL_UUID = {
            (byte) 0xff, (byte) 0xcc, (byte) 0x82, (byte) 0x63, (byte) 0xf8, (byte) 0x55, (byte) 0x4a, (byte) 0x93,
            (byte) 0x88, (byte) 0x14, (byte) 0x58, (byte) 0x7a, (byte) 0x02, (byte) 0x52, (byte) 0x1f, (byte) 0xdd};
    private static final String SPHERICAL_XML = "<?xml version=\"1.0\"?>"
            + "<rdf:SphericalVideo xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
            + " xmlns:GSpherical=\"http://ns.google.com/videos/1.0/spherical/\">"
            + "<GSpherical:Spherical>true</GSpherical:Spherical>"
            + "<GSpherical:Stitched>true</GSpherical:Stitched>"
            + "<GSpherical:StitchingSoftware>VideoInjector</GSpherical:StitchingSoftware>"
            + "<GSpherical:ProjectionType>equirectangular</GSpherical:ProjectionType>"
            + "</rdf:SphericalVideo>";

    /**
     * @return whether the output was written with the metadata
     */
    public boolean injectVideo(String inPath, String outPath) {
        try (RandomAccessFile in = new RandomAccessFile(inPath, "r"); OutputStream out = new FileOutputStream(outPath)) {
            long length = in.length();
            long moovOffset = -1;
            long moovSize = 0;
            for (long pos = 0; pos < length; ) {
                long size = boxSize(in, pos, length);
                if (type(in, pos).equals("moov")) {
                    moovOffset = pos;
                    moovSize = size;
                }
                pos += size;
            }
            if (moovOffset < 0 || moovSize > Integer.MAX_VALUE)
                return false;
            byte[] moov = new byte[(int) moovSize];
            in.seek(moovOffset);
            in.readFully(moov);
            byte[] injected = inject(moov, moovOffset);
            if (injected == null)
                return false;
            byte[] buffer = new byte[1 << 16];
            in.seek(0);
            for (long pos = 0; pos < length; ) {
                long size = boxSize(in, pos, length);
                if (pos == moovOffset) {
                    out.write(injected);
                } else {
                    in.seek(pos);
                    for (long left = size; left > 0; ) {
                        int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                        if (n < 0)
                            throw new IOException("Truncated box at " + pos);
                        out.write(buffer, 0, n);
                        left -= n;
                    }
                }
                pos += size;
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static long boxSize(RandomAccessFile in, long pos, long length) throws IOException {
        in.seek(pos);
        long size = in.readInt() & 0xffffffffL;
        if (size == 1) {
            in.skipBytes(4);
            size = in.readLong();
        } else if (size == 0) {
            size = length - pos;
        }
        if (size < 8)
            throw new IOException("Bad box size at " + pos);
        return size;
    }

    private static String type(RandomAccessFile in, long pos) throws IOException {
        byte[] t = new byte[4];
        in.seek(pos + 4);
        in.readFully(t);
        return new String(t, StandardCharsets.ISO_8859_1);
    }

    private static String type(byte[] b, int pos) {
        return new String(b, pos + 4, 4, StandardCharsets.ISO_8859_1);
    }

    private static int size(byte[] b, int pos) {
        return ByteBuffer.wrap(b, pos, 4).getInt();
    }

    /**
     * The moov box with the uuid box appended to its first video trak, or null without one.
     */
    private static byte[] inject(byte[] moov, long moovOffset) {
        byte[] xml = SPHERICAL_XML.getBytes(StandardCharsets.UTF_8);
        int uuidSize = 8 + SPHERICAL_UUID.length + xml.length;
        for (int pos = 8; pos + 8 <= moov.length; pos += size(moov, pos)) {
            int trakSize = size(moov, pos);
            if (trakSize < 8)
                return null;
            if (!type(moov, pos).equals("trak") || !isVideo(moov, pos + 8, pos + trakSize))
                continue;
            ByteBuffer result = ByteBuffer.allocate(moov.length + uuidSize);
            result.put(moov, 0, pos + trakSize);
            result.putInt(uuidSize).put("uuid".getBytes(StandardCharsets.ISO_8859_1)).put(SPHERICAL_UUID).put(xml);
            result.put(moov, pos + trakSize, moov.length - pos - trakSize);
            byte[] out = result.array();
            ByteBuffer.wrap(out).putInt(0, out.length);
            ByteBuffer.wrap(out).putInt(pos, trakSize + uuidSize);
            shiftChunkOffsets(out, 8, out.length, moovOffset, uuidSize);
            return out;
        }
        return null;
    }

    private static boolean isVideo(byte[] b, int from, int to) {
        for (int pos = from; pos + 8 <= to && size(b, pos) >= 8; pos += size(b, pos)) {
            String t = type(b, pos);
            if (t.equals("mdia") && isVideo(b, pos + 8, pos + size(b, pos)))
                return true;
            if (t.equals("hdlr") && new String(b, pos + 16, 4, StandardCharsets.ISO_8859_1).equals("vide"))
                return true;
        }
        return false;
    }

    private static void shiftChunkOffsets(byte[] b, int from, int to, long moovOffset, int delta) {
        ByteBuffer buf = ByteBuffer.wrap(b);
        for (int pos = from; pos + 8 <= to && size(b, pos) >= 8; pos += size(b, pos)) {
            String t = type(b, pos);
            int end = pos + size(b, pos);
            if (t.equals("trak") || t.equals("mdia") || t.equals("minf") || t.equals("stbl")) {
                shiftChunkOffsets(b, pos + 8, end, moovOffset, delta);
            } else if (t.equals("stco")) {
                int count = buf.getInt(pos + 12);
                for (int i = 0; i < count; i++) {
                    long v = buf.getInt(pos + 16 + 4 * i) & 0xffffffffL;
                    if (v > moovOffset)
                        buf.putInt(pos + 16 + 4 * i, (int) (v + delta));
                }
            } else if (t.equals("co64")) {
                int count = buf.getInt(pos + 12);
                for (int i = 0; i < count; i++) {
                    long v = buf.getLong(pos + 16 + 8 * i);
                    if (v > moovOffset)
                        buf.putLong(pos + 16 + 8 * i, v + delta);
                }
            }
        }
    }
}
