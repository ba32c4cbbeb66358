/*
 * Registers each document held by the state holder through the bulk upload service, one at a time,
 * after checking the project metadata and the sub type's required fields. Validation problems are
 * shown and end the run before any upload happens or any control is locked. During the run the
 * main dialog is hidden, and a progress window with a cancel button takes its place. The outcome
 * for each document goes into success, duplicate, error or canceled text, plus a comma-separated
 * ID list. At the end both windows are disposed and the totals go to the XLS template launcher's
 * message window, unless an exception brings the failure count up to the number of documents, in
 * which case the main dialog is restored instead.
 */
package com.nordedex.bip.ui;

import com.nordedex.bip.aspect.ErrorInterceptor;
import com.nordedex.bip.dto.BulkUploadDto;
import com.nordedex.bip.dto.BulkUploadResponseDto;
import com.nordedex.bip.dto.BulkUploadResponseErrorDto;
import com.nordedex.bip.exception.UncaughtBipRuntimeException;
import com.nordedex.bip.meta.BioregisterOptionValue;
import com.nordedex.bip.meta.ProjectData;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.meta.Type;
import com.nordedex.bip.meta.TypeHolder;
import com.nordedex.bip.model.SubType;
import com.nordedex.bip.service.BulkUploadService;
import com.nordedex.bip.service.GeneiousNoteService;
import com.nordedex.bip.service.TypeFilteringService;
import com.nordedex.bip.validator.CustomSubTypeRequiredFieldValidator;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.plaf.basic.BasicProgressBarUI;

public class EntityRegistrationWindowLauncher {
    private final Logger logger;
    /**
     * Supplies the documents to register and the selected type and sub type.
     */
    private final StateHolder stateHolder;

    private final BulkUploadService bulkUploadService;
    private final GeneiousNoteService geneiousNoteService;
    private final XLSTemplateOperationWindowLauncher xlsTemplateOperationWindowLauncher;
    private final CustomSubTypeRequiredFieldValidator customSubTypeRequiredFieldValidator;
    private final TypeFilteringService typeFilteringService;

    /**
     * Hidden while the upload runs, then disposed at the end, or shown again when every document
     * has failed.
     */
    private JDialog mainDialog;
    /**
     * Kept as a field so the finally block can dispose it however the method exits.
     */
    private JDialog progressBarWindow;
    private GButton createButton;
    private GButton cancelUploadButton;
    private JRadioButton fromMetaDataRadioButton;
    private JRadioButton projectRadioButton;
    /**
     * Overwritten with the ID of each document that gets one back, and then used for that
     * document's history records and messages.
     */
    private String bioregisterId;

    /**
     * Sent as the original filename in every upload request of a run; handleBulkRegistration only
     * reads it.
     */
    private String sequenceFileName;
    private GComboBox<BioregisterOptionValue> typeComponent;
    private GComboBox<BioregisterOptionValue> subTypeComponent;
    /**
     * Cleared at the start of each run and read after each document.
     */
    private boolean isUploadInterrupted;

