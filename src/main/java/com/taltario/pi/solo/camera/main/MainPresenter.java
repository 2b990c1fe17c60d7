/*
 * Drives the startup screen of the main view. checkPermissions records whether the permissions in
 * blackList are granted and whether the connection tutorial was confirmed. It then runs one RxJava
 * chain that shows a loading indicator, waits, unpacks AR theme archives from the assets into the
 * cache directory, and stores whether this device model is on a remote direct-connect block list.
 * When the chain completes, the view is sent to the tutorial, a permission request or the main
 * screen. The constructor builds the Retrofit client used for the remote list, and
 * disposeSubscriptions cancels the chain through weak references kept at subscription.
 */
package com.taltario.pi.solo.camera.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.util.ConfigService;
import com.taltario.pi.solo.camera.util.MediaFiles;
import com.taltario.pi.solo.camera.util.HeaderInterceptor;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainPresenter implements MainContract.MainPresenterContract {
    public static final String TAG = MainPresenter.class.getName();
    /**
     * Permissions checked by checkPermissions and passed to requestPermissions when one is
     * missing; it is static, so every presenter instance shares it.
     */
    public static List<String> blackList = Lists.newArrayList(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE});

    /**
     * Holds the chain's Disposable weakly, so this list alone does not keep a finished
     * subscription reachable; disposeSubscriptions drains it.
     */
    private List<WeakReference<Disposable>> subscriptions = Lists.newArrayList();
    private MainContract.MainView view;
    private com.runtime.permissions.PermissionChecker permissionHelper;
    final private Context context;
    /**
     * Set by checkPermissions to true when the main connect tutorial is not yet confirmed;
     * onComplete then shows the tutorial.
     */
    private boolean skipConnectionTutorial;
    /**
     * Set by checkPermissions; true once any permission in blackList is found not granted.
     */
    private boolean permissionDenied;
    /**
     * Static, so each new presenter replaces the service that every instance uses.
     */
    private static ConfigService apiService;

    public MainPresenter(@NonNull MainContract.MainView mainView, Context context) {
        this.context = Preconditions.checkNotNull(context, "Context cannot be null!");
        view = Preconditions.checkNotNull(mainView);
        view.setPresenter(this);
        // The cast requires the context to be an Activity; any other Context fails here with
        // ClassCastException.
        permissionHelper = new com.runtime.permissions.PermissionChecker((Activity) this.context);

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        File httpCacheDirectory = new File(context.getCacheDir(), "httpcache");
        // 10 * 1024 * 1024 = 10,485,760 bytes of disk for cached HTTP responses in the httpcache
        // folder under the cache directory.
        int cacheSize = 10 * 1024 * 1024;
        Cache cache = new Cache(httpCacheDirectory, cacheSize);

        OkHttpClient.Builder client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .addNetworkInterceptor(new HeaderInterceptor())
                .cache(cache);

        Gson gson = new GsonBuilder().create();
        // The base URL comes from the config_service_url string resource. Responses are parsed by
        // Gson and calls are returned as RxJava 2 types, which createBlackListSource relies on for
        // fetchConfig.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.config_service_url))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client.build())
                .build();
        apiService = retrofit.create(ConfigService.class);
    }

    /**
     * Writes the direct-connect block flag in PreferencesHelper. It is true when Build.MODEL
     * equals any entry ignoring case (model Pixel matches pixel) and false when none match.
     */
    private void checkBlackList(List<String> remoteBlackList) {
        String modelName = android.os.Build.MODEL;
        Log.d(TAG, "checkIsInBlackList: modelName = " + modelName);
        // On an empty model or an empty list nothing is written, so the flag stored by an earlier
        // run stays as it was.
        if (Strings.isNullOrEmpty(modelName) || remoteBlackList.isEmpty()) return;

        for (String item : remoteBlackList) {
            Log.d(TAG, "checkIsInBlackList: item modelName = " + item);
            if (modelName.equalsIgnoreCase(item)) {
                PreferencesHelper.getInstance().setDirectConnectBlacklisted(true);
                Log.d(TAG, "checkIsInBlackList: true");
                return;
            }
        }
        PreferencesHelper.getInstance().setDirectConnectBlacklisted(false);
    }


    /**
     * Chooses the source of the block list by the country of the first configured locale; the
     * locale is read when the chain is assembled, not when it is subscribed.
     */
    private Completable createBlackListSource() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= 24) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        Log.d(TAG, "loadWiFiDirectBlackList: " + locale.toLanguageTag());
        switch (locale.getCountry()) {
            // Devices whose locale country is CN fetch the list from ConfigService with a 10
            // second timeout. Any error, timeout included, is logged and turned into completion,
            // leaving the stored flag untouched.
            case "CN":
                return apiService.fetchConfig()
                        .timeout(10 * 1000, TimeUnit.MILLISECONDS)
                        .flatMapCompletable(result -> Completable.fromAction(() -> checkBlackList(result.getResult())))
                        .onErrorResumeNext(e -> Completable.create(emitter -> {
                                    Log.d(TAG, "subscribe: get remote config timeout");
                                    emitter.onComplete();
                                }
                        ));
            default:
                // use Firebase Remote Config
                return Completable.create(emitter -> {
                            FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                                    .setDeveloperModeEnabled(false)
                                    .build();
                            mFirebaseRemoteConfig.setConfigSettings(configSettings);
                            mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

                            // Fetched values younger than 60 seconds are served from the Firebase
                            // cache instead of the network.
                            long cacheExpiration = 60;
                            mFirebaseRemoteConfig.fetch(cacheExpiration)
                                    .addOnCompleteListener(task -> {
                                        if (task.isSuccessful()) {
                                            Log.d(TAG, "subscribe: get remote config success");
                                            mFirebaseRemoteConfig.activateFetched();
                                        } else {
                                            Log.d(TAG, "subscribe: get remote config failed");
                                        }
                                        // Reached whether or not the fetch succeeded, so a failed
                                        // fetch still checks against the last activated values or
                                        // the XML defaults. The comma-separated string becomes the
                                        // list of models.
                                        String blacklist = mFirebaseRemoteConfig.getString("direct_black_list");
                                        checkBlackList(Arrays.asList(blacklist.split(",")));
                                        emitter.onComplete();
                                    });
                        }
                ).timeout(3000, TimeUnit.MILLISECONDS).onErrorResumeNext(e -> Completable.create(emitter -> {
                            Log.d(TAG, "subscribe: get remote config timeout");
                            // If the Firebase fetch takes over 3 seconds or fails, this fallback
                            // applies the XML defaults, checks the model against the default
                            // direct_black_list, then completes.
                            FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                            mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
                            String blacklist = mFirebaseRemoteConfig.getString("direct_black_list");
                            checkBlackList(Arrays.asList(blacklist.split(",")));
                            emitter.onComplete();
                        }
                ));
        }
    }

    /**
     * Builds and subscribes the startup chain. The steps run in order: show loading, wait 500 ms,
     * unpack AR resources, resolve the block list, then route the view on the main thread.
     */
    private void runStartupFlow() {

        Completable.complete().subscribeOn(AndroidSchedulers.mainThread());

        // showLoading runs on the subscribing thread. After the delay, the rest of the chain
        // continues on the RxJava computation scheduler until observeOn hands the result back to
        // the main thread.
        Completable.create(e -> {
            view.showLoading();
            e.onComplete();
        })
                .delay(500, TimeUnit.MILLISECONDS)
                .andThen(completeImmediately())
                .andThen(prepareArResources())
                .andThen(createBlackListSource())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onComplete() {
                        Log.d(TAG, String.format("Skip connection tutorial: %b, permission granted: %b", !skipConnectionTutorial, !permissionDenied));
                        // The tutorial takes precedence: a missing permission is only requested
                        // once the tutorial has been confirmed.
                        if (skipConnectionTutorial) {
                            view.showConnectionTutorial();
                        } else if (permissionDenied) {
                            view.requestPermissions(blackList);
                        } else {
                            view.showMainScreen();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors from any step, such as an unreadable asset listing, are only
                        // logged, and no navigation method is called.
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so that disposeSubscriptions can cancel the chain.
                        subscriptions.add(new WeakReference<>(d));
                    }
                });
    }

    /**
     * Called while the startup chain is being assembled, so the asset scan below runs immediately
     * on the caller's thread; only the cache cleanup and unzip steps wait for subscription.
     */
    private Completable prepareArResources() {
        TreeMap<Integer, String> arThemesMap = Maps.newTreeMap();
        String[] arThemes = null;
        try {
            final AssetManager am = context.getApplicationContext().getAssets();
            final String[] assetFileList = am.list("");
            for (String name : assetFileList) {
                String[] nameParts = name.split("_");
                // Only names with exactly three underscore-separated parts are themes. The third
                // part, up to its first dot, is the numeric key, so a_b_12.zip is stored under 12.
                if (nameParts.length == 3) {
                    String sizeStr = nameParts[2].split("\\.")[0];
                    // A non-numeric key throws NumberFormatException, which is caught below and
                    // fails the whole chain.
                    Integer size = Integer.valueOf(sizeStr);
                    // The TreeMap orders themes by ascending key; of two names with the same key,
                    // only the one listed later is kept.
                    arThemesMap.put(size, name);
                }
            }
        } catch (final Exception e) {
            Log.e(TAG, "", e);
            return Completable.error(e);
        }

        // Copies the map values in key order into the array captured by the later steps.
        arThemes = new String[arThemesMap.size()];
        arThemesMap.values().toArray(arThemes);
        final String[] themeNames = arThemes;
        final File cacheDir = new File(context.getCacheDir(), "");
        Log.i(TAG, "" + arThemesMap.size() + " AR themes in total");
        Single.just("").subscribeOn(Schedulers.io());
        return Single.<Boolean>create(emitter -> {
            try {
                PackageManager manager = context.getApplicationContext().getPackageManager();
                PackageInfo info = manager.getPackageInfo(
                        context.getPackageName(), 0);
                // Emits whether PreferencesHelper considers the installed versionName new; a
                // failed package lookup errors the chain.
                emitter.onSuccess(Boolean.valueOf(PreferencesHelper.getInstance().isNewVersion(info.versionName)));
            } catch (Exception e) {
                Log.e(TAG, "subscribe: ", e);
                emitter.onError(e);
            }
        })
                .flatMapCompletable(result -> {
                    // On a new app version, remove the cached AR theme directories
                    if (result) {
                        // On a new version every matching cache directory is deleted, so the unzip
                        // step below extracts all files again.
                        for (File f : cacheDir.listFiles()) {
                            if (f.isDirectory() && f.getName().startsWith("")) {
                                MediaFiles.delete(f);
                                Log.d(TAG, "delete readARBundleResources: " + f.getPath());
                            }
                        }
                    }
                    return Completable.complete();
                })
                .andThen(new Completable() {
                    @Override
                    protected void subscribeActual(CompletableObserver observer) {
                        List<String> themeNamesList = Lists.newArrayList(themeNames);
                        // Search cacheDir for resource themes that are not defined in themeNamesList and remove
                        for (File f : cacheDir.listFiles()) {
                            if (f.isDirectory() &&
                                    f.getName().startsWith("")) {
                                // Deletes directories whose name is not a theme file name from the
                                // asset list.
                                if (!themeNamesList.contains(f.getName())) {
                                    MediaFiles.delete(f);
                                }
                            }
                        }
                        observer.onComplete();
                    }
                })
                .andThen(new Completable() {
                    @Override
                    protected void subscribeActual(CompletableObserver observer) {
                        // Each theme asset is read as a zip and extracted into the cache
                        // directory, with entry paths taken relative to it.
                        for (String themeName : themeNames) {
                            try (ZipInputStream zis =
                                         new ZipInputStream(context.getApplicationContext().getAssets().open("" + themeName))) {

                                ZipEntry ze;
                                while ((ze = zis.getNextEntry()) != null) {
                                    if (ze.isDirectory()) {
                                        File directory = new File(cacheDir.getPath(), ze.getName());
                                        if (!directory.exists()) {
                                            // mkdir creates only the last path level, so a
                                            // directory entry relies on its parent having been
                                            // created by an earlier entry.
                                            directory.mkdir();
                                        }
                                    } else {
                                        File filePath = new File(cacheDir.getPath(), ze.getName());
                                        // Existing files are kept as they are, so repeated
                                        // startups skip files already extracted; only the
                                        // new-version cleanup forces a fresh copy.
                                        if (filePath.exists()) {
                                            continue;
                                        }
                                        Log.v("Decompress", "Unzipping " + ze.getName());

                                        try (FileOutputStream fout = new FileOutputStream(filePath)) {
                                            byte[] buffer = new byte[4096];
                                            int count;
                                            // Copies the current entry in 4096-byte chunks until
                                            // read returns -1 at the end of the entry.
                                            while ((count = zis.read(buffer)) != -1) {
                                                fout.write(buffer, 0, count);
                                            }
                                            fout.flush();
                                            zis.closeEntry();
                                        }

                                    }
                                }

                            } catch (Exception e) {
                                Log.e(TAG, "unable to retrieve AR resource from bundle : ", e);
                                observer.onError(e);
                            }
                        }

                        observer.onComplete();
                    }
                });
    }

    /**
     * A Completable that finishes as soon as it is subscribed; in the chain it passes straight
     * through to the next step.
     */
    private Completable completeImmediately() {
        return Completable.create(e -> e.onComplete());
    }

    @Override
    public void disposeSubscriptions() {
        // Iterates over a snapshot so entries can be removed from subscriptions during the loop.
        // Every entry is removed, whether its referent was cleared, already disposed or disposed
        // here.
        for (WeakReference<Disposable> subscription : new CopyOnWriteArrayList<>(subscriptions)) {
            Disposable disposable = subscription.get();
            if (disposable != null && (!disposable.isDisposed())) {
                disposable.dispose();
            }
            subscriptions.remove(subscription);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void checkPermissions() {
        for (String permission : blackList) {
            // Stops at the first permission not granted. If all are granted the flag ends false,
            // and with an empty list it keeps its previous value.
            permissionDenied = !permissionHelper.isGranted(permission);
            if (permissionDenied) {
                break;
            }
        }

        // Read before runStartupFlow, so onComplete routes by values fixed at this call.
        skipConnectionTutorial = !PreferencesHelper.getInstance().isMainConnectTutorialConfirmed();
        runStartupFlow();
    }
}
