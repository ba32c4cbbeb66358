// Stand-in for JxBrowser: an engine owns the network layer (and so the cookies) its browsers share.
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.net.Network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Engine {

    private final Network network = new Network();
    private final List<Browser> browsers = new CopyOnWriteArrayList<>();

    private Engine() {
    }

    public static Engine newInstance(RenderingMode renderingMode) {
        return new Engine();
    }

    public Browser newBrowser() {
        Browser browser = new Browser(network);
        browsers.add(browser);
        return browser;
    }

    /** Closes the engine's browsers: their loads stop. */
    public void close() {
        browsers.forEach(browser -> browser.navigation().close());
    }

    public Network network() {
        return network;
    }
}
