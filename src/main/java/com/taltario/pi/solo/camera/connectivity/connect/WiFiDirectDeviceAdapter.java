/*
 * Shows discovered Wi-Fi Direct peers as list rows. The raw BaseQuickAdapter inflates
 * connection_wifi_direct_recycler_item for each item, and convert casts the item to WifiP2pDevice
 * and writes its device name into the ssid view.
 */
package com.taltario.pi.solo.camera.connectivity.connect;

import android.net.wifi.p2p.WifiP2pDevice;
import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.taltario.pi.solo.camera.R;

import java.util.List;

public class WiFiDirectDeviceAdapter extends BaseQuickAdapter {

    public WiFiDirectDeviceAdapter(@Nullable List data) {
        super(R.layout.connection_wifi_direct_recycler_item, data);
    }

    protected void convertDevice(BaseViewHolder helper, WifiP2pDevice device) {
        helper.setText(R.id.ssid, device.deviceName);
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        // The list is raw, so any item that is not a WifiP2pDevice throws ClassCastException here.
        WifiP2pDevice device = (WifiP2pDevice) item;
        convertDevice(helper, device);
    }
}
