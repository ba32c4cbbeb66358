// Stand-in for the Geneious host API: the documents an operation is about to run on.
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

public class DocumentOperationInput {

    private final AnnotatedPluginDocument[] documents;

    public DocumentOperationInput(AnnotatedPluginDocument[] documents) {
        this.documents = documents.clone();
    }

    public AnnotatedPluginDocument[] getDocuments() {
        return documents.clone();
    }
}
