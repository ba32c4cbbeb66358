// Stand-in for the Geneious host API: writes documents to a file in some format.
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public abstract class DocumentFileExporter {

    /** The export options, with their defaults, for these documents. */
    public abstract Options getOptions(AnnotatedPluginDocument[] documents);

    /** Writes the documents to the file; null options mean the defaults. */
    public abstract void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener,
                                Options options) throws IOException;
}
