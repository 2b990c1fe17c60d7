/*
 * Sets imaging parameters on the camera, each call returning a Completable that only reports
 * success or failure; exposure value and exposure area take plain ints.
 */
package com.taltario.device.api;

import com.taltario.camera.IsoLevel;
import com.taltario.camera.LiveStatus;
import com.taltario.camera.ShutterSpeed;
import com.taltario.camera.WhiteBalance;

import io.reactivex.Completable;

public interface SettingsService {

    Completable setExposureValue(int i);

    Completable setIso(IsoLevel isoLevel);

    Completable setSceneMode(LiveStatus liveStatus);

    Completable setShutterSpeed(ShutterSpeed shutterSpeed);

    Completable setWhiteBalance(WhiteBalance whiteBalance);

    Completable setExposureArea(int i);

}
