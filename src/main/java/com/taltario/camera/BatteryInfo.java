/*
 * Holds one camera battery reading: a charge level, a charging flag, a low-battery flag, and a
 * temperature state that starts as normal and can be replaced later.
 */
package com.taltario.camera;

/**
 * 相機電池資訊
 */
public class BatteryInfo {
    private boolean lowBatteryWarning;
    private boolean charging;
    private int level;

    private BatteryTemperature temperatureState;

    public enum BatteryTemperature {
        BATTERY_TEMPERATURE_NORMAL,
        BATTERY_TEMPERATURE_WARNING,
        BATTERY_TEMPERATURE_OVERHEAT
    }

    /**
     * Leaves level at 0 and both flags false; only the temperature state gets a non-default value.
     */
    public BatteryInfo() {
        this.temperatureState = BatteryTemperature.BATTERY_TEMPERATURE_NORMAL;
    }

    /**
     * Decodes one raw value: -1 means charging at level 100, -2 means a low-battery warning at
     * level 100, and any other value, negatives included, is stored as the level with both flags
     * false.
     */
    public BatteryInfo(int level) {
        this();
        switch (level) {
            case -1:
                this.lowBatteryWarning = false;
                this.charging = true;
                this.level = 100;
                break;
            case -2:
                this.lowBatteryWarning = true;
                this.charging = false;
                this.level = 100;
                break;
            default:
                this.lowBatteryWarning = false;
                this.charging = false;
                this.level = level;
                break;
        }
    }

    /**
     * Stores whatever is passed, including null, with no check.
     */
    public void setTemperatureState(BatteryTemperature temperatureState) {
        this.temperatureState = temperatureState;
    }

    public BatteryTemperature getTemperatureState() {
        return temperatureState;
    }

    /**
     * 是否正在充電
     */
    public boolean isCharging() {
        return charging;
    }

    /**
     * 電池電平等級
     */
    public int getLevel() {
        return level;
    }

    /**
     * 是否電池電平等級低
     */
    public boolean isLowBatteryWarning() {
        return lowBatteryWarning;
    }
}
