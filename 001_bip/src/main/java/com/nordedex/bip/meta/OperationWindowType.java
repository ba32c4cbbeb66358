/*
 * Distinguishes the two operation windows: entity registration and metadata update.
 */
package com.nordedex.bip.meta;

public enum OperationWindowType {
  REGISTER_ENTITY,
  UPDATE_METADATA
}
