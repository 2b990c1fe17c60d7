package com.taltario.pi.solo.camera.common.error;

/**
 * Thrown when the camera's battery is too low and not charging; only its type informs callers.
 */
public class LowBatteryException extends Exception {
}
