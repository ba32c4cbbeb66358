// Stand-in for the Geneious host API: a sequence with its name, description, residues, date,
// annotations and shape.
package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.Date;
import java.util.List;

public abstract class DefaultSequenceDocument implements SequenceDocument {

    private final String name;
    private final String description;
    private final String residues;
    private final Date creationDate;
    private List<SequenceAnnotation> annotations = List.of();
    private boolean circular;

    protected DefaultSequenceDocument(String name, String description, CharSequence residues, Date creationDate) {
        this.name = name;
        this.description = description;
        this.residues = residues == null ? "" : residues.toString();
        this.creationDate = creationDate;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getSequenceString() {
        return residues;
    }

    @Override
    public Date getCreationDate() {
        return creationDate;
    }

    @Override
    public List<SequenceAnnotation> getSequenceAnnotations() {
        return annotations;
    }

    public void setAnnotations(List<SequenceAnnotation> annotations) {
        this.annotations = List.copyOf(annotations);
    }

    @Override
    public boolean isCircular() {
        return circular;
    }

    public void setCircular(boolean circular) {
        this.circular = circular;
    }
}
