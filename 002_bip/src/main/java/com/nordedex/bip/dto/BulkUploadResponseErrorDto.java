/*
 * Adds to the upload response a list of string lists, filled by Jackson through the public field
 * sequence.
 */
package com.nordedex.bip.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class BulkUploadResponseErrorDto extends BulkUploadResponseDto{

    public ArrayList<ArrayList<String>> sequence;
}
