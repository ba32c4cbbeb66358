/*
 * Adds a preferences tab with a fixed title, whose options are built from the injected
 * PreferenceProvider.
 */
package com.nordedex.bip.config;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginPreferences;
import com.google.inject.Inject;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class BioregisterPreferences extends PluginPreferences<Options> {

    private final PreferenceProvider preferenceProvider;

    @Override
    protected Options createOptions() {
        // Each call builds a new options object, which rereads the stored settings.
        return new BioregisterPreferencesOptions(preferenceProvider);
    }

    @Override
    public String getTabName() {
        return "Dotmatics Integration";
    }
}
