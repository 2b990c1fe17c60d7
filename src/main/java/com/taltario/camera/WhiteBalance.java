package com.taltario.camera;

/** White balance mode. */
public enum WhiteBalance {
    /**Auto white balance.*/
    AUTO(0),
    /**3000K white balance.*/
    TUNGSTEN_BULB(3000),
    /**4500K white balance.*/
    WHITE_FLUORESCENT(4500),
    /**6000K white balance.*/
    DAYLIGHT(6000),
    /**6500K white balance.*/
    CLOUDY(6500),
    /**7000K white balance.*/
    SHADE(7000);

    /**
     * Value in kelvin. AUTO uses 0 because it has no fixed temperature.
     */
    private final int colorTemperature;

    WhiteBalance(int k) {
        this.colorTemperature = k;
    }

    public int getColorTemperature() {
        return colorTemperature;
    }
}
