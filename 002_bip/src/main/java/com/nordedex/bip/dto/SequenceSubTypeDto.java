/*
 * Pairs a numeric subtype with a free-form property map; when Jackson serializes it, the map's
 * entries are written as keys beside subType rather than nested under "properties".
 */
package com.nordedex.bip.dto;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class SequenceSubTypeDto {
    @JsonProperty("subType")
    private int subType;
    private Map<String, Object> properties;

    /**
     * An empty map adds no keys, and Lombok skips generating its own getter because this one
     * exists.
     */
    @JsonAnyGetter
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "MM.dd.yyyy HH:mm")
    public Map<String, Object> getProperties() {
        return this.properties;
    }
}
