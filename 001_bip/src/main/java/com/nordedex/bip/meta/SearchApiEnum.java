/*
 * Search keys with their API field names, each flagged for whether vector searches support it.
 */
package com.nordedex.bip.meta;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum SearchApiEnum {

  BIOREGISTER_ID("bioregId", true),
  SEQUENCE_NAME("name", true),
  PROJECT("project", false),
  CUSTOM_SUBTYPE("subType", true),
  DEFAULT_SUBTYPE("type", false);

  /**
   * Clone searches accept every constant; returns a new list in declaration order.
   */
  public static List<SearchApiEnum> getCloneValues() {
    return Arrays.stream(SearchApiEnum.values())
        .collect(Collectors.toList());
  }

  /**
   * Keeps only constants flagged true: BIOREGISTER_ID, SEQUENCE_NAME and CUSTOM_SUBTYPE.
   */
  public static List<SearchApiEnum> getVectorValues() {
    return Arrays.stream(SearchApiEnum.values())
        .filter(SearchApiEnum::isVectorSupported)
        .collect(Collectors.toList());
  }

  private final String name;
  private final boolean isVectorSupported;

  public String getName() {
    return name;
  }

  public boolean isVectorSupported() {
    return isVectorSupported;
  }

  SearchApiEnum(final String name, final boolean isVectorSupported) {
    this.name = name;
    this.isVectorSupported = isVectorSupported;
  }
}
