// Stand-in for the Geneious host API: receives the documents a search finds.
package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.List;
import java.util.Map;

import org.virion.jam.util.SimpleListener;

public interface RetrieveCallback {

    /** Adds one found document, with its search result properties (may be null). */
    void add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties);

    /** The result columns to show, and the one to sort by (may be null). */
    void setPropertyFields(List<DocumentField> fields, DocumentField sortField);

    /** The message to show when the search ends; complete is false when results may be missing. */
    void setFinalStatus(String message, boolean complete);

    boolean isCanceled();

    /** Keeps the listener, to be told of changes after the search; false when not kept. */
    boolean acceptsChangesAfterRetrieveCompletes(SimpleListener changeListener);
}
