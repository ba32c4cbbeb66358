/*
 * Describes a subtype with its id, display and database names, owning class and create and view
 * flags; @Data gives accessors, equals and hashCode, and either constructor or the builder creates
 * it.
 */
package com.nordedex.bip.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class SubTypeDto {

    private int id;
    private String name;
    private String dbName;
    private String owningClass;
    private boolean canCreate;
    private boolean canView;

}
