/*
 * Unit tests for TokenStorage against a mocked PreferenceProvider and Preferences node. Each test
 * stubs getPluginPreferences to return that node. Reads return null when nothing is stored, the
 * value when one is, and null when get throws IllegalStateException. Writes return true normally
 * and false when put throws IllegalArgumentException.
 */
package com.nordedex.bip.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.nordedex.bip.meta.TokenStorage;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

class TokenStorageTest {

    /**
     * Same text as StorageConstants.TOKEN_KEY. The stubs match only this key with a null default,
     * so any other key or default yields Mockito's null.
     */
    private static final String TOKEN_KEY = "token";
    private static final String TOKEN = "tokenValue";

    PreferenceProvider preferenceProvider = mock(PreferenceProvider.class);
    Preferences preferences = mock(Preferences.class);
    /**
     * Built before any stubbing; this works because the stubs are consulted only when a method is
     * called.
     */
    TokenStorage tokenStorage = new TokenStorage(preferenceProvider);

    @Test
    void getToken_whenNothingIsStored() {
        when(preferenceProvider.getPluginPreferences()).thenReturn(preferences);
        when(preferences.get(TOKEN_KEY, null)).thenReturn(null);

        String token = tokenStorage.getToken();
        assertNull(token);
    }

    @Test
    void getToken_whenThereIsStoredToken() {
        when(preferenceProvider.getPluginPreferences()).thenReturn(preferences);
        when(preferences.get(TOKEN_KEY, null)).thenReturn(TOKEN);

        String token = tokenStorage.getToken();
        assertEquals(TOKEN, token);
    }

    @Test
    void getToken_whenTheNodeIsDeleted() {
        when(preferenceProvider.getPluginPreferences()).thenReturn(preferences);
        when(preferences.get(TOKEN_KEY, null)).thenThrow(IllegalStateException.class);

        String token = tokenStorage.getToken();
        assertNull(token);
    }

    @Test
    void setToken_success() {
        // put on the mock does nothing, so no exception reaches TokenStorage.
        when(preferenceProvider.getPluginPreferences()).thenReturn(preferences);

        boolean isStored = tokenStorage.setToken(TOKEN);
        assertTrue(isStored);
    }

    @Test
    void setToken_failure() {
        when(preferenceProvider.getPluginPreferences()).thenReturn(preferences);
        doThrow(IllegalArgumentException.class).when(preferences).put(TOKEN_KEY, TOKEN);

        boolean isStored = tokenStorage.setToken(TOKEN);
        assertFalse(isStored);
    }
}
