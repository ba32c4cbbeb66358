/*
 * Sequence kinds, each carrying a display name, numeric code, upload path segment and the
 * lowercase words used to recognise that kind in search text.
 */
package com.nordedex.bip.meta;

import java.util.List;

public enum SequenceType {
  /**
   * Type numbers are not contiguous, since 2 is absent, so a lookup must match typeNum by value
   * rather than by ordinal.
   */
  CODING_DNA("Coding DNA", 0, "dna", List.of("coding dna", "codingdna")),
  PROTEIN("Protein", 1, "protein", List.of("protein")),
  NON_CODING_DNA("Non-coding DNA", 3, "nc-dna", List.of("noncoding", "non-coding", "noncodingdna",
      "non-coding dna", "non coding dna")),
  CODING_RNA("Coding RNA", 4, "c-rna", List.of("coding rna", "codingrna")),
  NUCLEOTIDE("Nucleotide", 5, "na", List.of("nucleotide"));

  private final String name;
  private final int typeNum;
  private final String bioregisterUploadUrl;
  /**
   * Built with List.of and therefore immutable; adding to them throws
   * UnsupportedOperationException.
   */
  private final List<String> bioregisterSearchWords;

  public String getName() {
    return name;
  }

  public int getTypeNum() {
    return typeNum;
  }

  public String getBioregisterUploadUrl() {
    return bioregisterUploadUrl;
  }

  public List<String> getBioregisterSearchWords() {
    return bioregisterSearchWords;
  }

  SequenceType(String name, int typeNum, String bioregisterUploadUrl, List<String> bioregisterSearchWords) {
    this.name = name;
    this.typeNum = typeNum;
    this.bioregisterUploadUrl = bioregisterUploadUrl;
    this.bioregisterSearchWords = bioregisterSearchWords;
  }
}
