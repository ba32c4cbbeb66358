/*
 * Intermediate BipRuntimeException branch; ProjectDataMapper throws it for bad input, and
 * AuthenticationBipException extends it, so one catch covers both.
 */
package com.nordedex.bip.exception;

public class CaughtBipRuntimeException extends BipRuntimeException {

  public CaughtBipRuntimeException() {
  }

  public CaughtBipRuntimeException(final String message) {
    super(message);
  }

  public CaughtBipRuntimeException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public CaughtBipRuntimeException(final Throwable cause) {
    super(cause);
  }
}
