/*
 * Builds field maps and the upload URL for sending documents to a bioregister service. Each public
 * field method asks the type-filtering service for a subtype's field definitions and hands them,
 * with the document notes, to createFields, which maps each field's code to a value found in the
 * notes. The selected type, selected subtype, base URL and token are read from the shared
 * StateHolder at call time. The vector and coding-sequence methods wrap the properties in a
 * SequenceSubTypeDto under a fixed key.
 */
package com.nordedex.bip.service.impl;

import com.nordedex.bip.aspect.ErrorHandler;
import com.nordedex.bip.dto.FieldDto;
import com.nordedex.bip.dto.SequenceSubTypeDto;
import com.nordedex.bip.exception.UncaughtBipRuntimeException;
import com.nordedex.bip.meta.SequenceType;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.meta.Type;
import com.nordedex.bip.model.SubType;
import com.nordedex.bip.service.TypeFilteringService;
import com.nordedex.bip.service.UploadUtilsService;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.google.inject.Inject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(onConstructor = @__({@Inject}))
public class DefaultUploadUtilsService implements UploadUtilsService {
    private final TypeFilteringService typeFilteringService;
    private final StateHolder stateHolder;

    @Override
    @ErrorHandler
    public Map<String, Object> getSubTypeFields(List<DocumentNote> documentNotes) {
        // Both the type and the subtype come from the StateHolder's current selection, unlike the
        // two methods below, which always use Type.SEQUENCE with a caller-supplied subtype.
        List<FieldDto> subTypeFields = typeFilteringService.getSubTypeFields(false, stateHolder.getSelectedType().getType(), stateHolder.getSelectedSubType());
        return new HashMap<>(createFields(subTypeFields, documentNotes));
    }

    @Override
    @ErrorHandler
    public Map<String, Object> getVectorSequenceSubTypeFields(List<DocumentNote> documentNotes, SubType vectorSequenceSubType) {
        Map<String, Object> vectorSequenceSubTypeMap = new HashMap<>();
        // A null subtype yields an empty map rather than an error, so callers can merge the result
        // unconditionally.
        if (null != vectorSequenceSubType) {
            List<FieldDto> subTypeFields = typeFilteringService.getSubTypeFields(false, Type.SEQUENCE, vectorSequenceSubType);
            SequenceSubTypeDto vectorSequenceSubTypeDto = new SequenceSubTypeDto();
            Map<String, Object> properties = new HashMap<>(createFields(subTypeFields, documentNotes));
            vectorSequenceSubTypeDto.setSubType(vectorSequenceSubType.getId());
            vectorSequenceSubTypeDto.setProperties(properties);
            vectorSequenceSubTypeMap.put("sequence", vectorSequenceSubTypeDto);
        }
        return vectorSequenceSubTypeMap;
    }

    @Override
    @ErrorHandler
    public Map<String, Object> getCodingSequenceSubTypeFields(List<DocumentNote> documentNotes, SubType codingSequenceSubtype) {
        Map<String, Object> codingSequenceSubTypeMap = new HashMap<>();
        if (null != codingSequenceSubtype) {
            // The coding-sequence payload carries a fixed one-element cdsNames array alongside the
            // "cds" entry.
            codingSequenceSubTypeMap.put("cdsNames", new String[]{"AllCDS"});
            List<FieldDto> subTypeFields = typeFilteringService.getSubTypeFields(false, Type.SEQUENCE, codingSequenceSubtype);
            SequenceSubTypeDto sequenceSubTypeDto = new SequenceSubTypeDto();
            sequenceSubTypeDto.setSubType(codingSequenceSubtype.getId());
            Map<String, Object> properties = new HashMap<>(createFields(subTypeFields, documentNotes));
            sequenceSubTypeDto.setProperties(properties);
            codingSequenceSubTypeMap.put("cds", sequenceSubTypeDto);
        }
        return codingSequenceSubTypeMap;
    }

    // Every note is checked for every field, and a later note that matches overwrites the value
    // stored by an earlier one under the same code. A note contributes only if it has a field
    // whose name matches case-insensitively with a non-null value, and also a field whose name
    // matches exactly.
    private Map<String, Object> createFields(List<FieldDto> subTypeFields, List<DocumentNote> documentNotes) {
        Map<String, Object> properties = new HashMap<>();
        for (FieldDto subTypeField : subTypeFields) {
            for (DocumentNote documentNote : documentNotes) {
                Optional<DocumentNoteField> foundNoteField = documentNote.getFields().stream()
                        .filter(field -> field.getName().equalsIgnoreCase(subTypeField.getName()))
                        .findAny();
                if (foundNoteField.isEmpty()) {
                    continue;
                }
                // The value is looked up by the matched note field's code, not by its name.
                Object metadataFieldValue = documentNote.getFieldValue(foundNoteField.get().getCode());
                if (metadataFieldValue != null) {
                    Optional<DocumentNoteField> noteFieldOptional = documentNote.getFields().stream()
                            .filter(f -> f.getName().equals(subTypeField.getName()))
                            .findFirst();
                    if (noteFieldOptional.isEmpty()) {
                        continue;
                    }
                    // The result is keyed by the subtype field's code, so the note's own field
                    // naming does not reach the payload.
                    properties.put(subTypeField.getCode(), metadataFieldValue);
                }
            }
        }
        return properties;
    }

    @Override
    @ErrorHandler
    public String generateUrlForUpload(boolean isDefaultSubType, SequenceType sequenceType) {
        String url = stateHolder.getBioregisterUrl();
        if (Type.SEQUENCE.equals(stateHolder.getSelectedType().getType())) {
            if (isDefaultSubType) {
                // The default sequence type is chosen by matching each enum constant's typeNum
                // against the selected subtype's id; the sequenceType argument is not used on this
                // path.
                Optional<SequenceType> defaultType = Arrays.stream(SequenceType.values())
                        .filter(item -> item.getTypeNum() == stateHolder.getSelectedSubType().getId())
                        .findFirst();
                if (defaultType.isEmpty()) {
                    throw new UncaughtBipRuntimeException("Default subtype recognition failed");
                }
                // The result has the form base URL + "/bioregister/api/clone/" + upload path +
                // "/genbank?token=" + token.
                url += String.format("/bioregister/api/clone/%s/genbank", defaultType.get().getBioregisterUploadUrl()) + "?token=" + stateHolder.getToken();
            } else {
                url += String.format("/bioregister/api/clone/%s/genbank", sequenceType.getBioregisterUploadUrl()) + "?token=" + stateHolder.getToken();
            }
        } else if (Type.VECTOR.equals(stateHolder.getSelectedType().getType())) {
            url += "/bioregister/api/vector/genbank?token=" + stateHolder.getToken();
        } else {
            // Only SEQUENCE and VECTOR selections produce a URL; any other selected type throws.
            throw new UncaughtBipRuntimeException("Unsupported type=" + stateHolder.getSelectedType().getType());
        }
        return url;
    }
}
