/*
 * Checked exception with no message or fields of its own.
 */
package com.taltario.pi.solo.camera.common.social.exception;

public class AuthException extends Exception {
}
