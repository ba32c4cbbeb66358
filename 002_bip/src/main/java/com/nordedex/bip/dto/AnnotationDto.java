package com.nordedex.bip.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Unknown JSON properties are ignored, so extra fields from the server don't make deserialization
 * fail.
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnnotationDto {
    /**
     * Annotation name
     */
    private String description;
    /**
     * Start position of the annotation
     */
    private int start;
    /**
     * End position of the annotation
     */
    private int end;
    /**
     * Annotation comment
     */
    private String notes;
    /**
     * Annotation type
     */
    private String type;
}
