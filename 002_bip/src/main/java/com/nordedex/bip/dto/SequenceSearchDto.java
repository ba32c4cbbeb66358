/*
 * Binds one sequence search hit: identifiers, the nucleotide, protein and natural-analogue
 * sequences, creation date kept as raw text, and nested subtype, project and feature data, with
 * unknown keys dropped.
 */
package com.nordedex.bip.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class SequenceSearchDto {

    /**
     * As primitives, id and type stay 0 when the JSON omits them.
     */
    private int id;
    private String name;
    private String bioregId;
    private String description;
    private String sequence;
    private String proteinSequence;
    private String naturalAnalogueSequence;
    private String dateCreated;
    private boolean circular;
    private int type;
    private CustomSubTypeDto subType;

    private ProjectDto project;
    private List<AnnotationDto> features;
}
