/*
 * Adds an action to the File menu, the export toolbar and the popup menu for updating registry
 * metadata on one or more selected sequence documents. It has no icon, no options and no help
 * text, and it creates no documents. performOperation stores the selection in the shared
 * StateHolder before calling AuthenticationWindowLauncher. It follows the same order as the export
 * operation but asks for the update-metadata window instead of the registration window.
 */
package com.nordedex.bip.operation;

import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.ui.AuthenticationWindowLauncher;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.google.inject.Inject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class UpdateMetadataOperation extends DocumentOperation {

    public static final String UPDATE_METADATA = "Update metadata in Bioregister";
    public static final String UPDATE_METADATA_SEARCH_WORDS = "metadata, update, Bioregister";

    private final AuthenticationWindowLauncher authenticationWindowLauncher;
    private final StateHolder stateHolder;

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Has no icon set and no toolbar names. The numeric arguments set its position in the main
        // menus, the popup menu and the toolbar popup.
        return new GeneiousActionOptions(UPDATE_METADATA, "Update metadata in Bioregister")
                .setMainMenuLocations(Arrays.asList(GeneiousActionOptions.MainMenu.File, GeneiousActionOptions.MainMenu.ToolBar_Export), 0.89)
                .setProOnly(true)
                .setSearchable(true)
                .setSearchName(UPDATE_METADATA_SEARCH_WORDS)
                .setInPopupMenu(true, 0.276)
                .setToolbarPopupPosition(0.415);
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public boolean isDocumentGenerator() {
        return false;
    }

    @Override
    public Options getOptions(DocumentOperationInput documentOperationInput) {
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Enabled only when at least one sequence document is selected, with no upper limit.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(SequenceDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(
            AnnotatedPluginDocument[] annotatedPluginDocuments,
            ProgressListener progressListener,
            Options options,
            SequenceSelection sequenceSelection
    ) {
        // The launcher takes no arguments, so the selection must be in the holder before it is
        // called.
        stateHolder.setAnnotatedPluginDocuments(annotatedPluginDocuments);
        authenticationWindowLauncher.makeUpdateMetadataWindowLaunchDecision();
        return Collections.emptyList();
    }

    @Inject
    public UpdateMetadataOperation(AuthenticationWindowLauncher authenticationWindowLauncher, StateHolder stateHolder) {
        this.authenticationWindowLauncher = authenticationWindowLauncher;
        this.stateHolder = stateHolder;
    }
}
