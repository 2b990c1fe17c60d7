package com.taltario.pi.solo.camera.common.error;

/**
 * Thrown when the camera is recording; only its type informs callers.
 */
public class CameraRecordingException extends Exception {
}
