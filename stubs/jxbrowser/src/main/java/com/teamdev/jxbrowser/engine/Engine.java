// Stand-in for JxBrowser: an engine owns the network layer (and so the cookies) its browsers share.
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.net.Network;

public class Engine {

    private final Network network = new Network();

    private Engine() {
    }

    public static Engine newInstance(RenderingMode renderingMode) {
        return new Engine();
    }

    public Browser newBrowser() {
        return new Browser(network);
    }

    public Network network() {
        return network;
    }
}
