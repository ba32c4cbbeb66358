/*
 * Tests StateHolder against a mocked PreferenceProvider and mocked Preferences. Each test first
 * stubs getPluginPreferences, because every accessor reaches its preference node through it, then
 * scripts one read or write. Getters are expected to turn a preference exception into null or
 * false, and setters to swallow it. The last test swaps in a real user-root node so that a
 * setter's write can be read back by its getter.
 */
package com.nordedex.bip.meta;

import com.nordedex.bip.config.PreferenceProvider;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

class StateHolderTest {
    private static final String TEST_USERNAME = "testovich";

    /**
     * Getter stubs pass this same default, so they match only if getUsername asks for the
     * "userName" key with exactly this default.
     */
    private static final String DEFAULT_USERNAME = "username";
    private static final String KEEP_ME_LOGGED_IN = "keepMeLoggedIn";
    /**
     * The string form of true; the keep-logged-in getter is expected to pass it as its default.
     */
    private static final String DEFAULT_KEEP_ME_LOGGED_IN = "true";

    /**
     * JUnit 5 creates a new test instance per method, so each test gets fresh mocks and a fresh
     * holder.
     */
    TokenStorage tokenStorage = Mockito.mock(TokenStorage.class);
    PreferenceProvider preferenceProvider = Mockito.mock(PreferenceProvider.class);
    /**
     * A call on this mock that matches no stub returns null.
     */
    Preferences preferences = Mockito.mock(Preferences.class);

    /**
     * Field initializers run in textual order, so the mocks above already exist when the
     * constructor runs; moving this line above them would hand it nulls.
     */
    StateHolder stateHolder = new StateHolder(tokenStorage, preferenceProvider);

    @Test
    void getUsername_whenNothingIsStored() {
        // Every test stubs this first, because each StateHolder accessor fetches the preference
        // node through it.
        Mockito.when(preferenceProvider.getPluginPreferences()).thenReturn(preferences);
        Mockito.when(preferences.get("userName", DEFAULT_USERNAME)).thenReturn(null);

        var username = stateHolder.getUsername();

        Assertions.assertNull(username);
    }

    @Test
    void getUsername_whenThereIsStoredUsername() {
        Mockito.when(preferenceProvider.getPluginPreferences()).thenReturn(preferences);
        // The stub uses the exact key and default that getUsername passes, so the stored name
        // comes back.
        Mockito.when(preferences.get("userName", DEFAULT_USERNAME)).thenReturn(TEST_USERNAME);

        var username = stateHolder.getUsername();

        Assertions.assertEquals(TEST_USERNAME, username);
    }

    @Test
    void getUsername_whenTheNodeIsDeleted() {
        Mockito.when(preferenceProvider.getPluginPreferences()).thenReturn(preferences);
        // Preferences reads throw IllegalStateException once the node has been removed, which is
        // the case this stub mimics.
        Mockito.when(preferences.get("userName", DEFAULT_USERNAME)).thenThrow(IllegalStateException.class);

        var username = stateHolder.getUsername();

        Assertions.assertNull(username);
    }

    /**
     * setUsername logs and swallows preference errors, so both the success and failure tests only
     * assert that nothing is thrown.
     */
    @Test
    void setUsername_success() {
        Mockito.when(preferenceProvider.getPluginPreferences()).thenReturn(preferences);

        Assertions.assertDoesNotThrow(() -> stateHolder.setUsername(TEST_USERNAME));
    }

    @Test
    void setUsername_failure() {
        Mockito.when(preferenceProvider.getPluginPreferences()).thenReturn(preferences);
        // put returns void, so the stub has to use the doThrow form; when() cannot wrap a void
        // call.
        Mockito.doThrow(IllegalArgumentException.class).when(preferences).put("userName", TEST_USERNAME);

        Assertions.assertDoesNotThrow(() -> stateHolder.setUsername(TEST_USERNAME));
    }

    @Test
    void getUsername_emptyOnFailure() {
        Mockito.when(preferenceProvider.getPluginPreferences()).thenReturn(preferences);
        // A throwing read must give null, not the default name.
        Mockito.doThrow(IllegalArgumentException.class).when(preferences).get("userName", DEFAULT_USERNAME);

        var username = stateHolder.getUsername();

        Assertions.assertNull(username);
    }

    @Test
    void isKeepMeLoggedInEnabled_whenNothingIsStored() {
        Mockito.when(preferenceProvider.getPluginPreferences()).thenReturn(preferences);
        // The read yields null, yet the assertion below expects true, so a missing value counts as
        // enabled.
        Mockito.when(preferences.get(KEEP_ME_LOGGED_IN, DEFAULT_KEEP_ME_LOGGED_IN)).thenReturn(null);

        var isEnabled = stateHolder.isKeepMeLoggedInEnabled();

        Assertions.assertTrue(isEnabled);
    }

    @Test
    void isKeepMeLoggedInEnabled_enabled() {
        Mockito.when(preferenceProvider.getPluginPreferences()).thenReturn(preferences);
        Mockito.when(preferences.get(KEEP_ME_LOGGED_IN, DEFAULT_KEEP_ME_LOGGED_IN)).thenReturn("true");

        var isEnabled = stateHolder.isKeepMeLoggedInEnabled();

        Assertions.assertTrue(isEnabled);
    }

    @Test
    void isKeepMeLoggedInEnabled_whenTheNodeIsDeleted() {
        Mockito.when(preferenceProvider.getPluginPreferences()).thenReturn(preferences);
        // Unlike the null read above, a thrown read has to give false rather than the enabled
        // default.
        Mockito.when(preferences.get(KEEP_ME_LOGGED_IN, DEFAULT_KEEP_ME_LOGGED_IN)).thenThrow(IllegalStateException.class);

        var isEnabled = stateHolder.isKeepMeLoggedInEnabled();

        Assertions.assertFalse(isEnabled);
    }

    @Test
    void setIsKeepMeLoggedIn_success() {
        Mockito.when(preferenceProvider.getPluginPreferences()).thenReturn(preferences);

        Assertions.assertDoesNotThrow(() -> stateHolder.setIsKeepMeLoggedIn(true));
    }

    @Test
    void setIsKeepMeLoggedIn_failure() {
        Mockito.when(preferenceProvider.getPluginPreferences()).thenReturn(preferences);
        // setIsKeepMeLoggedIn(true) must store the exact string "true" for this stub to match and
        // throw.
        Mockito.doThrow(IllegalArgumentException.class).when(preferences).put(KEEP_ME_LOGGED_IN, DEFAULT_KEEP_ME_LOGGED_IN);

        Assertions.assertDoesNotThrow(() -> stateHolder.setIsKeepMeLoggedIn(true));
    }

    @Test
    void setBioregisterUrl_isWhatTheGetterGives() {
        // A mock node would keep nothing that put writes, so a real node is needed for the value
        // to round-trip.
        Mockito.when(preferenceProvider.getPluginPreferences()).thenReturn(Preferences.userRoot().node("stateHolderTest"));

        stateHolder.setBioregisterUrl("http://127.0.0.1:8080");

        Assertions.assertEquals("http://127.0.0.1:8080", stateHolder.getBioregisterUrl());
    }
}
