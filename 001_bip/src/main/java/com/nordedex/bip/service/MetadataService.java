/*
 * Metadata calls to the registry: listing subtypes, uploading an XLS file, and fetching the fields
 * for a type and subtype as a holder. It also checks the token and version-2 support, and reads
 * vector details by record ID.
 */
package com.nordedex.bip.service;

import com.nordedex.bip.dto.SubTypeDto;
import com.nordedex.bip.dto.UploadResponseDto;
import com.nordedex.bip.dto.VectorRecordInfoDto;
import com.nordedex.bip.meta.Type;
import com.nordedex.bip.model.TypeSubtypeHolder;

import java.io.File;
import java.util.List;

public interface MetadataService {
    List<SubTypeDto> getSubtypes();

    UploadResponseDto upload(File xlsFile);

    TypeSubtypeHolder getSubtypeFields(Type type, SubTypeDto subTypeDto);

    boolean isTokenValid();

    boolean isBioregisterVersionSupportsV2();

    VectorRecordInfoDto getVectorInfoByBioregisterId(String bioregisterRecordId);
}
