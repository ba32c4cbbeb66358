/*
 * Carries subtypes grouped by type together with a list of error messages, both of which are
 * required.
 */
package com.nordedex.bip.meta;

import com.nordedex.bip.model.SubType;

import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.jetbrains.annotations.NotNull;

@Getter
public class SubtypeResponse {
    @NotNull
    private final Map<TypeHolder, List<SubType>> typeListMap;
    @NotNull
    private final List<String> errors;

    /**
     * Rejects a null argument with a NullPointerException that names it, accepts an empty map or
     * list, and stores both references as given.
     */
    public SubtypeResponse(@NotNull Map<TypeHolder, List<SubType>> typeListMap, @NotNull List<String> errors) {
        if (typeListMap == null) {
            throw new NullPointerException("typeListMap is marked non-null but is null");
        }
        if (errors == null) {
            throw new NullPointerException("errors is marked non-null but is null");
        }
        this.typeListMap = typeListMap;
        this.errors = errors;
    }
}
