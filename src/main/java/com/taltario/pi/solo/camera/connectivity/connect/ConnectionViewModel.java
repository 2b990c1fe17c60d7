/*
 * Performs Wi-Fi Direct discovery and connection for the connection screen and publishes the
 * results as LiveData that the fragment observes. init must run first with an Activity. It creates
 * the connection manager and permission checker, then either searches at once or requests fine
 * location and searches once it is granted. searchCamera and connectToCamera both subscribe on the
 * io scheduler, deliver on the main thread and post status values. All their subscriptions go into
 * one CompositeDisposable, which onCleared clears after releasing the manager. A successful
 * connect saves the camera address and PIN in PreferencesHelper so a later tap can reuse them.
 */
package com.taltario.pi.solo.camera.connectivity.connect;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.support.annotation.NonNull;
import android.util.Log;

import com.runtime.permissions.PermissionChecker;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.connectivity.DefaultWifiConnectionManager;
import com.taltario.pi.solo.camera.connectivity.WifiConnectionManager;
import com.taltario.pi.solo.camera.util.SingleLiveEvent;

import io.reactivex.functions.Consumer;

import java.util.List;

public class ConnectionViewModel extends AndroidViewModel {

    public static final String TAG = ConnectionViewModel.class.getName();
    /**
     * Collects every discovery, connect and permission subscription so onCleared can stop the ones
     * still pending.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    private WifiConnectionManager wifiDirectManager;
    private PermissionChecker permissionHelper;

    private SingleLiveEvent<PermissionStatus> permissionStatus = new SingleLiveEvent<>();
    private SingleLiveEvent<ConnectStatus> connectStatus = new SingleLiveEvent<>();
    private SingleLiveEvent<SearchStatus> searchStatus = new SingleLiveEvent<>();
    /**
     * A plain MutableLiveData keeps the last device list, so an observer attached later still
     * receives it.
     */
    private MutableLiveData<List<WifiP2pDevice>> devices = new MutableLiveData<>();

