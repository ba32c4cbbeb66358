package com.nordedex.bip.utils;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public final class BioregisterHtmlExtractor {

    /**
     * @param errorResponse Bioregister error response body, HTML or plain text.
     * @return Text of the ".body" elements of an HTML response, or the plain response, abbreviated to 400 characters;
     * empty if there is nothing to show.
     */
    public static String safelyExtractErrorResponse(String errorResponse) {
        if(StringUtils.isBlank(errorResponse)) {
            return "";
        }
        // Only lower- or upper-case "html" marks a response as HTML; any other text, mixed case
        // included, is returned as plain text.
        if(!errorResponse.contains("html") && !errorResponse.contains("HTML")) {
            // abbreviate counts the "..." within the 400, so a 500-character message becomes 397
            // characters plus "...".
            return StringUtils.abbreviate(errorResponse, 400);
        }
        Document doc = Jsoup.parse(errorResponse);
        Elements bioregisterErrorBody = doc.select(".body");
        StringBuilder stringBuilder = new StringBuilder();
        // Texts of several ".body" elements are joined with no separator.
        for (Element bodyElement : bioregisterErrorBody) {
            stringBuilder.append(bodyElement.text());
        }
        String composedBody = stringBuilder.toString();
        if(StringUtils.isBlank(composedBody)) {
            return "";
        }
        // Limit the body message length
        return StringUtils.abbreviate(composedBody, 400);
    }

    /**
     * Class should never be instantiated.
     */
    private BioregisterHtmlExtractor() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }


}
