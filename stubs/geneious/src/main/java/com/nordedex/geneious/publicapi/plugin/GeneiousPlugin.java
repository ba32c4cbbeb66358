// Stand-in for the Geneious host API: the base of a plug-in's start class, which the host creates
// and asks for what the plug-in offers.
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;

import java.io.File;

public abstract class GeneiousPlugin {

    /** Called once, before the host asks for anything else. */
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
    }

    public abstract String getName();

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[0];
    }

    public DatabaseService[] getDatabaseServices() {
        return new DatabaseService[0];
    }

    public PluginPreferences[] getPluginPreferences() {
        return new PluginPreferences[0];
    }
}
