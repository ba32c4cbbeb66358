// Stand-in for the Geneious host API: where an annotation lies, 1-based and inclusive; from > to
// means the reverse strand.
package com.nordedex.geneious.publicapi.documents.sequence;

public class SequenceAnnotationInterval {

    private final int from;
    private final int to;

    public SequenceAnnotationInterval(int from, int to) {
        this.from = from;
        this.to = to;
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }
}
