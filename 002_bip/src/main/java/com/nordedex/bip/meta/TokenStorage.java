package com.nordedex.bip.meta;

import com.nordedex.bip.config.PreferenceProvider;
import com.google.inject.Inject;

import lombok.RequiredArgsConstructor;

/**
 * Storage of token
 */
@RequiredArgsConstructor(onConstructor = @__({@Inject}))
public class TokenStorage implements TokenOperations {
    // The token lives under the "token" preference key. Every method catches all exceptions and
    // reports failure as null or false instead of throwing.
    private final PreferenceProvider preferenceProvider;

    /**
     * Gets the Bip server's token.
     *
     * @return The Bip server's token, or {@code null} if stored value cannot be retrieved.
     */
    @Override
    public synchronized String getToken() {
        try {
            // The default is null, so an absent token and a failed read both give null.
            return preferenceProvider.getPluginPreferences().get("token", null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets Bip server's token.
     *
     * @return true if the operation succeeded, false otherwise.
     */
    @Override
    public synchronized boolean setToken(String token) {
        try {
            preferenceProvider.getPluginPreferences().put("token", token);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes Bip server's token.
     *
     * @return true if the operation succeeded, false otherwise.
     */
    @Override
    public synchronized boolean removeToken() {
        try {
            // Returns true even when no token was stored; only a thrown exception gives false.
            preferenceProvider.getPluginPreferences().remove("token");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
