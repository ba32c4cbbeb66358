/*
 * Checks that getUrlTrimmedValue removes surrounding whitespace, a trailing slash and any path,
 * while keeping the scheme, host and port.
 */
package com.nordedex.bip.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BioregisterUrlUtilsTest {

    @Test
    void trimSpaces() {
        String bioregisterUrl = "   https://nightly-registry.example    ";
        String expectedTrimmedUrl = "https://nightly-registry.example";
        String trimmedBioregisterUrl = BioregisterUrlUtils.getUrlTrimmedValue(bioregisterUrl);

        assertEquals(expectedTrimmedUrl, trimmedBioregisterUrl);
    }

    @Test
    void trimSlashInTheEnd() {
        // Without removing the slash first, example/ followed by nothing would not match \w/\w,
        // and the slash would stay.
        String bioregisterUrl = "https://nightly-registry.example/";
        String expectedTrimmedUrl = "https://nightly-registry.example";
        String trimmedBioregisterUrl = BioregisterUrlUtils.getUrlTrimmedValue(bioregisterUrl);

        assertEquals(expectedTrimmedUrl, trimmedBioregisterUrl);
    }

    @Test
    void trimUnnecessaryEnding() {
        // The first word-slash-word match is e/b in example/browser, so everything from /browser
        // on is cut.
        String bioregisterUrl = "https://nightly-registry.example/browser/login.jsp";
        String expectedTrimmedUrl = "https://nightly-registry.example";
        String trimmedBioregisterUrl = BioregisterUrlUtils.getUrlTrimmedValue(bioregisterUrl);

        assertEquals(expectedTrimmedUrl, trimmedBioregisterUrl);
    }

    @Test
    void trimUnnecessaryEnding_withCustomPort() {
        // The trailing space is trimmed, and :8088 has no slash between word characters, so the
        // port survives.
        String bioregisterUrl = "http://localhost:8088 ";
        String expectedTrimmedUrl = "http://localhost:8088";
        String trimmedBioregisterUrl = BioregisterUrlUtils.getUrlTrimmedValue(bioregisterUrl);

        assertEquals(expectedTrimmedUrl, trimmedBioregisterUrl);
    }
}
