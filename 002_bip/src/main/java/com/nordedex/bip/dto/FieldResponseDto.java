/*
 * Reads a JSON object whose keys are mostly unknown ahead of time.
 */
package com.nordedex.bip.dto;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@JsonIgnoreProperties("_customFieldsOrder")
public class FieldResponseDto {

    /**
     * Jackson puts every property not otherwise mapped or ignored here; starting with an empty map
     * keeps getFields non-null.
     */
    @JsonAnySetter
    private Map<String, Object> fields = new HashMap<>();

    /**
     * The two underscore-prefixed keys go to typed booleans, not into the map.
     */
    @JsonProperty("_canView")
    private boolean canView;
    @JsonProperty("_canCreate")
    private boolean canCreate;
}
