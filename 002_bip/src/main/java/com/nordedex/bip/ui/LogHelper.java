package com.nordedex.bip.ui;

import lombok.experimental.UtilityClass;

/**
 * Builds log lines from templates with {} placeholders.
 */
@UtilityClass
public class LogHelper {

    /**
     * Fills each {} of the template in turn with the next value; placeholders beyond the values
     * stay as they are.
     */
    public static String createLogWithVariables(String template, Object... values) {
        StringBuilder result = new StringBuilder();
        int start = 0;
        for (Object value : values) {
            int placeholder = template.indexOf("{}", start);
            if (placeholder < 0) {
                break;
            }
            result.append(template, start, placeholder).append(value);
            start = placeholder + 2;
        }
        return result.append(template.substring(start)).toString();
    }
}
