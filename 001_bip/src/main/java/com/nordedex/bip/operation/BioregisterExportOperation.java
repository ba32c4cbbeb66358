/*
 * Adds an action to the platform's File menu, export toolbar and popup menu that sends one or more
 * selected sequence documents for registration. It offers no options dialog and creates no
 * documents. performOperation first stores the selection in the shared StateHolder and then asks
 * AuthenticationWindowLauncher to choose which registration window to open. The launcher call
 * takes no arguments, so the holder is the only shown route by which the documents reach it. That
 * is why the store comes first. Both collaborators arrive through Guice constructor injection.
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

public class BioregisterExportOperation extends DocumentOperation {

    /**
     * Used as the action's display name and as both of its toolbar labels.
     */
    public static final String BIOREGISTER_REGISTER = "Register";
    /**
     * Comma-separated terms passed as the action's search name, so a search for any of them can
     * find the action.
     */
    public static final String BIOREGISTER_REGISTER_SEARCH_WORDS = "Bioregister export, Browser, Studies, Registry";

    private final AuthenticationWindowLauncher authenticationWindowLauncher;
    private final StateHolder stateHolder;

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Chooses the dark or light icon set to match the current UI theme. Each set loads images
        // from this plugin's jar at 16, 24, 32, 48 and 64 pixels, plus one unsized image.
        Icons icons =
                !GuiUtilities.isDarkThemedUI()
                        ? IconUtilities.getIconsFromJar(
                        getClass(),
                        "/geneious-database-icon-16x16.png",
                        "/geneious-database-icon-24x24.png",
                        "/geneious-database-icon-32x32.png",
                        "/geneious-database-icon-48x48.png",
                        "/geneious-database-icon-64x64.png",
                        "/geneious-database-icon.png"
                )
                        : IconUtilities.getIconsFromJar(
                        getClass(),
                        "/geneious-database-icon-dark-16x16.png",
                        "/geneious-database-icon-dark-24x24.png",
                        "/geneious-database-icon-dark-32x32.png",
                        "/geneious-database-icon-dark-48x48.png",
                        "/geneious-database-icon-dark-64x64.png",
                        "/geneious-database-icon-dark.png"
                );
        // The numeric arguments set the action's position in the main menus, the popup menu, the
        // toolbar popup and the main toolbar.
        return new GeneiousActionOptions(BIOREGISTER_REGISTER, "Register into Dotmatics Bioregister", icons)
                .setMainMenuLocations(Arrays.asList(GeneiousActionOptions.MainMenu.File, GeneiousActionOptions.MainMenu.ToolBar_Export), 0.798)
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
    public boolean isDocumentGenerator() {
        return false;
    }

    @Override
    public Options getOptions(DocumentOperationInput documentOperationInput) {
        // Returning null means the user sees no options before the operation runs.
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts from 1 to Integer.MAX_VALUE sequence documents, so the action is enabled only
        // when at least one sequence document is selected.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(SequenceDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(
            AnnotatedPluginDocument[] annotatedPluginDocuments,
            ProgressListener progressListener,
            Options options,
            SequenceSelection sequenceSelection
    ) {
        stateHolder.setAnnotatedPluginDocuments(annotatedPluginDocuments);
        authenticationWindowLauncher.makeEntityRegistrationWindowLaunchDecision();
        // An empty list adds nothing to the document set, which matches isDocumentGenerator
        // returning false.
        return Collections.emptyList();
    }

    @Inject
    public BioregisterExportOperation(AuthenticationWindowLauncher authenticationWindowLauncher, StateHolder stateHolder) {
        this.authenticationWindowLauncher = authenticationWindowLauncher;
        this.stateHolder = stateHolder;
    }
}
