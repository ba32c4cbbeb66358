// Stand-in for JxBrowser: the request one response belongs to.
package com.teamdev.jxbrowser.net;

public class UrlRequest {

    private final String url;

    UrlRequest(String url) {
        this.url = url;
    }

    public String url() {
        return url;
    }
}
