package com.taltario.pi.solo.camera.common.error;

/**
 * Thrown when the camera's SD card is in a format it cannot use; only its type informs callers.
 */
public class CameraUnavailableException extends Exception {
}
