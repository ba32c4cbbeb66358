/*
 * Pairs each allowed sequence type with a Swing radio button that carries its label. A form can
 * list these buttons and map the selected one back to its SequenceType.
 */
package com.nordedex.bip.meta;

import javax.swing.JRadioButton;

public enum SequenceCustomSubtypeAllowedTypesRadiobutton {
    /**
     * Each button is created once, when the enum is loaded, and every caller shares it. Its
     * selection state is therefore global, and adding it to a second container moves it out of the
     * first.
     */
    CODING_DNA(SequenceType.CODING_DNA, new JRadioButton("DNA")),
    PROTEIN(SequenceType.PROTEIN, new JRadioButton("Protein")),
    NON_CODING_DNA(SequenceType.NON_CODING_DNA, new JRadioButton("NC-DNA")),
    CODING_RNA(SequenceType.CODING_RNA, new JRadioButton("RNA")),
    NUCLEOTIDE(SequenceType.NUCLEOTIDE, new JRadioButton("Nucleotide"));
    private final SequenceType sequenceType;
    private final JRadioButton jRadioButton;

    public SequenceType getSequenceType() {
        return sequenceType;
    }

    public JRadioButton getJRadioButton() {
        return jRadioButton;
    }

    SequenceCustomSubtypeAllowedTypesRadiobutton(SequenceType sequenceType, JRadioButton jRadioButton) {
        this.sequenceType = sequenceType;
        this.jRadioButton = jRadioButton;
    }
}
