// Stand-in for the Geneious host API: an action on the selected documents, offered in the host's
// menus.
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.List;

import jebl.util.ProgressListener;

public abstract class DocumentOperation {

    public abstract GeneiousActionOptions getActionOptions();

    public abstract String getHelp();

    public abstract DocumentSelectionSignature[] getSelectionSignatures();

    /** The options shown before the operation runs; null for none. */
    public Options getOptions(DocumentOperationInput operationInput) {
        return null;
    }

    /** Whether the documents performOperation returns are new ones for the host to add. */
    public boolean isDocumentGenerator() {
        return true;
    }

    public abstract List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments,
                                                                   ProgressListener progressListener,
                                                                   Options options,
                                                                   SequenceSelection sequenceSelection);
}
