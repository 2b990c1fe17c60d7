/*
 * Two video format choices carrying the values 1 and 2, read with getValue; each value is one
 * above its constant's ordinal.
 */
package com.taltario.camera;

/**
 * 影片規格設定值
 */
public enum VideoFormat {
    /**
     * 規格1: 1440*720
     */
    RESOLUTION_1440_720(1),

    /**
     * 規格2: 2160*1080
     */
    RESOLUTION_2160_1080(2);

    private final int value;

    private VideoFormat(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
