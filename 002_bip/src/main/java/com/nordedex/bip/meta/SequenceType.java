/*
 * Describes each sequence kind with a display name, a numeric type code, an upload URL segment and
 * the lower-case words that identify it in searches.
 */
package com.nordedex.bip.meta;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public enum SequenceType {
    CODING_DNA("Coding DNA", 0, "dna", List.of("coding dna", "codingdna")),
    PROTEIN("Protein", 1, "protein", List.of("protein")),
    //2 is the type number of Type.VECTOR
    NON_CODING_DNA("Non-coding DNA", 3, "nc-dna", List.of("noncoding", "non-coding", "noncodingdna", "non-coding dna", "non coding dna")),
    CODING_RNA("Coding RNA", 4, "c-rna", List.of("coding rna", "codingrna")),
    NUCLEOTIDE("Nucleotide", 5, "na", List.of("nucleotide"));

    private final String name;
    private final int typeNum;
    private final String bioregisterUploadUrl;
    /**
     * A type may have several spellings, e.g. five for NON_CODING_DNA, with and without hyphens
     * and spaces.
     */
    private final List<String> bioregisterSearchWords;
}
