package com.taltario.ive.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads an Adobe curves file (.acv): a version, the number of curves, then for each curve its
 * point count and that many (output, input) pairs, all big-endian 16-bit. The first curve is the
 * composite one, then red, green and blue.
 */
public class AdobeCurveReader {
    private Curve[] curves = new Curve[0];

    public void readACV(URL url) throws IOException {
        try (InputStream in = url.openStream(); DataInputStream data = new DataInputStream(in)) {
            data.readShort();
            int count = data.readShort();
            Curve[] read = new Curve[count];
            for (int c = 0; c < count; c++) {
                int points = data.readShort();
                int[] xs = new int[points];
                int[] ys = new int[points];
                for (int p = 0; p < points; p++) {
                    ys[p] = data.readShort();
                    xs[p] = data.readShort();
                }
                read[c] = new Curve(xs, ys);
            }
            curves = read;
        }
    }

    public Curve[] getCurves() {
        return curves;
    }
}
