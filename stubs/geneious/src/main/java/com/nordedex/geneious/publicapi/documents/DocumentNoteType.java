// Stand-in for the Geneious host API: a kind of note, with its name, code and fields.
package com.nordedex.geneious.publicapi.documents;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DocumentNoteType {

    private final String name;
    private final String code;
    private final Map<String, DocumentNoteField> fields = new LinkedHashMap<>();

    DocumentNoteType(String name, String code, List<DocumentNoteField> fields) {
        this.name = name;
        this.code = code;
        fields.forEach(this::setField);
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public synchronized List<DocumentNoteField> getFields() {
        return List.copyOf(fields.values());
    }

    synchronized DocumentNoteField getField(String fieldCode) {
        return fields.get(fieldCode);
    }

    /** Adds the field, or replaces the one with the same code. */
    public synchronized void setField(DocumentNoteField field) {
        fields.put(field.getCode(), field);
    }

    /** A new, empty note of this type. */
    public DocumentNote createDocumentNote() {
        return new DocumentNote(this, new LinkedHashMap<>());
    }
}
