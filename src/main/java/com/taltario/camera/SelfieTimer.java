package com.taltario.camera;

/** Delay mechanism for still capture. It can be specific 3 seconds or 10 seconds delay. */
public enum SelfieTimer {
    /**
     * Just primitive image capture.
     */
    NONE(0),
    /**
     * 3 seconds delay.
     */
    SECOND_3(3),
    /**
     * 10 seconds delay.
     */
    SECOND_10(10);

    /**
     * Delay in seconds before capture. NONE is 0, so capture is immediate.
     */
    private final int value;

    private SelfieTimer(int value) {
        this.value = value;
    }

    public int getSeconds() {
        return this.value;
    }
}
