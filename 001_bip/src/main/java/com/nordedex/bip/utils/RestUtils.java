package com.nordedex.bip.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.io.entity.BufferedHttpEntity;

public final class RestUtils {

    /**
     * @param response Bioregister error response to be handled
     */
    public static String getErrorResponse(CloseableHttpResponse response) throws IOException {
        // Needs a response with an entity. It is read as UTF-8 and lines are joined with "\n", so
        // "\r\n" endings become "\n" and a final line break is dropped.
        return new BufferedReader(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8))
                .lines()
                .collect(Collectors.joining("\n"));
    }

    /**
     * Performs a simple request call. If appropriate, it checks if any proxy option is present on scope. It also checks
     * if SOCKS proxy is used.
     *
     * @param request Object
     * @return Bioregister response wrapper
     * @throws IOException on failure at executing request.
     */
    public static CloseableHttpResponse performRequest(ClassicHttpRequest request) throws IOException {
        // A new client is built per call, so the current proxy settings are read each time. It is
        // closed before this returns, once the body is read into the response.
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        AtomicReference<HttpClientContext> socksProxyClientContext = new AtomicReference<>();
        ProxyUtils.configureWithProxy(httpClientBuilder, socksProxyClientContext);
        try (CloseableHttpClient client = httpClientBuilder.build()) {

            CloseableHttpResponse response;
            // Only the SOCKS setup fills the reference, and its context must go with the request
            // for the socket factory to find the proxy address.
            if (socksProxyClientContext.get() == null) {
                response = client.execute(request);
            } else {
                response = client.execute(request, socksProxyClientContext.get());
            }
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            // The caller owns the returned response and must close it.
            return response;
        }
    }


    /**
     * Class should never be instantiated.
     */
    private RestUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }


}
