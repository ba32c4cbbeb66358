// Stand-in for JxBrowser: a frame of a loaded page, backed by its jsoup document.
package com.teamdev.jxbrowser.frame;

import com.teamdev.jxbrowser.dom.Document;

import java.util.Optional;

public class Frame {

    private final org.jsoup.nodes.Document page;

    /** Stand-in wiring: created by Browser.mainFrame(). */
    public Frame(org.jsoup.nodes.Document page) {
        this.page = page;
    }

    public Optional<Document> document() {
        return Optional.of(new Document(page));
    }

    public String html() {
        return page.outerHtml();
    }
}
