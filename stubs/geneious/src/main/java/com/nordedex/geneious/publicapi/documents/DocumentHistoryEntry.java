// Stand-in for the Geneious host API: one entry of a document's history.
package com.nordedex.geneious.publicapi.documents;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentHistoryEntry {

    private final Date date = new Date();
    private final Map<String, String> fields = new LinkedHashMap<>();

    DocumentHistoryEntry() {
    }

    /** A field under its code: the label, then the value. */
    public void addField(String code, String label, String value) {
        fields.put(code, label + value);
    }

    @Override
    public String toString() {
        return date + ": " + String.join("; ", fields.values());
    }
}
