/*
 * Reduces a configured bioregister URL to its scheme, host and port.
 */
package com.nordedex.bip.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

@UtilityClass
public class BioregisterUrlUtils {

    public static String getUrlTrimmedValue(String bioregisterUrl) {
        String value = bioregisterUrl.trim();
        if (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        // Cut everything from the first path segment onwards
        Pattern pattern = Pattern.compile("\\w/\\w");
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()){
            value = value.substring(0, matcher.start() + 1);
        }

        return value;
    }
}
