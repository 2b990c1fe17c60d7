/*
 * Groups the file, camera, video and settings services behind one getter each; DeviceManager
 * implements it by forwarding each getter to a provider's instance.
 */
package com.taltario.device;

import com.taltario.device.api.CameraService;
import com.taltario.device.api.FileService;
import com.taltario.device.api.SettingsService;
import com.taltario.device.api.VideoService;

public interface DeviceApi {

    FileService getFileService();

    CameraService getCameraService();

    VideoService getVideoService();

    SettingsService getSettingsService();

}
