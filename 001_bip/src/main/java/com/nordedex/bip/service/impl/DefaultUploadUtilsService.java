/*
 * Builds the field maps and the upload URL for sending documents to a registry service, using the
 * selection held in StateHolder. Each field method asks TypeFilteringService for a subtype's field
 * definitions, then createFields pulls the matching values out of the document notes, keyed by
 * field code. The two sequence variants wrap those values in a SequenceSubTypeDto under the key
 * "sequence" or "cds". generateUrlForUpload reads the base URL, token and selected type from
 * StateHolder, so a type, and for default sequences a subtype, must be selected before it is
 * called.
 */
package com.nordedex.bip.service.impl;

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

public class DefaultUploadUtilsService implements UploadUtilsService {
    private final TypeFilteringService typeFilteringService;
    private final StateHolder stateHolder;

    @Inject
    public DefaultUploadUtilsService(TypeFilteringService typeFilteringService, StateHolder stateHolder) {
        this.typeFilteringService = typeFilteringService;
        this.stateHolder = stateHolder;
    }

    @Override
    public Map<String, Object> getSubTypeFields(List<DocumentNote> documentNotes) {
        // Uses the currently selected type and subtype from StateHolder; the false flag is passed
        // through unchanged.
        List<FieldDto> subTypeFields = typeFilteringService.getSubTypeFields(false, stateHolder.getSelectedType().getType(),
                stateHolder.getSelectedSubType());
        return new HashMap<>(createFields(subTypeFields, documentNotes));
    }


    @Override
    public Map<String, Object> getVectorSequenceSubTypeFields(List<DocumentNote> documentNotes, SubType vectorSequenceSubType) {
        Map<String, Object> vectorSequenceSubTypeMap = new HashMap<>();

        // A null subtype returns an empty map rather than failing.
        if (vectorSequenceSubType != null) {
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
    public Map<String, Object> getCodingSequenceSubTypeFields(List<DocumentNote> documentNotes, SubType codingSequenceSubtype) {
        Map<String, Object> codingSequenceSubTypeMap = new HashMap<>();

        if (codingSequenceSubtype != null) {
            // Whenever a coding subtype is given, cdsNames is a single-element array holding
            // "AllCDS".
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

    // Collects note values, keyed by field code, for the note fields whose names match the required fields.
    private Map<String, Object> createFields(List<FieldDto> subTypeFields, List<DocumentNote> documentNotes) {
        Map<String, Object> properties = new HashMap<>();

        // Every note is scanned for every required field, so the cost is fields times notes times
        // note fields.
        for (FieldDto subTypeField : subTypeFields) {
            for (DocumentNote documentNote : documentNotes) {
                // The first match ignores case, but a value is kept only if the note also has a
                // field whose name matches exactly. For example, if the required field is "Name"
                // and a note has only "NAME", the value is found and then dropped.
                Optional<DocumentNoteField> foundNoteField = documentNote.getFields().stream()
                        .filter(field -> field.getName().equalsIgnoreCase(subTypeField.getName()))
                        .findAny();

                if (foundNoteField.isEmpty()) {
                    continue;
                }

                // The value is read by the note field's own code, while the result is keyed by the
                // FieldDto code.
                Object metadataFieldValue = documentNote.getFieldValue(foundNoteField.get().getCode());

                // Null values are skipped, so a missing key means no note had a non-null value.
                if (metadataFieldValue != null) {
                    Optional<DocumentNoteField> noteFieldOptional = documentNote.getFields()
                            .stream()
                            .filter(f -> f.getName().equals(subTypeField.getName()))
                            .findFirst();

                    if (noteFieldOptional.isEmpty()) {
                        continue;
                    }

                    // A later note with a value for the same field overwrites the value from an
                    // earlier note.
                    properties.put(subTypeField.getCode(), metadataFieldValue);
                }
            }
        }

        return properties;
    }

    @Override
    public String generateUrlForUpload(boolean isDefaultSubType, SequenceType sequenceType) {
        String url = stateHolder.getBioregisterUrl();

        // Anything other than SEQUENCE or VECTOR ends in an UncaughtBipRuntimeException.
        if (Type.SEQUENCE.equals(stateHolder.getSelectedType().getType())) {
            if (isDefaultSubType) {
                // The default SequenceType is the first enum constant whose type number equals the
                // selected subtype's id. If none matches, the method throws.
                Optional<SequenceType> defaultType = Arrays.stream(SequenceType.values())
                        .filter(this::matchesSelectedSubType)
                        .findFirst();

                if (defaultType.isEmpty()) {
                    throw new UncaughtBipRuntimeException("Default subtype recognition failed");
                }

                // With base B, upload segment x and token T, this gives
                // "B/bioregister/api/clone/x/genbank?token=T". The token is appended without URL
                // encoding.
                url += String.format("/bioregister/api/clone/%s/genbank", defaultType.get().getBioregisterUploadUrl()) +
                        "?token=" + stateHolder.getToken();
            } else {
                // The sequenceType argument is dereferenced here, so it must be non-null whenever
                // isDefaultSubType is false.
                url += String.format("/bioregister/api/clone/%s/genbank", sequenceType.getBioregisterUploadUrl()) +
                        "?token=" + stateHolder.getToken();
            }

        } else if (Type.VECTOR.equals(stateHolder.getSelectedType().getType())) {
            // The vector path ignores both parameters.
            url += "/bioregister/api/vector/genbank" +
                    "?token=" + stateHolder.getToken();
        } else {
            throw new UncaughtBipRuntimeException("Unsupported type=" + stateHolder.getSelectedType().getType());
        }

        return url;
    }

    private boolean matchesSelectedSubType(SequenceType item) {
        // Requires a selected subtype; a null subtype fails here during the stream.
        return item.getTypeNum() == stateHolder.getSelectedSubType().getId();
    }
}