    public ConnectionViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * A grant starts searchCamera. Both denial branches post DENY_LOCATION, whether or not the
     * system would show a rationale.
     */
    private void requestLocationPermission() {
        disposables.add(permissionHelper.requestEachCombined(Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe((permission) -> {
                    if (permission.granted) {
                        searchCamera();
                    } else if (permission.shouldShowRequestPermissionRationale) {
                        permissionStatus.setValue(PermissionStatus.PERMISSION_STATUS_DENY_LOCATION);
                    } else {
                        permissionStatus.setValue(PermissionStatus.PERMISSION_STATUS_DENY_LOCATION);
                    }
                }));
    }

    /**
     * Also called from the retry dialog, and each call adds another subscription. SEARCHING is
     * posted on subscribe. COMPLETED is posted in doFinally, which runs after success, error or
     * disposal. Each result replaces the whole device list. A LocationDisabledException becomes a
     * permission status that leads to the location settings dialog; any other error becomes
     * NO_DEVICE_DISCOVERED.
     */
    public void searchCamera() {
        // discover in the background, report results on the main thread
        disposables.add(wifiDirectManager.discoverPeers2()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe((Consumer<io.reactivex.disposables.Disposable>) disposable -> {
                    Log.d(TAG, "searchCamera: searching...");
                    getSearchStatus().setValue(SearchStatus.CAMERA_SEARCH_STATUS_SEARCHING);
                })
                .doFinally(() -> getSearchStatus().setValue(SearchStatus.CAMERA_SEARCH_STATUS_SEARCH_COMPLETED))
                .subscribe((deviceList) -> {
                    for (WifiP2pDevice device: deviceList) {
                        Log.d(TAG, "searchCamera: " + device.deviceName);
                    }
                    getDevices().setValue(deviceList);
                }, (Throwable throwable) -> {
                    Log.e(TAG, "searchCamera: no device is discovered.",throwable);
                    if (throwable instanceof WifiConnectionManager.LocationDisabledException) {
                        getPermissionStatus().setValue(PermissionStatus.PERMISSION_LOCATION_SERVICE_DISABLED);
                    } else {
                        getSearchStatus().setValue(SearchStatus.CAMERA_SEARCH_STATUS_SEARCH_NO_DEVICE_DISCOVERED);
                    }
                }, () -> Log.i(TAG, "searchCamera: completed.")));
    }

    /**
     * Expects an Activity, because the permission checker is built from a cast and any other
     * Context throws ClassCastException. It must run before searchCamera or connectToCamera, which
     * both use the manager created here. If permission is already granted, ALL_GRANTED is posted
     * before the search starts.
     */
    public void init(Context context) {
        wifiDirectManager = new DefaultWifiConnectionManager(context);
        permissionHelper = new PermissionChecker((Activity) context);

        if (permissionHelper.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissionStatus.setValue(PermissionStatus.PERMISSION_STATUS_ALL_GRANTED);
            searchCamera();
        } else {
            requestLocationPermission();
        }
    }

    /**
     * Picks the PIN this way: a non-empty inputPin always wins. Otherwise the stored PIN is used,
     * but only when the device's address equals the stored address. Example: a null inputPin for
     * the stored camera connects with the stored PIN. A null inputPin for another device leaves
     * the pin unset, logs an error and still starts the connect.
     */
    public void connectToCamera(WifiP2pDevice device, String inputPin) {
        WifiP2pConfig config = new WifiP2pConfig();
        // A null device throws NullPointerException here, before any status is posted.
        config.deviceAddress = Preconditions.checkNotNull(device).deviceAddress;
        // Keypad WPS setup is what makes the config carry the PIN set below.
        config.wps.setup = WpsInfo.KEYPAD;

        if (!Strings.isNullOrEmpty(inputPin)) {
            config.wps.pin = inputPin;
            Log.d(TAG, "connectionToWiFiDirectCamera with user input password: "
                    + device.deviceName);
        } else {
            if (PreferencesHelper.getInstance().getWifiDirectDeviceAddress().equals(device.deviceAddress)) {
                config.wps.pin = PreferencesHelper.getInstance().getWifiDirectDevicePinCode();
                Log.d(TAG, "connectionToWiFiDirectCamera with last password: "
                        + device.deviceName);
            } else {
                Log.e(TAG, "connectionToWiFiDirectCamera: ", new Exception("pin code is not provided!"));
            }
        }
        // CONNECTING is posted as soon as the subscription starts. The manager's boolean maps true
        // to CONNECTED and false to NOT_CONNECTED, and an error maps to ERROR. The fragment
        // handles the last two the same way.
        disposables.add(wifiDirectManager.connectToWifiDirect(config)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe((Consumer<io.reactivex.disposables.Disposable>) disposable ->
                        getConnectStatus().setValue(ConnectStatus.CAMERA_CONNECT_STATUS_CONNECTING))
                .subscribe((Consumer<Boolean>) connected -> {
                    Log.d(TAG, "connectionToWiFiDirectCamera: " + connected);
                    getConnectStatus().setValue(connected ?
                            ConnectStatus.CAMERA_CONNECT_STATUS_CONNECTED :
                            ConnectStatus.CAMERA_CONNECT_STATUS_NOT_CONNECTED);
                    // Only a successful connect stores the camera. The PIN actually used for the
                    // connection is stored, so a call that fell back to the stored PIN keeps it.
                    if (connected) {
                        PreferencesHelper.getInstance().setWifiDirectDeviceAddress(device.deviceAddress);
                        PreferencesHelper.getInstance().setWifiDirectDevicePinCode(config.wps.pin);
                    }
                }, (Throwable throwable) -> {
                    Log.e(TAG, "connectionToWiFiDirectCamera: ", throwable);
                    getConnectStatus().setValue(ConnectStatus.CAMERA_CONNECT_STATUS_ERROR);
                }));
    }

    public SingleLiveEvent<PermissionStatus> getPermissionStatus() {
        return permissionStatus;
    }

    public MutableLiveData<List<WifiP2pDevice>> getDevices() {
        return devices;
    }

    public SingleLiveEvent<ConnectStatus> getConnectStatus() {
        return connectStatus;
    }

    public SingleLiveEvent<SearchStatus> getSearchStatus() {
        return searchStatus;
    }

    /**
     * Releasing the manager and clearing the disposables means results that arrive later no longer
     * update the LiveData.
     */
    @Override
    protected void onCleared() {
        wifiDirectManager.release();
        disposables.clear();
        super.onCleared();
    }


    /**
     * PERMISSION_LOCATION_SERVICE_DISABLED comes from a discovery failure, not from the permission
     * request.
     */
    public enum PermissionStatus {
        PERMISSION_STATUS_ALL_GRANTED,
        PERMISSION_STATUS_DENY_LOCATION,
        PERMISSION_LOCATION_SERVICE_DISABLED
    }

    /**
     * The fragment treats NOT_CONNECTED, a false result from the manager, the same as ERROR, a
     * thrown error.
     */
    public enum ConnectStatus {
        CAMERA_CONNECT_STATUS_CONNECTING,
        CAMERA_CONNECT_STATUS_CONNECTED,
        CAMERA_CONNECT_STATUS_NOT_CONNECTED,
        CAMERA_CONNECT_STATUS_ERROR
    }

    public enum SearchStatus {
        CAMERA_SEARCH_STATUS_SEARCHING,
        CAMERA_SEARCH_STATUS_SEARCH_COMPLETED,
        CAMERA_SEARCH_STATUS_SEARCH_NO_DEVICE_DISCOVERED
    }
}
