package com.nordedex.bip.ui;

import com.nordedex.bip.dto.UploadResponseDto;
import com.nordedex.bip.exception.CaughtBipRuntimeException;
import com.nordedex.bip.mapper.ProjectDataMapper;
import com.nordedex.bip.meta.BioregisterOptionValue;
import com.nordedex.bip.meta.ProjectData;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.service.MetadataService;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import java.io.File;
import java.io.IOException;
import java.util.UUID;
import javax.swing.JRadioButton;

import jebl.util.ProgressListener;
import org.apache.commons.lang3.StringUtils;

/**
 * Helpers that register one document, chosen by its index in the state holder's document array.
 */
public class EntityRegistrationWindowLauncher {
    private final java.util.logging.Logger logger;
    private final StateHolder stateHolder;
    private final MetadataService metadataService;
    private final ProjectDataMapper projectDataMapper;
    private JRadioButton fromMetaDataRadioButton;
    private String sequenceFileName;
    private GComboBox<BioregisterOptionValue> projectsComponent;

    /**
     * Resolves the project id for the given document, either from its Bioregister metadata note
     * or from the project selected in the combo box. Returns null when no project is required.
     */
    private Long getProjectId(int documentNumber, boolean projectRequired) {
        Long projectId = null;
        // No lookup happens when no project is required, so the radio button and combo box are not
        // read.
        if (!projectRequired) {
            return null;
        }
        if (fromMetaDataRadioButton.isSelected()) {
            // In metadata mode the document must carry a "bioregisterFieldsMetadata" note with a
            // "bioregisterProjectName" field, and the project is then resolved by its name.
            AnnotatedPluginDocument d = stateHolder.getAnnotatedPluginDocuments()[documentNumber];
            DocumentNote bioregisterFieldsMetadata = d.getDocumentNotes(true).getNote("bioregisterFieldsMetadata");
            Object bioregisterProjectName = bioregisterFieldsMetadata.getFieldValue("bioregisterProjectName");
            String projectName = bioregisterProjectName.toString();
            ProjectData project = projectDataMapper.toProjectData(projectName);
            projectId = project.getProjectId();
        } else {
            BioregisterOptionValue selectedProject = (BioregisterOptionValue) projectsComponent.getSelectedItem();
            if (selectedProject == null) {
                throw new CaughtBipRuntimeException("Could not get selected project for Id");
            }
            // The option id must be a decimal long, e.g. "42" gives 42L; anything else is rethrown
            // as CaughtBipRuntimeException.
            String selectedProjectId = selectedProject.getOptionId();
            try {
                projectId = Long.parseLong(selectedProjectId);
            } catch (NumberFormatException e) {
                throw new CaughtBipRuntimeException("Project Id incorrectly stored value=" + selectedProjectId, e);
            }
        }
        return projectId;
    }

    private Long uploadFileToBioregister(int documentNumber) throws IOException {
        Long uploadId = null;

        DocumentFileExporter fileExporter = PluginUtilities.getDocumentFileExporter("com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatExporter");
        AnnotatedPluginDocument doc = stateHolder.getAnnotatedPluginDocuments()[documentNumber];
        // Every non-word character becomes "_", e.g. "My seq.1" gives "My_seq_1".
        String sequenceName = doc.getName().replaceAll("\\W", "_");
        sequenceFileName = StringUtils.replaceChars(sequenceName, " ", "_");
        // The random number keeps temp files for same-named documents apart, while the field keeps
        // the plain sanitized name.
        File genbankFlatFile = File.createTempFile(sequenceFileName +
                UUID.randomUUID().getLeastSignificantBits(), ".gb");
        // The file is only removed when the JVM exits, not after the upload.
        genbankFlatFile.deleteOnExit();

        AnnotatedPluginDocument[] toBeExported = new AnnotatedPluginDocument[1];
        toBeExported[0] = stateHolder.getAnnotatedPluginDocuments()[documentNumber];

        Options exportOptions = fileExporter.getOptions(stateHolder.getAnnotatedPluginDocuments());
        Options.Option longNameOption = exportOptions.getOption("longName");
        // Without this option the export still runs, but long names may be trimmed.
        if (longNameOption != null) {
            longNameOption.setEnabled(true);
        } else {
            logger.warning("Could not find appropriate option to allow names longer than 16 symbols to be registered without trimming");
        }

        ProgressListener progressListener = ProgressListener.EMPTY;
        fileExporter.export(genbankFlatFile, toBeExported, progressListener, exportOptions);

        UploadResponseDto uploadResponseDto = metadataService.upload(genbankFlatFile);
        // Returns null when the service gives no response.
        if (uploadResponseDto != null) {
            uploadId = uploadResponseDto.getUploadId();
        }
        return uploadId;
    }

    private void addDocumentHistoryRecords(int documentNumber, String bioregisterId) throws IOException {
        AnnotatedPluginDocument doc = stateHolder.getAnnotatedPluginDocuments()[documentNumber];
        DocumentHistory history = doc.getDocumentHistory();
        DocumentHistoryEntry entry = history.createDocumentHistoryEntry();
        entry.addField("description", "Registered in Dotmatics Bioregister with ID = ", bioregisterId);
        // The entry must be added before save, or it is not persisted.
        history.addHistoryEntry(entry, true);
        history.save();
    }
}
