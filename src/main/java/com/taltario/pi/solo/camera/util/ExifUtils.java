package com.taltario.pi.solo.camera.util;

import android.util.Log;

import com.adobe.xmp.XMPError;
import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.options.SerializeOptions;
import com.google.common.io.Files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads and writes the XMP packet of a JPEG file (its APP1 segment marked with the XMP namespace).
 */
public class ExifUtils {
    public static final String TAG = ExifUtils.class.getName();

    private static final byte[] XMP_HEADER = "http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.US_ASCII);
    private static final int APP1 = 0xE1;
    private static final int SOS = 0xDA;

    static {
        // The share sheet writes its panorama tags under the GPano prefix.
        try {
            XMPMetaFactory.getSchemaRegistry().registerNamespace("http://ns.google.com/photos/1.0/panorama/", "GPano");
        } catch (XMPException e) {
            Log.e(TAG, "registerNamespace: GPano", e);
        }
    }

    /**
     * The file's XMP, or an empty XMPMeta when it has none.
     */
    public static XMPMeta readXmp(String path) throws XMPException {
        byte[] jpeg = readFile(path);
        int[] segment = findXmpSegment(jpeg);
        if (segment == null) {
            return XMPMetaFactory.create();
        }
        int start = segment[0] + 4 + XMP_HEADER.length;
        return XMPMetaFactory.parseFromBuffer(Arrays.copyOfRange(jpeg, start, segment[1]));
    }

    public static XMPMeta readExif(String path) throws XMPException {
        return readXmp(path);
    }

    /**
     * Like readXmp, but an unreadable file gives an empty XMPMeta.
     */
    public static XMPMeta getXmpMeta(String path) {
        try {
            return readXmp(path);
        } catch (XMPException e) {
            Log.e(TAG, "getXmpMeta: " + path, e);
            return XMPMetaFactory.create();
        }
    }

    /**
     * Replaces the file's XMP segment with meta, or adds one right after the start of image.
     */
    public static void writeXmp(String path, XMPMeta meta) throws XMPException {
        byte[] jpeg = readFile(path);
        byte[] packet = XMPMetaFactory.serializeToBuffer(meta, new SerializeOptions().setUseCompactFormat(true).setOmitPacketWrapper(true));
        int length = 2 + XMP_HEADER.length + packet.length;
        if (length > 0xFFFF) {
            throw new XMPException("XMP packet too large for one segment", XMPError.BADSERIALIZE);
        }
        int[] segment = findXmpSegment(jpeg);
        int cutStart = segment == null ? 2 : segment[0];
        int cutEnd = segment == null ? 2 : segment[1];
        ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length + length + 2);
        out.write(jpeg, 0, cutStart);
        out.write(0xFF);
        out.write(APP1);
        out.write(length >> 8);
        out.write(length & 0xFF);
        out.write(XMP_HEADER, 0, XMP_HEADER.length);
        out.write(packet, 0, packet.length);
        out.write(jpeg, cutEnd, jpeg.length - cutEnd);
        try (FileOutputStream file = new FileOutputStream(path)) {
            out.writeTo(file);
        } catch (IOException e) {
            throw new XMPException("Can't write " + path, XMPError.BADSTREAM, e);
        }
    }

    public static void writeExif(String path, XMPMeta meta) throws XMPException {
        writeXmp(path, meta);
    }

    private static byte[] readFile(String path) throws XMPException {
        try {
            byte[] jpeg = Files.toByteArray(new File(path));
            if (jpeg.length < 2 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
                throw new XMPException("Not a JPEG file: " + path, XMPError.BADSTREAM);
            }
            return jpeg;
        } catch (IOException e) {
            throw new XMPException("Can't read " + path, XMPError.BADSTREAM, e);
        }
    }

    /**
     * Start and end offsets of the XMP APP1 segment (marker included), or null. Only the header
     * segments before the image data are searched.
     */
    private static int[] findXmpSegment(byte[] jpeg) {
        int pos = 2;
        while (pos + 4 <= jpeg.length && (jpeg[pos] & 0xFF) == 0xFF) {
            int marker = jpeg[pos + 1] & 0xFF;
            if (marker == SOS) {
                break;
            }
            int end = pos + 2 + (((jpeg[pos + 2] & 0xFF) << 8) | (jpeg[pos + 3] & 0xFF));
            if (marker == APP1 && end <= jpeg.length && end - pos - 4 >= XMP_HEADER.length
                    && Arrays.equals(Arrays.copyOfRange(jpeg, pos + 4, pos + 4 + XMP_HEADER.length), XMP_HEADER)) {
                return new int[]{pos, end};
            }
            pos = end;
        }
        return null;
    }
}
