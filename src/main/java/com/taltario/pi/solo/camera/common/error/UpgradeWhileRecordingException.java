package com.taltario.pi.solo.camera.common.error;

/**
 * Thrown when the camera is recording when a firmware upgrade is asked for; only its type informs callers.
 */
public class UpgradeWhileRecordingException extends Exception {
}
