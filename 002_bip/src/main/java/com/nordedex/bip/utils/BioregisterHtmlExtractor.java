/*
 * Reduces a bioregister error reply to short readable text. HTML is parsed with Jsoup, and the
 * text of every element with class body is joined with no separator. Other text is passed on as it
 * is. The result is cut to at most 400 characters, and blank input or a blank extracted body gives
 * an empty string.
 */
package com.nordedex.bip.utils;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Extract useful info from HTML error documents returned by bioregister
 */
@UtilityClass
public class BioregisterHtmlExtractor {

    public static String safelyExtractErrorResponse(String potentialHtml) {
        if(StringUtils.isBlank(potentialHtml)) {
            return "";
        }
        // Only the all-lowercase and all-uppercase spellings are checked, so a reply with neither
        // goes through unparsed.
        if (potentialHtml.contains("html") || potentialHtml.contains("HTML")) {
            Document doc = Jsoup.parse(potentialHtml);
            Elements bioregisterErrorBody = doc.select(".body");

            StringBuilder stringBuilder = new StringBuilder();
            for (Element bodyElement : bioregisterErrorBody) {
                stringBuilder.append(bodyElement.text());
            }

            String composedBody = stringBuilder.toString();
            if (StringUtils.isBlank(composedBody)) {
                return "";
            } else {
                // Limit size of response
                return StringUtils.abbreviate(composedBody, 400);
            }
        } else {
            return StringUtils.abbreviate(potentialHtml, 400);
        }
    }
}
