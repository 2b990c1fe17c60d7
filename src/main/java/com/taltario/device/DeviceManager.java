/*
 * Keeps one shared DeviceManager and routes each service getter to the DeviceApi taken from the
 * provider passed on the latest getInstance call. The delegate is static, so calling getInstance
 * with another provider redirects every existing holder of the instance as well. The alias methods
 * at the end only call the matching getter, so they follow the same delegate.
 */
package com.taltario.device;

import com.google.common.base.Preconditions;
import com.taltario.device.api.CameraService;
import com.taltario.device.api.FileService;
import com.taltario.device.api.SettingsService;
import com.taltario.device.api.VideoService;

/**
 * Singleton that forwards every call to the API of the most recently given provider.
 */
public class DeviceManager implements DeviceApi {
    /**
     * Volatile so the double-checked creation in getInstance hands other threads a fully built
     * object.
     */
    private volatile static DeviceManager instance = null;
    private static DeviceApi delegate;

    private DeviceManager() {
    }

    /**
     * Creates the instance once but replaces the delegate on every call; a null provider throws
     * NullPointerException after the instance already exists and leaves the old delegate in place.
     */
    public static DeviceManager getInstance(ApiProvider provider) {
        if (instance == null) {
            synchronized (DeviceManager.class) {
                if (instance == null) {
                    instance = new DeviceManager();
                }
            }
        }
        delegate = Preconditions.checkNotNull(provider).getApi();
        return instance;
    }

    @Override
    public FileService getFileService() {
        return delegate.getFileService();
    }

    @Override
    public CameraService getCameraService() {
        return delegate.getCameraService();
    }

    @Override
    public VideoService getVideoService() {
        return delegate.getVideoService();
    }

    @Override
    public SettingsService getSettingsService() {
        return delegate.getSettingsService();
    }

    /** The names the shot screen calls the four services by. */
    public VideoService capture() {
        return getVideoService();
    }

    public SettingsService imaging() {
        return getSettingsService();
    }

    public FileService files() {
        return getFileService();
    }

    public CameraService info() {
        return getCameraService();
    }
}
