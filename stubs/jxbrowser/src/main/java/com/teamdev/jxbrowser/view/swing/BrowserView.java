// Stand-in for JxBrowser: a Swing view of a browser's current page, drawn by a JEditorPane (HTML). Links
// and form submits (GET and POST) go back through the browser's Navigation, so its events fire.
package com.teamdev.jxbrowser.view.swing;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.FormSubmitEvent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.jsoup.Jsoup;

/**
 * Draws the current page with Swing's HTMLEditorKit after removing script, style and link
 * elements, and sends activated links and form submits back to Navigation. Unlike JxBrowser's
 * BrowserView, which shows Chromium's rendering, it runs no JavaScript and applies none of the
 * page's CSS.
 */
public class BrowserView extends JScrollPane {

    private static final Logger LOGGER = Logger.getLogger("com.teamdev.jxbrowser");

    private final Browser browser;
    private final JEditorPane pane = new JEditorPane();
    private final HTMLEditorKit kit = new HTMLEditorKit();

    private BrowserView(Browser browser) {
        this.browser = browser;
        kit.setAutoFormSubmission(false);
        pane.setEditorKit(kit);
        pane.setEditable(false);
        pane.addHyperlinkListener(this::onLink);
        setViewportView(pane);
        Navigation navigation = browser.navigation();
        navigation.on(NavigationFinished.class, event -> SwingUtilities.invokeLater(this::render));
        navigation.on(FrameLoadFailed.class, event -> SwingUtilities.invokeLater(this::render));
        render();
    }

    public static BrowserView newInstance(Browser browser) {
        return new BrowserView(browser);
    }

    /** Draws the browser's current page; scripts and style sheets are left out. */
    private void render() {
        HTMLDocument document = (HTMLDocument) kit.createDefaultDocument();
        document.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        try {
            document.setBase(URI.create(browser.url()).toURL());
        } catch (IllegalArgumentException | IOException e) {
            // no base: relative links stay unresolved
        }
        org.jsoup.nodes.Document page = Jsoup.parse(browser.mainFrame().map(Frame::html).orElse(""));
        page.select("script, style, link").remove();
        try {
            kit.read(new StringReader(page.outerHtml()), document, 0);
        } catch (IOException | BadLocationException e) {
            LOGGER.log(Level.WARNING, "Could not show " + browser.url(), e);
        }
        pane.setDocument(document);
    }

    private void onLink(HyperlinkEvent event) {
        if (event.getEventType() != HyperlinkEvent.EventType.ACTIVATED || event.getURL() == null) {
            return;
        }
        String url = event.getURL().toString();
        Navigation navigation = browser.navigation();
        if (!(event instanceof FormSubmitEvent form)) {
            navigation.loadUrl(url);
        } else if (form.getMethod() == FormSubmitEvent.MethodType.POST) {
            navigation.loadUrl(url, form.getData());
        } else {
            navigation.loadUrl(url.replaceFirst("[?#].*", "") + "?" + form.getData());
        }
    }
}
