package com.taltario.device.api;

import com.taltario.media.model.BatteryInfo;
import com.taltario.media.model.CameraApi;
import com.taltario.media.model.FirmwareChangelog;
import com.taltario.media.model.FirmwareImage;
import com.taltario.media.model.NetworkInfo;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.Date;

/**
 * Go by the declared types, not the names: getSensorInfo yields a FirmwareChangelog and
 * getCameraState a BatteryInfo.
 */
public interface CameraService {

    Single<FirmwareChangelog> getSensorInfo();

    Single<String> getFirmwareVersion();

    Single<CameraApi> getDeviceInfo();

    Single<BatteryInfo> getCameraState();

    Single<NetworkInfo> getNetworkInfo();

    Observable<Float> readFloatSetting(FirmwareImage property);

    /**
     * The overload is chosen by static argument type, so a bare null argument is ambiguous.
     */
    Completable applySetting(CameraApi.DeviceStatus deviceSettings);

    Completable applySetting(CameraApi.DeviceStorage storageSettings);

    Completable applySetting(CameraApi.CameraButtonMode buttonMode);

    Completable applySetting(CameraApi.DeviceFirmware stream);

    Completable applySetting(String setting);

    Completable setDeviceTime(Date date);

    Completable resetCamera();

    Completable formatStorage();

}
