/*
 * Exports the selected documents to a temporary GenBank file, uploads it, and opens the
 * registration page for that upload in a modal embedded browser. handleSingleRegistration does the
 * export and upload, then re-enables the type, subtype and create controls on the UI thread. It
 * then builds the registration URL from the upload id and shows the browser dialog, with
 * navigation events wired to handlers. getBioregisterIdFromErrorMessage pulls the link text out of
 * an HTML error message.
 */
package com.nordedex.bip.ui;

import com.nordedex.bip.dto.UploadResponseDto;
import com.nordedex.bip.meta.BioregisterOptionValue;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.service.MetadataService;
import com.nordedex.bip.service.UriConstructorService;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;
import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import jebl.util.ProgressListener;
import org.apache.commons.lang3.StringUtils;

public class EntityRegistrationWindowLauncher {

    private final Logger logger;
    private final StateHolder stateHolder;
    private final MetadataService metadataService;
    private final UriConstructorService uriConstructorService;
    private final NavigationErrorsHandler navigationErrorsHandler;

    private JDialog mainDialog;
    private GComboBox<BioregisterOptionValue> typeComponent;
    private GComboBox<BioregisterOptionValue> subTypeComponent;
    private GButton createButton;

    /**
     * Both fields are replaced with new instances on each registration whose URL is not null.
     */
    private JDialog browserHolder;
    private Browser browser;

    /**
     * The flag is only passed on to the LoadFinished handler.
     */
    private void handleSingleRegistration(boolean isProjectFieldRequired) {
        // Stays null if export or upload throws IOException or the upload returns null, and the
        // URL service is still called with null in those cases.
        Long uploadId = null;
        try {
            // Export the selected documents as GenBank to a temp file and upload it
            DocumentFileExporter fileExporter = PluginUtilities.getDocumentFileExporter("com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatExporter");
            // Needs at least one selected document. Only the first name sets the file prefix, but
            // every document is exported.
            AnnotatedPluginDocument document = stateHolder.getAnnotatedPluginDocuments()[0];
            String sequenceName = StringUtils.replaceChars(document.getName(), " ", "_");
            // A random long is appended, so "My seq" gives a prefix like "My_seq" followed by
            // digits, possibly with a minus sign.
            File file = File.createTempFile(sequenceName + UUID.randomUUID().getLeastSignificantBits(), ".gb");
            file.deleteOnExit();
            fileExporter.export(file, stateHolder.getAnnotatedPluginDocuments(), ProgressListener.EMPTY, null);
            UploadResponseDto uploadResponseDto = metadataService.upload(file);
            if (uploadResponseDto != null) {
                uploadId = uploadResponseDto.getUploadId();
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not export the sequence", ex);
            JOptionPane.showMessageDialog(mainDialog, ex.getMessage(), "Uploading Error", JOptionPane.ERROR_MESSAGE);
        } finally {
            // Because this is in the finally block, the controls come back even after an
            // IOException, and the update runs on the Swing event thread.
            ThreadUtilities.invokeNowOrLater(() -> {
                typeComponent.setEnabled(true);
                subTypeComponent.setEnabled(true);
                createButton.setEnabled(true);
                createButton.revalidate();
                createButton.repaint();
                mainDialog.revalidate();
                mainDialog.repaint();
            });
        }
        String entityRegistrationUrl = uriConstructorService.getEntityRegistrationUrl(uploadId);
        if (entityRegistrationUrl != null) {
            Engine engine = Engine.newInstance(RenderingMode.HARDWARE_ACCELERATED);
            browser = engine.newBrowser();
            BrowserView view = BrowserView.newInstance(browser);
            // The dialog is modal, so the setVisible call below blocks until it is closed. That is
            // why every listener is attached before that call.
            browserHolder = new JDialog(GuiUtilities.getMainFrame(), true);
            browserHolder.add(view, BorderLayout.CENTER);
            browserHolder.setSize(1200, 600);
            browserHolder.setLocationRelativeTo(JOptionPane.getRootFrame());
            Navigation navigation = browser.navigation();
            navigation.loadUrl(entityRegistrationUrl);
            navigationErrorsHandler.handleNavigationErrors(navigation, engine, mainDialog);
            navigation.on(NavigationFinished.class, event -> onRegistrationNavigationFinished(event));
            navigation.on(LoadFinished.class,
                    event -> onRegistrationPageLoaded(isProjectFieldRequired, event));
            browserHolder.setVisible(true);
        }
    }

    private String getBioregisterIdFromErrorMessage(String errorMessage) {
        // For "<a href='x'>BR-12</a><br>" this keeps "<a href='x'>BR-12", and the next line
        // returns "BR-12". If either marker is absent, substring throws
        // StringIndexOutOfBoundsException.
        String bioregisterIdHyperlink = errorMessage.substring(errorMessage.indexOf("<a "), errorMessage.indexOf("</a><br>"));
        return bioregisterIdHyperlink.substring(bioregisterIdHyperlink.indexOf(">") + 1);
    }
}
