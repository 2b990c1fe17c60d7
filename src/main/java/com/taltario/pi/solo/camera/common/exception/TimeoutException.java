/*
 * Checked exception of this package, distinct from java.util.concurrent.TimeoutException, holding
 * no message.
 */
package com.taltario.pi.solo.camera.common.exception;

public class TimeoutException extends Exception {

}
