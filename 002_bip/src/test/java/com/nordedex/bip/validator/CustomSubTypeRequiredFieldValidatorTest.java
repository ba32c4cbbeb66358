/*
 * Exercises CustomSubTypeRequiredFieldValidator with one mocked document whose notes come from
 * Mockito stubs: getDocumentNotes(true) returns a mocked notes object, whose getAllNotes gives a
 * single mocked note. Each test stubs that chain along with the note's fields and values, then
 * checks whether the validator reports the warning. The mocks are instance fields, and JUnit 5 by
 * default makes a new test instance per method, so stubs from one test do not reach another.
 */
package com.nordedex.bip.validator;

import com.nordedex.bip.dto.FieldDto;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class CustomSubTypeRequiredFieldValidatorTest {
    /**
     * Must match the validator's text exactly, since validateNotPresentInMetadataRequiredField
     * compares the two with equals.
     */
    private static final String warningMessage = "You have not defined the required meta-data for the selected entities. Please enter your meta-data <br>and try again. Make sure that the name of the added field matches the displayed field name in <br>Bioregister. If you have a problem with adding a custom field, read <a href=\"https://help.geneious.com/hc/en-us/articles/360045071231-How-do-I-add-custom-metadata-fields-to-my-sequence-\">this article</a> to learn how to add <br>custom meta-data in Geneious Prime.";
    private static final String REQUIRED_FIELD_CODE = "RequiredField_code";
    private static final String REQUIRED_FIELD_NAME = "RequiredField_name";

    /**
     * The validator reads only the name from this object. The code matches the note field's code
     * in the passing test but is never looked up through it.
     */
    private static final FieldDto requiredField = FieldDto.builder().name(REQUIRED_FIELD_NAME).type("type")
        .code(REQUIRED_FIELD_CODE).required(true).many(false).build();
    List<FieldDto> requiredFields = List.of(requiredField);
    /**
     * Built without arguments, because the validator's Lombok constructor takes none.
     */
    CustomSubTypeRequiredFieldValidator validator = new CustomSubTypeRequiredFieldValidator();

    AnnotatedPluginDocument annotatedPluginDocument = mock(AnnotatedPluginDocument.class);
    AnnotatedPluginDocument[] annotatedPluginDocuments = new AnnotatedPluginDocument[]{annotatedPluginDocument};
    AnnotatedPluginDocument.DocumentNotes pluginDocumentNotes = mock(AnnotatedPluginDocument.DocumentNotes.class);
    DocumentNote documentNote = mock(DocumentNote.class);
    List<DocumentNote> documentNotes = List.of(documentNote);

    @Test
    void validateEmptyRequiredField() {
        // With no required fields no loop runs, so the unstubbed document chain is never touched
        // and the result is empty.
        List<FieldDto> emptyRequiredFields = Collections.emptyList();
        Set<String> validationMessage = validator.validateRequiredFields(annotatedPluginDocuments, emptyRequiredFields);
        Assertions.assertEquals(0, validationMessage.size());
    }

    @Test
    void validatePresentInMetadataRequiredField() {
        when(annotatedPluginDocument.getDocumentNotes(true)).thenReturn(pluginDocumentNotes);
        when(pluginDocumentNotes.getAllNotes()).thenReturn(documentNotes);
        // A real note field with the required name and code. The validator finds it by name, then
        // reads the value stubbed for its code.
        DocumentNoteField documentNoteField =
            DocumentNoteField.createTextNoteField(REQUIRED_FIELD_NAME, "RequiredField_desc",
                REQUIRED_FIELD_CODE, Collections.emptyList(), false);
        List<DocumentNoteField> documentNoteFieldList = List.of(documentNoteField);
        when(documentNote.getFields()).thenReturn(documentNoteFieldList);
        // A non-null value for that code is what marks the field as present.
        when(documentNote.getFieldValue(REQUIRED_FIELD_CODE)).thenReturn("RequiredField_value");

        Set<String> validationMessage = validator.validateRequiredFields(annotatedPluginDocuments, requiredFields);
        Assertions.assertEquals(0, validationMessage.size());
    }

    @Test
    void validateNotPresentInMetadataRequiredField() {
        when(annotatedPluginDocument.getDocumentNotes(true)).thenReturn(pluginDocumentNotes);
        when(pluginDocumentNotes.getAllNotes()).thenReturn(documentNotes);
        // Every name of this field differs from the required name. getFieldValue returns a value
        // for any code, so the failure comes only from the name mismatch.
        DocumentNoteField documentNoteField =
            DocumentNoteField.createTextNoteField("anotherFieldName", "anotherFieldName", "anotherFieldName",
                Collections.emptyList(), false);
        List<DocumentNoteField> documentNoteFieldList = List.of(documentNoteField);
        when(documentNote.getFields()).thenReturn(documentNoteFieldList);
        when(documentNote.getFieldValue(anyString())).thenReturn("anotherFieldName");

        Set<String> validationMessage = validator.validateRequiredFields(annotatedPluginDocuments, requiredFields);
        // One required field and one document give one message. The Set would also keep just one
        // copy if more checks failed.
        Assertions.assertEquals(1, validationMessage.size());
        Assertions.assertEquals(warningMessage, validationMessage.iterator().next());
    }
}
