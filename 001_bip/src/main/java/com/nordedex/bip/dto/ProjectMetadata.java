/*
 * Pairs a project id with its name and orders projects by name alone, so project lists can be
 * sorted alphabetically regardless of id.
 */
package com.nordedex.bip.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

/**
 * Project id and name.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectMetadata implements Comparable<ProjectMetadata> {
    private long id;
    private String name;

    // Names compare case-insensitively; a missing name compares as equal.
    @Override
    public int compareTo(@NotNull ProjectMetadata o) {
        if (name != null && o.getName() != null) {
            // For example "alpha" sorts before "Beta", and "Beta" ties with "beta".
            return String.CASE_INSENSITIVE_ORDER.compare(name, o.getName());
        }
        // Reached when either name is null, so such a project ties with every other project.
        return 0;
    }
}
