package com.taltario.device.api;

import com.taltario.media.model.BatteryInfo;
import com.taltario.media.model.CameraApi;
import com.taltario.media.model.FirmwareChangelog;
import com.taltario.media.model.FirmwareImage;
import com.taltario.media.model.NetworkInfo;

import d.b.b_2;
import d.b.p;
import d.b.w;

import java.util.Date;

/**
 * Go by the declared types, not the names: getSensorInfo yields a FirmwareChangelog and
 * getCameraState a BatteryInfo.
 */
public interface CameraService {

    w<FirmwareChangelog> getSensorInfo();

    w<String> getFirmwareVersion();

    w<CameraApi> getDeviceInfo();

    w<BatteryInfo> getCameraState();

    w<NetworkInfo> getNetworkInfo();

    p<Float> readFloatSetting(FirmwareImage property);

    /**
     * The overload is chosen by static argument type, so a bare null argument is ambiguous.
     */
    b_2 applySetting(CameraApi.DeviceStatus deviceSettings);

    b_2 applySetting(CameraApi.DeviceStorage storageSettings);

    b_2 applySetting(CameraApi.CameraButtonMode buttonMode);

    b_2 applySetting(CameraApi.DeviceFirmware stream);

    b_2 applySetting(String setting);

    b_2 setDeviceTime(Date date);

    b_2 resetCamera();

    b_2 formatStorage();

}
