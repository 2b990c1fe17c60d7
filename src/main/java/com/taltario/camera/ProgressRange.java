package com.taltario.camera;

/**
 * The share of the whole firmware upgrade progress that one image covers, from start to end.
 */
public class ProgressRange {
    private final float start;
    private final float end;

    public ProgressRange(float start, float end) {
        this.start = start;
        this.end = end;
    }

    public float getStart() {
        return start;
    }

    public float getEnd() {
        return end;
    }
}
