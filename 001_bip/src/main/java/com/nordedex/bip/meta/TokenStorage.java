/*
 * Keeps the token in plugin preferences under the key token; every method is synchronized and
 * turns any exception into null or false instead of throwing.
 */
package com.nordedex.bip.meta;

import com.nordedex.bip.config.PreferenceProvider;
import com.google.inject.Inject;

public class TokenStorage implements TokenOperations {

  private final PreferenceProvider preferenceProvider;

  @Override
  public synchronized String getToken() {
    try {
      return preferenceProvider.getPluginPreferences()
          .get("token", null);
    } catch (final Exception e) {
      return null;
    }
  }

  @Override
  public synchronized boolean setToken(final String token) {
    try {
      preferenceProvider.getPluginPreferences()
          .put("token", token);
      return true;
    } catch (final Exception e) {
      // False only signals that storing threw; the cause is discarded.
      return false;
    }
  }

  @Override
  public synchronized boolean removeToken() {
    try {
      preferenceProvider.getPluginPreferences()
          .remove("token");
      return true;
    } catch (final Exception e) {
      return false;
    }
  }

  @Inject
  public TokenStorage(final PreferenceProvider preferenceProvider) {
    this.preferenceProvider = preferenceProvider;
  }
}
