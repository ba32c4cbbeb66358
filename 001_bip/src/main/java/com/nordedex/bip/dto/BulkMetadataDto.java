/*
 * Holds the file to upload and the project named as free text, with plain accessors. Unknown
 * properties are ignored when it is read from JSON.
 */
package com.nordedex.bip.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.File;

/**
 * Represents metadata associated with the bulk upload operation.
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class BulkMetadataDto {
    /**
     * The file to be uploaded.
     */
    private File file;

    private String project;

    public File getFile() {
        return file;
    }

    public String getProject() {
        return project;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setProject(String project) {
        this.project = project;
    }

    @Override
    public String toString() {
        // The file is printed through File.toString, which gives its path.
        return "BulkMetadataDto(file=" + this.getFile() + ", project=" + this.getProject() + ")";
    }
}
