package com.taltario.pi.solo.camera.home.settings;

/**
 * One row of the settings list: its kind, the widget it shows at the end, its label (the id), a
 * subtitle and the value the row shows. A row with no value set is shown greyed out and ignores taps.
 *
 * @param <V> the value the row shows
 * @param <E> the kind of extra data its widget shows
 */
public class SettingItem<V, E> {

    public enum SettingType {
        SETTING_TYPE_DEVICE_POWER_STATUS,
        SETTING_TYPE_DEVICE_STORAGE,
        SETTING_TYPE_DEVICE_CAMERA_BUTTON_STATUS,
        SETTING_TYPE_DEVICE_CONNECTION,
        SETTING_TYPE_DEVICE_CHANGE_PASSWORD,
        SETTING_TYPE_DEVICE_SLEEP_MODE,
        SETTING_TYPE_DEVICE_AUTO_POWER_OFF,
        SETTING_TYPE_DEVICE_RECORDING_RESOLUTION,
        SETTING_TYPE_SOCIAL_FACEBOOK,
        SETTING_TYPE_ABOUT_DEVICE,
        SETTING_TYPE_ABOUT_APP,
        SETTING_TYPE_ABOUT_SUPPORT,
        SETTING_TYPE_ABOUT_TIPS,
        SETTING_TYPE_FLURRY_LOGGING
    }

    public enum WidgetType {
        WIDGET_TYPE_NONE,
        WIDGET_TYPE_IMAGE,
        WIDGET_TYPE_CIRCLE_IMAGE,
        WIDGET_TYPE_SWITCH
    }

    private final SettingType type;
    private final WidgetType widgetType;
    private final String id;
    private final String title;
    private V value;
    private boolean valueSet;

    public SettingItem(SettingType type, WidgetType widgetType, String id, String title, V value) {
        this.type = type;
        this.widgetType = widgetType;
        this.id = id;
        this.title = title;
        setValue(value);
    }

    public SettingType getType() {
        return type;
    }

    public WidgetType getWidgetType() {
        return widgetType;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public V getValue() {
        return value;
    }

    /** A value marks the row as set; null marks it as not set. */
    public void setValue(V value) {
        this.value = value;
        this.valueSet = value != null;
    }

    public void setValueSet(boolean valueSet) {
        this.valueSet = valueSet;
    }

    public boolean hasValue() {
        return valueSet;
    }

    public Object getExtra() {
        return null;
    }
}
