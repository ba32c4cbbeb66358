/*
 * Maps one sequence search hit from JSON: ids, name, description, the sequence, protein and
 * natural-analogue sequence strings, circularity, a numeric type, subtype, project and features.
 * Unknown properties are ignored.
 */
package com.nordedex.bip.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class SequenceSearchDto {
    private int id;
    private String name;
    private String bioregId;
    private String description;
    private String sequence;
    private String proteinSequence;
    private String naturalAnalogueSequence;
    /**
     * Kept as raw text; no date parsing happens here.
     */
    private String dateCreated;
    private boolean circular;
    private int type;
    private CustomSubTypeDto subType;
    private ProjectDto project;
    private List<AnnotationDto> features;
}
