/*
 * Reads the numeric upload id from an upload response; other JSON keys are ignored, and a missing
 * id leaves 0.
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
public class UploadResponseDto {

    private long uploadId;
}
