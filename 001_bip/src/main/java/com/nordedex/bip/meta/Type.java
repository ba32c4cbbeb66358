/*
 * Entity kinds, each with a display name, type number, extendable flag, edit URL suffix and
 * register type label; two static lookups search by number or by label.
 */
package com.nordedex.bip.meta;

public enum Type {
  SEQUENCE("Sequence", 0, true, "/clone/uploadSequences", "Clone"),
  VECTOR("Vector", 2, false, "/vector/create", "Vector");

  /**
   * Scans both constants and returns null for an unknown number; for example, 1 yields null
   * because only 0 and 2 exist.
   */
  public static Type findByTypeNum(final int typeNum) {
    for (final Type type : Type.values()) {
      if (type.typeNum == typeNum) {
        return type;
      }
    }
    return null;
  }

  public static Type findByBioregisterType(final String bioregisterType) {
    for (final Type type : Type.values()) {
      // The match ignores case, so "clone" finds SEQUENCE; a null argument matches nothing and
      // yields null.
      if (type.bioregisterType.equalsIgnoreCase(bioregisterType)) {
        return type;
      }
    }
    return null;
  }

  private final String name;
  private final int typeNum;
  private final boolean isOnlyExtendable;
  private final String entityEditUrlSuffix;
  private final String bioregisterType;

  public String getName() {
    return name;
  }

  public int getTypeNum() {
    return typeNum;
  }

  public boolean isOnlyExtendable() {
    return isOnlyExtendable;
  }

  public String getEntityEditUrlSuffix() {
    return entityEditUrlSuffix;
  }

  public String getBioregisterType() {
    return bioregisterType;
  }

  Type(final String name, final int typeNum, final boolean isOnlyExtendable,
      final String entityEditUrlSuffix, final String bioregisterType) {
    this.name = name;
    this.typeNum = typeNum;
    this.isOnlyExtendable = isOnlyExtendable;
    this.entityEditUrlSuffix = entityEditUrlSuffix;
    this.bioregisterType = bioregisterType;
  }
}
