/*
 * Converts project metadata and DTOs into ProjectData, and round-trips ProjectData through a
 * display string of the form name (id:N). toStringifiedProjectData builds that string, and
 * toProjectData(String) parses it back with a regex. A null metadata or DTO input, or an
 * unparsable string, surfaces as CaughtBipRuntimeException.
 */
package com.nordedex.bip.mapper;

import com.nordedex.bip.dto.ProjectDto;
import com.nordedex.bip.dto.ProjectMetadata;
import com.nordedex.bip.exception.CaughtBipRuntimeException;
import com.nordedex.bip.meta.ProjectData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProjectDataMapper {

  public ProjectData toProjectData(final ProjectMetadata projectMetadata) {
    if (projectMetadata == null) {
      throw new CaughtBipRuntimeException("No projectMetadata was provided for mapping");
    }
    return new ProjectData(projectMetadata.getId(), projectMetadata.getName());
  }

  public ProjectData toProjectData(final ProjectDto projectDto) {
    if (projectDto == null) {
      throw new CaughtBipRuntimeException("No projectDto was provided for mapping");
    }
    return new ProjectData(projectDto.getId(), projectDto.getName());
  }

  public String toStringifiedProjectData(final ProjectData projectData) {
    return projectData.getProjectName() + " (" + "id:" + projectData.getProjectId() + ")";
  }

  public ProjectData toProjectData(final String projectDataString) {
    try {
      // Group 1 lazily takes the name up to " (id:", and group 3 takes the digits, so "Alpha
      // (id:42)" gives name Alpha and id 42; the pattern is anchored only at the start, so text
      // after ")" is ignored.
      final String regex = "^(.+?(?=\\s\\(id:))(\\s\\(id:)(\\d+)(\\))";
      final Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
      final Matcher matcher = pattern.matcher(projectDataString);
      if (matcher.find()) {
        final String name = matcher.group(1);
        final String rawId = matcher.group(3);
        // Digits too large for a long raise NumberFormatException, which the catch below rewraps.
        final Long id = Long.parseLong(rawId);
        return new ProjectData(id, name);
      } else {
        throw new CaughtBipRuntimeException("No matches for project entry found. Malformed entry="
            + projectDataString);
      }
    } catch (IllegalStateException | NumberFormatException e) {
      throw new CaughtBipRuntimeException("Project parsing failed. Malformed entry=" + projectDataString, e);
    }
  }
}
