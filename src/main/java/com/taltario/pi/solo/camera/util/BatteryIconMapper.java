/*
 * Maps a camera BatteryInfo to a drawable: charging and the low-battery warning are tested first,
 * then the level is compared against the app's high, medium and low percent steps, with the empty
 * icon below the lowest.
 */
package com.taltario.pi.solo.camera.util;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import com.taltario.camera.BatteryInfo;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.PreferencesHelper;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Picks the battery icon for the camera's battery state, by the app's battery level steps.
 */
public class BatteryIconMapper {

    @DrawableRes
    public static int getIconRes(@NonNull BatteryInfo batteryInfo) {
        checkNotNull(batteryInfo);
        // Charging wins even over a low-battery warning, so a charging camera at a low level still
        // shows the charging icon.
        if (batteryInfo.isCharging()) {
            return R.drawable.icn_battery_charging;
        }
        if (batteryInfo.isLowBatteryWarning()) {
            return R.drawable.icn_battery_empty;
        }
        int level = batteryInfo.getLevel();
        // Steps are inclusive lower bounds: a level exactly at the high step is high, and one just
        // below it is medium.
        if (level >= PreferencesHelper.BatteryLevel.CAMERA_BATTERY_LEVEL_HIGH.getPercent()) {
            return R.drawable.icn_battery_high;
        } else if (level >= PreferencesHelper.BatteryLevel.CAMERA_BATTERY_LEVEL_MEDIAN.getPercent()) {
            return R.drawable.icn_battery_medium;
        } else if (level >= PreferencesHelper.BatteryLevel.CAMERA_BATTERY_LEVEL_LOW.getPercent()) {
            return R.drawable.icn_battery_low;
        }
        return R.drawable.icn_battery_empty;
    }

    public static Integer getIcon(@NonNull BatteryInfo batteryInfo) {
        return getIconRes(batteryInfo);
    }
}
