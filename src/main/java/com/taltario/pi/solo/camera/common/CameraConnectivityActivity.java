/*
 * Base class for screens that connect to the camera. It watches network changes, and on a Wi-Fi or
 * Wi-Fi Direct link it fetches the camera's firmware version over HTTP, then either opens a socket
 * connection on a background task or reports the camera as connected straight away. The socket
 * client, its connect task and the current network type are static, so every instance of every
 * subclass shares one connection. Socket events arrive through the ConnectionListener callbacks,
 * which drive the progress indicator, post a FlagHolder on the EventBus and call the abstract
 * hooks that subclasses implement. onResume registers the network receiver and socket listener,
 * onPause removes them, and onDestroy disposes pending Rx work and releases the Wi-Fi manager.
 */
package com.taltario.pi.solo.camera.common;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.common.collect.Lists;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.analytics.CameraUrls;
import com.taltario.pi.solo.camera.connectivity.ConnectionListener;
import com.taltario.pi.solo.camera.connectivity.DefaultWifiConnectionManager;
import com.taltario.pi.solo.camera.connectivity.NetworkChangeReceiver;
import com.taltario.pi.solo.camera.connectivity.NetworkUtils;
import com.taltario.pi.solo.camera.connectivity.PiSoloConnection;
import com.taltario.pi.solo.camera.connectivity.WifiConnectionManager;
import com.taltario.pi.solo.camera.data.FlagHolder;
import com.taltario.pi.solo.camera.firmware.FirmwareChangelogReader;
import com.taltario.device.DeviceManager;
import com.taltario.device.http.CameraDevice;
import com.taltario.camera.FirmwareChangelog;
import com.taltario.net.http.ServerConfig;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public abstract class CameraConnectivityActivity extends BaseActivity implements ConnectionListener{
    public static final String className = CameraConnectivityActivity.class.getName();
    /**
     * Static, so one socket connection outlives any single activity and is shared by all
     * subclasses; it is written inside the class lock by the connect task and cleared by
     * disconnectSocket.
     */
    private static PiSoloConnection socketClient;
    private WifiConnectionManager connectionController;
    private DeviceManager cameraClient;
    /**
     * Codes that onNetworkChange receives and stores in networkType; the value 2 is unused and
     * lands in the unknown-type branch.
     */
    private static int TYPE_NOT_CONNECTED = 0;
    private static int TYPE_WIFI = 1;
    private static int TYPE_WIFI_DIRECT = 3;
    /**
     * Public and static: the last network type acted on by any instance, read by
     * disconnectFromNetwork to choose which link to drop.
     */
    public static int networkType = TYPE_NOT_CONNECTED;
    /**
     * Held weakly; only one wait timer is tracked at a time, and cancelWaitSubscription disposes
     * it.
     */
    private WeakReference<Disposable> waitSubscription;
    /**
     * Weak references to the disposables of in-flight Rx calls, collected so onDestroy can dispose
     * whatever is still running; entries whose referent was collected are skipped there.
     */
    private List<WeakReference<Disposable>> subscriptions = Lists.newArrayList();
    public NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        connectionController = new DefaultWifiConnectionManager(this);
        if (cameraClient == null) {
            final URL url = CameraUrls.getCameraUrl(this);
            Log.d(className, "ConnectivityMonitoringActivity camera base url : " + url);
            cameraClient = DeviceManager.getInstance(new CameraDevice(this, url));
        }
    }

    @Override
    protected void onDestroy() {
        // Iterates over a copy because the loop removes entries from the list it walks.
        for (WeakReference<Disposable> disposableRef :new CopyOnWriteArrayList<>(subscriptions)) {
            Disposable subscription = disposableRef.get();
            if (subscription != null && !subscription.isDisposed()) {
                subscription.dispose();
            }
            subscriptions.remove(disposableRef);
        }
        cancelWaitSubscription();
        // The Wi-Fi manager is created per instance in onCreate, so it is released here before the
        // superclass teardown.
        connectionController.release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Paired with onResume: the receiver and the socket listener are only active while this
        // activity is in the foreground, so a static shared socket never calls back into a paused
        // screen.
        unregisterNetworkReceiver();
        if (socketClient != null) {
            socketClient.removeListener(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerNetworkReceiver(this);
        if (socketClient != null) {
            socketClient.addListener(this);
        }
    }

    /**
     * Static like socketClient; while non-null a new connection task is not started, and only
     * disconnectSocket sets it back to null.
     */
    private static AsyncTask<Void, Void, Void> connectTask;

    private void connectSocket(final ConnectionListener listener){
        //make sure socket does not be connected again if it was already connected
        if (!isSocketConnected()) {
            // The empty string only triggers the chain, so the DeviceManager is rebuilt with the
            // current camera URL and the firmware request runs on the io scheduler rather than the
            // main thread.
            Single.just("").flatMap(new Function<String, SingleSource<FirmwareChangelog>>() {
                @Override
                public SingleSource<FirmwareChangelog> apply(String s) throws Exception {
                    cameraClient = DeviceManager.getInstance(new CameraDevice(CameraConnectivityActivity.this, CameraUrls.getCameraUrl(CameraConnectivityActivity.this)));
                    Log.d(className, "Connect to camera : " + CameraUrls.getCameraUrl(CameraConnectivityActivity.this));
                    return cameraClient.getCameraService().getFirmwareVersion();
                }
            }).map(new Function<FirmwareChangelog, Boolean>() {
                @Override
                public Boolean apply(FirmwareChangelog firmwareChangelog) throws Exception {
                    // To indicate the version is before 0.6.14 or not.
                    return FirmwareChangelogReader.getInstance().compareVersions(firmwareChangelog.getVersion(), "0.6.14").intValue() == -1 ? false : true;
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe((Consumer<? super Disposable>) new Consumer<Disposable>() {
                @Override
                public void accept(Disposable disposable) throws Exception {
                    Log.d(className, "connectSocket: " + getClass().getName());
                    // The progress set here is hidden by doFinally on success, error or disposal
                    // alike.
                    showProgress("");
                }
            }).doFinally(() -> {
                hideProgress();
            }).subscribe(new SingleObserver<Boolean>() {
                @Override
                public void onSubscribe(Disposable disposable) {
                    // Registered for disposal in onDestroy so the callbacks below do not run after
                    // the activity is gone.
                    subscriptions.add(new WeakReference<>(disposable));
                }

                @Override
                public void onSuccess(Boolean aBoolean) {
                    if (aBoolean) {
                        // The first connection needs a server address and no existing task; later
                        // calls reuse the stored client instead of building a new one.
                        if (connectTask == null && ServerConfig.getServerAddress() != null) {
                            connectTask = new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    PiSoloConnection client = new PiSoloConnection(ServerConfig.getServerAddress(), ServerConfig.getPort());
                                    // The class lock pairs with disconnectSocket: if the task was
                                    // cancelled before this point the new client is never
                                    // published, so disconnectSocket cannot miss it.
                                    synchronized (CameraConnectivityActivity.class) {
                                        if (isCancelled()) {
                                            return null;
                                        }
                                        socketClient = client;
                                    }
                                    // Runs outside the lock so a blocking connect does not hold up
                                    // disconnectSocket.
                                    client.connect(handler, listener);
                                    // A cancel that arrived while connect was running leaves this
                                    // client open, so it is closed here.
                                    synchronized (CameraConnectivityActivity.class) {
                                        if (isCancelled()) {
                                            client.disconnect();
                                        }
                                    }
                                    return null;
                                }
                            };
                            connectTask.execute();
                        }else if (ServerConfig.getServerAddress() != null){
                            // A task already exists, so the client it stored is reconnected; if
                            // the task was cancelled before storing one, nothing happens.
                            if(socketClient != null){
                                socketClient.connect(handler, listener);
                            }
                        }
                    } else {
                        // Firmware that compares as older gets no socket; the camera is reported as
                        // connected all the same.
                        onCameraConnected();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // Failures only log; the progress indicator is still hidden by doFinally.
                    Log.e(className, "onError: ", e);
                }
            });
        } else {
            Log.d(className, "connectSocket but socket is already connected: "+ isSocketConnected());
        }
    }


    /**
     * Reports false both when the connectivity service is unavailable and when there is no active
     * network; otherwise it reflects whether the active network is connected.
     */
    private static boolean isNetworkConnected(Activity activity){
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected;
        if (connectivityManager == null) {
            isConnected = false;
        } else {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            isConnected = (info == null ? false : info.isConnected());
        }
        return isConnected;
    }

    public static boolean isSocketConnected(){
        // Static, so it reflects the shared connection regardless of which activity asks.
        return (socketClient != null && socketClient.isConnected());
    }

    public void disconnectSocket(){
        // Shares the class lock with the connect task so a cancel and the task's publishing of
        // socketClient cannot interleave.
        synchronized (CameraConnectivityActivity.class) {
            if (connectTask != null) {
                if (socketClient != null) {
                    socketClient.disconnect();
                }
                if (!connectTask.isCancelled()) {
                    connectTask.cancel(true);
                    socketClient = null;
                }
                // Clearing the task lets the next connectSocket start a fresh connection task.
                connectTask = null;
            }
        }
        // Called even when no connection task exists, so subclasses always get the shutdown hook.
        onSocketShutdown();
    }

    public void disconnectFromNetwork() {
        // The literals 1 and 3 match TYPE_WIFI and TYPE_WIFI_DIRECT; for 0 or any other value
        // nothing is disconnected.
        switch (networkType) {
            case 1:
                connectionController.disconnectFromWiFi();
                break;
            case 3:
                connectionController.disconnectFromWifiDirect();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDisconnected() {
        onSocketShutdown();
    }

    @Override
    public void onHeartbeat() {
        Log.d(className, "onHeartbeat: " + isSocketConnected());
    }

    @Override
    public void onSocketOccupied() {
        // Stops the pending wait timer, which also hides its progress through doFinally, before
        // asking the camera who holds the socket.
        cancelWaitSubscription();
        onSocketShutdown();
        cameraClient.getCameraService().getSocketOccupierId().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((Consumer<? super Disposable>) new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        showProgress("");
                    }
                }).doFinally(() -> {
            hideProgress();
        }).subscribe(new SingleObserver<String>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                subscriptions.add(new WeakReference<>(disposable));
            }

            @Override
            public void onSuccess(String s) {
                // The occupier id is handed to the subclass as a socket message.
                onSocketMessage(s);
            }

            @Override
            public void onError(Throwable e) {
                Log.e(className, "onError: onSocketOccupied", e);
                // If the occupier cannot be fetched the camera link itself is dropped.
                disconnectFromNetwork();
            }
        });
    }

    @Override
    public void onConnectionFailed(Exception e) {
        onSocketShutdown();
        // Mirrors onConnected, which posts true, so EventBus subscribers learn the socket is down.
        EventBus.getDefault().post(new FlagHolder(false));
        cancelWaitSubscription();
        Log.e(className, "Unable to make socket connect with camera, try to reset socket server by calling it's reset function", e);
        // No schedulers are applied here, unlike the other camera calls, and the result is
        // ignored; only errors are logged.
        cameraClient.getCameraService().getSocketOccupierId().subscribe(
                new SingleObserver<String>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        subscriptions.add(new WeakReference<Disposable>(disposable));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(className, "onError: ", e );
                    }

                    @Override
                    public void onSuccess(String s) {

                    }
                }
        );
    }


    public abstract void onSocketMessage(String message);

    public abstract void onSocketShutdown();

    public abstract void onCameraConnected();

    /**
     * The filter depends on the direct-connect preference: when blacklisted only plain Wi-Fi state
     * changes are watched, otherwise general connectivity and Wi-Fi P2P connection changes are.
     * Returns the current connectivity, which onResume does not use.
     */
    public boolean registerNetworkReceiver(Activity activity) {
        IntentFilter intentFilter = new IntentFilter();
        if (PreferencesHelper.getInstance().isDirectConnectBlacklisted()) {
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        }else{
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        }
        this.registerReceiver(networkReceiver, intentFilter);
        return isNetworkConnected(activity);
    }


    /**
     * Takes one of the TYPE_ codes and stores the outcome in the static networkType; connectSocket
     * works asynchronously, so the type is recorded before the socket is up.
     */
    public void onNetworkChange(int networkType) {
        if (networkType == TYPE_WIFI_DIRECT) {
            Log.d(className, "onNetworkChange: TYPE_WIFI_DIRECT");
            connectSocket(CameraConnectivityActivity.this);
            this.networkType = 3;
        } else if (networkType == TYPE_WIFI) {
            Log.d(className, "onNetworkChange: TYPE_WIFI");
            // When direct connect is blacklisted, the socket is opened over ordinary Wi-Fi
            // instead.
            if (PreferencesHelper.getInstance().isDirectConnectBlacklisted()) {
                Log.d(className, "onNetworkChange: connect socket");
                connectSocket(CameraConnectivityActivity.this);
                this.networkType = 1;
            }else {
                Log.d(className, "onNetworkChange: Camera is connected from WiFi, disable it so that camera can be connected through WiFi direct.");
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Only a Wi-Fi network whose SSID is recognised as the camera's is torn down;
                // other Wi-Fi networks are left alone.
                if (NetworkUtils.isPiSoloSsid(wifiManager.getConnectionInfo().getSSID())) {
                    final String ssid = wifiManager.getConnectionInfo().getSSID();
                    wifiManager.disableNetwork(wifiManager.getConnectionInfo().getNetworkId());
                    // Every saved configuration with the same SSID is removed, not just the active
                    // network id, so the device does not rejoin the camera over plain Wi-Fi.
                    for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
                        Log.d(className, "disconnectCamera: wifiConfiguration = " + config.SSID);
                        if (ssid.equals(config.SSID)) {
                            wifiManager.removeNetwork(config.networkId);
                        }
                    }
                    wifiManager.disconnect();
                }
                // Recorded as not connected, because this branch drops the Wi-Fi link rather than
                // using it.
                this.networkType = 0;
            }
        } else if(networkType == TYPE_NOT_CONNECTED) {
            Log.d(className, "onNetworkChange: TYPE_NOT_CONNECTED");
            // Losing the network tears down the shared socket and its connect task.
            disconnectSocket();
            this.networkType = 0;
        } else {
            // Unknown codes change neither the socket nor networkType.
            Log.d(className, "onNetworkChange: unknown network type found " + networkType);
        }
    }


    public void unregisterNetworkReceiver() {
        unregisterReceiver(networkReceiver);
    }


    @Override
    public void onConnecting() {
        // interval with take(1) emits a single value after 10 seconds and completes, so the
        // progress text is shown for at most that long unless cancelWaitSubscription disposes the
        // timer earlier.
        Observable.interval(10L, TimeUnit.SECONDS).take(1).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        showProgress(getString(R.string.shot_starting_preview_stream));
                    }
                }).doFinally(() -> {
            hideProgress();
        }).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                // Replaces any earlier timer so only one wait is tracked and its progress shown.
                cancelWaitSubscription();
                waitSubscription = new WeakReference<>(disposable);
            }

            @Override
            public void onNext(Long count) {
                Log.v(className, "on wait for socket response: " + count + "/10");
            }

            @Override
            public void onError(Throwable e) {
                Log.e(className, "onError: ", e);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onConnected() {
        // Cancelling the wait timer hides its progress before the subclass hook runs and the
        // success flag is posted.
        cancelWaitSubscription();
        onCameraConnected();
        EventBus.getDefault().post(new FlagHolder(true));
    }

    private void cancelWaitSubscription() {
        // The weak reference may already be cleared, and an already disposed timer is left as is.
        if (waitSubscription != null && waitSubscription.get() != null) {
            Disposable disposable = waitSubscription.get();
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
        }
    }

}
