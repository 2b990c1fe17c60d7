package com.taltario.device.api;

import com.taltario.media.model.IsoLevel;
import com.taltario.media.model.LiveStatus;
import com.taltario.media.model.ShutterSpeed;
import com.taltario.media.model.WhiteBalance;

import d.b.b_2;

/**
 * Parameter types do not follow the method names: setResolution takes an IsoLevel, setMode a
 * LiveStatus.
 */
public interface SettingsService {

    b_2 setCameraProperty(int i);

    b_2 setResolution(IsoLevel isoLevel);

    b_2 setMode(LiveStatus liveStatus);

    b_2 setQuality(ShutterSpeed shutterSpeed);

    b_2 setFlicker(WhiteBalance whiteBalance);

    b_2 getCameraProperty(int i);

}
