// Stand-in for the Geneious host API: one field of a note type.
package com.nordedex.geneious.publicapi.documents;

import java.util.List;

public class DocumentNoteField {

    private final String name;
    private final String code;
    private final String[] enumerationValues;

    private DocumentNoteField(String name, String code, String[] enumerationValues) {
        this.name = name;
        this.code = code;
        this.enumerationValues = enumerationValues;
    }

    /** A free text field. This host checks no constraints and shows every field. */
    public static DocumentNoteField createTextNoteField(String name, String description, String code,
                                                       List<?> constraints, boolean visibleByDefault) {
        return new DocumentNoteField(name, code, null);
    }

    /** A field whose value is one of the given ones. */
    public static DocumentNoteField createEnumeratedNoteField(String[] values, String name, String description,
                                                             String code, boolean visibleByDefault) {
        return new DocumentNoteField(name, code, values.clone());
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    /** Text and enumerated values are both strings. */
    public Class<?> getValueType() {
        return String.class;
    }

    /** The allowed values, or null for a free text field. */
    public String[] getEnumerationValues() {
        return enumerationValues == null ? null : enumerationValues.clone();
    }
}
