/*
 * Lets the error handling aspect run the bulk upload body later. The constructor keeps an array
 * holding the service, DTO, type, subtype, notes and join point, and run reads those slots back by
 * index.
 */
package com.nordedex.bip.service.impl;

import com.nordedex.bip.dto.BulkUploadDto;
import com.nordedex.bip.meta.Type;
import com.nordedex.bip.model.SubType;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BulkUploadClosure extends AroundClosure {
    public BulkUploadClosure(Object[] args) {
        super(args);
    }

    /**
     * The args parameter is ignored. The slot order here must match the array that
     * DefaultBulkUploadService.upload builds.
     */
    public Object run(Object[] args) {
        Object[] state = this.state;
        BulkUploadDto bulkUploadDto = (BulkUploadDto) state[1];
        Type type = (Type) state[2];
        SubType subType = (SubType) state[3];
        List documentNotes = (List) state[4];
        JoinPoint joinPoint = (JoinPoint) state[5];
        return DefaultBulkUploadService.uploadBody((DefaultBulkUploadService) state[0], bulkUploadDto, type, subType, documentNotes, joinPoint);
    }
}
