/*
 * Pairs each searchable field's display label with the code string that goes with it.
 */
package com.nordedex.bip.meta;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Search fields enum
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public enum SearchFieldsEnum {
    // this.bioregisterFieldCode = Bioregister resource value
    BIOREGISTER_ID("Bioregister Id", "bioregId"),
    SEQUENCE_NAME("Sequence Name", "name"),
    PROJECT("Project", "project"),
    /**
     * TYPE carries apiSelector, while SUBTYPE carries type, the same string that
     * SearchApiEnum.DEFAULT_SUBTYPE uses.
     */
    TYPE("Type", "apiSelector"),
    SUBTYPE("Subtype", "type");

    private final String bioregisterFieldName;
    private final String bioregisterFieldCode;

}
