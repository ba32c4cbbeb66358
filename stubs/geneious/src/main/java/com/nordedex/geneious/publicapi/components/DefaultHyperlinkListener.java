// Stand-in for the Geneious host API: opens clicked links in the system's web browser.
package com.nordedex.geneious.publicapi.components;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class DefaultHyperlinkListener implements HyperlinkListener {

    private final Logger logger = Logger.getLogger(getClass().getName());

    @Override
    public void hyperlinkUpdate(HyperlinkEvent event) {
        if (event.getEventType() != HyperlinkEvent.EventType.ACTIVATED || event.getURL() == null) {
            return;
        }
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            logger.warning("No web browser to open " + event.getURL());
            return;
        }
        try {
            Desktop.getDesktop().browse(event.getURL().toURI());
        } catch (IOException | URISyntaxException e) {
            logger.log(Level.WARNING, "Could not open " + event.getURL(), e);
        }
    }
}
