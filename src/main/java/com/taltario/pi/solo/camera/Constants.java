package com.taltario.pi.solo.camera;

public class Constants {
    /** Name prefixes of the camera's Wi-Fi network and Wi-Fi Direct peer name. */
    public static final String[] PI_SOLO_WIFI_PREFIX = {"PiSOLO", "Pi SOLO"};
}
