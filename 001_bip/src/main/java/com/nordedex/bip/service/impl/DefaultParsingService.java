/*
 * Returns consumers that search a page's DOM for an element by id and copy its value attribute
 * into the shared StateHolder. One consumer stores the token and the other stores the username. If
 * the element is missing, the consumer throws CaughtBipRuntimeException and stores nothing.
 */
package com.nordedex.bip.service.impl;

import com.nordedex.bip.exception.CaughtBipRuntimeException;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.service.ParsingService;
import com.google.inject.Inject;
import com.teamdev.jxbrowser.dom.Element;

import java.util.function.Consumer;

public class DefaultParsingService implements ParsingService {

    private final StateHolder stateHolder;

    @Inject
    public DefaultParsingService(StateHolder stateHolder) {
        this.stateHolder = stateHolder;
    }

    @Override
    public Consumer<Element> extractToken() {
        // The lookup happens only when the consumer is accepted, not when this method is called,
        // so the element must exist in the page passed at that time.
        return (Element result) -> result.findElementById("token").ifPresentOrElse(
                token -> stateHolder.setToken(token.attributeValue("value")),
                () -> {
                    throw new CaughtBipRuntimeException("token not found");
                });
    }

    @Override
    public Consumer<Element> extractUsername() {
        return (Element result) -> result.findElementById("isid").ifPresentOrElse(
                usernameElement -> stateHolder.setUsername(usernameElement.attributeValue("value")),
                () -> {
                    throw new CaughtBipRuntimeException("username not found");
                }
        );
    }
}
