/*
 * Builds one OkHttpClient in the constructor and, on getApi, hands that client and the base URL to
 * four service handlers, then returns itself as the DeviceApi whose getters expose them. The
 * getters only return fields, so they return null until getApi has run. Each later getApi call
 * replaces all four handlers with new instances that share the same client.
 */
package com.taltario.device.http;

import static com.google.common.base.Preconditions.checkNotNull;

import android.content.Context;

import com.taltario.device.ApiProvider;
import com.taltario.device.DeviceApi;
import com.taltario.device.api.CameraService;
import com.taltario.device.api.FileService;
import com.taltario.device.api.SettingsService;
import com.taltario.device.api.VideoService;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.slf4j.LoggerFactory;

/**
 * Entry point for working with the camera over HTTP. Builds the HTTP client
 * and creates the service handlers.
 */

public class CameraDevice implements ApiProvider ,DeviceApi {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(CameraDevice.class);

    private Context context;
    private URL url;

    private OkHttpClient httpClient;
    /**
     * Set to HEADERS in the constructor, so request and response headers are logged but bodies are
     * not.
     */
    private okhttp3.logging.HttpLoggingInterceptor loggingInterceptor = new okhttp3.logging.HttpLoggingInterceptor();

    private CameraService configHandler;
    private VideoService captureHandler;
    private SettingsService settingsHandler;


    private FileService infoHandler;


    public CameraDevice(Context context, URL url) {
        this.context = checkNotNull(context);
        this.url = checkNotNull(url);

        loggingInterceptor.setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.HEADERS);

        // Connecting waits up to 5 seconds, reading up to 30 and writing up to 10. Each handler
        // created in getApi reuses this one client.
        httpClient = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public FileService getFileService() {
        return infoHandler;
    }


    @Override
    public CameraService getCameraService() {
        return configHandler;
    }

    @Override
    public VideoService getVideoService() {
        return captureHandler;
    }

    @Override
    public SettingsService getSettingsService() {
        return settingsHandler;
    }

    /**
     * Must run before any getter is used. Every call builds fresh handlers but keeps the same
     * client and URL.
     */
    @Override
    public DeviceApi getApi() {
        // initialize the handlers
        configHandler = new HttpDeviceHandler(httpClient, url);
        captureHandler = new CaptureControl(httpClient, url);
        settingsHandler = new CameraSettings(httpClient, url);
        infoHandler = new HttpFileService(httpClient, url);
        return this;
    }

}
