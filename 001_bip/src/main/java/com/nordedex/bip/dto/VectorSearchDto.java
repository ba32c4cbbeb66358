/*
 * Maps one vector search hit: name, bioregId, creation date as text and subtype. The nested
 * SequenceInVectorDto carries the sequence itself, and unknown JSON properties are ignored.
 */
package com.nordedex.bip.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Represents metadata associated with the vector search results.
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class VectorSearchDto {
    private String name;
    private String bioregId;
    private String dateCreated;
    private CustomSubTypeDto subType;
    private SequenceInVectorDto sequence;
}
