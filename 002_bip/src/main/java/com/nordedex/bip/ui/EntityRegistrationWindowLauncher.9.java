package com.nordedex.bip.ui;

import com.nordedex.bip.meta.BioregisterOptionValue;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.meta.Type;
import com.nordedex.bip.model.SubType;
import com.nordedex.bip.service.TypeFilteringService;
import com.nordedex.bip.service.UploadUtilsService;
import com.nordedex.bip.validator.CustomSubTypeRequiredFieldValidator;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntityRegistrationWindowLauncher {

    private final StateHolder stateHolder;
    private final CustomSubTypeRequiredFieldValidator customSubTypeRequiredFieldValidator;
    private final TypeFilteringService typeFilteringService;
    private final UploadUtilsService uploadUtilsService;
    private GComboBox<BioregisterOptionValue> codingSequenceSubtypeComponent;
    private GComboBox<BioregisterOptionValue> vectorSequenceSubtypeComponent;

    /**
     * Merges the subtype fields from the notes with the fields for the selected vector and coding
     * subtypes, either of which may be null.
     */
    private Map<String, Object> buildBulkDtoProperties(List<DocumentNote> documentNotes) {
        Map<String, Object> properties = new HashMap<>();
        Map<String, Object> subTypeFields = uploadUtilsService.getSubTypeFields(documentNotes);
        // Later putAll calls overwrite matching keys, so coding-sequence fields win over
        // vector-sequence fields, which win over the general subtype fields.
        properties.putAll(subTypeFields);
        Map<String, Object> vectorSequenceSubTypeFields = uploadUtilsService.getVectorSequenceSubTypeFields(documentNotes, getSelectedVectorSequenceSubType());
        properties.putAll(vectorSequenceSubTypeFields);
        Map<String, Object> codingSequenceSubTypeFields = uploadUtilsService.getCodingSequenceSubTypeFields(documentNotes, getSelectedCodingSequenceSubType());
        properties.putAll(codingSequenceSubTypeFields);
        return properties;
    }

    private Set<String> validateVectorSequenceRequiredFields() {
        BioregisterOptionValue selectedVectorSequenceSubtype = (BioregisterOptionValue) vectorSequenceSubtypeComponent.getSelectedItem();
        String vectorSequenceSubTypeOptionsId = selectedVectorSequenceSubtype.getOptionId();
        // Only a positive option id is validated; zero or a negative id gives an empty set. A
        // non-numeric id makes parseInt throw NumberFormatException.
        if (Integer.parseInt(vectorSequenceSubTypeOptionsId) > 0) {
            List vectorSequenceRequiredFields = typeFilteringService.getSubTypeFields(true, Type.SEQUENCE, new SubType(Integer.parseInt(selectedVectorSequenceSubtype.getOptionId()), selectedVectorSequenceSubtype.getName()));
            return customSubTypeRequiredFieldValidator.validateRequiredFields(stateHolder.getAnnotatedPluginDocuments(), vectorSequenceRequiredFields);
        }
        return Collections.emptySet();
    }

    private Set<String> validateCodingSequenceRequiredFields() {
        BioregisterOptionValue selectedCodingSequenceSubtype = (BioregisterOptionValue) codingSequenceSubtypeComponent.getSelectedItem();
        String vectorSequenceSubTypeOptionsId = selectedCodingSequenceSubtype.getOptionId();
        // Same rule as the vector check: only ids above zero are checked against the subtype's
        // required fields.
        if (Integer.parseInt(vectorSequenceSubTypeOptionsId) > 0) {
            List vectorSequenceRequiredFields = typeFilteringService.getSubTypeFields(true, Type.SEQUENCE, new SubType(Integer.parseInt(selectedCodingSequenceSubtype.getOptionId()), selectedCodingSequenceSubtype.getName()));
            return customSubTypeRequiredFieldValidator.validateRequiredFields(stateHolder.getAnnotatedPluginDocuments(), vectorSequenceRequiredFields);
        }
        return Collections.emptySet();
    }

    /**
     * Returns null when the combo box has not been created or the selected id is negative. An id
     * of 0 still yields a SubType here, while the validators skip 0.
     */
    private SubType getSelectedVectorSequenceSubType() {
        SubType selectedVectorSubType = null;
        if (vectorSequenceSubtypeComponent != null) {
            BioregisterOptionValue selectedVectorSequenceSubtype = (BioregisterOptionValue) vectorSequenceSubtypeComponent.getSelectedItem();
            if (Integer.parseInt(selectedVectorSequenceSubtype.getOptionId()) >= 0) {
                selectedVectorSubType =
                        new SubType(Integer.parseInt(selectedVectorSequenceSubtype.getOptionId()), selectedVectorSequenceSubtype.getName());
            }
        }
        return selectedVectorSubType;
    }

    /**
     * Mirrors the vector lookup: null for a missing component or a negative id, otherwise a
     * SubType built from the selected id and name.
     */
    private SubType getSelectedCodingSequenceSubType() {
        SubType selectedCodingSubType = null;
        if (codingSequenceSubtypeComponent != null) {
            BioregisterOptionValue selectedCodingSequenceSubtype = (BioregisterOptionValue) codingSequenceSubtypeComponent.getSelectedItem();
            if (Integer.parseInt(selectedCodingSequenceSubtype.getOptionId()) >= 0) {
                selectedCodingSubType =
                        new SubType(Integer.parseInt(selectedCodingSequenceSubtype.getOptionId()), selectedCodingSequenceSubtype.getName());
            }
        }
        return selectedCodingSubType;
    }
}
