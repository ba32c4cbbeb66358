/*
 * Wraps one type id, written to JSON as "id"; only an all-args constructor exists.
 */
package com.nordedex.bip.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class BulkUploadSubTypeDto {
    /**
     * Type Id
     */
    @JsonProperty("id")
    private long id;
}
