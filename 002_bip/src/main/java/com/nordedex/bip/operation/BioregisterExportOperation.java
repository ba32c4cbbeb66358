/*
 * Defines a Geneious document operation that starts registering one or more selected sequence
 * documents in Bioregister. getActionOptions places it in the File menu, the export toolbar, the
 * popup menu and the main toolbar, with an icon set chosen by UI theme. getSelectionSignatures
 * limits it to sequence selections. When run, performOperation stores the selection in the shared
 * StateHolder and then asks AuthenticationWindowLauncher to decide which window to open, so the
 * state must be set before that call. The operation produces no documents and offers no options.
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
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.google.inject.Inject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import lombok.AllArgsConstructor;

@AllArgsConstructor(onConstructor = @__(@Inject))
public class BioregisterExportOperation extends DocumentOperation {
    /**
     * Serves as the action name and as both toolbar labels.
     */
    public static final String BIOREGISTER_REGISTER = "Register";
    /**
     * Extra keywords that let the action be found through search.
     */
    public static final String BIOREGISTER_REGISTER_SEARCH_WORDS = "Bioregister export, Browser, Studies, Registry";

    /**
     * Decides which window follows, after the selection has been stored.
     */
    private final AuthenticationWindowLauncher authenticationWindowLauncher;
    /**
     * Shared state that receives the selected documents.
     */
    private final StateHolder stateHolder;

    @Override
    public GeneiousActionOptions getActionOptions() {

        Icons icons;

        // The dark icon set is used only when the UI is dark themed. Each set lists sizes 16 to 64
        // pixels plus one unsized image, all loaded from the jar root relative to this class.
        if (!GuiUtilities.isDarkThemedUI()) {
            icons = IconUtilities.getIconsFromJar(this.getClass(),
                    "/geneious-database-icon-16x16.png",
                    "/geneious-database-icon-24x24.png",
                    "/geneious-database-icon-32x32.png",
                    "/geneious-database-icon-48x48.png",
                    "/geneious-database-icon-64x64.png",
                    "/geneious-database-icon.png");
        } else {
            icons = IconUtilities.getIconsFromJar(this.getClass(),
                    "/geneious-database-icon-dark-16x16.png",
                    "/geneious-database-icon-dark-24x24.png",
                    "/geneious-database-icon-dark-32x32.png",
                    "/geneious-database-icon-dark-48x48.png",
                    "/geneious-database-icon-dark-64x64.png",
                    "/geneious-database-icon-dark.png");
        }

        // The numbers are ordering positions within each menu or toolbar; the action is flagged
        // pro-only and is searchable under the extra keywords.
        return new GeneiousActionOptions(BIOREGISTER_REGISTER, "Register into Dotmatics Bioregister", icons)
                .setMainMenuLocations(Arrays.asList(GeneiousActionOptions.MainMenu.File,
                        GeneiousActionOptions.MainMenu.ToolBar_Export), 0.798)
                .setProOnly(true)
                .setSearchable(true)
                .setSearchName(BIOREGISTER_REGISTER_SEARCH_WORDS)
                .setToolbarName(BIOREGISTER_REGISTER)
                .setToolbarPopupName(BIOREGISTER_REGISTER)
                .setInPopupMenu(true, 0.275)
                .setToolbarPopupPosition(0.41)
                .setInMainToolbar(true, 0.12);
    }

    @Override
    public String getHelp() {
        return "Select 1 or more sequence to export them to destined Bioregister instance.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts at least one and up to Integer.MAX_VALUE sequence documents.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(SequenceDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments,
                                                          ProgressListener progressListener,
                                                          Options options,
                                                          SequenceSelection sequenceSelection) {
        // Stored before the launcher runs, so the shared state holds this selection when the
        // window decision is made.
        stateHolder.setAnnotatedPluginDocuments(annotatedDocuments);
        authenticationWindowLauncher.makeEntityRegistrationWindowLaunchDecision();
        // Returns no documents, which matches isDocumentGenerator returning false.
        return Collections.emptyList();
    }

    @Override
    public boolean isDocumentGenerator() {
        return false;
    }

    @Override
    public Options getOptions(DocumentOperationInput operationInput) {
        // No options are supplied for this operation.
        return null;
    }
}
