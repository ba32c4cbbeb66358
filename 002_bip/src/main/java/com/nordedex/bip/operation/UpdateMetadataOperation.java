/*
 * Provides a Geneious document operation for updating metadata of selected sequence documents in
 * Bioregister. It follows the same flow as the export operation: performOperation saves the
 * selection into the shared StateHolder, asks AuthenticationWindowLauncher for the update-metadata
 * window decision and returns no documents. Unlike export, it has no icons, no main toolbar entry
 * and no help text.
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

import lombok.AllArgsConstructor;

@AllArgsConstructor(onConstructor = @__(@Inject))
public class UpdateMetadataOperation extends DocumentOperation {
    public static final String UPDATE_METADATA = "Update metadata in Bioregister";
    public static final String UPDATE_METADATA_SEARCH_WORDS = "metadata, update, Bioregister";

    private final AuthenticationWindowLauncher authenticationWindowLauncher;
    private final StateHolder stateHolder;

    @Override
    public GeneiousActionOptions getActionOptions() {
        // The same string serves as name and description. Position 0.89 places it after the
        // register action, which uses 0.798 in the same menus.
        return new GeneiousActionOptions(UPDATE_METADATA, UPDATE_METADATA)
                .setMainMenuLocations(Arrays.asList(GeneiousActionOptions.MainMenu.File,
                                GeneiousActionOptions.MainMenu.ToolBar_Export), 0.89)
                .setProOnly(true)
                .setSearchable(true)
                .setSearchName(UPDATE_METADATA_SEARCH_WORDS)
                .setInPopupMenu(true, 0.276)
                .setToolbarPopupPosition(0.415);
    }

    @Override
    public String getHelp() {
        // No help text is provided.
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Requires at least one sequence document, with no practical upper limit.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(SequenceDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments,
                                                          ProgressListener progressListener,
                                                          Options options,
                                                          SequenceSelection sequenceSelection) {
        // Set before the launcher call, so the shared state reflects this selection when the
        // update window decision runs.
        stateHolder.setAnnotatedPluginDocuments(annotatedDocuments);
        // This call is the only difference from the export operation's run path.
        authenticationWindowLauncher.makeUpdateMetadataWindowLaunchDecision();
        return Collections.emptyList();
    }

    @Override
    public boolean isDocumentGenerator() {
        return false;
    }

    @Override
    public Options getOptions(DocumentOperationInput operationInput) {
        return null;
    }
}
