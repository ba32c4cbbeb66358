package com.nordedex.bip.config;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class SearchConstants {

    public static int BATCH_SIZE = 100;

    // A value runs from its opening quote to a closing quote that ends the query or comes before
    // " AND" or " OR", so those words inside a value stay in it.
    public static String VALUE_SEARCH_PATTERN = "'[a-zA-Z\\u0000-\\uFFFF0-9!@$%^;*()-_|=+\\s\"]*?'(?=(?:\\sAND|\\sOR|$))";

}
