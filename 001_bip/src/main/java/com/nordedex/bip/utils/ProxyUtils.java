/*
 * Configures an Apache HttpClient 5 builder to reach the network through the proxy the JVM is set
 * up with. configureWithProxy asks ProxyValue for one HTTP or SOCKS proxy, taken either from the
 * default ProxySelector or from the standard proxy system properties. If there is none, the
 * builder is left untouched. Credentials come from the JVM-wide default Authenticator, read by
 * reflection. An HTTP proxy is set on the builder directly, while a SOCKS proxy gets a connection
 * manager whose https sockets are opened through it, plus a context holding the proxy address that
 * requests must be executed with.
 */
package com.nordedex.bip.utils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.ssl.SSLContexts;

public class ProxyUtils {
    /**
     * Only sets options on the builder, so it must run before the builder is built.
     * socksProxyHttpClientContext is written only for a SOCKS proxy; in every other case it keeps
     * whatever the caller put in it.
     */
    public static void configureWithProxy(
            HttpClientBuilder clientBuilder,
            AtomicReference<HttpClientContext> socksProxyHttpClientContext // receives the context for SOCKS proxy requests
    ) {
        ProxyValue proxy = ProxyValue.determineFromGeneiousSettings();
        if (proxy == null) {
            return;
        }

        // Null when there is no default Authenticator or it supplies neither a user name nor a
        // password; the builder then keeps its own credentials provider.
        PasswordAuthentication passwordAuthentication = getPasswordAuthentication();
        if (passwordAuthentication != null) {
            BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            // Credentials apply to the proxy's host and port only, and are set for both proxy
            // types.
            credentialsProvider.setCredentials(
                    new AuthScope(proxy.host, proxy.port),
                    new UsernamePasswordCredentials(
                            passwordAuthentication.getUserName(),
                            passwordAuthentication.getPassword()
                    )
            );
            clientBuilder.setDefaultCredentialsProvider(credentialsProvider);
        }

        if (proxy.type == ProxyValue.Type.HTTP) {

            HttpHost httpHost = new HttpHost(proxy.host, proxy.port);
            clientBuilder.setProxy(httpHost);

        } else {

            // This creates a Connection Factory that uses the SOCKS proxy given in context attribute socks.address
            Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.INSTANCE)
                    .register("https", new ConnectionSocketFactoryForSocksProxy(SSLContexts.createSystemDefault()))
                    .build();
            PoolingHttpClientConnectionManager poolingConnectionManager = new PoolingHttpClientConnectionManager(registry);
            clientBuilder.setConnectionManager(poolingConnectionManager);

            // Save SOCKS address to be injected on creation of request as context.
            InetSocketAddress socksAddress = new InetSocketAddress(proxy.host, proxy.port);
            // The context is handed back rather than kept here. Requests must be executed with it,
            // or createSocket finds no socks.address and new Proxy rejects the null address with
            // an IllegalArgumentException.
            HttpClientContext context = HttpClientContext.create();
            context.setAttribute("socks.address", socksAddress);
            socksProxyHttpClientContext.set(context);

        }
    }

    /**
     * Reads the default Authenticator from Authenticator's private static field theAuthenticator
     * and calls its protected getPasswordAuthentication directly, not through
     * requestPasswordAuthentication, so the request details that method would fill in are not set
     * for this call.
     */
    @Nullable
    private static PasswordAuthentication getPasswordAuthentication() {
        try {
            Field authenticatorField = Authenticator.class.getDeclaredField("theAuthenticator");
            authenticatorField.setAccessible(true);
            Authenticator authenticator = (Authenticator)authenticatorField.get(null);

            if (authenticator == null) {
                return null;
            }

            Method getPasswordAuthenticationMethod = Authenticator.class.getDeclaredMethod("getPasswordAuthentication");
            getPasswordAuthenticationMethod.setAccessible(true);
            PasswordAuthentication result = (PasswordAuthentication) getPasswordAuthenticationMethod.invoke(authenticator);

            // A result counts as absent only when both user name and password are null or empty; a
            // user name with an empty password, or the reverse, is still returned.
            if (result == null || ((result.getUserName() == null || result.getUserName().isEmpty()) && (result.getPassword() == null || result.getPassword().length == 0))) {
                return null;
            }

            return result;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException("Field wasn't available?");
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Access was illegal, setAccessible(true) wasn't called?");
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Method wasn't available?");
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Method access threw exception", e);
        }
    }

    private static class ProxyValue {
        public enum Type {
            HTTP,
            SOCKS;
        }

        public final Type type;
        public final String host;
        public final int port;

        private ProxyValue(Type type, String host, int port) {
            this.type = type;
            this.host = host;
            this.port = port;
        }

        /**
         * Extract the proxy, either from the system proxy selector or from the proxy system properties.
         *
         * @return Proxy definitions or 'null' if no definition available.
         */
        @Nullable
        private static ProxyValue determineFromGeneiousSettings() {

            // Boolean.valueOf ignores case, so only "true" in any letter case picks the system
            // selector. Any other value, or a missing property, reads the proxy system properties
            // instead.
            String useSystemProxies = System.getProperty("java.net.useSystemProxies");
            String httpProxyHost = null;
            String httpProxyPort = null;
            String socksProxyHost = null;
            String socksProxyPort = null;

            if (useSystemProxies != null && Boolean.valueOf(useSystemProxies)) {
                List<Proxy> systemProxies;
                try {
                    // The selector is asked about one fixed http URI, and its answer is then used
                    // for every request whatever its target.
                    systemProxies = ProxySelector.getDefault().select(new URI("http://google.com"));
                } catch (URISyntaxException e) {
                    throw new RuntimeException("should never happen"); //valid URI never cause this error
                }

                // select first proxy definition
                if (systemProxies != null && systemProxies.size() > 0) {
                    // Only the first entry is used. If it is DIRECT, its type matches neither
                    // branch, both hosts stay null and the method returns null.
                    Proxy proxy = systemProxies.get(0);
                    InetSocketAddress address = (InetSocketAddress) proxy.address();

                    if (proxy.type() == Proxy.Type.HTTP) {
                        httpProxyHost = address.getHostName();
                        httpProxyPort = "" + address.getPort();
                    } else if (proxy.type() == Proxy.Type.SOCKS) {
                        socksProxyHost = address.getHostName();
                        socksProxyPort = "" + address.getPort();
                    }
                }

            } else { // Read the proxy from system properties
                httpProxyHost = System.getProperty("http.proxyHost");
                httpProxyPort = System.getProperty("http.proxyPort");
                socksProxyHost = System.getProperty("socksProxyHost");
                socksProxyPort = System.getProperty("socksProxyPort");
            }

            // A proxy counts only when both host and port are non-empty; a host without a port is
            // ignored.
            boolean isHttpProxy = httpProxyHost != null && !httpProxyHost.isEmpty() && httpProxyPort != null && !httpProxyPort.isEmpty();
            boolean isSocksProxy = socksProxyHost != null && !socksProxyHost.isEmpty() && socksProxyPort != null && !socksProxyPort.isEmpty();

            if (!isHttpProxy && !isSocksProxy) {
                return null;
            }
            // HTTP wins when both kinds are configured, so the SOCKS setting is then ignored. A
            // port that is not a decimal integer makes Integer.valueOf throw NumberFormatException
            // out of this method.
            if (isHttpProxy) {
                int portInt = Integer.valueOf(httpProxyPort);
                return new ProxyValue(ProxyValue.Type.HTTP, httpProxyHost, portInt);
            } else {
                int portInt = Integer.valueOf(socksProxyPort);
                return new ProxyValue(ProxyValue.Type.SOCKS, socksProxyHost, portInt);
            }
        }

    }

    /**
     * TLS socket factory whose raw sockets are opened through the SOCKS proxy named in the request
     * context.
     */
    private static class ConnectionSocketFactoryForSocksProxy extends SSLConnectionSocketFactory {

        public ConnectionSocketFactoryForSocksProxy(
                final SSLContext sslContext) {
            super(sslContext);
        }

        @Override
        public Socket createSocket(final HttpContext context) throws IOException {
            // The socket returned is unconnected; the superclass connects it to the target through
            // the proxy and then layers TLS over it.
            InetSocketAddress socksAddress = (InetSocketAddress) context.getAttribute("socks.address");
            Proxy proxy = new Proxy(Proxy.Type.SOCKS, socksAddress);
            return new Socket(proxy);
        }
    }

}
