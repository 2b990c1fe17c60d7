package com.taltario.sdk.device.error;

/**
 * A failure reported by the camera link layer.
 */
public class DeviceException extends Exception {

    public DeviceException(String message) {
        super(message);
    }
}
