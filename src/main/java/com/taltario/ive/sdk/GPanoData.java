/*
 * Mutable int holder passed to native draw and size-estimation calls.
 */
package com.taltario.ive.sdk;

public final class GPanoData {
    public int fullWidth;
    public int fullHeight;
    public int width;
    public int height;
    public int left;
    public int top;
}
