// Stand-in for the Geneious host API: finds the host's exporters by name.
package com.nordedex.geneious.publicapi.plugin;

public final class PluginUtilities {

    /** The name plug-ins use for the GenBank flat file exporter. */
    static final String GENBANK_EXPORTER = "com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatExporter";

    private PluginUtilities() {
    }

    /** A new exporter for the name, or null when the host has none by that name. */
    public static DocumentFileExporter getDocumentFileExporter(String name) {
        return GENBANK_EXPORTER.equals(name) ? new GenBankExporter() : null;
    }
}
