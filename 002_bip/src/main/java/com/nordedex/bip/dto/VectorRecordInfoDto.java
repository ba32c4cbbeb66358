/*
 * Binds a vector record's id and bioregId plus a nested sequence that carries only its project;
 * unknown keys are skipped.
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
