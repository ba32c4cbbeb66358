/*
 * Wraps the single project object read from a JSON response; other properties are ignored.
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
public class RequiredProjectResponceDto {
    public RequiredProjectDto project;
}
