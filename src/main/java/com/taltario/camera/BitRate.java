/*
 * Four video bit-rate levels, each carrying the integer 1 to 4 that getValue returns.
 */
package com.taltario.camera;

/**
 * 影片位元率設定值
 * 等級1-4
 */
public enum BitRate {
    //位元率1
    BIT_RATE1(1),
    //位元率2
    BIT_RATE2(2),
    //位元率3
    BIT_RATE3(3),
    //位元率4
    BIT_RATE4(4);

    private final int value;

    private BitRate(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
