package com.taltario.camera;

/**
 * 快門速度設定
 */
public enum ShutterSpeed {
    /**自動*/
    DEFAULT,
    /**快門速度為1/1000*/
    MILLISECOND_1,
    /**快門速度為1/500*/
    MILLISECOND_2,
    /**快門速度為1/250*/
    MILLISECOND_4,
    /**快門速度為1/125*/
    MILLISECOND_8,
    /**快門速度為1/60*/
    MILLISECOND_16,
    /**快門速度為1/30*/
    MILLISECOND_33,
    /**快門速度為1/15*/
    MILLISECOND_66,
    /**快門速度為1/8*/
    MILLISECOND_125,
    /**快門速度為1/4*/
    MILLISECOND_250,
    /**快門速度為1/2*/
    MILLISECOND_500,
    /**快門速度為1*/
    SECOND_1,
    /**快門速度為2*/
    SECOND_2,
    /**快門速度為3*/
    SECOND_3,
    /**快門速度為4*/
    SECOND_4,
    /**快門速度為5*/
    SECOND_5
}
