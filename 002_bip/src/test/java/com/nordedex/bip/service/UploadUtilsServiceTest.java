/*
 * Tests how DefaultUploadUtilsService turns the fields of document notes into a property map keyed
 * by the codes of the subtype's FieldDto definitions. TypeFilteringService supplies the FieldDto
 * list for a type and subtype. StateHolder supplies the selected type and subtype when the caller
 * passes none. Each test builds mock notes whose fields carry a display name, an internal code and
 * a value, then checks the keys and values of the returned map.
 */
package com.nordedex.bip.service;

import com.nordedex.bip.dto.FieldDto;
import com.nordedex.bip.dto.SequenceSubTypeDto;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.meta.Type;
import com.nordedex.bip.meta.TypeHolder;
import com.nordedex.bip.model.SubType;
import com.nordedex.bip.service.impl.DefaultUploadUtilsService;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class UploadUtilsServiceTest {

    TypeFilteringService typeFilteringService = mock(TypeFilteringService.class);
    StateHolder stateHolder = mock(StateHolder.class);
    /**
     * The service is built from the two mocks, and each test stubs only the calls that its method
     * under test makes.
     */
    UploadUtilsService uploadUtilsService = new DefaultUploadUtilsService(typeFilteringService, stateHolder);

    /**
     * A FieldDto and a note field are paired by their shared name. The value is read with the note
     * field's own code and stored under the FieldDto code. For example, "full name 2" pairs with
     * internal_code_2, and its value value_2 ends up under field_code_2.
     */
    @Test
    public void getSubTypeFields_allFieldsAddedByBioregisterCodesAsKeys() {
        List<FieldDto> fieldsFromBioregister = new ArrayList<>();
        FieldDto fieldDto1 = FieldDto.builder().code("field_code_1").name("full name 1").required(false).build();
        fieldsFromBioregister.add(fieldDto1);
        FieldDto fieldDto2 = FieldDto.builder().code("field_code_2").name("full name 2").required(true).build();
        fieldsFromBioregister.add(fieldDto2);
        when(stateHolder.getSelectedType()).thenReturn(new TypeHolder(Type.SEQUENCE));
        when(stateHolder.getSelectedSubType()).thenReturn(new SubType(1, "sequenceSubtype"));
        // The stub's arguments are read from the StateHolder stubs just above, so those two must
        // be set first. It matches only a call with false and exactly this type and subtype; any
        // other call gets the mock's default answer instead of these fields.
        when(typeFilteringService.getSubTypeFields(false,
                                                    stateHolder.getSelectedType().getType(),
                                                    stateHolder.getSelectedSubType())).thenReturn(fieldsFromBioregister);

        // The internal codes differ from the FieldDto codes, so the assertions pass only if values
        // are read with the note field's code and then re-keyed by the FieldDto code.
        DocumentNote note = mock(DocumentNote.class);
        when(note.getName()).thenReturn("note1");
        DocumentNoteField field1 = mock(DocumentNoteField.class);
        when(field1.getName()).thenReturn("full name 1");
        when(field1.getCode()).thenReturn("internal_code_1");
        when(note.getFieldValue("internal_code_1")).thenReturn("value_1");
        DocumentNoteField field2 = mock(DocumentNoteField.class);
        when(field2.getName()).thenReturn("full name 2");
        when(field2.getCode()).thenReturn("internal_code_2");
        when(note.getFieldValue("internal_code_2")).thenReturn("value_2");
        List<DocumentNoteField> documentFields = new ArrayList<>();
        documentFields.add(field1);
        documentFields.add(field2);
        when(note.getFields()).thenReturn(documentFields);

        List<DocumentNote> documentNotes = new ArrayList<>();
        documentNotes.add(note);

        Map<String, Object> result = uploadUtilsService.getSubTypeFields(documentNotes);

        assertThat(result, Matchers.hasEntry("field_code_1", "value_1"));
        assertThat(result, Matchers.hasEntry("field_code_2", "value_2"));
    }

    /**
     * The subtype is passed in, so StateHolder is not stubbed. The note field's name and code both
     * equal the FieldDto's, so this test cannot tell a lookup by name from a lookup by code.
     */
    @Test
    public void getCodingSequenceSubTypeFields() {
        List<FieldDto> fieldsFromBioregister = new ArrayList<>();
        FieldDto fieldDto = FieldDto.builder().code("codingSequenceSubTypeFieldCode").name("codingSequenceSubTypeField").required(false).build();
        fieldsFromBioregister.add(fieldDto);
        SubType codingSequenceSubType = new SubType(2, "codingSequenceSubType");
        when(typeFilteringService.getSubTypeFields(false,
                Type.SEQUENCE,
                codingSequenceSubType)).thenReturn(fieldsFromBioregister);

        DocumentNote note = mock(DocumentNote.class);
        when(note.getName()).thenReturn("note1");
        DocumentNoteField field = mock(DocumentNoteField.class);
        when(field.getName()).thenReturn("codingSequenceSubTypeField");
        when(field.getCode()).thenReturn("codingSequenceSubTypeFieldCode");
        when(note.getFieldValue("codingSequenceSubTypeFieldCode")).thenReturn("codingSequenceSubTypeFieldValue");
        List<DocumentNoteField> documentFields = new ArrayList<>();
        documentFields.add(field);
        when(note.getFields()).thenReturn(documentFields);

        List<DocumentNote> documentNotes = new ArrayList<>();
        documentNotes.add(note);

        // The subtype passed here, id 2, must match the stubbed getSubTypeFields call, or no
        // FieldDto is available to pair with the note field.
        Map<String, Object> result = uploadUtilsService.getCodingSequenceSubTypeFields(documentNotes, codingSequenceSubType);

        // The properties are nested in a SequenceSubTypeDto under "cds", which carries the subtype
        // id 2. A "cdsNames" entry is added beside it, and hasEntry compares that array value
        // element by element.
        SequenceSubTypeDto codingSequenceSubTypeDto = (SequenceSubTypeDto) result.get("cds");
        assertEquals(2, codingSequenceSubTypeDto.getSubType());
        assertThat(codingSequenceSubTypeDto.getProperties(), Matchers.hasEntry("codingSequenceSubTypeFieldCode", "codingSequenceSubTypeFieldValue"));
        assertThat(result, Matchers.hasEntry("cdsNames", new String[] {"AllCDS"}));
    }

    /**
     * Follows the same pattern as the coding-sequence case, but the DTO sits under "sequence" and
     * no names entry is checked.
     */
    @Test
    public void getVectorSequenceSubTypeFields() {
        List<FieldDto> fieldsFromBioregister = new ArrayList<>();
        FieldDto fieldDto = FieldDto.builder().code("vectorSequenceSubTypeFieldCode").name("vectorSequenceSubTypeField").required(false).build();
        fieldsFromBioregister.add(fieldDto);
        SubType vectorSequenceSubType = new SubType(3, "vectorSequenceSubType");
        when(typeFilteringService.getSubTypeFields(false,
                Type.SEQUENCE,
                vectorSequenceSubType)).thenReturn(fieldsFromBioregister);

        DocumentNote note = mock(DocumentNote.class);
        when(note.getName()).thenReturn("note1");
        DocumentNoteField field = mock(DocumentNoteField.class);
        when(field.getName()).thenReturn("vectorSequenceSubTypeField");
        when(field.getCode()).thenReturn("vectorSequenceSubTypeFieldCode");
        when(note.getFieldValue("vectorSequenceSubTypeFieldCode")).thenReturn("vectorSequenceSubTypeFieldValue");
        List<DocumentNoteField> documentFields = new ArrayList<>();
        documentFields.add(field);
        when(note.getFields()).thenReturn(documentFields);

        List<DocumentNote> documentNotes = new ArrayList<>();
        documentNotes.add(note);

        Map<String, Object> result = uploadUtilsService.getVectorSequenceSubTypeFields(documentNotes, vectorSequenceSubType);

        SequenceSubTypeDto vectorSequenceSubTypeDto = (SequenceSubTypeDto) result.get("sequence");
        // Id 3 is the id of the SubType passed to the method, carried into the nested DTO.
        assertEquals(3, vectorSequenceSubTypeDto.getSubType());
        assertThat(vectorSequenceSubTypeDto.getProperties(), Matchers.hasEntry("vectorSequenceSubTypeFieldCode", "vectorSequenceSubTypeFieldValue"));
    }
}
