package com.taltario.pi.solo.camera.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.google.common.base.Strings;
import com.taltario.camera.CameraApi;
import com.taltario.media.camera.OutputResolution;
import com.taltario.media.type.MediaType;
import com.taltario.pi.solo.camera.browser.edit360.Edit360MenuFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Wraps one private SharedPreferences file. getInstance() hands back the most recently constructed
 * helper, so it has to be built once before any static access.
 */
public class PreferencesHelper {
    private static final String TAG = PreferencesHelper.class.getName();

    private static PreferencesHelper instance;
    private static File appDirectory;
    private static boolean migrationDone = false;

    protected final SharedPreferences prefs;
    protected final SharedPreferences.Editor editor;

    // connection
    private final static String CONNECTION_WIFI_DIRECT_DEVICE_ADDRESS = "CONNECTION_WIFI_DIRECT_DEVICE_ADDRESS";
    private final static String CONNECTION_WIFI_DIRECT_DEVICE_PIN_CODE = "CONNECTION_WIFI_DIRECT_DEVICE_PIN_CODE";

    // settings
    private final static String SETTING_APP_BACKGROUND_LITTLE_PLANET_OPTION_KEY = "SETTING_APP_BACKGROUND_LITTLE_PLANET_OPTION_KEY";
    private static final String SETTING_PREFERRED_DEVICE_CAMERA_BUTTON_MODE_KEY = "SETTING_PREFERRED_DEVICE_CAMERA_BUTTON_MODE_KEY";

    // tutorial key
    private final static String MAIN_CONNECT_TUTORIAL_CONFIRMED_KEY = "MAIN_CONNECT_TUTORIAL_CONFIRMED_KEY";
    private final static String BROWSE_TUTORIAL_CONFIRMED_KEY = "BROWSE_TUTORIAL_CONFIRMED_KEY";
    private final static String SHARE_180_TUTORIAL_CONFIRMED_KEY = "SHARE_180_TUTORIAL_CONFIRMED_KEY";
    private final static String EDIT360_TUTORIAL_CONFIRMED_KEY = "EDIT360_TUTORIAL_CONFIRMED_KEY";
    private final static String SHOT_WIDE_ANGLE_SAVE_HINT_KEY = "SHOT_WIDE_ANGLE_SAVE_HINT_KEY";
    private final static String BROWSE_VIDEO_TUTORIAL_CONFIRMED_KEY = "BROWSE_VIDEO_TUTORIAL_CONFIRMED_KEY";

    // 360 editor
    private final static String EDIT_360_AVATAR_KEY = "EDIT_360_AVATAR_KEY";
    private final static String EDIT_360_TEXT_KEY = "EDIT_360_TEXT_KEY";
    private final static String EDIT_360_DATE_KEY = "EDIT_360_DATE_KEY";
    private final static String EDIT_360_BACKGROUND_KEY = "EDIT_360_BACKGROUND_KEY";
    private final static String EDIT_360_BACKGROUND_STYLE_KEY = "EDIT_360_BACKGROUND_STYLE_KEY";

    // browser
    private final static String BROWSE_GYRO_ENABLE_KEY = "BROWSE_GYRO_ENABLE_KEY";
    private final static String BROWSE_LEVEAL_CALIBRATION_ENABLE_KEY = "BROWSE_LEVEAL_CALIBRATION_ENABLE_KEY";
    private final static String BROWSE_AFTERSHOT_VIDEO_DOWNGRADE_RATIO_KEY = "BROWSE_AFTERSHOT_VIDEO_DOWNGRADE_RATIO_KEY";

    // analytics
    private final static String ENABLE_FLURRY_ANALYTIC_LOG_KEY = "ENABLE_FLURRY_ANALYTIC_LOG_KEY";

    private final static String AR_NEED_CLEAR_THEME_FOLDER_KEY = "AR_NEED_CLEAR_THEME_FOLDER_KEY";

