// Stand-in for the Geneious host API: the name that identifies a document.
package com.nordedex.geneious.publicapi.documents;

public class URN {

    private final String value;

    public URN(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
