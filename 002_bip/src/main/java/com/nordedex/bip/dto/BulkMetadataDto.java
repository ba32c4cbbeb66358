/*
 * Pairs a File with a project string; Jackson skips unknown JSON properties when reading it.
 */
package com.nordedex.bip.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.File;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class BulkMetadataDto {
    private File file;
    private String project;
}
