/*
 * Five scene modes, each carrying an integer from 0 to 4 that getValue returns and that follows
 * declaration order.
 */
package com.taltario.camera;

/**
 * 相機環境設定
 */
public enum LiveStatus {
    //自動 0
    AUTO(0),
    //夜晚 1
    NIGHT(1),
    //室內 2
    INDOOR(2),
    //戶外 3
    OUTDOOR(3),
    //人像 4
    PORTRAIT(4);

    private final int value;

    LiveStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
