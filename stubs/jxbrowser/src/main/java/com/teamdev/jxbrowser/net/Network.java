// Stand-in for JxBrowser: an engine's network layer. HTTP through java.net.http with the engine's own
// cookies; redirects are followed here, one hop at a time, so each hop's status reaches the callback.
package com.teamdev.jxbrowser.net;

import com.teamdev.jxbrowser.net.callback.ReceiveHeadersCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class Network {

    private static final int MAX_REDIRECTS = 20;

    private final HttpClient client = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL))
            .followRedirects(HttpClient.Redirect.NEVER)
            .connectTimeout(Duration.ofSeconds(30))
            .build();
    private final Map<Class<?>, Object> callbacks = new ConcurrentHashMap<>();

    /** Stand-in wiring: created by Engine. */
    public Network() {
    }

    public <C> void set(Class<C> callbackType, C callback) {
        callbacks.put(callbackType, callback);
    }

    /**
     * Stand-in wiring for Navigation: GET the URL, or POST formData (x-www-form-urlencoded) when it is
     * not null, following redirects. Returns the last response, its body not yet read.
     */
    public HttpResponse<InputStream> fetch(String url, String formData) throws IOException, InterruptedException {
        URI uri = URI.create(url);
        boolean post = formData != null;
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            HttpRequest.Builder request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(60));
            if (post) {
                request.header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString(formData));
            }
            HttpResponse<InputStream> response = client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
            int status = response.statusCode();
            ReceiveHeadersCallback callback = (ReceiveHeadersCallback) callbacks.get(ReceiveHeadersCallback.class);
            if (callback != null) {
                callback.on(new Received(new UrlRequest(uri.toString()), status));
            }
            Optional<String> location = response.headers().firstValue("Location");
            if (status < 300 || status > 399 || location.isEmpty()) {
                return response;
            }
            response.body().close();
            uri = uri.resolve(location.get());
            // 307 and 308 repeat the request as it was; the other redirects turn it into a GET.
            post = post && (status == 307 || status == 308);
        }
        throw new IOException("Too many redirects from " + url);
    }

    private record Received(UrlRequest urlRequest, int responseCode) implements ReceiveHeadersCallback.Params {
    }
}
