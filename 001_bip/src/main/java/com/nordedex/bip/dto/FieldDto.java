package com.nordedex.bip.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Represents metadata associated with the field.
 *
 * <pre>{@code
 * FieldDto fieldDto;
 *
 * fieldDto = FieldDto.builder()
 *         .name("")
 *         .type("file")
 *         .required(true)
 *         .many(false)
 *         .build();
 * }</pre>
 */
@Getter
@Setter
@ToString
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class FieldDto {
    private String name;
    private String type;
    /**
     * These are boxed, so they stay null when not given instead of becoming false. The constructor
     * is package-private, so other code uses the builder.
     */
    private Boolean required;
    private Boolean many;
}
