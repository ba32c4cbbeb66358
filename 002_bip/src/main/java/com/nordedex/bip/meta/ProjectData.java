package com.nordedex.bip.meta;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

// Equality is based on the project id only
@Data
@EqualsAndHashCode(of = "projectId")
@AllArgsConstructor
public final class ProjectData {
    /**
     * Changing projectId through its setter changes equals and hashCode, so don't change it while
     * the object sits in a hash-based set or map.
     */
    private Long projectId;
    private String projectName;
}
