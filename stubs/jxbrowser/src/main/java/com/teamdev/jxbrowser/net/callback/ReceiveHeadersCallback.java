// Stand-in for JxBrowser: asked for every response (each redirect hop too) once its status and headers arrive.
package com.teamdev.jxbrowser.net.callback;

import com.teamdev.jxbrowser.net.UrlRequest;

public interface ReceiveHeadersCallback {

    Response on(Params params);

    interface Params {
        UrlRequest urlRequest();

        int responseCode();
    }

    final class Response {
        private static final Response PROCEED = new Response();

        private Response() {
        }

        public static Response proceed() {
            return PROCEED;
        }
    }
}
