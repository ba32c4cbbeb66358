package com.nordedex.bip.ui;

import com.nordedex.bip.meta.StateHolder;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EntityRegistrationWindowLauncher {
    private final java.util.logging.Logger logger;
    private final StateHolder stateHolder;
    private Browser browser;
    private boolean isDebugEnabled;

    /**
     * Returns true when the loaded page is the registration warning page,
     * after its message has been extracted from the document.
     */
    private boolean handleWarnInformationalPage(Browser browser, LoadFinished event) {
        boolean handled = false;
        if (isDebugEnabled) {
            logger.info("LoadFinished handleWarnInformationalPage url=" +
                event.navigation().browser().url());
            // Debug mode logs the full HTML of the main frame.
            this.browser.mainFrame().ifPresent(frame -> {
                log.info("Page content: {}", frame.html());
            });
        }
        if (matchesRegistrationWarning(event)) {
            browser.mainFrame().flatMap(Frame::document)
                .flatMap(Document::documentElement)
                .ifPresent(this::extractBioregisterMessage);
            // The page counts as handled once it matches, even when no main frame, document or
            // root element was present to extract from.
            handled = true;
        }
        return handled;
    }

    private void uploadEntityToBioregister(boolean isProjectFieldRequired) {
        if (isDebugEnabled) {
            logger.info("uploadEntityToBioregister, files number=" +
                stateHolder.getAnnotatedPluginDocuments().length);
        }
        // Only two or more documents take the bulk path; a single document, and also an empty
        // array, go to single registration.
        if (stateHolder.getAnnotatedPluginDocuments().length > 1) {
            handleBulkRegistration(isProjectFieldRequired);
        } else {
            handleSingleRegistration(isProjectFieldRequired);
        }
    }
}
