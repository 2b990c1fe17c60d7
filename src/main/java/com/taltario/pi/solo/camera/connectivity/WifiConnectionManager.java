/*
 * Prepares and drives Wi-Fi Direct links to the camera as RxJava chains, with helpers to drop
 * plain Wi-Fi or the Direct group. The constructor registers a receiver whose filter depends on
 * the direct-connect blacklist preference and starts P2P channel setup on an io thread, so channel
 * may still be null if discovery or connect starts right after construction. discoverPeers2 and
 * connectToWifiDirect each build a cold chain that registers its own short-lived receiver and
 * unregisters it in doFinally. release undoes the constructor's registration and cancels pending
 * work held in disposables.
 */
package com.taltario.pi.solo.camera.connectivity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.google.common.collect.Lists;
import com.taltario.pi.solo.camera.common.PreferencesHelper;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class WifiConnectionManager {

    public static final String TAG = WifiConnectionManager.class.getName();
    protected static ConnectionStatus connectionStatus =
            ConnectionStatus.CONNECTION_STATUS_DISCONNECTED;

    public enum ConnectionStatus {
        CONNECTION_STATUS_CONNECTED,
        CONNECTION_STATUS_DISCONNECTED,
        CONNECTION_STATUS_CONNECTING
    }

    /**
     * Holds the channel setup and both disconnect subscriptions so release can dispose any still
     * running.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    protected WifiP2pManager p2pManager;
    protected WifiP2pManager.Channel channel;
    protected Context context;
    protected BroadcastReceiver receiver;
    protected IntentFilter peersFilter;
    protected IntentFilter connectionFilter;
    private WifiManager wifiManager;
    /**
     * Looper of the constructing thread; initialize delivers channel callbacks on it, and on a
     * thread without one checkNotNull throws inside the setup, leaving channel null with only an
     * error log.
     */
    private Looper looper;


    @SuppressLint("MissingPermission")
    public WifiConnectionManager(Context context) {
        this.context = context;

        peersFilter = new IntentFilter();
        peersFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        peersFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

        connectionFilter = new IntentFilter();
        // Blacklisted direct connect listens only to plain network state changes; otherwise P2P
        // connection and connectivity changes are registered, and ConnectionStateReceiver logs the
        // P2P ones and ignores connectivity broadcasts.
        if (PreferencesHelper.getInstance().isDirectConnectBlacklisted()) {
            connectionFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        } else {
            connectionFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            connectionFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }

        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        p2pManager = (WifiP2pManager) this.context.getSystemService(Context.WIFI_P2P_SERVICE);
        looper = Looper.myLooper();

        // Subscribing here starts setup at once; success and failure both end only in a log line.
        disposables.add(Completable.create((CompletableOnSubscribe) emitter -> {

            // channel stays null until this lambda runs. The listener is called when the framework
            // reports the channel lost, and it reports an error only while emitter.isDisposed() is false.
            channel = p2pManager.initialize(context, checkNotNull(looper), () -> {
                if (!emitter.isDisposed()) {
                    emitter.onError(new Exception("Unable to initial WiFi direct channel..."));
                }
            });
            emitter.onComplete();

        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(
                        () -> Log.d(TAG, "AbstractConnectionManager: WiFi direct channel initialing..."),
                        e -> Log.e(TAG, "AbstractConnectionManager: ", e)
                )
        );


        receiver = new ConnectionStateReceiver();
        this.context.registerReceiver(receiver, connectionFilter);
    }

    /**
     * The 100 ms delay holds back completion so the disconnect can take effect before the next
     * step in a chain starts.
     */
    private Completable disconnectWifi() {
        return Completable.create((CompletableOnSubscribe) emitter -> {
            checkNotNull(wifiManager).disconnect();
            emitter.onComplete();
        }).delay(100, TimeUnit.MILLISECONDS);
    }

    private Completable checkLocationEnabled() {
        return Completable.create((CompletableOnSubscribe) emitter -> {
            // The test is strictly greater than O, so API 26 itself skips the check. Either the
            // network or the GPS provider counts as location being on.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                LocationManager lm = (LocationManager) checkNotNull(context).getSystemService(Context.LOCATION_SERVICE);
                if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                        || lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    emitter.onComplete();
                } else {
                    emitter.onError(new LocationDisabledException("For performing WiFi direct scanning, location service need to be turned on."));
                }
            } else {
                emitter.onComplete();
            }

        });
    }

    /**
     * Enabling is skipped when Wi-Fi is already on, but the 800 ms wait applies either way before
     * the chain continues.
     */
    private Completable enableWifi() {
        return Completable.create((CompletableOnSubscribe) emitter -> {

            if (!checkNotNull(wifiManager).isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            emitter.onComplete();

        }).delay(800, TimeUnit.MILLISECONDS);
    }


    /**
     * Emits filtered lists of nearby camera devices: enables Wi-Fi, checks location, drops plain
     * Wi-Fi, starts discovery, then listens for peer changes. Each peers-changed broadcast yields
     * a list that may be empty, and the first non-empty list also completes the stream. Nothing
     * runs until subscription.
     */
    public Observable<List<WifiP2pDevice>> discoverPeers2() {
        // One-slot holder so the lambda can store the receiver and doFinally can unregister it; it
        // stays null if the chain fails before registration.
        BroadcastReceiver[] receivers = new BroadcastReceiver[]{null};

        // delay shifts each list and the completion by one second; timeout errors if 20 s pass
        // without an item, counted from subscription for the first, so the Wi-Fi, location and
        // disconnect steps use up part of it.
        return enableWifi()
                .andThen(checkLocationEnabled())
                .andThen(disconnectWifi())
                .andThen(new Completable() {
                    @Override
                    protected void subscribeActual(CompletableObserver observer) {
                        // Discovery start is reported through the listener; onFailure ends the
                        // chain with the platform reason code in the message.
                        checkNotNull(p2pManager).discoverPeers(channel, new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                                observer.onComplete();
                            }

                            @Override
                            public void onFailure(int i) {
                                observer.onError(new Exception(String.format("Scan fail :" + i)));
                            }
                        });
                    }
                })
                .andThen((ObservableSource<List<WifiP2pDevice>>) emitter -> {

                    // Registered with peersFilter, which also carries P2P connection changes;
                    // those are ignored here.
                    receivers[0] = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (intent.getAction().equals(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)) {
                                List<WifiP2pDevice> deviceList = Lists.newArrayList();

                                // requestPeers answers asynchronously; each answer builds a fresh
                                // list of devices whose names pass the camera prefix test.
                                p2pManager.requestPeers(channel, peers -> {
                                    for (WifiP2pDevice device : peers.getDeviceList()) {
                                        if (NetworkUtils.isPiSoloSsid(device.deviceName))
                                            deviceList.add(device);
                                    }

                                    emitter.onNext(deviceList);

                                    if (!deviceList.isEmpty())
                                        emitter.onComplete();
                                });
                            }
                        }
                    };

                    context.registerReceiver(receivers[0], peersFilter);

                })
                .delay(1000, TimeUnit.MILLISECONDS)
                .timeout(20, TimeUnit.SECONDS)
                .doFinally(() -> {
                    // doFinally runs on completion, error or disposal, so the peer receiver is
                    // unregistered however the scan ends.
                    if (receivers[0] != null) {
                        context.unregisterReceiver(receivers[0]);
                    }
                });
    }


    /**
     * Resolves true once a group forms: drops plain Wi-Fi, asks the platform to connect with
     * config, then watches P2P connection broadcasts. Each broadcast emits groupFormed; false
     * values pass on, and the first true also completes. lastOrError turns the completed stream
     * into that final true, so the Single yields true or an error, never false.
     */
    public Single<Boolean> connectToWifiDirect(WifiP2pConfig config) {
        BroadcastReceiver[] receivers = new BroadcastReceiver[]{null};

        // Example: broadcasts false, false, true each surface 3 s later; lastOrError keeps only
        // true, and timeout fails the Single if that has not happened 30 s after subscription.
        return disconnectWifi()
                .andThen(new Completable() {
                    @Override
                    protected void subscribeActual(CompletableObserver observer) {
                        checkNotNull(p2pManager)
                                .connect(checkNotNull(channel), checkNotNull(config), new WifiP2pManager.ActionListener() {
                                    @Override
                                    public void onSuccess() {
                                        observer.onComplete();
                                    }

                                    @Override
                                    public void onFailure(int reason) {
                                        switch (reason) {
                                            default:
                                                observer.onError(new Exception("connectToWifiDirect fail: " + reason));
                                                break;
                                        }
                                    }
                                });
                    }
                })
                .andThen((ObservableSource<Boolean>) emitter -> {
                    receivers[0] = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (intent.getAction().equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
                                WifiP2pInfo wifiP2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                                if (wifiP2pInfo.groupFormed) {
                                    emitter.onNext(true);
                                    emitter.onComplete();
                                } else {
                                    emitter.onNext(false);
                                }
                                Log.d(TAG, "groupFormed: " + wifiP2pInfo.groupFormed);
                            }
                        }
                    };
                    context.registerReceiver(receivers[0], peersFilter);
                })
                .delay(3000, TimeUnit.MILLISECONDS)
                .lastOrError()
                .timeout(30, TimeUnit.SECONDS)
                .doFinally(() -> {
                    if (receivers[0] != null) {
                        context.unregisterReceiver(receivers[0]);
                    }
                });

    }


    /**
     * Call once when done: a second call makes unregisterReceiver throw for the already removed
     * receiver. Clearing disposables cancels pending setup and disconnect work; Channel.close
     * exists only from API 27, so on older versions channel is kept.
     */
    public void release() {
        context.unregisterReceiver(receiver);
        disposables.clear();
        if (channel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            channel.close();
            channel = null;
        }
    }

    /**
     * Removes the current P2P group with only a logged outcome; a null channel, as before setup
     * finishes or after release on API 27 and up, yields the logged error.
     */
    public void disconnectFromWifiDirect() {
        disposables.add(Completable.create((CompletableOnSubscribe) emitter -> {
            if (channel != null && p2pManager != null) {
                checkNotNull(p2pManager).removeGroup(checkNotNull(channel), new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        emitter.onComplete();
                    }

                    @Override
                    public void onFailure(int i) {
                        emitter.onError(new Exception(String.format("Disconnect WiFi direct fail :" + i)));
                    }
                });
            } else {
                emitter.onError(new Exception(String.format("Disconnect WiFi direct fail : mChannel or mWifiP2pManager should not be null!")));
            }
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        () -> Log.d(TAG, "disconnectFromWifiDirect: complete"),
                        e -> Log.e(TAG, "disconnectFromWifiDirect: ", e)
                ));
    }

    public void disconnectFromWiFi() {
        disposables.add(Completable.create((CompletableOnSubscribe) emitter -> {
            // getSSID returns the name in quotes, which isPiSoloSsid strips. Disabling the saved
            // network before disconnecting stops the system rejoining the camera network on its
            // own; any other network is left connected.
            if (NetworkUtils.isPiSoloSsid(checkNotNull(wifiManager).getConnectionInfo().getSSID())) {
                wifiManager.disableNetwork(wifiManager.getConnectionInfo().getNetworkId());
                wifiManager.disconnect();
                emitter.onComplete();
            } else {
                emitter.onComplete();
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(() -> Log.d(TAG, "disconnectFromWiFi: complete"), e -> Log.e(TAG, "disconnectFromWiFi: ", e)));
    }


    /**
     * Only logs the two actions it recognises; connectivity broadcasts from the non-blacklisted
     * filter fall through without output.
     */
    protected class ConnectionStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {

                Log.d(TAG, "onReceive1: android.net.wifi.p2p.CONNECTION_STATE_CHANGE");

            } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                Log.d(TAG, "onReceive1: android.net.wifi.STATE_CHANGE");
            }

        }
    }

    /**
     * Non-static inner class created with the manager as outer instance; callers can tell a
     * location problem from other scan errors by this type.
     */
    public class LocationDisabledException extends Exception {
        public LocationDisabledException(String message) {
            super(message);
        }
    }
}
