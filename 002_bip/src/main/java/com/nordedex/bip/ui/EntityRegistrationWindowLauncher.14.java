package com.nordedex.bip.ui;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import javax.swing.JDialog;

public class EntityRegistrationWindowLauncher {

    private Browser browser;
    private JDialog browserHolder;

    private final java.util.logging.Logger logger;
    private boolean isDebugEnabled;

    // Logs the page URL when debugging and hides the registration dialog once a known
    // success or warning page is reached.
    private void onNavigationFinished(NavigationFinished event) {
        if (isDebugEnabled) {
            logger.info("NavigationFinished url=" + event.navigation().browser().url());
        }
        // Any other page leaves the dialog open so the user can keep going.
        if (!matchesCloneRegistrationSuccess(event) && !matchesRegistrationWarning(event) && !matchesVectorRegistrationSuccess(event)) {
            return;
        }
        // Swing components must be changed on the event thread, so hiding is queued rather than
        // done in the browser callback.
        ThreadUtilities.invokeLater(()-> browserHolder.setVisible(false));
    }

}
