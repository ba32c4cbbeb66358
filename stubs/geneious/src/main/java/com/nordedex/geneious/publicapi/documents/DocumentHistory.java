// Stand-in for the Geneious host API: a document's history; added entries are kept by save().
package com.nordedex.geneious.publicapi.documents;

import java.util.ArrayList;
import java.util.List;

public class DocumentHistory {

    private final AnnotatedPluginDocument document;
    private final List<DocumentHistoryEntry> added = new ArrayList<>();

    DocumentHistory(AnnotatedPluginDocument document) {
        this.document = document;
    }

    public DocumentHistoryEntry createDocumentHistoryEntry() {
        return new DocumentHistoryEntry();
    }

    /** This host shows every entry, whatever the flag. */
    public void addHistoryEntry(DocumentHistoryEntry entry, boolean visible) {
        added.add(entry);
    }

    public void save() {
        document.addHistoryEntries(added);
        added.clear();
    }

    /** The saved entries, oldest first. */
    public List<DocumentHistoryEntry> getHistoryEntries() {
        return document.getHistoryEntries();
    }
}
