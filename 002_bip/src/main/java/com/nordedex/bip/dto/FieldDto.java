/*
 * Describes one field by name, code, type, flags and integer options; instances come from the
 * Lombok builder.
 */
package com.nordedex.bip.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class FieldDto {

    private String name;
    private String code;
    private String type;
    /**
     * Boxed Boolean, so a flag the builder never sets stays null rather than false.
     */
    private Boolean required;
    private Boolean many;
    private ArrayList<Integer> options;

}
