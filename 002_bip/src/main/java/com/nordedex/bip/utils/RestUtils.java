/*
 * Sends an HTTP request through a new Apache HttpClient for each call, with the proxy settings
 * from ProxyUtils, and reads a response body as text for error reports. getErrorResponse can read
 * a response from performRequest after its client is gone, because performRequest buffers the
 * entity.
 */
package com.nordedex.bip.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.io.entity.BufferedHttpEntity;

@UtilityClass
public class RestUtils {

    /**
     * Decodes the entity as UTF-8 and joins its lines with \n, so CRLF endings become \n and a
     * trailing newline is dropped. The response must carry an entity.
     */
    public static String getErrorResponse(CloseableHttpResponse response) throws IOException {
        return new BufferedReader(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8))
                .lines()
                .collect(Collectors.joining("\n"));
    }

    /**
     * A new client is built on every call with the proxy settings applied, and closed before this
     * returns: the body is read into the returned response first. The caller owns the response.
     */
    public static CloseableHttpResponse performRequest(ClassicHttpRequest request) throws IOException {
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();

        AtomicReference<HttpClientContext> socksProxyClientContext = new AtomicReference<>();
        ProxyUtils.configureWithProxy(httpClientBuilder, socksProxyClientContext);
        try (CloseableHttpClient client = httpClientBuilder.build()) {

            final CloseableHttpResponse response;
            // A context is passed only if ProxyUtils stored one in the reference; otherwise the
            // plain execute is used.
            if (socksProxyClientContext.get() == null) {
                response = client.execute(request);
            } else {
                response = client.execute(request, socksProxyClientContext.get());
            }
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return response;
        }
    }
}
