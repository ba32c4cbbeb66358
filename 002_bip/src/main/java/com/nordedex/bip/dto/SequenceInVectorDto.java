/*
 * Holds a sequence nested inside a vector record: its residues, owning project, feature
 * annotations and circular flag, bound by Jackson with unknown keys ignored.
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
public class SequenceInVectorDto {

    private String sequence;
    private ProjectDto project;
    private List<AnnotationDto> features;
    /**
     * Stays false when the JSON omits the key.
     */
    private boolean circular;
}
