/*
 * Checks what starting the plug-in leaves behind: after initialize, a metadata note type is
 * registered with the host under a fixed code, and the plug-in reports its document operations,
 * its first database service and its preferences tab. The assertions compare ordered lists, so
 * reordering the note fields, the operations or the tabs fails the test even when the same items
 * remain.
 */
package com.nordedex.bip;

import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.PluginPreferences;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The start job: the host creates the plug-in, initializes it and asks for what it offers.
 */
class BioregisterIntegrationPluginTest {

    @Test
    void startRegistersTheNoteTypeAndOffersOperationsSearchAndPreferences() {
        BioregisterIntegrationPlugin plugin = new BioregisterIntegrationPlugin();
        // Both host arguments are null; the checks below read only what initialize registers and
        // what the getters return afterwards.
        plugin.initialize(null, null);

        DocumentNoteType noteType = DocumentNoteUtilities.getNoteType("bioregisterMetadata");
        assertEquals("Bioregister Integration", noteType.getName());
        // Field codes are compared in order, so a new or moved field in the note type changes this
        // list.
        assertEquals(List.of("bioregisterId", "bioregisterTypeName", "bioregisterSubtypeName"),
                noteType.getFields().stream().map(DocumentNoteField::getCode).collect(Collectors.toList()));

        // Each operation is identified by the name in its action options, in the order
        // getDocumentOperations returns them.
        assertEquals(List.of("Register", "Update metadata in Bioregister"), Arrays.stream(plugin.getDocumentOperations())
                .map(DocumentOperation::getActionOptions).map(options -> options.getName()).collect(Collectors.toList()));
        assertEquals("Dotmatics", plugin.getDatabaseServices()[0].getName());
        assertEquals(List.of("Dotmatics Integration"), Arrays.stream(plugin.getPluginPreferences())
                .map(PluginPreferences::getTabName).collect(Collectors.toList()));
    }
}
