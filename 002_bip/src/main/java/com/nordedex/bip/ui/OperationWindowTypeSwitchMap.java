package com.nordedex.bip.ui;

import com.nordedex.bip.meta.OperationWindowType;

/**
 * Map of operation window type ordinal to switch case index
 *
 */
class OperationWindowTypeSwitchMap {

    /**
     * Unset entries stay 0, meaning no case matches that constant.
     */
    static final int[] switchMap;

    static {
        // Sized from the runtime enum so every ordinal is a valid index.
        switchMap = new int[OperationWindowType.values().length];
        // constants missing from the runtime enum are skipped
        try {
            switchMap[OperationWindowType.REGISTER_ENTITY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            switchMap[OperationWindowType.UPDATE_METADATA.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
    }

}
