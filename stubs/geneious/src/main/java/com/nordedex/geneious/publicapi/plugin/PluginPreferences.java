// Stand-in for the Geneious host API: a plug-in's tab in the host's preferences window.
package com.nordedex.geneious.publicapi.plugin;

public abstract class PluginPreferences<T extends Options> {

    /** The options the tab shows. */
    protected abstract T createOptions();

    public abstract String getTabName();
}
