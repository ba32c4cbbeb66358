package com.nordedex.bip.ui;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * The embedded browser dialog shared by the login and the registration windows.
 */
public final class JxBrowserUtility {

    public record BrowserConfig(String serverUrl, boolean isDebugEnabled, Logger logger) {
    }

    public record BrowserSetup(Engine engine, Browser browser, JDialog browserHolder) {
    }

    private JxBrowserUtility() {
    }

    /**
     * A new engine and browser on each call, in a modal dialog on the main frame. The dialog is
     * not shown yet: its setVisible(true) blocks, so the caller loads the page and registers its
     * handlers first.
     */
    public static BrowserSetup createFullBrowserSetup(BrowserConfig config, int width, int height, boolean resizable) {
        if (config.isDebugEnabled()) {
            config.logger().info("Creating browser for server=" + config.serverUrl());
        }
        Engine engine = Engine.newInstance(RenderingMode.HARDWARE_ACCELERATED);
        Browser browser = engine.newBrowser();
        JDialog browserHolder = new JDialog(GuiUtilities.getMainFrame(), true);
        browserHolder.add(BrowserView.newInstance(browser), BorderLayout.CENTER);
        browserHolder.setSize(width, height);
        browserHolder.setLocationRelativeTo(JOptionPane.getRootFrame());
        browserHolder.setResizable(resizable);
        return new BrowserSetup(engine, browser, browserHolder);
    }

    /**
     * Runs the listener when the user closes the dialog; hiding it with setVisible(false) does not.
     */
    public static void addWindowCloseListener(JDialog dialog, Consumer<WindowEvent> listener) {
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                listener.accept(e);
            }
        });
    }

    /**
     * Hooks the error handler, which closes the given dialog on a failed page, then starts loading
     * the URL.
     */
    public static void loadUrlAndSetupErrorHandling(Navigation navigation, String url, Engine engine, JDialog dialog,
                                                    NavigationErrorsHandler navigationErrorsHandler, BrowserConfig config) {
        navigationErrorsHandler.handleNavigationErrors(navigation, engine, dialog);
        if (config.isDebugEnabled()) {
            config.logger().info("Loading url=" + url);
        }
        navigation.loadUrl(url);
    }
}
