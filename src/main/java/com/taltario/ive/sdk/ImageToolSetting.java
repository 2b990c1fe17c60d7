/*
 * Serializable set of four image-adjustment strengths that IveNativeSdk.setImageTool unpacks into
 * native arguments, sending all zeros instead when given null.
 */
package com.taltario.ive.sdk;

import java.io.Serializable;

public final class ImageToolSetting implements Serializable {
    public float brightnessStrength;
    public float contrastStrength;
    public float saturationStrength;
    public float sharpenStrength;

    /**
     * Stores the arguments unchanged, with no range checks.
     */
    public ImageToolSetting(float brightnessStrength, float contrastStrength,
                            float saturationStrength, float sharpenStrength) {
        this.brightnessStrength = brightnessStrength;
        this.contrastStrength = contrastStrength;
        this.saturationStrength = saturationStrength;
        this.sharpenStrength = sharpenStrength;
    }
}
