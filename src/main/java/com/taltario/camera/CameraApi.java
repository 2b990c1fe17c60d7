/*
 * Keeps a camera's settings and state in one mutable object, with a nested enum for each kind of
 * setting. The constructor fills in defaults: status none, preview none, button setting none,
 * photo resolution 3456, capture delay none, battery status OFF and power-off delay OFF. Name and
 * video resolution stay null until they are set. Each enum constant carries the number or label
 * that its getter returns, and every setter stores its argument without checking it.
 */
package com.taltario.camera;

/**
 * 相機屬性資訊
 */
public class CameraApi {
    /**
     * Null until setName is called.
     */
    private String name;
    /**
     * Starts as CAMERA_STATUS_NONE, which is separate from standby and recording, so a status that
     * was never set can be told apart.
     */
    private CameraOption cameraStatus;
    private StreamOption previewState;
    private CameraButtonMode buttonSetting;
    private DeviceStatus batteryStatus;
    /**
     * The constructor does not set this, so getVideoResolution returns null until
     * setVideoResolution is called.
     */
    private DeviceFirmware videoResolution;
    private SelfieTimer captureDelay;
    private DeviceStorage powerOffDelay;
    private PhotoResolution photoResolution;

    /**
     * 相機狀態（待機或是錄影）
     */
    public enum CameraOption {
        CAMERA_STATUS_NONE,
        CAMERA_STATUS_STANDBY,
        CAMERA_STATUS_RECORDING
    }

    /**
     * 串流設定
     */
    public enum StreamOption {
        NONE,
        PREVIEW,
        STOP
    }

    /**
     * 相機自動關閉時間設定
     */
    public enum DeviceStatus {
        /**
         * OFF carries 0 minutes and MINUTE_30 carries 30, and getMinutes returns these numbers.
         */
        OFF(0),
        MINUTE_30(30);

        private final int minutes;

        DeviceStatus(int minutes) {
            this.minutes = minutes;
        }

        public int getMinutes() {
            return this.minutes;
        }
    }

    /**
     * 照相按鈕設定
     */
    public enum CameraButtonMode {
        /**
         * getValue returns the number given here rather than ordinal(), so the mapping stays fixed
         * if the constants are reordered.
         */
        CAMERA_BUTTON_SETTING_NONE(0),
        CAMERA_BUTTON_SETTING_PHOTO_ONLY(1),
        CAMERA_BUTTON_SETTING_PHOTO_VIDEO(2);

        private final int value;

        CameraButtonMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * 停止錄影時間設定
     */
    public enum DeviceStorage {
        /**
         * Minute counts 0, 2 and 5, read through getMinutes.
         */
        OFF(0),
        MINUTE_2(2),
        MINUTE_5(5);

        private final int minutes;

        DeviceStorage(int minutes) {
            this.minutes = minutes;
        }

        public int getMinutes() {
            return this.minutes;
        }
    }

    /**
     * 影片尺寸設定
     */
    public enum DeviceFirmware {
        /**
         * Values start at 1, not 0, so getValue is one above ordinal(): RESOLUTION_1440 gives 2.
         */
        RESOLUTION_1920(1),
        RESOLUTION_1440(2),
        RESOLUTION_1080(3);

        private final int value;

        DeviceFirmware(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * 照片尺寸設定
     */
    public enum PhotoResolution {
        /**
         * Each label is the digits from the constant's name as text, so getLabel on
         * RESOLUTION_2824 returns "2824".
         */
        RESOLUTION_3456("3456"),
        RESOLUTION_2824("2824");

        private final String label;

        PhotoResolution(String label) {
            this.label = label;
        }

        public String getLabel() { return this.label; }
    }

    public CameraApi() {
        this.cameraStatus = CameraOption.CAMERA_STATUS_NONE;
        this.previewState = StreamOption.NONE;
        this.buttonSetting = CameraButtonMode.CAMERA_BUTTON_SETTING_NONE;

        setPhotoResolution(PhotoResolution.RESOLUTION_3456);
        setCaptureDelay(SelfieTimer.NONE);
        setBatteryStatus(DeviceStatus.OFF);
        // Written directly rather than through setPowerOffDelay; the result is the same because
        // that setter only assigns.
        this.powerOffDelay = DeviceStorage.OFF;
    }

    public void setBatteryStatus(DeviceStatus batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public void setButtonSetting(CameraButtonMode buttonSetting) {
        this.buttonSetting = buttonSetting;
    }

    public void setCameraStatus(CameraOption cameraStatus) {
        this.cameraStatus = cameraStatus;
    }

    public void setPhotoResolution(PhotoResolution photoResolution) {
        this.photoResolution = photoResolution;
    }

    public void setPowerOffDelay(DeviceStorage powerOffDelay) {
        this.powerOffDelay = powerOffDelay;
    }

    public void setPreviewState(StreamOption previewState) {
        this.previewState = previewState;
    }

    public void setVideoResolution(DeviceFirmware videoResolution) {
        this.videoResolution = videoResolution;
    }

    public void setCaptureDelay(SelfieTimer captureDelay) { this.captureDelay = captureDelay; }

    public void setName(String name) { this.name = name; }

    public CameraOption getCameraStatus() {
        return this.cameraStatus;
    }

    public SelfieTimer getCaptureDelay() { return this.captureDelay; }

    public DeviceStatus getBatteryStatus() {
        return this.batteryStatus;
    }

    public String getName() {
        return this.name;
    }

    public DeviceFirmware  getVideoResolution() {
        return this.videoResolution;
    }

    public DeviceStorage getPowerOffDelay() {
        return this.powerOffDelay;
    }

    public CameraButtonMode getButtonSetting() {
        return this.buttonSetting;
    }
}
