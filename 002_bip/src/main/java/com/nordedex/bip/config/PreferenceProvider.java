package com.nordedex.bip.config;

import com.nordedex.bip.BioregisterIntegrationPlugin;

import java.util.prefs.Preferences;

/**
 * Gives the plug-in's preferences node, the one the preferences tab writes.
 */
public class PreferenceProvider {

    public Preferences getPluginPreferences() {
        return Preferences.userNodeForPackage(BioregisterIntegrationPlugin.class);
    }
}
