package com.nordedex.bip.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BioregisterUrlUtils {


    /**
     * Get trimmed bioregister URL. eg: removes trailing '/'
     *
     * @param bioregisterUrl Value could be invalid type of URL.
     * @return Trimmed version of Bioregister url
     */
    public static String getUrlTrimmedValue(String bioregisterUrl) {
        // Null input is not accepted, and only one trailing slash is removed.
        String value = bioregisterUrl.trim();
        if (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        Pattern pattern = Pattern.compile("\\w/\\w");
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
            // Truncate URL before the first path segment
            value = value.substring(0, matcher.start() + 1);
        }

        return value;
    }

    /**
     * Class should never be instantiated.
     */
    private BioregisterUrlUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }


}
