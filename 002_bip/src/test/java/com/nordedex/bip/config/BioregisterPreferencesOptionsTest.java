package com.nordedex.bip.config;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.nordedex.bip.BioregisterIntegrationPlugin;
import com.nordedex.bip.meta.StateHolder;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The preferences job, through the tab the plug-in offers, as the host's OK button runs it.
 */
class BioregisterPreferencesOptionsTest {

    @Test
    void urlIsStoredTrimmedAndDebuggingReloadsLogging() {
        new BioregisterIntegrationPlugin().initialize(null, null);
        BioregisterPreferences preferences = InjectorHolder.get().getInstance(BioregisterPreferences.class);

        BioregisterPreferencesOptions options = (BioregisterPreferencesOptions) preferences.createOptions();
        options.getBioregisterUrl().setValue(" http://127.0.0.1:8080/bioregister/ ");
        assertNull(options.verifyOptionsAreValid());
        // A new tab, as after a restart, and the state the plug-in's calls read, both see it.
        assertEquals("http://127.0.0.1:8080", ((BioregisterPreferencesOptions) preferences.createOptions()).getBioregisterUrl().getValue());
        assertEquals("http://127.0.0.1:8080", InjectorHolder.get().getInstance(StateHolder.class).getBioregisterUrl());

        options.getBioregisterUrl().setValue("");
        assertTrue(options.verifyOptionsAreValid().contains("server URL is either empty or incorrect"));

        options.getIsDebugEnabled().setValue(true);
        LoggerContext logging = (LoggerContext) LoggerFactory.getILoggerFactory();
        assertEquals(Level.DEBUG, logging.getLogger("com.nordedex.bip").getLevel());
        // Turned off again in the same session, logging goes back to INFO.
        options.getIsDebugEnabled().setValue(false);
        assertEquals(Level.INFO, logging.getLogger("com.nordedex.bip").getLevel());
    }
}
