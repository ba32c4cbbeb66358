/*
 * Checks safelyExtractErrorResponse against stored JSON and HTML error replies read from classpath
 * resources, and against null.
 */
package com.nordedex.bip.utils;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class BioregisterHtmlExtractorTest {

    @Test
    void extractJson() throws Exception {
        String json = IOUtils.toString(getClass().getResource("/bioregisterErrorResponse.json"), "UTF-8");
        String composedErrorResponse = BioregisterHtmlExtractor.safelyExtractErrorResponse(json);
        // The JSON reply holds no html text, so it comes back whole; it is under 400 characters,
        // so it is not shortened.
        Assertions.assertEquals("{\n" +
                "  \"errors\": [\n" +
                "    \"Some internal error cause\"\n" +
                "  ]\n" +
                "}", composedErrorResponse);
    }

    @Test
    void extractHtml() throws Exception {
        String html = IOUtils.toString(getClass().getResource("/bioregisterErrorResponse.html"), "UTF-8");
        String  composedErrorResponse = BioregisterHtmlExtractor.safelyExtractErrorResponse(html);
        // Only the text inside elements with class body survives the HTML parsing.
        Assertions.assertEquals("An error occurred dealing with your request. Click here to go back to the Bioregister home page" +
                " Page: /bioregister/api/clone/template/download/ABC-000003,ABC-000004" +
                " Error 500: Internal Server Error" +
                " support@vendor.example", composedErrorResponse);
    }

    @Test
    void failToExtract_noFile() throws Exception {
        // Null counts as blank, so the result is an empty string rather than an exception.
        String html = null;
        String composedErrorResponse = BioregisterHtmlExtractor.safelyExtractErrorResponse(html);
        Assertions.assertEquals("", composedErrorResponse);
    }
}
