/*
 * Sibling branch of CaughtBipRuntimeException under BipRuntimeException, so a catch on either
 * branch does not intercept the other.
 */
package com.nordedex.bip.exception;

public class UncaughtBipRuntimeException extends BipRuntimeException {

  public UncaughtBipRuntimeException() {
  }

  public UncaughtBipRuntimeException(final String message) {
    super(message);
  }

  public UncaughtBipRuntimeException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public UncaughtBipRuntimeException(final Throwable cause) {
    super(cause);
  }
}
