/*
 * Builds and shows a modal dialog for choosing a type and subtype, plus a bulk option in some
 * cases, before creation runs on the documents held in stateHolder. launchTypesSubtypesWindow asks
 * projectsService once whether a project is required. It passes that flag to the height
 * calculation, the bulk-option check and the Create button, so all three agree. The add helpers
 * place their components into mainDialog in order, sharing one GridBagConstraints instance. The
 * dialog is made visible only after everything is added.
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
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.teamdev.jxbrowser.browser.Browser;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.logging.Logger;
import javax.swing.JDialog;
import javax.swing.JRadioButton;

public class EntityRegistrationWindowLauncher {

    private static final String SELECT_PROJECT = "Select a project";
    private static final String PREVIOUSLY_SELECTED_TYPE_KEY = "previouslySelectedTypeKey";
    private static final String PREVIOUSLY_SELECTED_SUBTYPE_KEY = "previouslySelectedSubTypeKey";

    private final Logger logger;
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
     * Assigned at the start of launchTypesSubtypesWindow. addCreateButton and addCancelButton add
     * to it, so they can only run after it exists.
     */
    private JDialog mainDialog;
    private JDialog progressBarWindow;
    private GButton createButton;
    private GButton logoutButton;
    private GButton cancelUploadButton;
    private GCheckBox keepMeLoggedCheckbox;
    private JRadioButton fromMetaDataRadioButton;
    private JRadioButton projectRadioButton;
    private JDialog browserHolder;
    private Browser browser;
    private String bioregisterId;
    private String projectName;
    private String bioregisterMessage;
    private String sequenceFileName;
    private String sequenceAlreadyExistsMessage;
    private GComboBox<BioregisterOptionValue> typeComponent;
    private GComboBox<BioregisterOptionValue> subTypeComponent;
    private GComboBox<BioregisterOptionValue> projectsComponent;
    private boolean isUploadInterrupted;

    /**
     * This is the entry point
     * this methods launches the main window in which the user selects the
     * type and subtypes values
     */
    public void launchTypesSubtypesWindow() {
        /*Asking whether a project is required*/
        boolean isProjectFieldRequired = projectsService.isProjectRequired();
        // The dialog is modal and owned by the main frame, so setVisible(true) at the end blocks
        // until it is disposed. Any setup placed after that call would run only once the window
        // closes.
        mainDialog = new JDialog(GuiUtilities.getMainFrame(), true);
        // The height uses the same condition as the bulk option below. The extra 90 pixels appear
        // exactly when that option is added.
        mainDialog.setSize(500, calculateTypesHeight(isProjectFieldRequired));
        mainDialog.setResizable(false);
        mainDialog.setLocationRelativeTo(GuiUtilities.getMainFrame());
        mainDialog.setLayout(new GridBagLayout());

        GridBagConstraints layoutConstraints = new GridBagConstraints();
        layoutConstraints.anchor = GridBagConstraints.FIRST_LINE_END;

        addLogout(layoutConstraints);
        addKeepMeLoggedIn(layoutConstraints);
        /*Adding the types dropdown*/
        addTypesDropdown(layoutConstraints);
        addSubTypesDropdown(layoutConstraints);
        // The bulk option is offered only when more than one document is selected and a project is
        // required. A single document, or no project requirement, leaves it out.
        if (stateHolder.getAnnotatedPluginDocuments().length > 1 && isProjectFieldRequired) {
            addBulkRegistrationOption(layoutConstraints);
        }


        addCreateButton(layoutConstraints, isProjectFieldRequired);
        addCancelButton(layoutConstraints);
        // This is skipped when subtypes are null. In that case the Create button has already been
        // disabled by addCreateButton.
        if (stateHolder.getSubtypes() != null) {
            typeComponentTriggerAction();
        }

        // This runs before setVisible because the modal call blocks. Placed afterwards, it would
        // run only after the user closed the dialog.
        geneiousNoteService.updateProjectDataOptions();
        mainDialog.setVisible(true);
    }

    /**
     * For example, with three annotated documents and a required project the result is 290. With
     * one document, or no required project, it is 200.
     */
    private int calculateTypesHeight(boolean isProjectFieldRequired) {
        return stateHolder.getAnnotatedPluginDocuments().length > 1 && isProjectFieldRequired ? 290 : 200;
    }

    private void addCreateButton(GridBagConstraints layoutConstraints, boolean isProjectFieldRequired) {
        UiMarkupHelper.newBoxForCreateButton(layoutConstraints);

        createButton = new GButton("Create");
        createButton.setBackground(new Color(40, 164, 236));
        createButton.setForeground(Color.WHITE);
        // The lambda captures the project-required flag from launch time. The service is not asked
        // again when Create is pressed.
        createButton.addActionListener(event -> {
            uploadFileAndOpenEditWindow(isProjectFieldRequired);
        });
        mainDialog.add(createButton, layoutConstraints);
        // Both null and empty subtype lists disable Create, so the user cannot start creation
        // without a subtype to choose.
        if (stateHolder.getSubtypes() == null || stateHolder.getSubtypes().isEmpty()) {
            //we disable create button, when there are no subtypes
            createButton.setEnabled(false);
        }
    }

    private void addCancelButton(GridBagConstraints layoutConstraints) {
        UiMarkupHelper.newBoxForCancelButton(layoutConstraints);

        GButton cancel = new GButton("Cancel");
        // Disposing closes the modal dialog. Control then returns from the setVisible call in
        // launchTypesSubtypesWindow without creating anything.
        cancel.addActionListener((event) -> mainDialog.dispose());
        mainDialog.add(cancel, layoutConstraints);
    }

}
