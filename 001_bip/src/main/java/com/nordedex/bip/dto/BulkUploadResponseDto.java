/*
 * Carries the server's reply to a bulk upload: record id, bioregId, a created flag and any error
 * strings, ignoring unknown JSON properties.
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
    private long id;
    private String bioregId;
    private boolean created;
    private String[] errors;
}
