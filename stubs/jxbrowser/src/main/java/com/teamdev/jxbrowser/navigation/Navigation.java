// Stand-in for JxBrowser: loads pages on a background thread and tells the listeners added with on(...).
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationEvent;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.net.NetError;
import com.teamdev.jxbrowser.net.Network;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.channels.UnresolvedAddressException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Loads run one at a time on a daemon thread: each page is fetched through Network with
 * java.net.http, parsed with jsoup, handed to the commit callback and then reported to the
 * listeners. Unlike JxBrowser, where Chromium loads the page, scripts in the page never run here.
 * Only NavigationFinished, LoadFinished and FrameLoadFailed are fired; there are no start events.
 */
public class Navigation {

    private static final Logger LOGGER = Logger.getLogger("com.teamdev.jxbrowser");
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^;\"\\s]+)", Pattern.CASE_INSENSITIVE);

    private final Browser browser;
    private final Network network;
    private final BiConsumer<String, Document> commit;
    private final List<Listener<?>> listeners = new CopyOnWriteArrayList<>();
    /** One load at a time, in the order asked; the thread ends when idle. */
    private final ThreadPoolExecutor loader = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), task -> {
                Thread thread = new Thread(task, "browser-loader");
                thread.setDaemon(true);
                return thread;
            });

    /** Stand-in wiring: created by Browser, which commit tells the URL and document of each load. */
    public Navigation(Browser browser, Network network, BiConsumer<String, Document> commit) {
        this.browser = browser;
        this.network = network;
        this.commit = commit;
        loader.allowCoreThreadTimeOut(true);
    }

    public Browser browser() {
        return browser;
    }

    /**
     * Returns at once. The load starts after the Swing events queued so far, so listeners added right
     * after this call (on the event thread, or soon after on another) hear all of its events.
     */
    public void loadUrl(String url) {
        loadUrl(url, null);
    }

    /** Stand-in wiring for BrowserView's forms: POST formData (x-www-form-urlencoded) when not null. */
    public void loadUrl(String url, String formData) {
        EventQueue.invokeLater(() -> loader.execute(() -> {
            try {
                load(url, formData);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Load of " + url + " stopped", e);
            }
        }));
    }

    /** Stand-in wiring for Engine.close(): the load under way is stopped and no more start. */
    public void close() {
        loader.shutdownNow();
    }

    public <E extends NavigationEvent> void on(Class<E> eventType, Consumer<E> listener) {
        listeners.add(new Listener<>(eventType, listener));
    }

    private void load(String url, String formData) {
        LOGGER.fine(() -> "Loading " + url);
        HttpResponse<InputStream> response;
        try {
            response = network.fetch(url, formData);
        } catch (IOException | IllegalArgumentException e) {
            NetError error = netError(e);
            LOGGER.fine(() -> "Load failed " + url + ": " + e);
            commit.accept(url, errorPage(url, error));
            fire(new FrameLoadFailed(this, url, error));
            return;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        String finalUrl = response.uri().toString();
        Document page;
        try (InputStream body = response.body()) {
            String charset = response.headers().firstValue("Content-Type")
                    .map(CHARSET::matcher).filter(Matcher::find).map(m -> m.group(1)).orElse(null);
            page = Jsoup.parse(body, charset, finalUrl);
            page.outputSettings().prettyPrint(false);
        } catch (IOException e) {
            NetError error = netError(e);
            commit.accept(finalUrl, errorPage(finalUrl, error));
            fire(new NavigationFinished(this, finalUrl, true, error));
            return;
        }
        LOGGER.fine(() -> "Loaded " + finalUrl + " status " + response.statusCode());
        commit.accept(finalUrl, page);
        fire(new NavigationFinished(this, finalUrl, false, null));
        fire(new LoadFinished(this));
    }

    private static NetError netError(Exception e) {
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof UnknownHostException || cause instanceof UnresolvedAddressException) {
                return NetError.NAME_NOT_RESOLVED;
            }
        }
        if (e instanceof IllegalArgumentException) {
            return NetError.INVALID_URL;
        }
        if (e instanceof HttpTimeoutException) {
            return NetError.TIMED_OUT;
        }
        return e instanceof ConnectException ? NetError.CONNECTION_REFUSED : NetError.FAILED;
    }

    private static Document errorPage(String url, NetError error) {
        Document page = Jsoup.parse("");
        page.body().appendElement("p").text(error.name() + ": " + url);
        return page;
    }

    private void fire(NavigationEvent event) {
        for (Listener<?> listener : listeners) {
            try {
                listener.offer(event);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Listener failed on " + event, e);
            }
        }
    }

    private record Listener<E extends NavigationEvent>(Class<E> type, Consumer<E> consumer) {
        void offer(NavigationEvent event) {
            if (type.isInstance(event)) {
                consumer.accept(type.cast(event));
            }
        }
    }
}
