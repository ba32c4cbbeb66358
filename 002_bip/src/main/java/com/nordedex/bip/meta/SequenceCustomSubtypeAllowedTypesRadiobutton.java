/*
 * Binds each SequenceType constant to its own Swing radio button with a short label.
 */
package com.nordedex.bip.meta;

import javax.swing.JRadioButton;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public enum SequenceCustomSubtypeAllowedTypesRadiobutton {
    /**
     * The buttons are built once, when the enum loads, so every caller shares the same five
     * instances and their selection state.
     */
    CODING_DNA(SequenceType.CODING_DNA, new JRadioButton("DNA")),
    PROTEIN(SequenceType.PROTEIN, new JRadioButton("Protein")),
    NON_CODING_DNA(SequenceType.NON_CODING_DNA, new JRadioButton("NC-DNA")),
    CODING_RNA(SequenceType.CODING_RNA, new JRadioButton("RNA")),
    NUCLEOTIDE(SequenceType.NUCLEOTIDE, new JRadioButton("Nucleotide"));

    private final SequenceType sequenceType;
    private final JRadioButton jRadioButton;
}
