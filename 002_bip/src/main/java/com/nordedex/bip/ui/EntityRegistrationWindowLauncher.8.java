package com.nordedex.bip.ui;

import com.nordedex.bip.aspect.ErrorInterceptor;
import com.nordedex.bip.dto.UploadResponseDto;
import com.nordedex.bip.meta.BioregisterOptionValue;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.service.MetadataService;
import com.nordedex.bip.service.UriConstructorService;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.logging.Level;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import jebl.util.ProgressListener;

public class EntityRegistrationWindowLauncher {
  private final java.util.logging.Logger logger;
  private final StateHolder stateHolder;
  private final MetadataService metadataService;
  private final UriConstructorService uriConstructorService;
  private final NavigationErrorsHandler navigationErrorsHandler;

  private JDialog mainDialog;
  private GButton createButton;
  private JDialog browserHolder;
  private Browser browser;

  private GComboBox<BioregisterOptionValue> typeComponent;
  private GComboBox<BioregisterOptionValue> subTypeComponent;
  private boolean isDebugEnabled;

  /**
   * Exports the current sequence, uploads it, and then opens the entity registration page in a browser dialog.
   */
  private void handleSingleRegistration(final boolean isProjectFieldRequired) {
    logger.info("handleSingleRegistration isDebugEnabled=" + isDebugEnabled);
    Long metadataUploadId = null;
    try {
      DocumentFileExporter fileExporter = PluginUtilities.getDocumentFileExporter("com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatExporter");
      // Only the first document supplies the file name. An empty array throws here, which the
      // IOException handler does not catch, but the finally block still re-enables the controls.
      AnnotatedPluginDocument document = stateHolder.getAnnotatedPluginDocuments()[0];
      // Non-word characters become underscores so the name fits in a temp file prefix, e.g. "seq
      // 1.v2" becomes "seq_1_v2".
      String sequenceName = document.getName().replaceAll("\\W", "_");
      // The random suffix keeps prefixes distinct across repeated registrations of the same
      // sequence.
      String tempFilePrefix = sequenceName + UUID.randomUUID().getLeastSignificantBits();
      File tempFile = File.createTempFile(tempFilePrefix, ".gb");
      // The file stays on disk until the JVM exits, not just until the upload finishes.
      tempFile.deleteOnExit();

      AnnotatedPluginDocument[] annotatedPluginDocuments = stateHolder.getAnnotatedPluginDocuments();
      Options exportOptions = fileExporter.getOptions(annotatedPluginDocuments);
      final Options.Option nameTrimmingOption = exportOptions.getOption("longName");
      // If the exporter has no "longName" option, export still goes ahead and only a warning is
      // logged.
      if(nameTrimmingOption != null) {
        nameTrimmingOption.setEnabled(true);
      } else {
        logger.warning("Could not find appropriate option to allow names longer than 16 symbols to be registered without trimming");
      }
      // All selected documents are exported into this one file, even though only the first named
      // it.
      fileExporter.export(tempFile, stateHolder.getAnnotatedPluginDocuments(), ProgressListener.EMPTY, exportOptions);
      if (isDebugEnabled) {
        logger.info("exported file");
      }
      UploadResponseDto uploadResponseDto = metadataService.upload(tempFile);
      // A null response leaves the upload id null, and the URL is still built from it below.
      if (uploadResponseDto != null) {
        metadataUploadId = uploadResponseDto.getUploadId();
      }
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Could not export the sequence", e);
      JOptionPane.showMessageDialog(mainDialog, e.getMessage(), "Uploading Error", JOptionPane.ERROR_MESSAGE);
    } finally {
      // This runs after success or any exception. The Swing changes go through the event thread
      // because this method may be called from elsewhere.
      ThreadUtilities.invokeNowOrLater(() -> {
        // Re-enable UI
        typeComponent.setEnabled(true);
        subTypeComponent.setEnabled(true);
        createButton.setEnabled(true);
        createButton.revalidate();
        createButton.repaint();
        mainDialog.pack();
        mainDialog.revalidate();
        mainDialog.repaint();
      });
    }
    // This is reached even after a failed export, with a null upload id.
    String entityRegistrationUrl = uriConstructorService.getEntityRegistrationUrl(metadataUploadId);
    if (isDebugEnabled) {
      logger.info("entityRegistrationUrl=" + entityRegistrationUrl);
    }
    // A null URL means no browser dialog is shown.
    if (entityRegistrationUrl != null) {
      String serverUrl = stateHolder.getBioregisterUrl();
      logger.info("=== Creating browserHolder JDialog for entity registration ===");
      // Use JxBrowserUtility for common browser setup
      JxBrowserUtility.BrowserConfig config = new JxBrowserUtility.BrowserConfig(serverUrl, isDebugEnabled, logger);
      JxBrowserUtility.BrowserSetup setup = JxBrowserUtility.createFullBrowserSetup(config, 1200, 600, false);
      Engine engine = setup.engine();
      browser = setup.browser();
      browserHolder = setup.browserHolder();
      Navigation navigation = browser.navigation();
      JxBrowserUtility.loadUrlAndSetupErrorHandling(navigation, entityRegistrationUrl, engine, mainDialog, navigationErrorsHandler, config);
      navigation.on(NavigationFinished.class, event -> {
        ErrorInterceptor.logWithDiagnostics(LogHelper.createLogWithVariables("JxBrowser_entityRegistration.navigation.on(NavigationFinished event={}", event), isDebugEnabled, logger);
      });
      navigation.on(LoadFinished.class, event -> {
        ErrorInterceptor.logWithDiagnostics(LogHelper.createLogWithVariables("JxBrowser_entityRegistration.navigation.on(LoadFinished event={}", event), isDebugEnabled, logger);
        ErrorInterceptor.logWithDiagnostics(LogHelper.createLogWithVariables("JxBrowser_entityRegistration.navigation.on(LoadFinished event={}", event), isDebugEnabled, logger);
      });
      browserHolder.setVisible(true);
    }
  }

}
