/*
 * Saves or updates project data on one annotated document, and supplies the project metadata
 * entries available for updating.
 */
package com.nordedex.bip.service;

import com.nordedex.bip.dto.ProjectMetadata;
import com.nordedex.bip.meta.ProjectData;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.List;

public interface GeneiousNoteService {
    void saveOrUpdateProjectData(AnnotatedPluginDocument pluginDocument, ProjectData projectData);
    List<ProjectMetadata> updateProjectDataOptions();
}
