// Stand-in for JxBrowser: the DOM document of a loaded page, backed by jsoup.
package com.teamdev.jxbrowser.dom;

import java.util.Optional;

public class Document {

    private final org.jsoup.nodes.Document page;

    /** Stand-in wiring: created by Frame.document(). */
    public Document(org.jsoup.nodes.Document page) {
        this.page = page;
    }

    /** The root element (html). */
    public Optional<Element> documentElement() {
        return Optional.ofNullable(page.firstElementChild()).map(Element::new);
    }
}
