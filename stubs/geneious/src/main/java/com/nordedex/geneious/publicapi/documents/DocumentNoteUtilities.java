// Stand-in for the Geneious host API: the host's registry of note types, by code.
package com.nordedex.geneious.publicapi.documents;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DocumentNoteUtilities {

    private static final Map<String, DocumentNoteType> NOTE_TYPES = new ConcurrentHashMap<>();

    private DocumentNoteUtilities() {
    }

    /** The registered type with this code, or null. */
    public static DocumentNoteType getNoteType(String code) {
        return NOTE_TYPES.get(code);
    }

    /** A new type, registered only by {@link #setNoteType}. This host shows every type. */
    public static DocumentNoteType createNewNoteType(String name, String code, String description,
                                                     List<DocumentNoteField> fields, boolean visibleByDefault) {
        return new DocumentNoteType(name, code, fields);
    }

    /** Registers the type, replacing any with the same code. */
    public static void setNoteType(DocumentNoteType noteType) {
        NOTE_TYPES.put(noteType.getCode(), noteType);
    }
}
