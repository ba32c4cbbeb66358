package com.nordedex.bip.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.jetbrains.annotations.Nullable;

/**
 * Represents metadata associated with the bulk upload operation.
 *
 * <pre>{@code
 * File file = getFile();
 * BulkUploadDto bulkUploadDto;
 *
 * bulkUploadDto = BulkUploadDto.builder()
 *         .uploadId(0L)
 *         .storeFile(true)
 *         .originalFilename(file.getName())
 *         .project(0L)
 *         .subType(subType)
 *         .build();
 * }</pre>
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
public class BulkUploadDto {
    /**
     * The identifier of a file upload.
     */
    @JsonProperty("uploadId")
    private long uploadId;

    /**
     * Indicates whether the uploaded file should be stored on the server.
     * The no-args constructor sets it to {@code true}; the builder leaves it {@code false} unless set.
     */
    @JsonProperty("storeFile")
    private boolean storeFile = true;

    /**
     * The original filename of the uploaded file.
     */
    @JsonProperty("originalFilename")
    private String originalFilename;

    /**
     * The ID of the related project.
     * <p>
     * May be {@code null}; it is then left out of the JSON.
     */
    @JsonProperty("project")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable
    private Long project;

    /**
     * The subtype of the bulk upload.
     */
    @JsonProperty("subType")
    private BulkUploadSubTypeDto subType;
}
