/*
 * Collects a field response into a map: each JSON property that has no dedicated field lands in
 * fields through the any-setter. _canView and _canCreate map to booleans, and _customFieldsOrder
 * is dropped.
 */
package com.nordedex.bip.dto;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.HashMap;
import java.util.Map;

@Getter
@Setter
@ToString
@JsonIgnoreProperties("_customFieldsOrder")
public class FieldResponseDto {
    @JsonAnySetter
    private Map<String, Object> fields = new HashMap<>();

    @JsonProperty("_canView")
    private boolean canView;

    @JsonProperty("_canCreate")
    private boolean canCreate;
}
