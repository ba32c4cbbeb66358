/*
 * Project id and name, ordered by name without regard to case.
 */
package com.nordedex.bip.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectMetadata implements Comparable<ProjectMetadata> {

    private long id;
    private String name;

    /**
     * Uses String.CASE_INSENSITIVE_ORDER, so "alpha" sorts before "Beta" and "P1" versus "p1"
     * gives 0.
     */
    @Override
    public int compareTo(@NotNull ProjectMetadata comparedProject) {
        if (name != null && comparedProject.getName() != null) {
            return String.CASE_INSENSITIVE_ORDER.compare(name, comparedProject.getName());
        }
        // If either name is null the two projects compare as equal.
        return 0;
    }
}
