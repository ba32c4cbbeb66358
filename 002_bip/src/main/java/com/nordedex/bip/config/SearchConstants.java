package com.nordedex.bip.config;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class SearchConstants {

    public static int BATCH_SIZE = 100;

    public static String VALUE_SEARCH_PATTERN = "'[a-zA-Z\\u0000-\\uFFFF0-9!@$%^;*()-_|=+\\s\"]*?(?=(?:\\sAND|\\sOR|$))";

}
