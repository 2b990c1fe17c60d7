package com.taltario.pi.solo.camera.common.error;

/**
 * Thrown when the camera has too little free space for the firmware; only its type informs callers.
 */
public class InsufficientStorageException extends Exception {
}
