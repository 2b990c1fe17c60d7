/*
 * Keeps a shared static list of items, each wrapping one WifiP2pDevice. An item passes through a
 * Parcel by writing and reading that device as a nested Parcelable, and shows the device name as
 * its text.
 */
package com.taltario.pi.solo.camera.connectivity.Content;

import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DirectContent {

    /**
     * A list of Wi-Fi P2P device items.
     */
    public static final List<DirectItem> items = new ArrayList<>();

    /**
     * An item wrapping a Wi-Fi P2P device.
     */
    public static class DirectItem implements Parcelable {
        /**
         * Lets Android rebuild items from a Parcel: each one is read back through the Parcel
         * constructor below.
         */
        public static final Parcelable.Creator<DirectItem> CREATOR = new Parcelable.Creator<DirectItem>() {
            @Override
            public DirectItem createFromParcel(Parcel source) {
                return new DirectItem(source);
            }

            @Override
            public DirectItem[] newArray(int size) {
                return new DirectItem[size];
            }
        };
        private WifiP2pDevice device;


        /**
         * Reads the single field in the same order writeToParcel wrote it. The WifiP2pDevice class
         * loader lets the nested Parcelable be rebuilt.
         */
        protected DirectItem(Parcel in) {
            this.device = in.readParcelable(WifiP2pDevice.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            // Needs device to be non-null; an item read back with a null device throws
            // NullPointerException here.
            return device.deviceName;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(device, flags);
        }
    }
}
