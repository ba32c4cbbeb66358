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
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.teamdev.jxbrowser.browser.Browser;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JRadioButton;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class EntityRegistrationWindowLauncher {

    public static final String EXPORT_WITH_LONG_NAME = "longName";
    public static final int DROPDOWN_WIDTH = 413;
    public static final int LINE_HEIGHT = 23;
    public static final int REGISTRATION_WINDOW_WIDTH = 520;
    public static final int INITIAL_REGISTRATION_HEIGHT = 210;
    private static final String PREVIOUSLY_SELECTED_TYPE_KEY = "previouslySelectedTypeKey";
    private static final String PREVIOUSLY_SELECTED_SUBTYPE_KEY = "previouslySelectedSubTypeKey";
    private static final String SELECT_PROJECT = "Select a project";

    /**
     * Final, so the Lombok-generated constructor takes it; logging here goes through it, not the
     * generated log field.
     */
    private final java.util.logging.Logger logger;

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

    /**
     * Not final, so left out of the generated constructor; reassigned on each launch.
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
    private ButtonGroup typesButtonGroup;
    private GComboBox<BioregisterOptionValue> codingSequenceSubtypeComponent;
    private GComboBox<BioregisterOptionValue> vectorSequenceSubtypeComponent;
    private GLabel codingSequenceSubtypeJLabel;
    private GLabel vectorSequenceSubtypeJLabel;
    private ButtonGroup projectButtonGroup;
    private boolean isSelectProjectCheckBoxSelected;
    private boolean isDebugEnabled;

    /**
     * Reads the debug flag and project requirement on every call, then builds and shows a fresh
     * dialog.
     */
    public void launchTypesSubtypesWindow() {
        // A missing preference falls back to "false"; any value other than "true" (any case) also
        // means false.
        this.isDebugEnabled = Boolean.parseBoolean(preferenceProvider.getPluginPreferences().get("isDebugEnabled", "false"));
        logger.info("launchTypesSubtypesWindow isDebugEnabled=" + isDebugEnabled);

        boolean isProjectFieldRequired = projectsService.isProjectRequired();

        logger.info("=== Creating mainDialog for entity type/subtype selection ===");
        // Modal, so setVisible at the end blocks the caller until the dialog closes; every
        // component and option update must be in place before that.
        mainDialog = new JDialog(GuiUtilities.getMainFrame(), true);
        mainDialog.setSize(REGISTRATION_WINDOW_WIDTH, INITIAL_REGISTRATION_HEIGHT);
        mainDialog.setResizable(false);
        mainDialog.setLocationRelativeTo(GuiUtilities.getMainFrame());
        mainDialog.setLayout(new GridBagLayout());
        logger.info("mainDialog created, size: " + REGISTRATION_WINDOW_WIDTH + "x" + INITIAL_REGISTRATION_HEIGHT);

        GridBagConstraints layoutConstraints = new GridBagConstraints();
        // One constraints object is shared and mutated by every add helper below, so their call
        // order decides where each control lands.
        layoutConstraints.anchor = GridBagConstraints.FIRST_LINE_END;

        addLogout(layoutConstraints);
        addKeepMeLoggedIn(layoutConstraints);
        addTypesDropdown(layoutConstraints);
        addSubTypesDropdown(layoutConstraints);
        // The bulk option is shown only when more than one document is selected and a project is
        // required.
        if (stateHolder.getAnnotatedPluginDocuments().length > 1 && isProjectFieldRequired) {
            addBulkRegistrationOption(layoutConstraints);
        }

        addCreateButton(layoutConstraints, isProjectFieldRequired);
        addCancelButton(layoutConstraints);

        if (stateHolder.getSubtypes() != null) {
            typeComponentTriggerAction(layoutConstraints);
        }

        // Runs before the dialog is shown, because setVisible does not return until it is closed.
        geneiousNoteService.updateProjectDataOptions();

        // pack resizes the dialog to its components' preferred sizes, replacing the initial
        // setSize, so it must run after every add.
        mainDialog.pack();
        mainDialog.setVisible(true);
    }

    private void addCreateButton(final GridBagConstraints layoutConstraints, boolean isProjectFieldRequired) {
        UiMarkupHelper.newBoxForCreateButton(layoutConstraints);
        this.createButton = new GButton("Create");
        createButton.setBackground(new Color(40, 164, 236));
        createButton.setForeground(Color.WHITE);
        // isProjectFieldRequired is captured when the dialog is built and is not re-read on click.
        createButton.addActionListener(
                event -> uploadFileAndOpenEditWindow(isProjectFieldRequired)
        );
        mainDialog.add(createButton, layoutConstraints);

        // Nothing can be created until subtypes are loaded
        if (stateHolder.getSubtypes() == null || stateHolder.getSubtypes().isEmpty())
            createButton.setEnabled(false);
    }
}
