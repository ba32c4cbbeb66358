/*
 * Holds one upload result read from JSON: a numeric id, a string id, a created flag and error
 * messages, with unknown properties skipped.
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
public class BulkUploadResponseDto {
    /**
     * Annotation Bioregister Id
     */
    private long id;
    /**
     * Annotation name
     */
    private String bioregId;
    /**
     * Primitive boolean, so it reads as false when the JSON omits it.
     */
    private boolean created;
    private String[] errors;

}
