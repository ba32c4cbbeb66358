// Stand-in for the Geneious host API: a search field with the conditions it can be used with.
package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.Arrays;
import java.util.Objects;

public class QueryField {

    private final DocumentField field;
    private final Condition[] conditions;

    public QueryField(DocumentField field, Condition[] conditions) {
        this.field = field;
        this.conditions = conditions.clone();
    }

    public DocumentField getField() {
        return field;
    }

    public Condition[] getConditions() {
        return conditions.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof QueryField queryField && field.equals(queryField.field)
                && Arrays.equals(conditions, queryField.conditions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(field, Arrays.hashCode(conditions));
    }
}
