/*
 * Declares camera-level operations as RxJava types: status reads that yield one value as a Single,
 * firmware upload as an Observable of Float values emitted while it runs, and setters and device
 * actions such as reboot or formatting the card as a Completable that only signals success or
 * failure. Callers reach it through DeviceApi.getCameraService or DeviceManager.info.
 */
package com.taltario.device.api;

import com.taltario.camera.BatteryInfo;
import com.taltario.camera.CameraApi;
import com.taltario.camera.FirmwareChangelog;
import com.taltario.camera.FirmwareImage;
import com.taltario.camera.Callback;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.Date;

public interface CameraService {

    Single<FirmwareChangelog> getFirmwareVersion();

    Single<String> getSocketOccupierId();

    Single<CameraApi> getDeviceStatus();

    Single<BatteryInfo> getBatteryStatus();

    Single<Callback> getStorageStatus();

    Observable<Float> uploadFirmware(FirmwareImage property);

    Completable setAutoPowerOff(CameraApi.DeviceStatus deviceSettings);

    Completable setSuspendTime(CameraApi.DeviceStorage storageSettings);

    Completable setCameraButtonMode(CameraApi.CameraButtonMode buttonMode);

    Completable setRecordingResolution(CameraApi.DeviceFirmware stream);

    Completable setPassword(String setting);

    Completable setDeviceTime(Date date);

    Completable rebootDevice();

    Completable formatSdCard();

}
