/*
 * Uploads one bulk payload for a type and subtype, together with document notes, and returns the
 * response object.
 */
package com.nordedex.bip.service;

import com.nordedex.bip.dto.BulkUploadDto;
import com.nordedex.bip.dto.BulkUploadResponseDto;
import com.nordedex.bip.meta.Type;
import com.nordedex.bip.model.SubType;
import com.nordedex.geneious.publicapi.documents.DocumentNote;

import java.util.List;

public interface BulkUploadService {
    BulkUploadResponseDto upload(BulkUploadDto bulkUploadDto, Type type, SubType subType, List<DocumentNote> noteList);
}
