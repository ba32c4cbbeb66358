/*
 * Checks that each given document holds a non-null value for every required field, and returns the
 * outcome as a set of user-facing HTML strings. Each required field is tested against each
 * document's notes. A document passes when any of its notes has a field with the same name whose
 * value, read by that field's code, is not null. All failures add the same text to a set, so the
 * result has at most one message.
 */
package com.nordedex.bip.validator;

import com.nordedex.bip.dto.FieldDto;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.google.inject.Inject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

@AllArgsConstructor(onConstructor = @__(@Inject))
public class CustomSubTypeRequiredFieldValidator {

    public Set<String> validateRequiredFields(AnnotatedPluginDocument[] annotatedPluginDocuments, List<FieldDto> requiredFields) {

        Set<String> validationMessages = new HashSet<>();
        for (FieldDto requiredField : requiredFields) {
            // The notes are gathered again for each required field: getDocumentNotes(true) and
            // then getAllNotes give one list per document, in array order.
            List<List<DocumentNote>> entityDocumentNotes =
                Arrays.stream(annotatedPluginDocuments)
                    .map(d -> d.getDocumentNotes(true))
                    .map(AnnotatedPluginDocument.DocumentNotes::getAllNotes)
                    .collect(Collectors.toList());

            for (List<DocumentNote> entityNotes : entityDocumentNotes) {
                boolean isFieldPresent = false;
                for (DocumentNote documentNote : entityNotes) {
                    for (DocumentNoteField documentNoteField : documentNote.getFields()) {
                        // Names are compared exactly and case-sensitively. The value is then
                        // fetched by the note field's own code, not by the required field's code,
                        // so a field with the right name but a null value still fails.
                        if (documentNoteField.getName().equals(requiredField.getName())) {
                            if (documentNote.getFieldValue(documentNoteField.getCode()) != null) {
                                isFieldPresent = true;
                            }
                        }
                    }
                }
                // One document without the field is enough. With two documents where only the
                // second lacks it, the message is still added.
                if (!isFieldPresent) {
                    validationMessages.add("You have not defined the required meta-data for the selected entities. Please enter your meta-data <br>and try again. Make sure that the name of the added field matches the displayed field name in <br>Bioregister. If you have a problem with adding a custom field, read <a href=\"https://help.geneious.com/hc/en-us/articles/360045071231-How-do-I-add-custom-metadata-fields-to-my-sequence-\">this article</a> to learn how to add <br>custom meta-data in Geneious Prime.");
                }
            }
        }
        // Empty when either the required list or the document array is empty, since no check then
        // runs.
        return validationMessages;
    }
}
