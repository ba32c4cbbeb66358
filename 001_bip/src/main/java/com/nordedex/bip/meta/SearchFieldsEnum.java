/*
 * Search fields pairing a display label with a field code; TYPE maps to apiSelector rather than a
 * plain field, and SUBTYPE uses the code type.
 */
package com.nordedex.bip.meta;

public enum SearchFieldsEnum {

  BIOREGISTER_ID("Bioregister Id", "bioregId"),
  SEQUENCE_NAME("Sequence Name", "name"),
  PROJECT("Project", "project"),
  TYPE("Type", "apiSelector"),
  SUBTYPE("Subtype", "type");

  private final String bioregisterFieldName;
  private final String bioregisterFieldCode;

  public String getBioregisterFieldName() {
    return bioregisterFieldName;
  }

  public String getBioregisterFieldCode() {
    return bioregisterFieldCode;
  }

  SearchFieldsEnum(final String bioregisterFieldName,
      final String bioregisterFieldCode) {
    this.bioregisterFieldName = bioregisterFieldName;
    this.bioregisterFieldCode = bioregisterFieldCode;
  }
}