    /**
     * The flag controls four things: whether project metadata is validated, whether the radio
     * buttons are locked, how the project ID is chosen and whether the selected project data is
     * saved onto each document.
     */
    private void handleBulkRegistration(boolean isProjectFieldRequired) {
        try {
            // The required fields are fetched once and checked against all documents before
            // anything is uploaded.
            List<SubType.FieldData> requiredFields = typeFilteringService.getSubTypeFields(true);
            List<String> validationMessages = new ArrayList<>();

            // Project problems and required-field problems are gathered into one list, so the user
            // sees all of them in a single message.
            validationMessages.addAll(validateProjectMetadata(isProjectFieldRequired));

            validationMessages.addAll(customSubTypeRequiredFieldValidator
                    .validateRequiredFields(stateHolder.getAnnotatedPluginDocuments(), requiredFields));

            // Returning here leaves every control enabled and the main dialog visible.
            if (!validationMessages.isEmpty()) {
                ThreadUtilities.invokeNowOrLater(() -> showValidationMessage(validationMessages));
                return;
            }

            // The type and sub type selections are locked so they cannot change while documents
            // are being registered with them.
            ThreadUtilities.invokeNowOrLater(() -> {
                typeComponent.setEnabled(false);
                subTypeComponent.setEnabled(false);

                if(isProjectFieldRequired) {
                    fromMetaDataRadioButton.setEnabled(false);
                    projectRadioButton.setEnabled(false);
                }

                mainDialog.revalidate();
                mainDialog.repaint();
            });

            StringBuilder bulkUploadedBioregisterIds = new StringBuilder();
            // Counts every document that was not registered: error responses, duplicates,
            // exceptions and cancels. The summary subtracts it from the total.
            int unsuccessfulEntityUpload = 0;
            AnnotatedPluginDocument[] annotatedPluginDocuments = stateHolder.getAnnotatedPluginDocuments();
            final int entitiesSize = annotatedPluginDocuments.length;
            String successfulEntityRegistrationMessage = "";
            String duplicateEntityRegistrationMessage = "";
            String errorEntityRegistrationMessage = "";
            String interruptedRegistrationMessage = "";
            // Declared outside the per-document try, so the catch block can name the document that
            // failed.
            String documentName = "";
            mainDialog.setVisible(false);

            progressBarWindow = new JDialog();
            progressBarWindow.setTitle("Registration progress");
            progressBarWindow.setResizable(false);
            progressBarWindow.setLocationRelativeTo(JOptionPane.getRootFrame());
            progressBarWindow.setLayout(new GridBagLayout());
            progressBarWindow.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    cancelUpload();
                }
            });
            GridBagConstraints c = new GridBagConstraints();
            // The maximum is the document count, and the value is set to docIndex+1 when each
            // document starts. With 3 documents, the bar shows 1 of 3 while the first one uploads.
            JProgressBar progressBar = new JProgressBar(0, entitiesSize);
            progressBar.setPreferredSize(new Dimension(200, 40));
            progressBar.setStringPainted(true);
            progressBar.setBackground(Color.LIGHT_GRAY);
            progressBar.setForeground(Color.DARK_GRAY);
            // Both selection colors are white, so the painted percentage text stays white over the
            // dark gray filled part and over the light gray empty part.
            progressBar.setUI(new BasicProgressBarUI() {
                @Override
                protected Color getSelectionBackground() {
                    return Color.white;
                }

                @Override
                protected Color getSelectionForeground() {
                    return Color.white;
                }
            });
            // The helper fills the shared constraints object before each add, so each helper call
            // must come directly before its component is added.
            UiMarkupHelper.newBoxProgressBar(c);
            progressBarWindow.add(progressBar, c);
            UiMarkupHelper.newBoxCancelUpload(c);
            cancelUploadButton = new GButton("Cancel");
            cancelUploadButton.addActionListener(event -> cancelUpload());
            progressBarWindow.add(cancelUploadButton, c);
            // Resets the cancel flag for this run. It is checked after each document, whatever its
            // outcome.
            isUploadInterrupted = false;

            progressBarWindow.setVisible(true);
            // The window is packed once it is visible, and then centered on the main frame now
            // that its size is known.
            progressBarWindow.pack();
            progressBarWindow.setLocationRelativeTo(GuiUtilities.getMainFrame());

            for (int docIndex = 0; docIndex < entitiesSize; docIndex++) {
                try {
                    progressBar.setValue(docIndex+1);
                    // The documents array is read again from the state holder at each index, not
                    // taken from the copy made before the loop.
                    AnnotatedPluginDocument document = stateHolder.getAnnotatedPluginDocuments()[docIndex];
                    documentName = document.getName();

                    // A failure here throws to the catch block and skips the registration call for
                    // this document.
                    Long uploadId = uploadFileToBioregister(docIndex);

                    BulkUploadDto bulkUploadDto = BulkUploadDto.builder()
                            .uploadId(uploadId)
                            .originalFilename(sequenceFileName)
                            .project(getProjectId(docIndex, isProjectFieldRequired))
                            .build();
                    TypeHolder selectedType = stateHolder.getSelectedType();
                    Type type = selectedType.getType();
                    SubType selectedSubType = stateHolder.getSelectedSubType();
                    AnnotatedPluginDocument.DocumentNotes documentNotes = document.getDocumentNotes(true);
                    List<DocumentNote> allNotes = documentNotes.getAllNotes();
                    BulkUploadResponseDto uploadedEntity = bulkUploadService.upload(bulkUploadDto, type, selectedSubType,allNotes);

                    if (uploadedEntity instanceof BulkUploadResponseErrorDto) {
                        unsuccessfulEntityUpload++;
                        BulkUploadResponseErrorDto errorResponseEntity = (BulkUploadResponseErrorDto) uploadedEntity;
                        // The error response holds nested lists, which are flattened and joined:
                        // [["a","b"],["c"]] becomes "a, b, c".
                        String errorMessage = errorResponseEntity.sequence.stream()
                                .flatMap(Collection::stream)
                                .collect(Collectors.joining(", "));
                        errorEntityRegistrationMessage += String.format("%s: registration failed (\"%s\")\n", documentName, errorMessage);

                    } else {
                        // Duplicates also reach this branch, so they get their ID listed and their
                        // history, metadata and project data written before they are classified.
                        bioregisterId = uploadedEntity.getBioregId();
                        // every entity after the first listed one is preceded by a comma
                        if (bulkUploadedBioregisterIds.length() > 0) {
                            bulkUploadedBioregisterIds.append(", ");
                        }
                        bulkUploadedBioregisterIds.append(uploadedEntity.getBioregId());

                        addDocumentHistoryRecords(docIndex, bioregisterId);
                        setBioregisterMetadata(docIndex);
                        if (isProjectFieldRequired) {
                            if (projectRadioButton.isSelected()) {
                                ProjectData selectedProjectData = getSelectedProjectData();
                                geneiousNoteService.saveOrUpdateProjectData(document, selectedProjectData);
                            }
                        }

                        boolean created = uploadedEntity.isCreated();
                        String[] errors = uploadedEntity.getErrors();
                        // Only a response that is not created and has no errors counts as a
                        // duplicate. A created response, or one carrying any errors, goes into the
                        // registered text.
                        if (!created && (errors == null || errors.length == 0)) {
                            duplicateEntityRegistrationMessage += String.format("%s: registration failed (duplicate of entity with Bioregister ID = %s)\n",
                                    document.getName(), bioregisterId);
                            unsuccessfulEntityUpload++;
                        } else {
                            successfulEntityRegistrationMessage += String.format("%s: registered (Bioregister Id = %s)\n",
                                    document.getName(), bioregisterId);
                        }
                    }

                } catch (IOException | UncaughtBipRuntimeException e) {
                    // The document counts as failed, and its exception message is added to the
                    // error text.
                    unsuccessfulEntityUpload++;
                    errorEntityRegistrationMessage += String.format("%s: registration failed (\"%s\")\n", documentName,
                            e.getMessage());
                    // The count includes error responses and duplicates. For example, with 3
                    // documents where the first two return error responses and the third throws,
                    // the count reaches 3. Then only this exception's message is shown, and the
                    // summary window is never opened.
                    if (unsuccessfulEntityUpload == stateHolder.getAnnotatedPluginDocuments().length) {
                        JOptionPane.showMessageDialog(mainDialog, e.getMessage(), "Uploading Error", JOptionPane.ERROR_MESSAGE);
                        // Every control is unlocked, including the radio buttons and the create
                        // button, whatever the project flag is.
                        ThreadUtilities.invokeNowOrLater(() -> {
                            typeComponent.setEnabled(true);
                            subTypeComponent.setEnabled(true);
                            fromMetaDataRadioButton.setEnabled(true);
                            projectRadioButton.setEnabled(true);
                            createButton.setEnabled(true);
                            createButton.revalidate();
                            createButton.repaint();
                            mainDialog.revalidate();
                            mainDialog.repaint();
                            // The window was hidden for the upload; it comes back for another try.
                            mainDialog.setVisible(true);
                        });
                        // Returning here still runs the finally block, which closes the progress
                        // window.
                        return;
                    }
                }
                // This is checked after every document, including failed ones. The document that
                // was in progress when cancel was requested is finished and counted by its real
                // outcome.
                if (isUploadInterrupted) {
                    logger.info("Bulk upload interrupted after document index=" + docIndex);
                    // With 5 documents and the flag seen after index 1, indexes 2 to 4 are marked
                    // canceled, which adds 3 to the failure count. After the last document this
                    // loop adds nothing.
                    for (int interruptedIndex = docIndex + 1; entitiesSize - 1 >= interruptedIndex; interruptedIndex++) {
                        unsuccessfulEntityUpload++;
                        AnnotatedPluginDocument interruptedDocument = stateHolder.getAnnotatedPluginDocuments()[interruptedIndex];
                        interruptedRegistrationMessage += String.format("%s: registration canceled\n", interruptedDocument.getName());
                    }
                    break;
                }
            }

            mainDialog.dispose();
            progressBarWindow.dispose();

            // For example, 5 documents with 1 duplicate, 1 error and 2 cancels give "1 out of 5".
            String shortSuccessMessage = String.format(" %s out of %s entities have been successfully registered. ",
                    entitiesSize - unsuccessfulEntityUpload, entitiesSize);

            // The messages are grouped by outcome, not listed in document order.
            String fullMessage = successfulEntityRegistrationMessage
                    + duplicateEntityRegistrationMessage
                    + errorEntityRegistrationMessage
                    + interruptedRegistrationMessage;

            // The ID list also holds the existing IDs returned for duplicates.
            xlsTemplateOperationWindowLauncher
                    .launchSuccessfulMessageWindow(shortSuccessMessage, fullMessage,
                            bulkUploadedBioregisterIds.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Bulk upload error", e);
        } finally {
            // The field is null only if this instance has never built a progress window.
            if (progressBarWindow != null) {
                progressBarWindow.dispose();
            }
        }
    }
}
