// Stand-in for the Geneious host API: a note on a document, holding a value per field.
package com.nordedex.geneious.publicapi.documents;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DocumentNote {

    private final DocumentNoteType type;
    private final Map<String, Object> values;

    DocumentNote(DocumentNoteType type, Map<String, Object> values) {
        this.type = type;
        this.values = values;
    }

    /** The note type's name. */
    public String getName() {
        return type.getName();
    }

    public String getNoteTypeCode() {
        return type.getCode();
    }

    public List<DocumentNoteField> getFields() {
        return type.getFields();
    }

    /** The value of the field with this code, or null when it has none. */
    public synchronized Object getFieldValue(String fieldCode) {
        return values.get(fieldCode);
    }

    /** Sets the value of a field of this note's type; null clears it. */
    public synchronized void setFieldValue(String fieldCode, Object value) {
        if (type.getField(fieldCode) == null) {
            throw new IllegalArgumentException("Note type " + type.getCode() + " has no field " + fieldCode);
        }
        if (value == null) {
            values.remove(fieldCode);
        } else {
            values.put(fieldCode, value);
        }
    }

    synchronized DocumentNote copy() {
        return new DocumentNote(type, new LinkedHashMap<>(values));
    }
}
