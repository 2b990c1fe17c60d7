/*
 * Checked exception that carries only a message supplied by the caller.
 */
package com.taltario.pi.solo.camera.common.social.exception;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
