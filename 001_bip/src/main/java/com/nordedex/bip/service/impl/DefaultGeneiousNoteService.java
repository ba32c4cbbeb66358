/*
 * Maintains a Geneious note type "bioregisterFieldsMetadata" whose "bioregisterProjectName" field
 * is an enumerated list of Bioregister projects, and writes a chosen project into a document's
 * note. updateProjectDataOptions loads the projects, turns each into a string through
 * ProjectDataMapper, and registers the note type with those strings as options.
 * saveOrUpdateProjectData stringifies a project with the same mapper, so the stored value matches
 * one of the options. When a document has no such note yet, it looks up the registered type, so
 * updateProjectDataOptions must have run first.
 */
package com.nordedex.bip.service.impl;

import com.nordedex.bip.dto.ProjectMetadata;
import com.nordedex.bip.exception.CaughtBipRuntimeException;
import com.nordedex.bip.mapper.ProjectDataMapper;
import com.nordedex.bip.meta.ProjectData;
import com.nordedex.bip.service.GeneiousNoteService;
import com.nordedex.bip.service.ProjectsService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class DefaultGeneiousNoteService implements GeneiousNoteService {

    private final Logger logger = Logger.getLogger(getClass().getName());

    private final ProjectsService projectsService;
    private final ProjectDataMapper projectDataMapper;

    @Override
    public List<ProjectMetadata> updateProjectDataOptions() {
        try {
            List<ProjectMetadata> projectsMetadata = projectsService.loadProjects();
            // With no projects the note type is left untouched, and an empty list is returned.
            if (CollectionUtils.isEmpty(projectsMetadata)) {
                return Collections.emptyList();
            }

            DocumentNoteField bioregisterProjectNoteField = createBioregisterProjectNoteField(projectsMetadata);
            DocumentNoteType bioregisterFieldsDocumentNoteType = DocumentNoteUtilities.getNoteType("bioregisterFieldsMetadata");
            if (bioregisterFieldsDocumentNoteType == null) {
                // The type is created only when absent; setField below then replaces the project
                // options on a new or an existing type alike.
                bioregisterFieldsDocumentNoteType = DocumentNoteUtilities.createNewNoteType(
                        "Bioregister Fields",
                        "bioregisterFieldsMetadata",
                        "Bioregister Fields data",
                        List.of(bioregisterProjectNoteField),
                        true);
            }
            bioregisterFieldsDocumentNoteType.setField(bioregisterProjectNoteField);
            // Registering the type again is what makes the refreshed option list take effect.
            DocumentNoteUtilities.setNoteType(bioregisterFieldsDocumentNoteType);
            return projectsMetadata;

        } catch (CaughtBipRuntimeException e) {
            logger.log(Level.SEVERE, "Could not update the projects options", e);
            return Collections.emptyList();
        }
    }

    private DocumentNoteField createBioregisterProjectNoteField(List<ProjectMetadata> projectsMetadata) {
        // Options are sorted ignoring case, e.g. "beta", "Alpha" becomes "Alpha", "beta";
        // duplicates are kept.
        String[] projectDataStringified = projectsMetadata.stream()
                .map(projectDataMapper::toProjectData)
                .map(projectDataMapper::toStringifiedProjectData)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .collect(Collectors.toList())
                .toArray(new String[]{});

        // The field code "bioregisterProjectName" must match the key used in
        // saveOrUpdateProjectData.
        return DocumentNoteField.createEnumeratedNoteField(
                projectDataStringified,
                "Project",
                "Bioregister project data",
                "bioregisterProjectName",
                true);
    }

    @Override
    public void saveOrUpdateProjectData(AnnotatedPluginDocument document, ProjectData projectData) {
        try {
            // A null project leaves the document unchanged.
            if (projectData != null) {
                AnnotatedPluginDocument.DocumentNotes notes = document.getDocumentNotes(true);
                DocumentNote bioregisterFieldsMetadata = notes.getNote("bioregisterFieldsMetadata");
                if (bioregisterFieldsMetadata == null) {
                    DocumentNoteType bioregisterFieldsMetadataDocumentNoteType = DocumentNoteUtilities.getNoteType("bioregisterFieldsMetadata");
                    // If the note type was never registered, getNoteType returns null, and the
                    // resulting exception is caught and logged below.
                    bioregisterFieldsMetadata = bioregisterFieldsMetadataDocumentNoteType.createDocumentNote();
                }

                bioregisterFieldsMetadata.setFieldValue("bioregisterProjectName", projectDataMapper.toStringifiedProjectData(projectData));
                notes.setNote(bioregisterFieldsMetadata);
                // The changed note is written back to the document only here.
                notes.saveNotes();
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot update Projects metadata: ", e);
        }
    }

    @Inject
    public DefaultGeneiousNoteService(ProjectsService projectsService, ProjectDataMapper projectDataMapper) {
        this.projectsService = projectsService;
        this.projectDataMapper = projectDataMapper;
    }
}
