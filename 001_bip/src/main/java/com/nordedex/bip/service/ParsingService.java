/*
 * Supplies callbacks that read a token and a username from browser DOM elements.
 */
package com.nordedex.bip.service;

import com.teamdev.jxbrowser.dom.Element;

import java.util.function.Consumer;

public interface ParsingService {
    Consumer<Element> extractToken();

    Consumer<Element> extractUsername();
}
