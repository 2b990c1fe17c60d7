/*
 * Concrete WifiConnectionManager with no additions; construction runs all the base-class receiver
 * and channel setup.
 */
package com.taltario.pi.solo.camera.connectivity;

import android.content.Context;

public class DefaultWifiConnectionManager extends WifiConnectionManager {

    public DefaultWifiConnectionManager(Context context) {
        super(context);
    }
}
