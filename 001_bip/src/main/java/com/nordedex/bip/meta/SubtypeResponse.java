/*
 * Result of a subtype load that carries the type-to-subtypes map together with error messages, so
 * partial results and failures travel back together.
 */
package com.nordedex.bip.meta;

import com.nordedex.bip.model.SubType;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SubtypeResponse {

  @NotNull
  private final Map<TypeHolder, List<SubType>> typeListMap;
  @NotNull
  private final List<String> errors;

  @NotNull
  public Map<TypeHolder, List<SubType>> getTypeListMap() {
    return typeListMap;
  }

  @NotNull
  public List<String> getErrors() {
    return errors;
  }

  public SubtypeResponse(@NotNull final Map<TypeHolder, List<SubType>> typeListMap,
      @NotNull final List<String> errors) {
    // These checks enforce the @NotNull contract at run time; either null argument throws
    // NullPointerException before any field is set.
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
