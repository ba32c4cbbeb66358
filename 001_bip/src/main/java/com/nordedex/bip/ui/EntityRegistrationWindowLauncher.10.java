/*
 * Handles browser events from an entity registration flow by closing the registration windows and
 * telling the user how registration ended. The navigation handler only hides the browser window
 * when a result page is reached. The load handler decides the outcome from two page checks and
 * disposes the main dialog. On success it records history, metadata and project notes, and in
 * every handled case it shows a warning or an information dialog. Both handlers share the dialog,
 * browser and message fields of this class.
 */
package com.nordedex.bip.ui;

import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.meta.Type;
import com.nordedex.bip.service.GeneiousNoteService;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import java.util.logging.Logger;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class EntityRegistrationWindowLauncher {

    private final Logger logger;
    private final StateHolder stateHolder;
    private final GeneiousNoteService geneiousNoteService;
    private JDialog mainDialog;
    private JDialog browserHolder;
    private Browser browser;
    private String bioregisterId;
    private String bioregisterMessage;
    /**
     * A non-null value marks a duplicate sequence; it is cleared on use so the warning appears
     * only once.
     */
    private String sequenceAlreadyExistsMessage;

    // Reacts to a finished page load during single registration and reports the outcome to the user.
    private void onRegistrationPageLoaded(final boolean isProjectFieldRequired, final LoadFinished event) {
        // Both checks run on every load, so each page handler sees the event even when the other
        // one matched.
        boolean isHandledSuccess = handleSuccessPage(browser, event, isProjectFieldRequired);
        boolean isHandledFailure = handleWarnInformationalPage(browser, event);
        if (isHandledSuccess || isHandledFailure) {
            browserHolder.setVisible(false);
            mainDialog.dispose();
        }
        // The duplicate warning takes precedence over the success and failure dialogs, and no
        // history, metadata or project data is written in that case.
        if (sequenceAlreadyExistsMessage != null) {
            sequenceAlreadyExistsMessage = null;
            JOptionPane.showMessageDialog(GuiUtilities.getMainFrame(), "Sequence has already been registered with Bioregister ID =  " + bioregisterId + ". If you want to make changes to a registered sequence, please do that directly in Bioregister.",
                    "Duplicate entity ", JOptionPane.WARNING_MESSAGE);
        } else {
            if (isHandledSuccess) {
                try {
                    // Index 0 means only the first selected document is updated; a failure here is
                    // only logged, so metadata and project data are still saved.
                    addDocumentHistoryRecords(0, bioregisterId);
                } catch (Exception e) {
                    logger.severe("Could not change document history for document with ID=" + bioregisterId);
                }
                setBioregisterMetadata(0);
                if (isProjectFieldRequired && Type.SEQUENCE.equals(stateHolder.getSelectedType().getType())) {
                    geneiousNoteService.saveOrUpdateProjectData(stateHolder.getAnnotatedPluginDocuments()[0], getProjectDataByName());
                }
                final String message = "The entity has been registered in Dotmatics Bioregister with ID = " + bioregisterId;
                JOptionPane.showMessageDialog(GuiUtilities.getMainFrame(), message, "Entity registered", JOptionPane.INFORMATION_MESSAGE);
            }
            // Failure text containing this phrase is treated as a vector duplicate, and its ID is
            // read from the message; any other failure text is shown as HTML.
            if (isHandledFailure && bioregisterMessage.contains("sequence already registered"))
            {
                JOptionPane.showMessageDialog(GuiUtilities.getMainFrame(), "Vector has already been registered with Bioregister ID =  " + getBioregisterIdFromErrorMessage(bioregisterMessage) + ". If you want to make changes to a registered vector, please do that directly in Bioregister.",
                        "Entity registration details", JOptionPane.WARNING_MESSAGE);
            } else if (isHandledFailure) {
                JOptionPane.showMessageDialog(GuiUtilities.getMainFrame(), "<html>Message from Bioregister:<br> " + bioregisterMessage, "Entity registration details", JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    // Hides the browser window once navigation reaches a registration result page.
    private void onRegistrationNavigationFinished(NavigationFinished event) {
        // Only the browser window is hidden here; the main dialog is disposed by the load handler.
        if (matchesCloneRegistrationSuccess(event) || matchesRegistrationWarning(event) || matchesVectorRegistrationSuccess(event)) {
            browserHolder.setVisible(false);
        }
    }

}