    // video hardware playback capability
    private static final String VIDEO_HARDWARE_PLAYBACK_CAPABILITY_KEY = "VIDEO_HARDWARE_PLAYBACK_CAPABILITY_KEY";

    // home
    private static final String HOME_SKIP_OS_VERSION_CHECK_KEY = "HOME_SKIP_OS_VERSION_CHECK_KEY";

    // preferred setting
    private static final String PREFERRED_VIDEO_RECORDING_RESOLUTION_KEY = "PREFERRED_VIDEO_RECORDING_RESOLUTION_KEY";
    private static final String PREFERRED_DEVICE_SLEEP_MODE_KEY = "PREFERRED_DEVICE_SLEEP_MODE_KEY";
    private static final String PREFERRED_DEVICE_AUTO_POWER_OFF_KEY = "PREFERRED_DEVICE_AUTO_POWER_OFF_KEY";

    // live
    private static final String LIVE_EQUIRECTANGULAR_OUTPUT_RESOLUTION_KEY = "LIVE_EQUIRECTANGULAR_OUTPUT_RESOLUTION_KEY";

    private static final String DIRECT_CONNECT_BLACKLISTED = "DIRECT_CONNECT_BLACKLISTED";

    public PreferencesHelper(Context context) {
        // Each construction replaces the shared instance. Earlier helpers keep working on the same
        // file.
        instance = this;
        // Renaming this file makes every value stored under the old name unreachable.
        prefs = context.getSharedPreferences("PI-SOLO-EY5", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * A read-only mount counts as available here but not as writable below.
     */
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Throws until a helper has been constructed at least once.
     */
    public static PreferencesHelper getInstance() {
        if (null == instance) {
            throw new NullPointerException("CoreSharedHelper was not initialized!");
        }

        return instance;
    }

    /**
     * With autoFallback false, a read-only mounted storage is accepted. With true, only writable
     * storage is. The method returns null when the condition fails.
     */
    public static File getAppDirectory(boolean autoFallback) {
        File result = null;
        if ((isExternalStorageAvailable() && !autoFallback) || isExternalStorageWritable()) {
            if (appDirectory == null) {
                appDirectory = new File(Environment.getExternalStoragePublicDirectory( android.os.Environment.DIRECTORY_PICTURES), "Pi SOLO");
                if (!appDirectory.exists()) appDirectory.mkdirs();
            }
            // The flag is set before the rename, so later calls in this process never retry the
            // migration, whatever its outcome.
            if (!migrationDone) {
                migrationDone = true;
                // Migrate the old folder only once
                File oldDirectory = new File(Environment.getExternalStoragePublicDirectory (android.os.Environment.DIRECTORY_PICTURES), "EY5");
                if (oldDirectory.exists()) {
                    oldDirectory.renameTo(new File(Environment.getExternalStoragePublicDirectory( android.os.Environment.DIRECTORY_PICTURES), "Pi SOLO"));
                }
                // The cached directory is rebuilt after the rename attempt.
                appDirectory = new File(Environment.getExternalStoragePublicDirectory( android.os.Environment.DIRECTORY_PICTURES), "Pi SOLO");
            }
            result = appDirectory;
        } else {
            // This assert fires only when assertions are enabled. Otherwise the call logs and
            // returns null.
            assert false: "File access permission may not granted!";
            Log.e(TAG, "External storage not mounted");
        }
        return result;
    }

    /**
     * An unset key yields a File built from the default path, never null.
     */
    public File getBackgroundLittlePlanetFile() {
        String path = getValueWithDefault(SETTING_APP_BACKGROUND_LITTLE_PLANET_OPTION_KEY, "");
        return new File(path);
    }

    /**
     * The name must carry a 14-character yyyyMMddHHmmss timestamp. For VIDEO it sits at chars 6 to
     * 19, and for PHOTO at chars 8 to 21. Null arguments, short names, unparsable text and other
     * media types all end in null. checkNotNull's exception is caught below too.
     */
    public Date parseCreateDate(MediaType mediaType, String name) {
        // A new formatter on each call avoids sharing a non-thread-safe SimpleDateFormat. It uses
        // the default locale and time zone, and parsing is lenient, so out-of-range fields roll
        // over.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            switch (checkNotNull(mediaType)) {
                case VIDEO:
                    return dateFormat.parse(checkNotNull(name).substring(6, 20));
                case PHOTO:
                    return dateFormat.parse(checkNotNull(name).substring(8, 22));
            }
        } catch (Exception ex) {
            Log.e(TAG, "getCreateDateFromFilename: ", ex);
        }
        return null;
    }

