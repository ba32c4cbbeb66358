// Stand-in for JxBrowser: a DOM element of a loaded page, backed by jsoup.
package com.teamdev.jxbrowser.dom;

import java.util.Optional;

public class Element {

    private final org.jsoup.nodes.Element element;

    /** Stand-in wiring: created by Document and Element lookups. */
    public Element(org.jsoup.nodes.Element element) {
        this.element = element;
    }

    /** Searches this element and its descendants. */
    public Optional<Element> findElementById(String id) {
        return Optional.ofNullable(element.getElementById(id)).map(Element::new);
    }

    /** The first match of the CSS selector among this element and its descendants. */
    public Optional<Element> findElementByCssSelector(String selector) {
        return Optional.ofNullable(element.selectFirst(selector)).map(Element::new);
    }

    /** Empty string when the attribute is absent. */
    public String attributeValue(String name) {
        return element.attr(name);
    }

    public String innerHtml() {
        return element.html();
    }

    public String textContent() {
        return element.wholeText();
    }
}
