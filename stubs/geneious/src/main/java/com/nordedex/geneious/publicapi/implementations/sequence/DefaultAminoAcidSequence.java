// Stand-in for the Geneious host API: a protein sequence.
package com.nordedex.geneious.publicapi.implementations.sequence;

import java.util.Date;

public class DefaultAminoAcidSequence extends DefaultSequenceDocument {

    public DefaultAminoAcidSequence(String name, String description, CharSequence residues, Date creationDate) {
        super(name, description, residues, creationDate);
    }
}
