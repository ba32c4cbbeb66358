/*
 * Watches an embedded browser for HTTP error responses, failed frame loads and error pages, then
 * closes the given dialog and shows a modal error message. handleNavigationErrors installs one
 * network header callback and two navigation listeners. Each of these error paths goes through
 * closeBrowserAndShowErrorMessage, which moves the dialog disposal and the message onto the event
 * thread. Status checks apply only to URLs containing the StateHolder's Bioregister URL, which is
 * read again for every response.
 */
package com.nordedex.bip.ui;

import com.nordedex.bip.meta.StateHolder;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.google.inject.Inject;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.net.Network;
import com.teamdev.jxbrowser.net.callback.ReceiveHeadersCallback;

import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class NavigationErrorsHandler {

    // Requests for these static resources are never treated as navigation errors
    private static final String[] EXCLUDED_EXTENSIONS = {
            ".ico",
            ".txt",
            ".doc",
            ".pdf",
            ".png",
            ".css",
            ".woff2",
            ".svg",
            ".jpg",
            "jpeg",
            ".js",
            ".ttf"};

    private final StateHolder stateHolder;

    public void handleNavigationErrors(final Navigation navigation,
                                       final Engine engine,
                                       final JDialog dialogWindow) {
        Network network = engine.network();

        // Every branch returns proceed(), so an error status never blocks the response; it only
        // triggers the close and the message. For example, a 404 for a page under the Bioregister
        // URL shows "Error: Browser error with code: 404", while a 404 for logo.png there passes
        // silently.
        ReceiveHeadersCallback receiveHeadersCallback = (params) -> {
            String url = params.urlRequest().url();
            int httpStatusCode = params.responseCode();

            if (!url.contains(stateHolder.getBioregisterUrl())) {
                return ReceiveHeadersCallback.Response.proceed();
            } else if (hasExcludedExtension(url)) {
                return ReceiveHeadersCallback.Response.proceed();
            } else if (httpStatusCode >= 400) {
                String errorMssage = "Browser error with code: " + httpStatusCode;

                closeBrowserAndShowErrorMessage(errorMssage, dialogWindow);

                return ReceiveHeadersCallback.Response.proceed();
            } else {
                return ReceiveHeadersCallback.Response.proceed();
            }

        };

        network.set(ReceiveHeadersCallback.class, receiveHeadersCallback);

        // A failed frame load and a navigation that finished on an error page both use the error's
        // enum name as the message text.
        navigation.on(FrameLoadFailed.class, (event) -> {
            closeBrowserAndShowErrorMessage(event.error().name(), dialogWindow);
        });

        navigation.on(NavigationFinished.class, (event) -> {
            if (event.isErrorPage()) {
                closeBrowserAndShowErrorMessage(event.error().name(), dialogWindow);
            }
        });

    }

    /**
     * Matches by suffix only, so a URL with a query string, such as style.css?v=2, is not excluded
     * and its status is still checked.
     */
    private boolean hasExcludedExtension(String url) {
        return Arrays
                .stream(EXCLUDED_EXTENSIONS)
                .anyMatch(url::endsWith);
    }

    /**
     * A null dialog is allowed, and the message is still shown. Both happen on the event thread,
     * so the browser's thread that called this goes on at once.
     */
    private void closeBrowserAndShowErrorMessage(String errorName, JDialog dialogWindow) {
        ThreadUtilities.invokeLater(() -> {
            if (dialogWindow != null) {
                dialogWindow.dispose();
            }

            showErrorMessage(errorName);
        });
    }

    /**
     * The message dialog is modal, so it blocks the event thread's current task until it is
     * dismissed.
     */
    private void showErrorMessage(String errorString) {
        JOptionPane.showMessageDialog(
                JOptionPane.getRootFrame(),
                "Error: " + errorString,
                "Bioregister communication error",
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Guice supplies the StateHolder, whose Bioregister URL decides which responses are checked.
     */
    @Inject
    public NavigationErrorsHandler(final StateHolder stateHolder) {
        this.stateHolder = stateHolder;
    }
}
