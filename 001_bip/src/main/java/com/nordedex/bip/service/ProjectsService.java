/*
 * Loads project metadata and reports whether a project is required.
 */
package com.nordedex.bip.service;

import com.nordedex.bip.dto.ProjectMetadata;

import java.util.List;

public interface ProjectsService {
    List<ProjectMetadata> loadProjects();

    boolean isProjectRequired();
}
