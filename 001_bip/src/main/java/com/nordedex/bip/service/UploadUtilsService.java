/*
 * Declares the upload helpers, which pull subtype field maps out of document notes. There is a
 * general version and versions for vector and coding subtypes, plus one that builds the upload URL
 * from the default-subtype flag and the sequence type.
 */
package com.nordedex.bip.service;

import com.nordedex.bip.meta.SequenceType;
import com.nordedex.bip.model.SubType;
import com.nordedex.geneious.publicapi.documents.DocumentNote;

import java.util.List;
import java.util.Map;

public interface UploadUtilsService {
    Map<String, Object> getSubTypeFields(List<DocumentNote> documentNotes);
    Map<String, Object> getVectorSequenceSubTypeFields(List<DocumentNote> documentNotes, SubType documentSubType);
    Map<String, Object> getCodingSequenceSubTypeFields(List<DocumentNote> documentNotes, SubType documentSubType);
    String generateUrlForUpload(boolean isDefaultSubtype, SequenceType sequenceType);
}
