/*
 * Root unchecked exception of the plugin's exception tree; each constructor passes its message and
 * cause straight to RuntimeException.
 */
package com.nordedex.bip.exception;

public class BipRuntimeException extends RuntimeException {

  public BipRuntimeException() {
  }

  public BipRuntimeException(final String message) {
    super(message);
  }

  public BipRuntimeException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public BipRuntimeException(final Throwable cause) {
    super(cause);
  }
}
