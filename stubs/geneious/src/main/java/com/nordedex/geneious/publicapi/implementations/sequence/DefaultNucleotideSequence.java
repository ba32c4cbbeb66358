// Stand-in for the Geneious host API: a DNA sequence.
package com.nordedex.geneious.publicapi.implementations.sequence;

import java.util.Date;

public class DefaultNucleotideSequence extends DefaultSequenceDocument {

    public DefaultNucleotideSequence(String name, String description, CharSequence residues, Date creationDate) {
        super(name, description, residues, creationDate);
    }
}