    public void setAftershotVideoDowngradeRatio(float ratio) {
        putValue(BROWSE_AFTERSHOT_VIDEO_DOWNGRADE_RATIO_KEY, ratio);
    }

    public void setAutoPowerOff(CameraApi.DeviceStatus status) {
        putValue(PREFERRED_DEVICE_AUTO_POWER_OFF_KEY, checkNotNull(status).getValue());
    }

    public void setCameraButtonMode(CameraApi.CameraButtonMode mode) {
        putValue(SETTING_PREFERRED_DEVICE_CAMERA_BUTTON_MODE_KEY, checkNotNull(mode).getValue());
    }

    public void setSleepMode(CameraApi.DeviceStorage status) {
        putValue(PREFERRED_DEVICE_SLEEP_MODE_KEY, checkNotNull(status).getValue());
    }

    public void setVideoRecordingResolution(CameraApi.DeviceFirmware rs) {
        putValue(PREFERRED_VIDEO_RECORDING_RESOLUTION_KEY, checkNotNull(rs).getValue());
    }

    public void setEdit360BackgroundStyle(Edit360MenuFragment.StyleOption mode) {
        // A null mode throws NullPointerException. The same goes for the two setters below.
        putValue(EDIT_360_BACKGROUND_STYLE_KEY, mode.getValue());
    }

    public void setPlaybackCapability(PlaybackCapability value) {
        putValue(VIDEO_HARDWARE_PLAYBACK_CAPABILITY_KEY, value.getResolution());
    }

    public void setBackgroundLittlePlanetFile(File file) {
        putValue(SETTING_APP_BACKGROUND_LITTLE_PLANET_OPTION_KEY, file.getPath());
    }

    /**
     * Commits on its own, so a removal followed by a put writes twice.
     */
    protected void removeKey(String key) {
        if (prefs.contains(key)) {
            editor.remove(key).commit();
        }
    }

    /**
     * The old entry is removed first so a key can change stored type. A null value leaves the key
     * removed. Enums are stored as their toString() text. Any other type throws before the second
     * commit. commit() writes synchronously on the calling thread.
     */
    protected void putValue(String key, Object value) {
        removeKey(key);

        if (value instanceof Boolean) {
            editor.putBoolean(key, ((Boolean) value).booleanValue());

        } else if (value instanceof Integer) {
            editor.putInt(key, ((Integer) value).intValue());

        } else if (value instanceof Float) {
            editor.putFloat(key, ((Float) value).floatValue());

        } else if (value instanceof Long) {
            editor.putLong(key, ((Long) value).longValue());

        } else if (value instanceof String) {
            editor.putString(key, (String)value);

        } else if (value instanceof Enum) {
            editor.putString(key, value.toString());

        } else if (value == null) {
            // Allow null to effectively unset a value.
        } else {
            throw new RuntimeException("Attempting to save non-primitive preference");
        }

        editor.commit();
    }

    public void setBrowseTutorialConfirmed(boolean confirmed) {
        putValue(BROWSE_TUTORIAL_CONFIRMED_KEY, confirmed);
    }

    /**
     * Unchecked cast. A type mismatch surfaces as ClassCastException at the caller's assignment or
     * unboxing, not here. Returns null when the key is absent.
     */
    protected <T> T getValue(String key) {
        Map<String, ?> allValues = prefs.getAll();
        return (T) allValues.get(key);
    }

