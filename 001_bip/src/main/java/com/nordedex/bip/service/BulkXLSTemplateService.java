package com.nordedex.bip.service;

import com.nordedex.bip.dto.SubTypeDto;
import com.nordedex.bip.meta.Type;
import com.nordedex.bip.meta.XlsTemplateResponse;

import java.io.File;

/**
 * Downloads an XLS template for Bioregister IDs, a type and a subtype, and uploads a filled template.
 */
public interface BulkXLSTemplateService {
    XlsTemplateResponse downloadXLSTemplate(String bioregisterIds, Type type, SubTypeDto subTypeDto);

    void uploadXLSTemplate(File xlsTemplate, Type type);
}
