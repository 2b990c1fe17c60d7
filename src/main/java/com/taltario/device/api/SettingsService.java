package com.taltario.device.api;

import com.taltario.media.model.IsoLevel;
import com.taltario.media.model.LiveStatus;
import com.taltario.media.model.ShutterSpeed;
import com.taltario.media.model.WhiteBalance;

import io.reactivex.Completable;

/**
 * Parameter types do not follow the method names: setResolution takes an IsoLevel, setMode a
 * LiveStatus.
 */
public interface SettingsService {

    Completable setCameraProperty(int i);

    Completable setResolution(IsoLevel isoLevel);

    Completable setMode(LiveStatus liveStatus);

    Completable setQuality(ShutterSpeed shutterSpeed);

    Completable setFlicker(WhiteBalance whiteBalance);

    Completable getCameraProperty(int i);

}
