/*
 * Holds a field's type, options string, required flag and name as public fields, ignoring unknown
 * JSON properties.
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
public class RequiredProjectDto {
    public String type;
    public String options;
    public boolean required;
    public String name;
}
