/*
 * Pairs a display name with an option id; toString returns only the name, so any string rendering
 * hides optionId.
 */
package com.nordedex.bip.meta;

public class BioregisterOptionValue {

  private final String name;
  private final String optionId;

  @Override
  public String toString() {
    return name;
  }

  public String getName() {
    return name;
  }

  public String getOptionId() {
    return optionId;
  }

  public BioregisterOptionValue(final String name, final String optionId) {
    this.name = name;
    this.optionId = optionId;
  }
}
