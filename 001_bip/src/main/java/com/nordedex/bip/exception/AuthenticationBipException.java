/*
 * Unchecked exception for authentication failures; it extends CaughtBipRuntimeException, so a
 * handler catching that base type also receives it.
 */
package com.nordedex.bip.exception;

public class AuthenticationBipException extends CaughtBipRuntimeException {

  public AuthenticationBipException() {
  }

  public AuthenticationBipException(final String message) {
    super(message);
  }

  public AuthenticationBipException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public AuthenticationBipException(final Throwable cause) {
    super(cause);
  }
}
