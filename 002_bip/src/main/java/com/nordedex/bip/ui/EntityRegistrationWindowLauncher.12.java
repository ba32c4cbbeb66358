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
import com.nordedex.bip.service.UploadUtilsService;
import com.nordedex.bip.service.UriConstructorService;
import com.nordedex.bip.validator.CustomSubTypeRequiredFieldValidator;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.google.inject.Inject;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import javax.swing.JDialog;
import javax.swing.JRadioButton;

/**
 * Opens the entity registration dialog. Guice supplies the services; the Swing fields stay null
 * until the dialog is built, so the UI helpers below must run only after that.
 */
public class EntityRegistrationWindowLauncher {

    private final java.util.logging.Logger logger = java.util.logging.Logger.getLogger(getClass().getName());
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
    private final UploadUtilsService uploadUtilsService;
    private JDialog mainDialog;
    private GButton createButton;
    private JRadioButton fromMetaDataRadioButton;
    private GComboBox<BioregisterOptionValue> typeComponent;
    private GComboBox<BioregisterOptionValue> subTypeComponent;
    private GComboBox<BioregisterOptionValue> projectsComponent;

    // Whether the select-project check box is currently selected;
    private boolean isSelectProjectCheckBoxSelected;

    // Whether debug output is enabled;
    private boolean isDebugEnabled = false;


    /**
     * Takes the project dropdown off the dialog after the select-project check box is cleared.
     * mainDialog and projectsComponent must already exist.
     */
    private void removeProjectsDropdown() {
        isSelectProjectCheckBoxSelected = false;

        mainDialog.remove(projectsComponent);

        // check if we can enable the "Create" button now;
        boolean hasTypes = stateHolder.getSubtypes() != null && getSelectedType() != null;
        createButton.setEnabled(hasTypes);

        // ensure that the dropdown is completely removed;
        mainDialog.setSize(mainDialog.getWidth(), mainDialog.getHeight() - 35);
        mainDialog.pack();
        mainDialog.revalidate();
        mainDialog.repaint();
    }

    /**
     * Returns an empty set when no project is required or the metadata radio button is off.
     * Otherwise it checks every selected document for a project name.
     */
    private Set<String> validateProjectMetadata(boolean projectRequired) {
        // A set keeps one copy of the message. Three documents without a project still give one
        // error.
        Set<String> errors = new HashSet<>();

        if (projectRequired && fromMetaDataRadioButton.isSelected()) {
            // get selected entities
            AnnotatedPluginDocument[] selectedDocs = stateHolder.getAnnotatedPluginDocuments();

            // iterate through the selected documents and check if the project metadata was also selected;
            for (AnnotatedPluginDocument doc : selectedDocs) {
                // A missing note and a note without the project field both become null, so both
                // count as having no project.
                Object fieldValue = Optional.ofNullable(doc.getDocumentNotes(true).getNote("bioregisterFieldsMetadata"))
                        .map(documentNote -> documentNote.getFieldValue("bioregisterProjectName"))
                        .orElse(null);

                if (fieldValue == null) {
                    errors.add("You have not picked a Project for all of the selected entities. Please choose a project and try again.");

                    // re-enable the type and subtype dropdowns;
                    typeComponent.setEnabled(true);
                    subTypeComponent.setEnabled(true);

                    // refresh the screen;
                    createButton.setEnabled(true);
                    createButton.revalidate();
                    createButton.repaint();
                    mainDialog.pack();
                    mainDialog.revalidate();
                    mainDialog.repaint();
                }
            }

        }

        return errors;
    }

    /**
     * Built by Guice, which supplies every service listed here.
     */
    @Inject
    public EntityRegistrationWindowLauncher(
            PreferenceProvider preferenceProvider,
            StateHolder stateHolder,
            MetadataService metadataService,
            ParsingService parsingService,
            UriConstructorService uriConstructorService,
            ProjectsService projectsService,
            ProjectDataMapper projectDataMapper,
            BulkUploadService bulkUploadService,
            GeneiousNoteService geneiousNoteService,
            XLSTemplateOperationWindowLauncher xlsTemplateOperationWindowLauncher,
            NavigationErrorsHandler navigationErrorsHandler,
            AuthenticationWindowLauncher authenticationWindowLauncher,
            CustomSubTypeRequiredFieldValidator customSubTypeRequiredFieldValidator,
            TypeFilteringService typeFilteringService,
            UploadUtilsService uploadUtilsService
    ) {
        isDebugEnabled = false;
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
        this.uploadUtilsService = uploadUtilsService;
    }
}
