package com.taltario.camera;

/**
 * ISO設定值
 */
public enum IsoLevel {
    //ISO值 100
    ISO_100,
    //ISO值 200
    ISO_200,
    //ISO值 400
    ISO_400,
    //ISO值 800
    ISO_800,
    //ISO值 1600
    ISO_1600,
    //ISO值 3200
    ISO_3200
}
