/*
 * Turns Wi-Fi and Wi-Fi Direct broadcasts into a camera server address and a network type code for
 * the foreground activity. Each broadcast updates the connection flags at once; a runnable posted
 * 300 ms later on the receiving thread's looper then picks the address, passes it to
 * ServerConfig.setServerAddress and calls onNetworkChange on the current activity when it is a
 * CameraConnectivityActivity. The two flags are static, so a later network-state broadcast sees
 * group state from an earlier P2P broadcast.
 */
package com.taltario.pi.solo.camera.connectivity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.util.Log;

import com.taltario.net.http.ServerConfig;
import com.taltario.pi.solo.camera.ActivityMgr;
import com.taltario.pi.solo.camera.common.CameraConnectivityActivity;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;

public class NetworkChangeReceiver extends BroadcastReceiver {

    public static final String TAG = NetworkChangeReceiver.class.getName();
    private static boolean isWifiConnected = false;
    /**
     * Static so the network-state branch can read the group flag set by a P2P broadcast, even when
     * the broadcasts reach different instances of this receiver.
     */
    private static boolean isWifiDirectGroup = false;
    /**
     * Last group owner address seen by this instance; unchanged when a broadcast has no owner
     * address, and reset only in the not-connected branches.
     */
    private String cameraIp = "";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive: action = " + action);
        if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {

            Log.d(TAG, "onReceive: WIFI_P2P_CONNECTION_CHANGED_ACTION");

            // The info extra is dereferenced without a null check.
            WifiP2pGroup mWifiP2pGroup = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
            WifiP2pInfo wifiP2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
            if (wifiP2pInfo.groupOwnerAddress != null) {
                cameraIp = wifiP2pInfo.groupOwnerAddress.getHostAddress();
            }

            // The group counts only when its network name passes the same prefix test used for
            // Wi-Fi SSIDs; a missing group means no Direct link.
            isWifiDirectGroup = mWifiP2pGroup != null
                    && NetworkUtils.isPiSoloSsid(mWifiP2pGroup.getNetworkName());
            isWifiConnected = NetworkUtils.isConnectedToPiSolo(context);

            
            // The runnable reads the flags when it runs, not when posted, so a broadcast arriving
            // within the 300 ms can change which branch an earlier runnable takes.
            new Handler().postDelayed(() -> {

                // 3: WiFi direct, 1: WiFi, 0: not connected
                int networkType = 3;

                // With both links up, plain Wi-Fi is dropped and the Direct group owner becomes
                // the server, keeping networkType 3.
                if (isWifiDirectGroup && isWifiConnected) {
                    ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).disconnect();
                    ServerConfig.setServerAddress(cameraIp);

                } else if (isWifiDirectGroup) {

                    ServerConfig.setServerAddress(cameraIp);
                    Log.d(TAG, "run: wifiDirectCameraIp = " + cameraIp);

                } else if (isWifiConnected) {

                    WifiManager wifiManager =
                            (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    networkType = 1;
                    DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                    // serverAddress is the DHCP server, used as the camera address; on a
                    // little-endian device the bytes are reversed so the first octet sits in the
                    // high byte, the order toByteArray emits.
                    int gateway = dhcpInfo.serverAddress;

                    if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                        gateway = Integer.reverseBytes(gateway);
                    }
                    // toByteArray gives the minimal two's-complement bytes; when the first octet
                    // is zero that is fewer than four, getByAddress throws, and the catch passes
                    // null to setServerAddress.
                    byte[] ipAddress = BigInteger.valueOf(gateway).toByteArray();

                    String ipAddressString;

                    try {
                        InetAddress myAddr = InetAddress.getByAddress(ipAddress);
                        ipAddressString = myAddr.getHostAddress();
                        Log.d(TAG, "onReceive: ipAddressString = " + ipAddressString);

                    } catch (UnknownHostException ex) {
                        Log.e(TAG, "Unable to get host address.");
                        ipAddressString = null;
                    }
                    ServerConfig.setServerAddress(ipAddressString);

                } else {

                    Log.d(TAG, "run: TYPE_NOT_CONNECTED");
                    // Not connected: this instance's address is cleared and type 0 reported, but
                    // ServerConfig keeps its previous address.
                    cameraIp = "";
                    networkType = 0;
                }


                Activity currentActivity = (Activity) ActivityMgr.getInstanceOf().getContext();
                if (currentActivity instanceof CameraConnectivityActivity) {
                    ((CameraConnectivityActivity) currentActivity).onNetworkChange(networkType);
                }
                
                // The logged cameraIp is the group owner field, not the DHCP-derived address used
                // in the Wi-Fi branch.
                Log.d(TAG, "NetworkType: " + networkType + " CameraIp: " + cameraIp);
            }, 300);


        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            Log.d(TAG, "onReceive: SUPPLICANT_CONNECTION_CHANGE_ACTION");
            // Without Wi-Fi, an active P2P group keeps networkType at 3.
            isWifiConnected = NetworkUtils.isConnectedToPiSolo(context);


            new Handler().postDelayed(() -> {

                int networkType;
                // Here plain Wi-Fi wins over a Direct group, the reverse of the P2P branch, and
                // the address comes from DHCP as above.
                if (isWifiConnected) {

                    WifiManager wifiManager =
                            (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    networkType = 1;
                    DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                    int gateway = dhcpInfo.serverAddress;
                    if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                        gateway = Integer.reverseBytes(gateway);
                    }
                    byte[] ipAddress = BigInteger.valueOf(gateway).toByteArray();
                    String ipAddressString;
                    try {
                        InetAddress myAddr;

                        myAddr = InetAddress.getByAddress(ipAddress);
                        ipAddressString = myAddr.getHostAddress();
                        Log.d(TAG, "onReceive: ipAddressString = " + ipAddressString);

                    } catch (UnknownHostException ex) {
                        Log.e(TAG, "Unable to get host address.");
                        ipAddressString = null;
                    }

                    ServerConfig.setServerAddress(ipAddressString);

                } else if (isWifiDirectGroup) {
                    networkType = 3;
                } else {
                    Log.d(TAG, "run: TYPE_NOT_CONNECTED");
                    cameraIp = "";
                    networkType = 0;
                }

                Activity currentActivity = (Activity) ActivityMgr.getInstanceOf().getContext();
                if (currentActivity instanceof CameraConnectivityActivity) {
                    ((CameraConnectivityActivity) currentActivity).onNetworkChange(networkType);
                }
                
                Log.d(TAG, "NetworkType: " + networkType + " CameraIp: " + cameraIp);
            }, 300);
        }
    }
}
