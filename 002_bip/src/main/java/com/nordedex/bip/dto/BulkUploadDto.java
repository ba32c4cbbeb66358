package com.nordedex.bip.dto;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.jetbrains.annotations.Nullable;

/**
 * Request body for a bulk upload that refers to metadata uploaded earlier by uploadId. When
 * project is null it is left out of the JSON entirely, rather than written as null.
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BulkUploadDto {
    /**
     * Id of the annotation metadata, uploaded earlier using /bulk-upload/metadata/ post request.
     */
    @JsonProperty("uploadId")
    private long uploadId;
    /**
     * Save metafile. Always True.
     */
    @JsonProperty("storeFile")
    @Builder.Default
    private boolean storeFile = true;
    /**
     * Metafile name
     */
    @JsonProperty("originalFilename")
    private String originalFilename;
    /**
     * Project Id to whom the annotation should pe assigned. *Does not have to be set. If 'Project' field is set in the
     * metafile, this field will overwritten it.
     * Can be null.
     */
    @Nullable
    @JsonProperty("project")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long project;
    /**
     * Features subtype
     */
    @JsonProperty("subType")
    private BulkUploadSubTypeDto subType;

    /**
     * Custom fields with values
     */
    private Map<String, Object> properties;

    /**
     * The any-getter writes each map entry as its own top-level JSON field instead of nesting it
     * under "properties". The format asks for date-time values as strings shaped month.day.year
     * hour:minute.
     */
    @JsonAnyGetter
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "MM.dd.yyyy HH:mm")
    public Map<String, Object> getProperties() {
        return properties;
    }
}
