/*
 * Builds modal Swing dialogs for downloading an XLS metadata template for registered entities and
 * uploading the filled file. Both entry points first settle a comma-separated ID list, a Type and
 * a subtype name. addTemplateParts then adds the same components to the dialog, and their buttons
 * call downloadTemplate and uploadTemplate, which go to the bulk template service. findSubTypeDto
 * turns the subtype name into the server's subtype through the metadata service. The file chosen
 * for upload lives in the selectedFile field: the select button writes it and the upload button
 * reads it. Dialog building runs inside ThreadUtilities.invokeNowOrLater, and each dialog blocks
 * until it is closed.
 */
package com.nordedex.bip.ui;

import com.nordedex.bip.config.NoteConstants;
import com.nordedex.bip.dto.SubTypeDto;
import com.nordedex.bip.exception.AuthenticationBipException;
import com.nordedex.bip.exception.BipRuntimeException;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.meta.Type;
import com.nordedex.bip.meta.XlsTemplateResponse;
import com.nordedex.bip.model.SubType;
import com.nordedex.bip.service.BulkXLSTemplateService;
import com.nordedex.bip.service.MetadataService;
import com.nordedex.bip.utils.CollisionFileChooser;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.google.inject.Inject;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileNameExtensionFilter;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Windows around the XLS metadata template: the update-metadata window for the selected
 * documents and the summary window after a bulk registration. Both offer the same two parts:
 * download the template for the entities' Bioregister IDs, and upload the filled file.
 */
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class XLSTemplateOperationWindowLauncher {

    private final Logger logger = Logger.getLogger(getClass().getName());
    /**
     * Supplies the selected documents for the update window and the selected type and subtype for
     * the summary window.
     */
    private final StateHolder stateHolder;
    private final BulkXLSTemplateService bulkXLSTemplateService;
    private final MetadataService metadataService;

    /**
     * The window is modal, so one file choice at a time; reset each time the parts are built.
     */
    private File selectedFile;

    /**
     * Opens the window for the documents in the state holder. Each must carry the Bioregister
     * note, and all must share one type and subtype, since a template holds one of each.
     */
    public void launchUpdateMetadataWindow() {
        ThreadUtilities.invokeNowOrLater(() -> {
            // Linked sets drop duplicates and keep first-seen order. Documents with IDs B2, A1 and
            // B2 give the list "B2,A1", one type name and one subtype name.
            Set<String> ids = new LinkedHashSet<>();
            Set<String> typeNames = new LinkedHashSet<>();
            Set<String> subtypeNames = new LinkedHashSet<>();
            List<String> unregistered = new ArrayList<>();
            for (AnnotatedPluginDocument document : stateHolder.getAnnotatedPluginDocuments()) {
                // The note is null for a document that never received the Bioregister note; such a
                // document counts as unregistered below.
                DocumentNote note = document.getDocumentNotes(false).getNote(NoteConstants.BIOREGISTER_METADATA_CODE);
                Object id = note == null ? null : note.getFieldValue(NoteConstants.BIOREGISTER_ID_METADATA_CODE);
                // A missing or blank ID marks the document as unregistered, and the type and
                // subtype of such a document are not collected.
                if (id == null || StringUtils.isBlank(id.toString())) {
                    unregistered.add(document.getName());
                    continue;
                }
                // Trimmed, so " A1" and "A1" count as one entity.
                ids.add(id.toString().trim());
                // String.valueOf turns a missing type or subtype into the text "null". A "null"
                // type matches no Type, so the check below rejects it. A "null" subtype counts as
                // one name and later finds no server subtype.
                typeNames.add(String.valueOf(note.getFieldValue(NoteConstants.BIOREGISTER_ENTITY_TYPE_METADATA_CODE)));
                subtypeNames.add(String.valueOf(note.getFieldValue(NoteConstants.BIOREGISTER_ENTITY_SUBTYPE_METADATA_CODE)));
            }

            // A single unregistered document stops the whole window before the type checks run.
            if (!unregistered.isEmpty()) {
                showWarning("These documents are not registered in Bioregister:\n" + String.join("\n", unregistered));
                return;
            }
            // The type name is matched to a Type ignoring case. Several names, an unknown name or
            // no documents at all leave type null and lead to the warning.
            Type type = typeNames.size() == 1 ? findTypeByName(typeNames.iterator().next()) : null;
            if (type == null || subtypeNames.size() != 1) {
                showWarning("Please select documents of one Bioregister type and subtype.");
                return;
            }

            JDialog dialog = newDialog("Update metadata in Bioregister");
            GridBagConstraints constraints = new GridBagConstraints();
            // Row 0: the window has no message above, so the template parts start at the top.
            constraints.gridy = 0;
            addTemplateParts(dialog, constraints, String.join(",", ids), type, subtypeNames.iterator().next());
            // Returns only when the modal dialog is closed.
            showWithCloseButton(dialog, constraints);
        });
    }

    /**
     * Shows the outcome of a bulk registration: the short message, "Show details" for the full
     * one and, behind "Show more options", the template parts for the registered IDs (given
     * comma-separated). The type and subtype are the ones selected for the registration.
     */
    public void launchSuccessfulMessageWindow(String shortMessage, String fullMessage, String bioregisterIds) {
        // Read before the dialog is queued, so the selection at call time is used. A selected type
        // must be present, since getType is called on it directly.
        Type type = stateHolder.getSelectedType().getType();
        // With no selected subtype the name is null, which findSubTypeDto answers with null.
        String subtypeName = Optional.ofNullable(stateHolder.getSelectedSubType()).map(SubType::getName).orElse(null);
        // Normalises the list: "A1, ,B2 " becomes "A1,B2", and null becomes "", which the check
        // below treats as nothing registered.
        String ids = Arrays.stream(StringUtils.defaultString(bioregisterIds).split(","))
                .map(String::trim)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.joining(","));

        ThreadUtilities.invokeNowOrLater(() -> {
            JDialog dialog = newDialog("Registration summary");
            GridBagConstraints constraints = new GridBagConstraints();

            // Each UiMarkupHelper call sets up the shared constraints for the component added
            // right after it, so every helper call must directly precede its add.
            UiMarkupHelper.newSuccessMessageXLSTemplate(constraints);
            dialog.add(new JLabel(shortMessage), constraints);
            UiMarkupHelper.newShowDetailsXLSTemplate(constraints);
            dialog.add(newShowDetailsLabel(dialog, fullMessage), constraints);

            // Nothing was registered: no IDs for a template.
            if (!ids.isEmpty()) {
                // The options row goes below the message row.
                constraints.gridy = 1;
                UiMarkupHelper.newShowMoreButton(constraints);
                JButton showMoreButton = new JButton("Show more options");
                dialog.add(showMoreButton, constraints);
                // Shares the cell: the two buttons swap when the parts are shown or hidden.
                UiMarkupHelper.newFewerOptionsButton(constraints);
                JButton fewerOptionsButton = new JButton("Fewer options");
                dialog.add(fewerOptionsButton, constraints);

                // The fewer-options button joins the returned parts, so it hides and shows with
                // them while show-more does the opposite.
                List<Component> parts = addTemplateParts(dialog, constraints, ids, type, subtypeName);
                parts.add(fewerOptionsButton);
                // The window opens collapsed, with only "Show more options" visible.
                parts.forEach(part -> part.setVisible(false));
                showMoreButton.addActionListener(event -> {
                    showMoreButton.setVisible(false);
                    parts.forEach(part -> part.setVisible(true));
                    // The dialog is not resizable, so pack is what fits it to the newly shown or
                    // hidden components.
                    dialog.pack();
                });
                fewerOptionsButton.addActionListener(event -> {
                    parts.forEach(part -> part.setVisible(false));
                    showMoreButton.setVisible(true);
                    dialog.pack();
                });
            }
            // The close button is added last, after the optional parts, and this call blocks until
            // the dialog closes.
            showWithCloseButton(dialog, constraints);
        });
    }

    /**
     * Adds the download part and the upload part below the current row and returns what it
     * added.
     */
    private List<Component> addTemplateParts(JDialog dialog, GridBagConstraints constraints, String ids, Type type, String subtypeName) {
        List<Component> parts = new ArrayList<>();
        // Cleared so that a file picked in an earlier window cannot be uploaded from this one. The
        // export button stays disabled until a new file is picked.
        selectedFile = null;
        // Both callers pass a non-empty list, so "A1,B2" gives 2 and a single ID gives 1.
        int count = ids.split(",").length;

        UiMarkupHelper.newDownloadPanel(constraints);
        parts.add(add(dialog, newHeading("1. Download the XLS template"), constraints));
        UiMarkupHelper.newDownloadLabel(constraints);
        // Commas gain a space, and the result is cut to 60 characters with an ellipsis, so a long
        // ID list stays on one line.
        parts.add(add(dialog, new JLabel(String.format("The template lists the %d %s entities (%s); fill in the values to change.",
                count, type.getName(), StringUtils.abbreviate(ids.replace(",", ", "), 60))), constraints));
        UiMarkupHelper.newDownloadButton(constraints);
        JButton downloadButton = new JButton("Download template");
        // Each click fetches a fresh template from the server for the same IDs, type and subtype.
        downloadButton.addActionListener(event -> downloadTemplate(dialog, ids, type, subtypeName));
        parts.add(add(dialog, downloadButton, constraints));

        UiMarkupHelper.newExportPanel(constraints);
        parts.add(add(dialog, newHeading("2. Upload the filled template"), constraints));
        UiMarkupHelper.newUploadLabel(constraints);
        parts.add(add(dialog, new JLabel("Select the filled file and send it to update the metadata in Bioregister."), constraints));
        UiMarkupHelper.newSelectFileButton(constraints);
        JButton selectFileButton = new JButton("Select file");
        parts.add(add(dialog, selectFileButton, constraints));
        UiMarkupHelper.newSelectFileLabel(constraints);
        JLabel selectedFileLabel = new JLabel("No file selected");
        parts.add(add(dialog, selectedFileLabel, constraints));

        UiMarkupHelper.newExportButton(constraints);
        JButton exportButton = new JButton("Update metadata");
        // Enabled only by a successful file choice, so uploadTemplate is reached with selectedFile
        // set.
        exportButton.setEnabled(false);
        parts.add(add(dialog, exportButton, constraints));
        UiMarkupHelper.newExportLabel(constraints);
        JLabel exportStatusLabel = new JLabel(" ");
        parts.add(add(dialog, exportStatusLabel, constraints));

        // Cancelling the chooser leaves the earlier choice, its label and the button state
        // unchanged.
        selectFileButton.addActionListener(event -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileFilter(new FileNameExtensionFilter("Excel workbook (*.xlsx, *.xls)", "xlsx", "xls"));
            if (chooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION) {
                selectedFile = chooser.getSelectedFile();
                selectedFileLabel.setText(selectedFile.getName());
                // A new file clears the status of any earlier upload.
                exportStatusLabel.setText(" ");
                exportButton.setEnabled(true);
                dialog.pack();
            }
        });
        // The upload reads selectedFile at click time, so it sends the last file picked.
        exportButton.addActionListener(event -> uploadTemplate(dialog, type, exportStatusLabel));
        return parts;
    }

    private void downloadTemplate(JDialog dialog, String ids, Type type, String subtypeName) {
        try {
            // Runs inside the button's action listener, so the window waits until the server
            // answers. A null subtype DTO asks for the type's own template.
            XlsTemplateResponse template = bulkXLSTemplateService.downloadXLSTemplate(ids, type, findSubTypeDto(type, subtypeName));
            // Read in full first, so the connection is released before the user picks a place.
            byte[] content;
            try (InputStream inputStream = template.getInputStream()) {
                content = inputStream.readAllBytes();
            }
            CollisionFileChooser chooser = new CollisionFileChooser();
            // Only the name: a path in the server's file name is not followed.
            chooser.setSelectedFile(new File(new File(template.getFileName()).getName()));
            // On cancel nothing is written and the downloaded content is discarded.
            if (chooser.showSaveDialog(dialog) == JFileChooser.APPROVE_OPTION) {
                // Creates the file or overwrites an existing one at the chosen path.
                Files.write(chooser.getSelectedFile().toPath(), content);
                logger.info("XLS template saved to " + chooser.getSelectedFile());
            }
        } catch (IOException | BipRuntimeException e) {
            showFailure(dialog, "Template download failed", e);
        }
    }

    private void uploadTemplate(JDialog dialog, Type type, JLabel exportStatusLabel) {
        try {
            // Sends the current selectedFile with the type. IDs and subtype are not passed here.
            bulkXLSTemplateService.uploadXLSTemplate(selectedFile, type);
            exportStatusLabel.setText("Metadata updated");
            JOptionPane.showMessageDialog(dialog, "The metadata was successfully updated in Bioregister.",
                    "Success", JOptionPane.INFORMATION_MESSAGE);
        } catch (BipRuntimeException e) {
            exportStatusLabel.setText("Update failed");
            showFailure(dialog, "Metadata update failed", e);
        }
        // Re-packs so the dialog fits the changed status text.
        dialog.pack();
    }

    /**
     * The custom subtype of this name and type, as the server lists it; null for a built-in
     * sequence type or no subtype, which take the type's own template.
     */
    private SubTypeDto findSubTypeDto(Type type, String subtypeName) {
        if (subtypeName == null) {
            return null;
        }
        // The owning class is matched ignoring case, but the subtype name must match exactly; the
        // first hit wins. Each call makes a fresh subtypes request.
        return metadataService.getSubtypes().stream()
                .filter(subType -> type.getBioregisterType().equalsIgnoreCase(subType.getOwningClass()))
                .filter(subType -> subtypeName.equals(subType.getName()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Matches the type text stored in the note against the Type names, ignoring case; unknown text
     * gives null.
     */
    private Type findTypeByName(String typeName) {
        return Arrays.stream(Type.values())
                .filter(type -> type.getName().equalsIgnoreCase(typeName))
                .findFirst()
                .orElse(null);
    }

    private JDialog newDialog(String title) {
        // Modal on the main frame, so setVisible(true) blocks until the dialog is disposed.
        JDialog dialog = new JDialog(GuiUtilities.getMainFrame(), title, true);
        dialog.setResizable(false);
        dialog.setLayout(new GridBagLayout());
        return dialog;
    }

    /**
     * The close button always comes last, and setVisible(true) is the last step because it blocks.
     */
    private void showWithCloseButton(JDialog dialog, GridBagConstraints constraints) {
        UiMarkupHelper.newCloseButton(constraints);
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(event -> dialog.dispose());
        dialog.add(closeButton, constraints);
        dialog.pack();
        dialog.setLocationRelativeTo(GuiUtilities.getMainFrame());
        dialog.setVisible(true);
    }

    /**
     * A label styled as a link; a click opens the full message in its own dialog.
     */
    private JLabel newShowDetailsLabel(JDialog owner, String fullMessage) {
        JLabel showDetailsLabel = new JLabel("<html><u>Show details</u></html>");
        showDetailsLabel.setFont(new Font("Default", Font.PLAIN, 13));
        showDetailsLabel.setForeground(Color.blue);
        showDetailsLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Owned by the summary dialog and modal on it, so the summary waits until the
                // details are closed.
                JDialog detailsDialog = new JDialog(owner, "Registration details", true);
                detailsDialog.setResizable(false);
                detailsDialog.setLayout(new GridBagLayout());
                GridBagConstraints constraints = new GridBagConstraints();

                // 8 rows by 50 columns, wrapped at word boundaries and read-only, so long messages
                // scroll vertically and never horizontally.
                JTextArea textArea = new JTextArea(fullMessage, 8, 50);
                textArea.setLineWrap(true);
                textArea.setWrapStyleWord(true);
                textArea.setEditable(false);
                UiMarkupHelper.newTextAreaMessage(constraints);
                detailsDialog.add(new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), constraints);
                UiMarkupHelper.newCloseButton(constraints);
                JButton closeButton = new JButton("Close");
                closeButton.addActionListener(closeEvent -> detailsDialog.dispose());
                detailsDialog.add(closeButton, constraints);
                detailsDialog.pack();
                detailsDialog.setLocationRelativeTo(owner);
                detailsDialog.setVisible(true);
            }
        });
        return showDetailsLabel;
    }

    private JLabel newHeading(String text) {
        JLabel heading = new JLabel(text);
        heading.setFont(heading.getFont().deriveFont(Font.BOLD));
        return heading;
    }

    /**
     * Returns the component so callers can collect it in the list of parts that are shown and
     * hidden together.
     */
    private Component add(JDialog dialog, Component component, GridBagConstraints constraints) {
        dialog.add(component, constraints);
        return component;
    }

    private void showWarning(String message) {
        JOptionPane.showMessageDialog(GuiUtilities.getMainFrame(), message, "Update metadata", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * A rejected token was already removed by the service; running the operation again leads
     * through the login page.
     */
    private void showFailure(JDialog dialog, String title, Exception e) {
        // Only the message is logged, not the stack trace.
        logger.warning(title + ": " + e.getMessage());
        // For an expired session the user sees a fixed hint instead of the server's error text.
        String message = e instanceof AuthenticationBipException
                ? "The Bioregister session has expired. Please run the operation again to log in."
                : e.getMessage();
        JOptionPane.showMessageDialog(dialog, message, title, JOptionPane.ERROR_MESSAGE);
    }
}
