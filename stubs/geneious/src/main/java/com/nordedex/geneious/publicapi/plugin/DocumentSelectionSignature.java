// Stand-in for the Geneious host API: which selections an operation is enabled for.
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.Arrays;

public class DocumentSelectionSignature {

    private final Class<?> documentType;
    private final int minimumCount;
    private final int maximumCount;

    public DocumentSelectionSignature(Class<?> documentType, int minimumCount, int maximumCount) {
        this.documentType = documentType;
        this.minimumCount = minimumCount;
        this.maximumCount = maximumCount;
    }

    /** True when the number of documents is in range and each holds the document type. */
    public boolean matches(AnnotatedPluginDocument[] documents) {
        return documents.length >= minimumCount && documents.length <= maximumCount
                && Arrays.stream(documents).allMatch(document -> documentType.isInstance(document.getDocument()));
    }
}
