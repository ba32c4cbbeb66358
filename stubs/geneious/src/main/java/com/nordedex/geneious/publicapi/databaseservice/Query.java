// Stand-in for the Geneious host API: a search, whose text is what toString() gives, e.g.
// "Type is 'Vector'" or "Basic search for 'abc'".
package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.Arrays;
import java.util.stream.Collectors;

public class Query {

    private final String text;

    protected Query(String text) {
        this.text = text;
    }

    /** A search of every field for the text. */
    public static Query createBasicQuery(String searchText) {
        return new Query("Basic search for '" + searchText + "'");
    }

    public static Query createFieldQuery(DocumentField field, Condition condition, Object value) {
        return new Query(field.getName() + " " + condition + " '" + value + "'");
    }

    public static Query createAndQuery(Query... queries) {
        return join(" AND ", queries);
    }

    public static Query createOrQuery(Query... queries) {
        return join(" OR ", queries);
    }

    private static Query join(String connective, Query... queries) {
        return new Query(Arrays.stream(queries).map(Query::toString).collect(Collectors.joining(connective)));
    }

    @Override
    public String toString() {
        return text;
    }
}
