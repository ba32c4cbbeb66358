/*
 * Checks that every given document has each required field: a note field with exactly the required
 * name whose value, looked up under that name with spaces removed, is not null. Each failing
 * document adds one fixed message to a set, so the result holds at most one message. It is empty
 * when all checks pass or when either input is empty.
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

public class CustomSubTypeRequiredFieldValidator {

    @Inject
    public CustomSubTypeRequiredFieldValidator() {
    }

    public Set<String> validateRequiredFields(AnnotatedPluginDocument[] annotatedPluginDocuments, List<FieldDto> requiredFields) {
        Set<String> validationMessages = new HashSet<>();

        for (FieldDto requiredField : requiredFields) {
            // One list of notes per document, in array order, rebuilt on every pass of the outer
            // loop.
            List<List<DocumentNote>> entityDocumentNotes = Arrays.stream(annotatedPluginDocuments)
                    .map(d -> d.getDocumentNotes(true))
                    .map(AnnotatedPluginDocument.DocumentNotes::getAllNotes)
                    .collect(Collectors.toList());
            for (List<DocumentNote> entityNotes : entityDocumentNotes) {
                // Reset for each document, so one document having the field never counts for
                // another.
                boolean isFieldPresent = false;
                for (DocumentNote documentNote : entityNotes) {
                    for (DocumentNoteField documentNoteField : documentNote.getFields()) {
                        // The field value is looked up by the field name with its spaces removed
                        if (documentNoteField.getName().equals(requiredField.getName())
                                && documentNote.getFieldValue(documentNoteField.getName().replace(" ", "")) != null) {
                            // There is no break, so scanning goes on after a match without
                            // changing the result.
                            isFieldPresent = true;
                        }
                    }
                }
                if (!isFieldPresent) {
                    // Two fields missing on three documents add this same string six times, but
                    // the set keeps one entry.
                    validationMessages.add("You have not defined the required meta-data for the selected entities. Please enter your meta-data <br>and try again. Make sure that the name of the added field matches the displayed field name in <br>Bioregister. If you have a problem with adding a custom field, read <a href=\"https://help.geneious.com/hc/en-us/articles/360045071231-How-do-I-add-custom-metadata-fields-to-my-sequence-\">this article</a> to learn how to add <br>custom meta-data in Geneious Prime.");
                }
            }
        }
        // An empty set means every required field was found on every document.
        return validationMessages;
    }
}
