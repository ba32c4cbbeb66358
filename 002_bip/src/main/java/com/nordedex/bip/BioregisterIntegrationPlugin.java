/*
 * Registers the Bioregister plug-in with the host. initialize builds the injector and defines the
 * note type that stores a document's Bioregister ID, type and subtype. The getters hand the host
 * two document operations, one database service and one preferences tab, each obtained from
 * InjectorHolder. They therefore depend on the injector that initialize creates, and that
 * injector's bindings decide which implementations they receive.
 */
package com.nordedex.bip;

import com.nordedex.bip.config.BioregisterPreferences;
import com.nordedex.bip.config.InjectorHolder;
import com.nordedex.bip.config.NoteConstants;
import com.nordedex.bip.database.DotmaticsDbServices;
import com.nordedex.bip.operation.BioregisterExportOperation;
import com.nordedex.bip.operation.UpdateMetadataOperation;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.PluginPreferences;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * The plug-in's start: the host creates it and calls initialize before asking for its
 * operations, database services and preferences, which all come from the injector.
 */
public class BioregisterIntegrationPlugin extends GeneiousPlugin {

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // Must come first: every getter below calls InjectorHolder.get(), which needs the injector
        // built here.
        InjectorHolder.initializeInjector();
        // The note that a registered or retrieved document carries: its Bioregister ID, type and
        // subtype.
        DocumentNoteUtilities.setNoteType(DocumentNoteUtilities.createNewNoteType(
                NoteConstants.BIOREGISTER_INTEGRATION_NAME,
                NoteConstants.BIOREGISTER_METADATA_CODE,
                "Bioregister registration data",
                List.of(textField("Bioregister ID", NoteConstants.BIOREGISTER_ID_METADATA_CODE),
                        textField("Type", NoteConstants.BIOREGISTER_ENTITY_TYPE_METADATA_CODE),
                        textField("Subtype", NoteConstants.BIOREGISTER_ENTITY_SUBTYPE_METADATA_CODE)),
                true));
    }

    /**
     * The description is the name with a prefix, so the "Subtype" field is described as
     * "Bioregister Subtype". All three fields share this one shape and differ only in name and
     * code.
     */
    private static DocumentNoteField textField(String name, String code) {
        return DocumentNoteField.createTextNoteField(name, "Bioregister " + name, code, Collections.emptyList(), true);
    }

    @Override
    public String getName() {
        // The same constant names the note type in initialize, so the plug-in and its note carry
        // one name.
        return NoteConstants.BIOREGISTER_INTEGRATION_NAME;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Both operations are built by the injector, so the services they need are wired from the
        // GuiceConfig bindings. A new array is made on each call.
        return new DocumentOperation[]{
                InjectorHolder.get().getInstance(BioregisterExportOperation.class),
                InjectorHolder.get().getInstance(UpdateMetadataOperation.class)
        };
    }

    @Override
    public DatabaseService[] getDatabaseServices() {
        return new DatabaseService[]{InjectorHolder.get().getInstance(DotmaticsDbServices.class)};
    }

    @Override
    public PluginPreferences[] getPluginPreferences() {
        return new PluginPreferences[]{InjectorHolder.get().getInstance(BioregisterPreferences.class)};
    }
}
