package com.nordedex.bip.meta;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A type offered to the user, with whether the user may use it. Holders are equal by type alone,
 * so a fresh holder finds its type's entry in a map.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@AllArgsConstructor
public class TypeHolder {
    @EqualsAndHashCode.Include
    private Type type;
    private boolean enabled;

    public TypeHolder(Type type) {
        this(type, true);
    }
}
