/*
 * Exports one document from the shared state to a temporary GenBank file, uploads it through the
 * metadata service, and records the registration on that document as a history entry and a
 * metadata note. Each method picks its document by index into the state holder's document array.
 * The upload method also sets sequenceFileName. The note method reads the bioregisterId field
 * rather than taking a parameter, so that field must be set before it runs. The two dialog helpers
 * add rows to mainDialog, which must already exist.
 */
package com.nordedex.bip.ui;

import com.nordedex.bip.dto.UploadResponseDto;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.meta.Type;
import com.nordedex.bip.meta.TypeHolder;
import com.nordedex.bip.model.SubType;
import com.nordedex.bip.service.MetadataService;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import java.awt.GridBagConstraints;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Optional;
import java.util.UUID;
import javax.swing.JDialog;
import javax.swing.JRadioButton;

import jebl.util.ProgressListener;

public class EntityRegistrationWindowLauncher {

    private final StateHolder stateHolder;
    private final MetadataService metadataService;

    private JDialog mainDialog;
    private JRadioButton fromMetaDataRadioButton;
    private String bioregisterId;
    private String sequenceFileName;

    /**
     * Returns the upload id from the service's response, or null when the service returns no
     * response; an export or upload failure propagates instead.
     */
    private Long uploadFileToBioregister(int documentNumber) throws IOException {
        DocumentFileExporter fileExporter = PluginUtilities.getDocumentFileExporter("com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatExporter");
        AnnotatedPluginDocument document = stateHolder.getAnnotatedPluginDocuments()[documentNumber];
        // Also kept in a field as a side effect, with every non-word character replaced, e.g.
        // "my seq/1" becomes "my_seq_1".
        sequenceFileName = document.getName().replaceAll("\\W", "_");
        // The prefix gets a random long from the UUID's low bits, so two documents with the same
        // cleaned name still get distinct prefixes.
        File tempFile = File.createTempFile(sequenceFileName + UUID.randomUUID().getLeastSignificantBits(), ".gb");
        // Deleted once uploaded; after a failed export or upload it goes when the JVM exits.
        tempFile.deleteOnExit();
        // The exporter works on arrays, so the single chosen document is wrapped in a one-element
        // array.
        AnnotatedPluginDocument[] exportArray = new AnnotatedPluginDocument[1];
        exportArray[0] = stateHolder.getAnnotatedPluginDocuments()[documentNumber];
        fileExporter.export(tempFile, exportArray, ProgressListener.EMPTY, null);
        UploadResponseDto uploadResponseDto = metadataService.upload(tempFile);
        Files.deleteIfExists(tempFile.toPath());
        Long uploadId = null;
        if (uploadResponseDto != null) {
            uploadId = uploadResponseDto.getUploadId();
        }
        return uploadId;
    }

    /**
     * The bioregisterId parameter shadows the field of the same name, and the history entry uses
     * the parameter.
     */
    private void addDocumentHistoryRecords(int documentNumber, String bioregisterId) throws IOException {
        AnnotatedPluginDocument document = stateHolder.getAnnotatedPluginDocuments()[documentNumber];
        DocumentHistory history = document.getDocumentHistory();
        DocumentHistoryEntry historyEntry = history.createDocumentHistoryEntry();
        historyEntry.addField("description", "Registered in Dotmatics Bioregister with ID = ", bioregisterId);
        history.addHistoryEntry(historyEntry, true);
        // Without save the new entry stays only on the in-memory history.
        history.save();
    }

    /**
     * Needs a selected type in the state holder, since its getType result is read without a null
     * check.
     */
    private void setBioregisterMetadata(int index) {
        AnnotatedPluginDocument document = stateHolder.getAnnotatedPluginDocuments()[index];
        AnnotatedPluginDocument.DocumentNotes notes = document.getDocumentNotes(true);
        DocumentNote bioregisterMetadataNote = notes.getNote("bioregisterMetadata");
        // An existing note is reused, so registering a document again overwrites its three fields
        // rather than adding a second note.
        if (bioregisterMetadataNote == null) {
            DocumentNoteType metadataNoteType = DocumentNoteUtilities.getNoteType("bioregisterMetadata");
            bioregisterMetadataNote = metadataNoteType.createDocumentNote();
        }
        bioregisterMetadataNote.setFieldValue("bioregisterId", bioregisterId);
        TypeHolder selectedType = stateHolder.getSelectedType();
        Type type = selectedType.getType();
        bioregisterMetadataNote.setFieldValue("bioregisterTypeName", type.getName());
        // With no subtype selected, the fixed text is stored in place of a name.
        bioregisterMetadataNote.setFieldValue("bioregisterSubtypeName", Optional.ofNullable(stateHolder.getSelectedSubType())
                .map(SubType::getName).orElse("No subtype selected"));
        notes.setNote(bioregisterMetadataNote);
        // Notes are persisted only here, after the changed note has been put back into the
        // collection.
        notes.saveNotes();
    }

    private void addLabelToBulkWindow(GridBagConstraints constraints) {
        // The helper moves the constraints to a new label row before the label is added with them.
        UiMarkupHelper.newBoxLineForLabel(constraints);
        mainDialog.add(new GLabel("Project:"), constraints);
    }

    private void addMetadataRadioButtonToBulkWindow(GridBagConstraints constraints) {
        UiMarkupHelper.newBoxInputLine(constraints);
        fromMetaDataRadioButton = new JRadioButton();
        // Choosing this option calls removeProjectsDropdown at once through the listener.
        fromMetaDataRadioButton.addActionListener(e -> removeProjectsDropdown());
        fromMetaDataRadioButton.setText("From Meta-Data");
        mainDialog.add(fromMetaDataRadioButton, constraints);
    }
}
