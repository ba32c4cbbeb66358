/*
 * Backs an entity registration dialog in Swing: it holds injected services plus the dialog's combo
 * boxes, create button and metadata radio button. One helper removes the projects dropdown and
 * decides whether the create button stays usable. Another checks that every selected document's
 * metadata note names a project. When that check fails, it re-enables the type, subtype and create
 * controls so the user can correct the choice. The UI fields are not set by the constructor, so
 * they must be assigned before either helper runs or a NullPointerException follows.
 */
package com.nordedex.bip.ui;

import com.nordedex.bip.config.PreferenceProvider;
import com.nordedex.bip.mapper.ProjectDataMapper;
import com.nordedex.bip.meta.BioregisterOptionValue;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.service.BulkUploadService;
import com.nordedex.bip.service.GeneiousNoteService;
import com.nordedex.bip.service.MetadataService;
import com.nordedex.bip.service.ParsingService;
import com.nordedex.bip.service.ProjectsService;
import com.nordedex.bip.service.TypeFilteringService;
import com.nordedex.bip.service.UriConstructorService;
import com.nordedex.bip.validator.CustomSubTypeRequiredFieldValidator;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.google.inject.Inject;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;
import javax.swing.JDialog;
import javax.swing.JRadioButton;

public class EntityRegistrationWindowLauncher {

    /**
     * Uses getClass() rather than a class literal, so a subclass logs under its own name.
     */
    private final Logger logger = Logger.getLogger(getClass().getName());

    private final PreferenceProvider preferenceProvider;
    private final StateHolder stateHolder;
    private final MetadataService metadataService;
    private final ParsingService parsingService;
    private final UriConstructorService uriConstructorService;
    private final ProjectsService projectsService;
    private final ProjectDataMapper projectDataMapper;
    private final BulkUploadService bulkUploadService;
    private final GeneiousNoteService geneiousNoteService;
    private final XLSTemplateOperationWindowLauncher xlsTemplateOperationWindowLauncher;
    private final NavigationErrorsHandler navigationErrorsHandler;
    private final AuthenticationWindowLauncher authenticationWindowLauncher;
    private final CustomSubTypeRequiredFieldValidator customSubTypeRequiredFieldValidator;
    private final TypeFilteringService typeFilteringService;
    /**
     * Container that the combo boxes are removed from; every layout change to it is followed by
     * revalidate and repaint.
     */
    private JDialog mainDialog;
    private GComboBox<BioregisterOptionValue> typeComponent;
    private GComboBox<BioregisterOptionValue> subTypeComponent;
    private GComboBox<BioregisterOptionValue> projectsComponent;

    private GButton createButton;
    private JRadioButton fromMetaDataRadioButton;

    /**
     * Removes the projects combo and enables create only if the state holder has subtypes and a
     * type is selected. For example, if subtypes are loaded but no type is chosen, hasTypes is
     * false and the button stays disabled.
     */
    private void removeProjectsDropdown() {
        mainDialog.remove(projectsComponent);
        boolean hasTypes = stateHolder.getSubtypes() != null && getSelectedType() != null;
        createButton.setEnabled(hasTypes);
        // Swing does not re-lay out a container after remove, so without these calls the
        // dropdown's space would stay drawn until the next layout pass.
        mainDialog.revalidate();
        mainDialog.repaint();
    }

    /**
     * Returns an empty set when no project is required or the metadata radio button is not
     * selected. Because the result is a Set, the same message appears once however many documents
     * lack a project: with three documents and two missing, the set holds one message, though the
     * controls are re-enabled twice.
     */
    private Set<String> validateProjectMetadata(boolean projectRequired) {
        Set<String> validationMessages = new HashSet<>();
        if (projectRequired && fromMetaDataRadioButton.isSelected()) {
            // Every selected document must carry a project name in its metadata note
            for (AnnotatedPluginDocument document : stateHolder.getAnnotatedPluginDocuments()) {
                // The note can be absent; the Optional chain turns either a missing note or a
                // missing project field into null, so both cases fail the same way.
                DocumentNote note = document.getDocumentNotes(true).getNote("bioregisterFieldsMetadata");
                Object fieldValue = Optional.ofNullable(note)
                        .map(documentNote -> documentNote.getFieldValue("bioregisterProjectName"))
                        .orElse(null);
                if (fieldValue == null) {
                    validationMessages.add("You have not picked a Project for all of the selected entities. Please choose a project and try again.");
                    // Unlocks the selectors and the create button so the user can pick a project
                    // and retry after a failed check.
                    typeComponent.setEnabled(true);
                    subTypeComponent.setEnabled(true);
                    createButton.setEnabled(true);
                    createButton.revalidate();
                    createButton.repaint();
                    mainDialog.revalidate();
                    mainDialog.repaint();
                }
            }
        }
        return validationMessages;
    }

    /**
     * Used by Guice and only stores the fourteen dependencies; it builds no dialog and makes no
     * service calls.
     */
    @Inject
    public EntityRegistrationWindowLauncher(final PreferenceProvider preferenceProvider,
                                            final StateHolder stateHolder,
                                            final MetadataService metadataService,
                                            final ParsingService parsingService,
                                            final UriConstructorService uriConstructorService,
                                            final ProjectsService projectsService,
                                            final ProjectDataMapper projectDataMapper,
                                            final BulkUploadService bulkUploadService,
                                            GeneiousNoteService geneiousNoteService,
                                            XLSTemplateOperationWindowLauncher xlsTemplateOperationWindowLauncher,
                                            NavigationErrorsHandler navigationErrorsHandler,
                                            AuthenticationWindowLauncher authenticationWindowLauncher,
                                            CustomSubTypeRequiredFieldValidator customSubTypeRequiredFieldValidator,
                                            TypeFilteringService typeFilteringService) {
        this.preferenceProvider = preferenceProvider;
        this.stateHolder = stateHolder;
        this.metadataService = metadataService;
        this.parsingService = parsingService;
        this.uriConstructorService = uriConstructorService;
        this.projectsService = projectsService;
        this.projectDataMapper = projectDataMapper;
        this.bulkUploadService = bulkUploadService;
        this.geneiousNoteService = geneiousNoteService;
        this.xlsTemplateOperationWindowLauncher = xlsTemplateOperationWindowLauncher;
        this.navigationErrorsHandler = navigationErrorsHandler;
        this.authenticationWindowLauncher = authenticationWindowLauncher;
        this.customSubTypeRequiredFieldValidator = customSubTypeRequiredFieldValidator;
        this.typeFilteringService = typeFilteringService;
    }

}
