// Stand-in for the Geneious host API: a sequence held by a host document.
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Date;
import java.util.List;

public interface SequenceDocument {

    String getName();

    String getDescription();

    /** The residues, one letter each. */
    String getSequenceString();

    List<SequenceAnnotation> getSequenceAnnotations();

    boolean isCircular();

    Date getCreationDate();
}
