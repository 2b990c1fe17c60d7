package com.taltario.ive.util;

/**
 * One tone curve of an .acv file: control points (input x, output y, both 0..255) joined by a
 * natural cubic spline.
 */
public class Curve {
    private final int[] xs;
    private final int[] ys;

    public Curve(int[] xs, int[] ys) {
        this.xs = xs;
        this.ys = ys;
    }

    /**
     * The output value for each of the 256 input levels, clamped to 0..255. Inputs left of the
     * first point or right of the last keep that point's output.
     */
    public int[] splineInterpolate() {
        int n = xs.length;
        int[] lut = new int[256];
        if (n == 0) {
            for (int i = 0; i < 256; i++)
                lut[i] = i;
            return lut;
        }
        // Second derivatives of the natural spline (tridiagonal solve).
        double[] y2 = new double[n];
        double[] u = new double[n];
        for (int i = 1; i < n - 1; i++) {
            double sig = (double) (xs[i] - xs[i - 1]) / (xs[i + 1] - xs[i - 1]);
            double p = sig * y2[i - 1] + 2.0;
            y2[i] = (sig - 1.0) / p;
            double d = (double) (ys[i + 1] - ys[i]) / (xs[i + 1] - xs[i]) - (double) (ys[i] - ys[i - 1]) / (xs[i] - xs[i - 1]);
            u[i] = (6.0 * d / (xs[i + 1] - xs[i - 1]) - sig * u[i - 1]) / p;
        }
        for (int k = n - 2; k >= 0; k--)
            y2[k] = y2[k] * y2[k + 1] + u[k];
        int seg = 0;
        for (int x = 0; x < 256; x++) {
            double y;
            if (x <= xs[0]) {
                y = ys[0];
            } else if (x >= xs[n - 1]) {
                y = ys[n - 1];
            } else {
                while (x > xs[seg + 1])
                    seg++;
                double h = xs[seg + 1] - xs[seg];
                double a = (xs[seg + 1] - x) / h;
                double b = (x - xs[seg]) / h;
                y = a * ys[seg] + b * ys[seg + 1] + ((a * a * a - a) * y2[seg] + (b * b * b - b) * y2[seg + 1]) * (h * h) / 6.0;
            }
            lut[x] = (int) Math.max(0, Math.min(255, Math.round(y)));
        }
        return lut;
    }
}
