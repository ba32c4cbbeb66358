/*
 * Wraps a single RequiredProjectDto under the JSON key "project"; Jackson skips any other keys in
 * the response.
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
