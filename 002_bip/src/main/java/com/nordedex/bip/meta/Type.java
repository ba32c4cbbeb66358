/*
 * Defines the two entity types, each with a display name, a type number, an extendable flag, an
 * edit URL suffix and a Bioregister type label, and offers lookups by number and by label.
 */
package com.nordedex.bip.meta;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public enum Type {
    SEQUENCE("Sequence", 0, true, "/clone/uploadSequences", "Clone"),
    VECTOR("Vector", 2, false, "/vector/create", "Vector");

    private final String name;
    private final int typeNum;
    private final boolean isOnlyExtendable;
    private final String entityEditUrlSuffix;
    private final String bioregisterType;


    /**
     * Returns null for any number without a constant, e.g. 1.
     */
    public static Type findByTypeNum(int typeNum) {
        for (Type type : values()) {
            if (type.typeNum == typeNum) {
                return type;
            }
        }
        return null;
    }

    public static Type findByBioregisterType(String bioregisterType) {
        for (Type type : values()) {
            // The match ignores case, so clone or CLONE gives SEQUENCE, and a null argument gives
            // null.
            if (type.bioregisterType.equalsIgnoreCase(bioregisterType)) {
                return type;
            }
        }
        return null;
    }

}
