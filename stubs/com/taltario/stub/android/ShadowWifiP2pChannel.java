// Stand-in for closing a Wi-Fi Direct channel under Robolectric: its channels are made with no link to the framework's P2P service, so closing one has nothing to disconnect.
package com.taltario.stub.android;

import android.net.wifi.p2p.WifiP2pManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WifiP2pManager.Channel.class)
public class ShadowWifiP2pChannel {

    @Implementation
    protected void close() {
    }
}
