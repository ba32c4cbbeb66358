package com.nordedex.bip.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A subtype of a Bioregister type: a built-in sequence type or a custom subtype of the server.
 * Two subtypes with the same id and name are equal.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class SubType {
    private int id;
    private String name;
}