    /**
     * The default is used only when the key is absent. A stored value of another type is returned
     * as-is and fails at the caller, for example when a boolean getter unboxes it.
     */
    protected <T> T getValueWithDefault(String key, T defaultValue) {
        Map<String, ?> allValues = prefs.getAll();
        T storedValue = (T) allValues.get(key);
        if (storedValue != null) {
            return storedValue;
        } else {
            return defaultValue;
        }
    }

    public String getWifiDirectDeviceAddress() {
        return getValueWithDefault(CONNECTION_WIFI_DIRECT_DEVICE_ADDRESS, "");
    }

    public void setBrowseVideoTutorialConfirmed(boolean confirmed) {
        putValue(BROWSE_VIDEO_TUTORIAL_CONFIRMED_KEY, confirmed);
    }

    public String getWifiDirectDevicePinCode() {
        return getValueWithDefault(CONNECTION_WIFI_DIRECT_DEVICE_PIN_CODE, "");
    }

    public void setWifiDirectDeviceAddress(String address) {
        putValue(CONNECTION_WIFI_DIRECT_DEVICE_ADDRESS, address);
    }

    public void setShotWideAngleSaveHint(boolean confirmed) {
        putValue(SHOT_WIDE_ANGLE_SAVE_HINT_KEY, confirmed);
    }

    public void setWifiDirectDevicePinCode(String pinCode) {
        putValue(CONNECTION_WIFI_DIRECT_DEVICE_PIN_CODE, pinCode);
    }

    public void setDirectConnectBlacklisted(boolean blacklisted) {
        putValue(DIRECT_CONNECT_BLACKLISTED, blacklisted);
    }

    public boolean isBrowseTutorialConfirmed() {
        return getValueWithDefault(BROWSE_TUTORIAL_CONFIRMED_KEY, false);
    }

    public void setEdit360Avatar(String path) {
        putValue(EDIT_360_AVATAR_KEY, path);
    }

    public void setShare180TutorialConfirmed(boolean confirmed) {
        putValue(SHARE_180_TUTORIAL_CONFIRMED_KEY, confirmed);
    }

    public boolean isBrowseVideoTutorialConfirmed() {
        return getValueWithDefault(BROWSE_VIDEO_TUTORIAL_CONFIRMED_KEY, false);
    }

    public void setEdit360Text(String text) {
        putValue(EDIT_360_TEXT_KEY, text);
    }

    public void setBrowseGyroEnabled(boolean enabled) {
        putValue(BROWSE_GYRO_ENABLE_KEY, enabled);
    }

    public boolean isShotWideAngleSaveHint() {
        return getValueWithDefault(SHOT_WIDE_ANGLE_SAVE_HINT_KEY, false);
    }

    public void setEdit360Date(String date) {
        putValue(EDIT_360_DATE_KEY, date);
    }

    public void setBrowseLevelCalibrationEnabled(boolean enabled) {
        putValue(BROWSE_LEVEAL_CALIBRATION_ENABLE_KEY, enabled);
    }

    public boolean isDirectConnectBlacklisted() {
        return getValueWithDefault(DIRECT_CONNECT_BLACKLISTED, false);
    }

    public void setEdit360Background(String background) {
        putValue(EDIT_360_BACKGROUND_KEY, background);
    }

    public void setFlurryAnalyticLogEnabled(boolean enabled) {
        putValue(ENABLE_FLURRY_ANALYTIC_LOG_KEY, enabled);
    }

    public boolean isShare180TutorialConfirmed() {
        return getValueWithDefault(SHARE_180_TUTORIAL_CONFIRMED_KEY, false);
    }

    public void setMainConnectTutorialConfirmed(boolean confirmed) {
        putValue(MAIN_CONNECT_TUTORIAL_CONFIRMED_KEY, confirmed);
    }

    public boolean isBrowseGyroEnabled() {
        return getValueWithDefault(BROWSE_GYRO_ENABLE_KEY, false);
    }

