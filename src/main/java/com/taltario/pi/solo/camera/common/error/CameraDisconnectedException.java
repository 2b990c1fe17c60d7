package com.taltario.pi.solo.camera.common.error;

/**
 * Thrown when the camera has no SD card in; only its type informs callers.
 */
public class CameraDisconnectedException extends Exception {
}
