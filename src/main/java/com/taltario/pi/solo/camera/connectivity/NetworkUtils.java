/*
 * Static helpers that classify the active network and test by prefix whether an SSID or device
 * name belongs to the camera; isConnectedToPiSolo combines the two.
 */
package com.taltario.pi.solo.camera.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.taltario.pi.solo.camera.Constants;

public class NetworkUtils {

    // 0: not connected, 1: WiFi, 2: mobile
    public static int getNetworkType(Context context) {
        int result = 0;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                // TYPE_WIFI is 1, matching the codes above, while mobile returns a literal 2
                // because TYPE_MOBILE is 0 and would read as not connected; other network types
                // also give 0.
                result = ConnectivityManager.TYPE_WIFI;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                result = 2;
            }
        }
        return result;
    }

    public static boolean isPiSoloSsid(String networkSSID) {

        boolean result = false;

        if (networkSSID != null) {
            // Quotes are stripped because the platform reports SSIDs wrapped in double quotes; the
            // test is a case-insensitive prefix match, so for a prefix ab the name "AB-12" passes
            // and "xab" fails.
            networkSSID = networkSSID.replace("\"", "");
            for (String prefix : Constants.PI_SOLO_WIFI_PREFIX) {
                if(networkSSID.toUpperCase().startsWith(prefix.toUpperCase())){
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public static String getWifiSsid(Context context) {

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Returns an empty string when Wi-Fi is off or no connection info exists.
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                return wifiInfo.getSSID().replace("\"", "");
            }
        }
        return  "";
    }

    public static boolean isConnectedToPiSolo(Context context){
        return getNetworkType(context) == ConnectivityManager.TYPE_WIFI ?
                isPiSoloSsid(getWifiSsid(context)) : false;
    }
}