    /**
     * Always stores the device. Returns true only when a different, non-empty device was stored
     * before. The first call and a repeat of the same device return false. A null device removes
     * the key, so the next call also returns false.
     */
    public boolean setNeedClearThemeFolder(String device) {
        boolean result = false;
        if(!Strings.isNullOrEmpty((String)getValueWithDefault(AR_NEED_CLEAR_THEME_FOLDER_KEY, ""))
                && !((String)getValueWithDefault(AR_NEED_CLEAR_THEME_FOLDER_KEY, "")).equals(device)) {
            putValue(AR_NEED_CLEAR_THEME_FOLDER_KEY, device);
            result = true;
        } else {
            putValue(AR_NEED_CLEAR_THEME_FOLDER_KEY, device);
        }

        return result;
    }

    public void setHomeSkipOsVersionCheck(boolean value) {
        putValue(HOME_SKIP_OS_VERSION_CHECK_KEY, value);
    }

    public boolean isBrowseLevelCalibrationEnabled() {
        return getValueWithDefault(BROWSE_LEVEAL_CALIBRATION_ENABLE_KEY, false);
    }

    /**
     * Unset means 1.0f.
     */
    public float getAftershotVideoDowngradeRatio() {
        return getValueWithDefault(BROWSE_AFTERSHOT_VIDEO_DOWNGRADE_RATIO_KEY, 1.0f);
    }

    public void setEdit360TutorialConfirmed(boolean confirmed) {
        putValue(EDIT360_TUTORIAL_CONFIRMED_KEY, confirmed);
    }

    /**
     * Looks up the stored resolution among the enum values. An unset key or a value no constant
     * carries gives RES_UNKNOWN.
     */
    public PlaybackCapability getPlaybackCapability() {
        PlaybackCapability result = PlaybackCapability.RES_UNKNOWN;
        for (PlaybackCapability item : PlaybackCapability.values()) {
            if (item.getResolution() == getValueWithDefault(VIDEO_HARDWARE_PLAYBACK_CAPABILITY_KEY, PlaybackCapability.RES_UNKNOWN.getResolution()))
            {
                result = item;
                break;
            }
        }
        return result;
    }

    /**
     * These return null when unset.
     */
    public String getEdit360Avatar() {  return getValue(EDIT_360_AVATAR_KEY); }
    public String getEdit360Text() {  return getValue(EDIT_360_TEXT_KEY); }
    public String getEdit360Date() { return getValue(EDIT_360_DATE_KEY); }
    public String getEdit360Background() { return getValue(EDIT_360_BACKGROUND_KEY); }

    /**
     * Stored 1, 2 and 3 map to BLACK, WHITE and IMPORT. Every other value, including the default,
     * yields ALPHA_BLACK.
     */
    public Edit360MenuFragment.StyleOption getEdit360BackgroundStyle() {
        int styleInteger = getValueWithDefault(EDIT_360_BACKGROUND_STYLE_KEY,
                Edit360MenuFragment.StyleOption.ALPHA_BLACK.getValue());
        Edit360MenuFragment.StyleOption result = Edit360MenuFragment.StyleOption.ALPHA_BLACK;
        switch (styleInteger) {
            case 1:
                result = Edit360MenuFragment.StyleOption.BLACK;
                break;
            case 2:
                result = Edit360MenuFragment.StyleOption.WHITE;
                break;
            case 3:
                result = Edit360MenuFragment.StyleOption.IMPORT;
                break;
        }
        return result;
    }

    /**
     * Enabled unless explicitly turned off.
     */
    public boolean isFlurryAnalyticLogEnabled() {
        return getValueWithDefault(ENABLE_FLURRY_ANALYTIC_LOG_KEY, true);
    }

    public boolean isMainConnectTutorialConfirmed() {
        return getValueWithDefault(MAIN_CONNECT_TUTORIAL_CONFIRMED_KEY, false);
    }

