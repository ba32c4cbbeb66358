// Stand-in for JxBrowser: a browser holds the last loaded page (URL and jsoup document).
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.net.Network;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class Browser {

    private final Navigation navigation;
    /** Callbacks by type. A SavePasswordCallback is kept but never asked: passwords are never stored here. */
    private final Map<Class<?>, Object> callbacks = new ConcurrentHashMap<>();
    private volatile String url = "";
    private volatile org.jsoup.nodes.Document page;

    /** Stand-in wiring: created by Engine.newBrowser(). */
    public Browser(Network network) {
        navigation = new Navigation(this, network, (url, page) -> {
            this.url = url;
            this.page = page;
        });
    }

    public Navigation navigation() {
        return navigation;
    }

    /** Empty until the first load has ended. */
    public Optional<Frame> mainFrame() {
        org.jsoup.nodes.Document current = page;
        return current == null ? Optional.empty() : Optional.of(new Frame(current));
    }

    public String url() {
        return url;
    }

    public <C> void set(Class<C> callbackType, C callback) {
        callbacks.put(callbackType, callback);
    }
}
