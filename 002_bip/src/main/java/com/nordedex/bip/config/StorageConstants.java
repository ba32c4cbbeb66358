/*
 * Key names in the plugin's preferences node; renaming one hides values saved under the old key.
 */
package com.nordedex.bip.config;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class StorageConstants {

    public static final String BIOREGISTER_URL_KEY = "bioregisterUrl";
    public static final String IS_DEBUG_ENABLED = "isDebugEnabled";

    public static final String KEEP_ME_LOGGED_IN = "keepMeLoggedIn";

    public static final String USER_NAME = "userName";
    public static final String TOKEN_KEY = "token";
}