    /**
     * Null when unset or when no constant carries the stored int. The stored value must be an
     * Integer.
     */
    public CameraApi.DeviceFirmware getVideoRecordingResolution() {
        if(getValue(PREFERRED_VIDEO_RECORDING_RESOLUTION_KEY) != null) {
            for (CameraApi.DeviceFirmware item : CameraApi.DeviceFirmware.values()) {
                if (item.getValue() == ((Integer)getValue(PREFERRED_VIDEO_RECORDING_RESOLUTION_KEY)).intValue()) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Null when unset or unmatched, like getVideoRecordingResolution.
     */
    public CameraApi.DeviceStorage getSleepMode() {
        if(getValue(PREFERRED_DEVICE_SLEEP_MODE_KEY) != null) {
            for (CameraApi.DeviceStorage item : CameraApi.DeviceStorage.values()) {
                if (item.getValue() == ((Integer)getValue(PREFERRED_DEVICE_SLEEP_MODE_KEY)).intValue()) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Unlike the other device getters, this falls back to CAMERA_BUTTON_SETTING_NONE instead of
     * null.
     */
    public CameraApi.CameraButtonMode getCameraButtonMode() {
        CameraApi.CameraButtonMode result = CameraApi.CameraButtonMode.CAMERA_BUTTON_SETTING_NONE;
        if(getValue(SETTING_PREFERRED_DEVICE_CAMERA_BUTTON_MODE_KEY) != null) {
            for (CameraApi.CameraButtonMode item : CameraApi.CameraButtonMode.values()) {
                if (item.getValue() == ((Integer)getValue(SETTING_PREFERRED_DEVICE_CAMERA_BUTTON_MODE_KEY)).intValue()) {
                    result = item;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Null when unset or unmatched.
     */
    public CameraApi.DeviceStatus getAutoPowerOff() {
        if(getValue(PREFERRED_DEVICE_AUTO_POWER_OFF_KEY) != null) {
            for (CameraApi.DeviceStatus item : CameraApi.DeviceStatus.values()) {
                if (item.getValue() == ((Integer)getValue(PREFERRED_DEVICE_AUTO_POWER_OFF_KEY)).intValue()) {
                    return item;
                }
            }
        }
        return null;
    }

    public boolean isHomeSkipOsVersionCheck() {
        return getValueWithDefault(HOME_SKIP_OS_VERSION_CHECK_KEY, false);
    }

    public boolean isEdit360TutorialConfirmed() {
        return getValueWithDefault(EDIT360_TUTORIAL_CONFIRMED_KEY, false);
    }

    public enum BatteryLevel {
        CAMERA_BATTERY_LEVEL_HIGH(70),
        CAMERA_BATTERY_LEVEL_MEDIAN(40),
        CAMERA_BATTERY_LEVEL_LOW(11);

        private final int percent;

        BatteryLevel(int percent) { this.percent = percent; }

        public int getPercent() { return percent; }
    }

    /**
     * The resolution int is what gets persisted. Changing these numbers orphans saved values,
     * which then read back as RES_UNKNOWN.
     */
    public enum PlaybackCapability {
        RES_1920_1920(1920),
        RES_1440_1440(1440),
        RES_1080_1080(1080),
        RES_UNKNOWN(0);

        private final int resolution;

        PlaybackCapability(int resolution) { this.resolution = resolution; }

        public int getResolution() { return resolution; }
    }

    /**
     * An unset key or an unmatched stored value both give RESOLUTION_2160_1080.
     */
    public OutputResolution getLiveEquirectangularOutputResolution() {
        int resoultionInt = getValueWithDefault(LIVE_EQUIRECTANGULAR_OUTPUT_RESOLUTION_KEY,
                OutputResolution.RESOLUTION_2160_1080.getValue());

        for (OutputResolution item : OutputResolution.values())
            if (item.getValue() == resoultionInt) return item;

        return OutputResolution.RESOLUTION_2160_1080;
    }
}
