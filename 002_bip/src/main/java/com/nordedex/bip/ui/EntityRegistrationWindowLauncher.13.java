package com.nordedex.bip.ui;

import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.meta.Type;
import com.nordedex.bip.service.GeneiousNoteService;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import java.util.logging.Level;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import lombok.extern.slf4j.Slf4j;
import org.virion.jam.framework.AbstractFrame;

@Slf4j
public class EntityRegistrationWindowLauncher {

    private final java.util.logging.Logger logger;

    private final StateHolder stateHolder;
    private final GeneiousNoteService geneiousNoteService;
    private JDialog mainDialog;
    private JDialog browserHolder;
    private Browser browser;
    private String bioregisterId;
    private String bioregisterMessage;
    private String sequenceAlreadyExistsMessage;
    private boolean isDebugEnabled;

    /**
     * Handles a finished page load of the registration browser, closes the dialogs once a result
     * page was recognised and shows the outcome on the event thread.
     */
    private void handleRegistrationResponse(boolean isProjectFieldRequired, final LoadFinished event) {
        try {
            if (isDebugEnabled) {
                String url = event.navigation().browser().url();
                logger.info("LoadFinished url=" + url);
                browser.mainFrame().ifPresent(frame -> {
                    String html = frame.html();
                    log.info("Page content: {}", html);
                });
            }
            String url = event.navigation().browser().url();

            boolean isHandledSuccess = handleSuccessPage(this.browser, event, isProjectFieldRequired);
            boolean isHandledFailure = handleWarnInformationalPage(this.browser, event);

            // Both handlers have already run on the load callback's thread; their results are
            // captured here, and all Swing work is moved to the event thread.
            ThreadUtilities.invokeLater(() -> {
                // Pages that neither handler recognises leave both dialogs open so the user can
                // keep working in the browser.
                if (isHandledSuccess || isHandledFailure) {
                    browserHolder.setVisible(false);
                    mainDialog.dispose();
                }

                // A duplicate-sequence result takes precedence over both the success and the
                // failure branch. It is cleared first so a later page load does not show the
                // warning again.
                if (sequenceAlreadyExistsMessage != null) {
                    sequenceAlreadyExistsMessage = null;
                    AbstractFrame frame = GuiUtilities.getMainFrame();
                    String message = "Sequence has already been registered with Bioregister ID =  " + bioregisterId
                            + ". If you want to make changes to a registered sequence, please do that directly in Bioregister.";
                    JOptionPane.showMessageDialog(frame, message, "Duplicate entity ", JOptionPane.WARNING_MESSAGE);
                } else {
                    if (isHandledSuccess) {
                        try {
                            // A failed history update is only logged, so the metadata is still
                            // written and the success dialog is still shown.
                            addDocumentHistoryRecords(0, bioregisterId);
                        } catch (Exception e) {
                            logger.severe("Could not change document history for document with ID=" + bioregisterId);
                        }

                        setBioregisterMetadata(0);

                        // Project data is saved only for sequences when the project field is
                        // required, and only for the first annotated document.
                        if(isProjectFieldRequired && Type.SEQUENCE.equals(this.stateHolder.getSelectedType().getType())) {
                            geneiousNoteService.saveOrUpdateProjectData(this.stateHolder.getAnnotatedPluginDocuments()[0], getProjectDataByName());
                        }

                        AbstractFrame frame = GuiUtilities.getMainFrame();
                        String message = "The entity has been registered in Dotmatics Bioregister with ID = " + bioregisterId;

                        JOptionPane.showMessageDialog(frame, message, "Entity registered", JOptionPane.INFORMATION_MESSAGE);
                    }

                    if (isHandledFailure) {
                        // Here bioregisterMessage must be non-null whenever the failure handler
                        // matched.
                        if (bioregisterMessage.contains("sequence already registered")) {
                            AbstractFrame frame = GuiUtilities.getMainFrame();
                            String message = "Vector has already been registered with Bioregister ID =  " +
                                    getBioregisterIdFromErrorMessage(bioregisterMessage) +
                                    ". If you want to make changes to a registered vector, please do that directly in Bioregister.";

                            JOptionPane.showMessageDialog(frame, message, "Entity registration details", JOptionPane.WARNING_MESSAGE);
                        } else {
                            AbstractFrame frame = GuiUtilities.getMainFrame();
                            String message = "<html>Message from Bioregister:<br> " + bioregisterMessage;
                            JOptionPane.showMessageDialog(frame, message, "Entity registration details", JOptionPane.WARNING_MESSAGE);
                        }
                    }
                }
            });
        } catch (IllegalStateException e) {
            logger.log(Level.WARNING, "Browser connection closed while processing registration response", e);
            ThreadUtilities.invokeLater(() -> {
                browserHolder.setVisible(false);
                mainDialog.dispose();
            });
        }
    }
}
