/*
 * Contract to get, set and remove a token; set and remove report success as booleans.
 */
package com.nordedex.bip.meta;

public interface TokenOperations {

  String getToken();

  boolean setToken(String token);

  boolean removeToken();
}
