/*
 * Pairs an optional TypeSubtypeHolder with an optional error string, and the constructor accepts
 * any mix of the two, including both null.
 */
package com.nordedex.bip.meta;

import com.nordedex.bip.model.TypeSubtypeHolder;

import lombok.Getter;

import org.jetbrains.annotations.Nullable;

@Getter
public class TypeSubtypeHolderResponse {

    @Nullable
    private final TypeSubtypeHolder typeSubtypeHolder;
    @Nullable
    private final String error;

    public TypeSubtypeHolderResponse(@Nullable TypeSubtypeHolder typeSubtypeHolder, @Nullable String error) {
        this.typeSubtypeHolder = typeSubtypeHolder;
        this.error = error;
    }
}
