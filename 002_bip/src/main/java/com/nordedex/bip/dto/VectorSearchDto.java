/*
 * Maps one vector search result: name, bioregId, creation date as unparsed text, custom subtype,
 * and the embedded sequence with its features and project.
 */
package com.nordedex.bip.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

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
