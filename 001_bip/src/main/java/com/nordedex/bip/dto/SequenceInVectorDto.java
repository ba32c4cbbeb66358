/*
 * Holds the sequence nested inside a vector search result: its sequence text, owning project,
 * annotation features and whether it is circular. Unknown JSON properties are ignored.
 */
package com.nordedex.bip.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

/**
 * Represents metadata associated with the {@link VectorSearchDto}'s SequenceInVectorDto
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class SequenceInVectorDto {
    private String sequence;
    private ProjectDto project;
    private List<AnnotationDto> features;
    private boolean circular;
}
