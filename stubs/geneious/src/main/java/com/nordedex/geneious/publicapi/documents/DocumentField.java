// Stand-in for the Geneious host API: a field that documents can be searched by.
package com.nordedex.geneious.publicapi.documents;

import java.util.Arrays;
import java.util.Objects;

public class DocumentField {

    private final String name;
    private final String description;
    private final String code;
    private final String[] enumerationValues;

    private DocumentField(String name, String description, String code, String[] enumerationValues) {
        this.name = name;
        this.description = description;
        this.code = code;
        this.enumerationValues = enumerationValues;
    }

    public static DocumentField createStringField(String name, String description, String code) {
        return new DocumentField(name, description, code, null);
    }

    /** A field whose value is one of the given ones. The two flags are not used by this host. */
    public static DocumentField createEnumeratedField(String[] values, String name, String description, String code,
                                                      boolean isDefault, boolean isEditable) {
        return new DocumentField(name, description, code, values.clone());
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    /** The allowed values, or null for a free text field. */
    public String[] getEnumerationValues() {
        return enumerationValues == null ? null : enumerationValues.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DocumentField field && name.equals(field.name) && code.equals(field.code)
                && Arrays.equals(enumerationValues, field.enumerationValues);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, code, Arrays.hashCode(enumerationValues));
    }
}
