// Stand-in for the Geneious host API: how a search field is compared with its value.
package com.nordedex.geneious.publicapi.documents;

public enum Condition {
    EQUAL("is"),
    CONTAINS("contains");

    private final String text;

    Condition(String text) {
        this.text = text;
    }

    /** The word a query's text uses, e.g. "is". */
    @Override
    public String toString() {
        return text;
    }
}
