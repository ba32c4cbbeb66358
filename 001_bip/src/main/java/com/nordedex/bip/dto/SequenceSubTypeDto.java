/*
 * Holds a numeric subtype plus a map of extra properties. When Jackson serializes it, the map
 * entries come out as top-level fields beside subType, not as a nested object.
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

@Setter
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class SequenceSubTypeDto {
    @JsonProperty("subType")
    private int subType;

    private Map<String, Object> properties;

    /**
     * Because this is marked as the any-getter, Jackson writes each map entry as its own key in
     * the enclosing JSON object.
     */
    @JsonAnyGetter
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "MM.dd.yyyy HH:mm")
    public Map<String, Object> getProperties() {
        return properties;
    }
}
