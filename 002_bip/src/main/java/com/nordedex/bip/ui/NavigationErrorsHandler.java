/*
 * Watches a JxBrowser engine and its navigation, and when a load fails it closes the given dialog
 * and shows an error box. Three triggers lead there: HTTP errors from the Bioregister host, frame
 * load failures and finished navigations that ended on an error page. handleNavigationErrors must
 * be called to register the header callback and both listeners, and it reads the debug preference
 * into a field that all handlers then share. Every header check lets the request proceed, and
 * closing and messaging are posted to the event thread.
 */
package com.nordedex.bip.ui;

import com.nordedex.bip.config.PreferenceProvider;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.google.inject.Inject;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.net.callback.ReceiveHeadersCallback;
import com.teamdev.jxbrowser.net.callback.ReceiveHeadersCallback.Params;
import com.teamdev.jxbrowser.net.callback.ReceiveHeadersCallback.Response;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class NavigationErrorsHandler {

    /**
     * Tested with endsWith against the whole URL, so a URL that ends in ".../logo.png" is skipped
     * but one with a query string after the extension is not.
     */
    private static final String[] EXCLUDED_EXTENSIONS = {".ico", ".txt", ".doc", ".pdf", ".png", ".css", ".woff2", ".svg", ".jpg", "jpeg", ".js", ".ttf"};
    /**
     * Tested with contains anywhere in the URL, so error statuses on these paths never close the
     * browser.
     */
    private static final String[] EXCLUDED_URLS = {"/configure/integrationframework", "/api/inventoryversion",
            "/testmanager/studies"};

    private final Logger logger = Logger.getLogger(getClass().getName());

    private final StateHolder stateHolder;
    private final PreferenceProvider preferenceProvider;

    /**
     * Overwritten on each handleNavigationErrors call; on one instance, the latest value governs
     * logging for every browser registered earlier.
     */
    private boolean isDebugEnabled;

    public void handleNavigationErrors(Navigation navigation, Engine engine, JDialog dialogWindow) {
        // A missing preference falls back to "false", and parseBoolean yields true only for "true"
        // in any letter case.
        isDebugEnabled = Boolean.parseBoolean(preferenceProvider.getPluginPreferences().get("isDebugEnabled", Boolean.FALSE.toString()));

        logger.info("handleNavigationErrors isDebugEnabled=" + isDebugEnabled);

        // Registered on the engine's network, so it sees headers for every response, including
        // page resources, which is why receiveHeaders filters by host and extension first.
        engine.network().set(ReceiveHeadersCallback.class, params -> {
            return receiveHeaders(dialogWindow, params);
        });
        navigation.on(FrameLoadFailed.class, (FrameLoadFailed event) -> {
            onFrameLoadFailed(dialogWindow, event);
        });
        navigation.on(NavigationFinished.class, (NavigationFinished event) -> {
            onNavigationFinished(dialogWindow, event);
        });
    }

    private boolean hasExcludedExtension(String url) {
        return Arrays.stream(EXCLUDED_EXTENSIONS).anyMatch(extension -> {
            return url.endsWith(extension);
        });
    }

    private boolean checkIfExcludedUrl(String url) {
        return Arrays.stream(EXCLUDED_URLS).anyMatch(excludedUrl -> {
            return url.contains(excludedUrl);
        });
    }

    /**
     * A null dialog is allowed; the error message is still shown. Both happen on the event thread,
     * so the browser's thread that called this goes on at once.
     */
    private void closeBrowserAndShowErrorMessage(String url, String errorMessage, JDialog dialogWindow) {
        if (isDebugEnabled) {
            logger.info("Closing browser because of errorMessage=" + errorMessage + " on url=" + url);
        }
        ThreadUtilities.invokeLater(() -> {
            if (dialogWindow != null) {
                dialogWindow.dispose();
            }
            showErrorMessage(errorMessage);
        });
    }

    private void showErrorMessage(String errorString) {
        JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Error: " + errorString, "Bioregister communication error", JOptionPane.ERROR_MESSAGE);
    }

    private ReceiveHeadersCallback.Response receiveHeaders(JDialog dialogWindow, Params params) {
        String url = params.urlRequest().url();
        int httpStatusCode = params.responseCode();

        if (isDebugEnabled) {
            logger.info("Engine received status code=" + httpStatusCode + " url=" + url);
        }
        // Needs a non-null Bioregister URL in the state holder, since contains rejects null.
        if (!url.contains(stateHolder.getBioregisterUrl())) {
            return Response.proceed();
        }
        if (hasExcludedExtension(url)) {
            return Response.proceed();
        }
        // For example, 404 on ".../api/items" closes the dialog, 500 on ".../api/inventoryversion"
        // is ignored, and 302 never reaches this branch.
        if (httpStatusCode >= HttpURLConnection.HTTP_BAD_REQUEST && !checkIfExcludedUrl(url)) {
            String errorMsg = "Browser error with code: " + httpStatusCode;
            closeBrowserAndShowErrorMessage(url, errorMsg, dialogWindow);

            // The response is still allowed through; the dialog is disposed later on the event
            // thread.
            return Response.proceed();
        }
        return Response.proceed();
    }

    private void onFrameLoadFailed(JDialog dialogWindow, FrameLoadFailed event) {
        String url = event.url();
        closeBrowserAndShowErrorMessage(url, event.error().name(), dialogWindow);
    }

    private void onNavigationFinished(JDialog dialogWindow, NavigationFinished event) {
        String url = event.url();
        // Only error pages trigger closing; normal finished navigations are ignored.
        if (event.isErrorPage()) {
            closeBrowserAndShowErrorMessage(url, event.error().name(), dialogWindow);
        }
    }
}
