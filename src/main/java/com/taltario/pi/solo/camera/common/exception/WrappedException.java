/*
 * Checked exception that only carries another throwable as its cause and message.
 */
package com.taltario.pi.solo.camera.common.exception;

public class WrappedException extends Exception {
  public WrappedException(final Throwable cause) {
    super(cause);
  }
}
