// Stand-in for the Geneious host API: makes host documents.
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

public final class DocumentUtilities {

    private DocumentUtilities() {
    }

    public static AnnotatedPluginDocument createAnnotatedPluginDocument(SequenceDocument document) {
        return new AnnotatedPluginDocument(document);
    }
}
