/*
 * Links a vector record's numeric id and bioregId to its VectorSequenceDto, ignoring unknown JSON
 * properties.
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
public class VectorRecordInfoDto {
    private long id;
    private String bioregId;
    private VectorSequenceDto sequence;
}
