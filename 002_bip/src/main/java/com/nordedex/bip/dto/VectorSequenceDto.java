/*
 * Reads only the project from a vector's nested sequence object, discarding every other key the
 * JSON carries.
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
public class VectorSequenceDto {

    private ProjectDto project;
}
