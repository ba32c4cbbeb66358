/*
 * Carries either a resolved type/subtype holder or an error text; both are nullable and the
 * constructor checks neither, so callers must test for null.
 */
package com.nordedex.bip.meta;

import com.nordedex.bip.model.TypeSubtypeHolder;

import org.jetbrains.annotations.Nullable;

public class TypeSubtypeHolderResponse {

  @Nullable
  private final TypeSubtypeHolder typeSubtypeHolder;
  @Nullable
  private final String error;

  @Nullable
  public TypeSubtypeHolder getTypeSubtypeHolder() {
    return typeSubtypeHolder;
  }

  @Nullable
  public String getError() {
    return error;
  }

  public TypeSubtypeHolderResponse(
      @Nullable final TypeSubtypeHolder typeSubtypeHolder, @Nullable final String error) {
    this.typeSubtypeHolder = typeSubtypeHolder;
    this.error = error;
  }
}
