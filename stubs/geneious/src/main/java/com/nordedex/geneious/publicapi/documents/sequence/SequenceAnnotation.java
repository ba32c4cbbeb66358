// Stand-in for the Geneious host API: a named, typed feature on a sequence.
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.List;

/**
 * No qualifiers are kept here; Geneious annotations carry them.
 */
public class SequenceAnnotation {

    private final String name;
    private final String type;
    private final List<SequenceAnnotationInterval> intervals;

    public SequenceAnnotation(String name, String type, SequenceAnnotationInterval[] intervals) {
        this.name = name;
        this.type = type;
        this.intervals = List.of(intervals);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public List<SequenceAnnotationInterval> getIntervals() {
        return intervals;
    }
}
