/*
 * Runs the modal dialog where the user picks an entity type, a subtype and, in some cases, a
 * project source, and then registers the selected sequence documents with the registration server.
 * With one document, Create exports it as a GenBank flat file on a worker thread, uploads it and
 * opens the server's registration page in an embedded browser. The browser's load events are
 * matched by URL to read the new ID, project or warning text from the page, and history and
 * metadata notes are then written back into the document. With several documents, required fields
 * are checked first, and then each document is uploaded in turn behind a cancellable progress
 * window that ends in a summary. The dropdown listeners, the Create check and both upload paths
 * share the selections kept in stateHolder and in mutable fields here, so
 * launchTypesSubtypesWindow must build the dialog before anything else runs.
 */
package com.nordedex.bip.ui;

import com.nordedex.bip.aspect.ErrorInterceptor;
import com.nordedex.bip.config.PreferenceProvider;
import com.nordedex.bip.dto.BulkUploadDto;
import com.nordedex.bip.dto.BulkUploadResponseDto;
import com.nordedex.bip.dto.BulkUploadResponseErrorDto;
import com.nordedex.bip.dto.FieldDto;
import com.nordedex.bip.dto.ProjectMetadata;
import com.nordedex.bip.dto.UploadResponseDto;
import com.nordedex.bip.dto.VectorRecordInfoDto;
import com.nordedex.bip.exception.CaughtBipRuntimeException;
import com.nordedex.bip.exception.UncaughtBipRuntimeException;
import com.nordedex.bip.mapper.ProjectDataMapper;
import com.nordedex.bip.meta.BioregisterOptionValue;
import com.nordedex.bip.meta.ProjectData;
import com.nordedex.bip.meta.SequenceCustomSubtypeAllowedTypesRadiobutton;
import com.nordedex.bip.meta.SequenceType;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.meta.Type;
import com.nordedex.bip.meta.TypeHolder;
import com.nordedex.bip.model.SubType;
import com.nordedex.bip.service.BulkUploadService;
import com.nordedex.bip.service.GeneiousNoteService;
import com.nordedex.bip.service.MetadataService;
import com.nordedex.bip.service.ParsingService;
import com.nordedex.bip.service.ProjectsService;
import com.nordedex.bip.service.TypeFilteringService;
import com.nordedex.bip.service.UploadUtilsService;
import com.nordedex.bip.service.UriConstructorService;
import com.nordedex.bip.validator.CustomSubTypeRequiredFieldValidator;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.google.inject.Inject;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationEvent;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;
import javax.swing.plaf.basic.BasicProgressBarUI;

import jebl.util.ProgressListener;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Guice creates the instance through the Lombok constructor. Its fields hold the widgets and
 * results of the dialog opened most recently. launchTypesSubtypesWindow rebuilds the widgets but
 * leaves values such as bioregisterId, projectName and typesButtonGroup from earlier runs in
 * place.
 */
@Slf4j
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class EntityRegistrationWindowLauncher {

    /**
     * Name of the exporter option that lets names longer than 16 symbols through untrimmed. Both
     * export paths look the option up by the same literal text.
     */
    public static final String EXPORT_WITH_LONG_NAME = "longName";
    /**
     * Dropdown width and row height in pixels. LINE_HEIGHT also caps the height of the "Logged as"
     * label.
     */
    public static final int DROPDOWN_WIDTH = 413;
    public static final int LINE_HEIGHT = 23;
    public static final int REGISTRATION_WINDOW_WIDTH = 520;
    /**
     * Starting size only: pack() later fits the dialog to the rows that were actually added.
     */
    public static final int INITIAL_REGISTRATION_HEIGHT = 210;
    /**
     * The type key stores the type number as text and the subtype key stores the subtype name.
     * Code elsewhere in the class reads and writes the same keys through literal strings.
     */
    private static final String PREVIOUSLY_SELECTED_TYPE_KEY = "previouslySelectedTypeKey";
    private static final String PREVIOUSLY_SELECTED_SUBTYPE_KEY = "previouslySelectedSubTypeKey";
    /**
     * Display text of the project placeholder, whose id is "-1". triggerCreateButtonCheck compares
     * the selected item's name against this same text.
     */
    private static final String SELECT_PROJECT = "Select a project";

    /**
     * Final, so the Lombok-generated constructor takes it (Guice gives a logger named after this
     * class); logging here goes through it, not the generated log field.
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
     * The modal selection dialog. Each launch replaces it, and the upload paths hide or dispose
     * it.
     */
    private JDialog mainDialog;
    /**
     * Only created by the bulk path. The finally block there disposes it on every exit.
     */
    private JDialog progressBarWindow;
    private GButton createButton;
    private GButton logoutButton;
    private GButton cancelUploadButton;
    private GCheckBox keepMeLoggedCheckbox;
    private JRadioButton fromMetaDataRadioButton;
    private JRadioButton projectRadioButton;
    /**
     * Browser window and browser of the single-document path, created per registration and read by
     * the load-event handlers.
     */
    private JDialog browserHolder;
    private Browser browser;
    /**
     * Set either by page extraction or by a bulk response, and read when history and metadata
     * notes are written. Page extraction leaves it unchanged when the element is absent.
     */
    private String bioregisterId;
    /**
     * Project name read from a clone success page. getProjectDataByName uses it to find the
     * matching project.
     */
    private String projectName;
    private String bioregisterMessage;
    /**
     * Set by uploadFileToBioregister and then used as the original filename of the bulk DTO, so
     * the upload must run before the DTO is built.
     */
    private String sequenceFileName;
    /**
     * A non-null value marks the last clone page as a duplicate. handleRegistrationResponse clears
     * it once it has shown the warning.
     */
    private String sequenceAlreadyExistsMessage;
    private GComboBox<BioregisterOptionValue> typeComponent;
    private GComboBox<BioregisterOptionValue> subTypeComponent;
    private GComboBox<BioregisterOptionValue> projectsComponent;
    /**
     * The Cancel button and closing the progress window set this on the event thread. The bulk
     * loop on the worker thread reads it after each document.
     */
    private boolean isUploadInterrupted;
    /**
     * Built on first use in showAllowedTypes and then kept for the lifetime of this object.
     */
    private ButtonGroup typesButtonGroup;
    /**
     * Non-null only while the bulk vector rows are on the dialog. Other code checks for null to
     * know whether those rows apply.
     */
    private GComboBox<BioregisterOptionValue> codingSequenceSubtypeComponent;
    private GComboBox<BioregisterOptionValue> vectorSequenceSubtypeComponent;
    private GLabel codingSequenceSubtypeJLabel;
    private GLabel vectorSequenceSubtypeJLabel;
    /**
     * Exists only when the bulk project row was added (several documents and projects required).
     */
    private ButtonGroup projectButtonGroup;
    /**
     * Guards the project dropdown so it is neither added twice nor removed when absent.
     */
    private boolean isProjectsDropdownShown;
    private boolean isDebugEnabled;

    public void launchTypesSubtypesWindow() {
        // Re-read at every launch. A missing value or any text other than "true" turns debug
        // logging off.
        this.isDebugEnabled = Boolean.parseBoolean(preferenceProvider.getPluginPreferences().get("isDebugEnabled", "false"));
        logger.info("launchTypesSubtypesWindow isDebugEnabled=" + isDebugEnabled);

        // Read once here and captured by the Create handler. triggerCreateButtonCheck asks
        // projectsService again on each check.
        boolean isProjectFieldRequired = projectsService.isProjectRequired();

        logger.info("=== Creating mainDialog for entity type/subtype selection ===");
        // Modal: setVisible(true) at the end blocks this call until the dialog is hidden or
        // disposed.
        mainDialog = new JDialog(GuiUtilities.getMainFrame(), true);
        mainDialog.setSize(REGISTRATION_WINDOW_WIDTH, INITIAL_REGISTRATION_HEIGHT);
        mainDialog.setResizable(false);
        mainDialog.setLocationRelativeTo(GuiUtilities.getMainFrame());
        mainDialog.setLayout(new GridBagLayout());
        logger.info("mainDialog created, size: " + REGISTRATION_WINDOW_WIDTH + "x" + INITIAL_REGISTRATION_HEIGHT);

        GridBagConstraints layoutConstraints = new GridBagConstraints();
        // A single constraints object is shared by every add below. Each UiMarkupHelper call is
        // made on it just before the matching add, so the pairs must stay in order.
        layoutConstraints.anchor = GridBagConstraints.FIRST_LINE_END;

        addLogout(layoutConstraints);
        addKeepMeLoggedIn(layoutConstraints);
        addTypesDropdown(layoutConstraints);
        addSubTypesDropdown(layoutConstraints);
        // The project radio buttons exist only under this condition. Code that reads them is
        // guarded by the same document count or project flag.
        if (stateHolder.getAnnotatedPluginDocuments().length > 1 && isProjectFieldRequired) {
            addBulkRegistrationOption(layoutConstraints);
        }

        addCreateButton(layoutConstraints, isProjectFieldRequired);
        addCancelButton(layoutConstraints);

        // The type listener is attached only after the initial selection, so the subtypes are
        // filled here by hand. This must run after the Create button exists, because it ends in
        // triggerCreateButtonCheck.
        if (stateHolder.getSubtypes() != null) {
            typeComponentTriggerAction(layoutConstraints);
        }

        geneiousNoteService.updateProjectDataOptions();

        // pack() sizes the dialog to the rows it now holds, including any optional project or
        // vector rows.
        mainDialog.pack();
        mainDialog.setVisible(true);
    }

    /**
     * The listener captures the project flag read at launch. Create stays disabled when there are
     * no subtypes, and triggerCreateButtonCheck later decides its state.
     */
    private void addCreateButton(final GridBagConstraints layoutConstraints, boolean isProjectFieldRequired) {
        UiMarkupHelper.newBoxForCreateButton(layoutConstraints);
        this.createButton = new GButton("Create");
        createButton.setBackground(new Color(40, 164, 236));
        createButton.setForeground(Color.WHITE);
        createButton.addActionListener(
                event -> uploadFileAndOpenEditWindow(isProjectFieldRequired)
        );
        mainDialog.add(createButton, layoutConstraints);

        // Nothing can be created until subtypes are loaded
        if (stateHolder.getSubtypes() == null || stateHolder.getSubtypes().isEmpty())
            createButton.setEnabled(false);
    }

    /**
     * Cancel only disposes the dialog. Preferences and stateHolder keep whatever the dropdowns
     * last wrote into them.
     */
    private void addCancelButton(final GridBagConstraints layoutConstraints) {
        UiMarkupHelper.newBoxForCancelButton(layoutConstraints);
        final GButton cancelButton = new GButton("Cancel");

        cancelButton.addActionListener(event -> mainDialog.dispose());
        mainDialog.add(cancelButton, layoutConstraints);

    }

    /**
     * Adds the project label and two grouped radio buttons. The project dropdown is added only
     * when the second button is chosen.
     */
    private void addBulkRegistrationOption(final GridBagConstraints layoutConstraints) {
        // Reset for each new dialog, so a flag left from an earlier dialog cannot block the
        // dropdown from being added.
        isProjectsDropdownShown = false;

        addLabelToBulkWindow(layoutConstraints);
        addMetadataRadioButtonToBulkWindow(layoutConstraints);
        addProjectsRadioButtonToBulkWindow(layoutConstraints);
        addRadioButtonGroupToBulkWindow();
    }

    /**
     * Returns a Consumer rather than acting directly, so handleSuccessPage can chain it with
     * andThen. It reads the inner HTML of the value cell in the first .prop row.
     */
    private Consumer<Element> extractBioregisterId() {
        return de -> de.findElementByCssSelector(".prop:first-child > td.value")
                .ifPresentOrElse(element -> bioregisterId = element.innerHtml(), () -> logger.warning("bioregisterId was not found"));
    }

    /**
     * Takes the inner HTML of the first link inside a .prop cell as the project name. When no link
     * exists, projectName keeps its earlier value.
     */
    private void extractProject(final Element de) {
        de.findElementByCssSelector(".prop td a")
                .ifPresentOrElse(element -> projectName = element.innerHtml(), () -> logger.warning("Project was not found"));
    }

    /**
     * Stores the inner HTML of the page's .message element for handleWarnInformationalPage and the
     * later warning dialog.
     */
    private void extractBioregisterMessage(final Element de) {
        de.findElementByCssSelector(".message")
                .ifPresentOrElse(element -> bioregisterMessage = element.innerHtml(), () -> logger.warning("bioregister message was not found"));
    }

    /**
     * Records the message only when its text contains "sequence already registered". Any other
     * message leaves the duplicate flag untouched.
     */
    private void checkForDuplicates(final Element element) {
        final Predicate<Element> filter = message -> message.textContent()
                .contains("sequence already registered");

        element.findElementByCssSelector(".message")
                .filter(filter)
                .ifPresentOrElse(message -> sequenceAlreadyExistsMessage = message.innerHtml(), () -> logger.info("duplicate message not found"));
    }

    private void addLogout(final GridBagConstraints layoutConstraints) {
        UiMarkupHelper.newBoxForUsername(layoutConstraints);

        // abbreviate keeps at most 33 characters including the ellipsis, so a 40-character name
        // becomes its first 30 characters followed by "...".
        final String displayableUsername = StringUtils.abbreviate(stateHolder.getUsername(), 33);

        final String loggedAsText = "<html>Logged as <strong>" + displayableUsername + "</strong>";
        final GLabel loggedAs = new GLabel(loggedAsText);
        loggedAs.setMaximumSize(new Dimension(450, LINE_HEIGHT));
        mainDialog.add(loggedAs, layoutConstraints);

        UiMarkupHelper.newBoxForLogoutButton(layoutConstraints);

        // Picks the icon set that matches a dark or light host theme. Only the 16-pixel icon is
        // used.
        final Icons logoutIcons = GuiUtilities.isDarkThemedUI() ? IconUtilities.getIconsFromJar(getClass(), "/logout-dark-16x16.png", "/logout-dark.png")
                : IconUtilities.getIconsFromJar(getClass(), "/logout-16x16.png", "/logout.png");
        logoutButton = new GButton(logoutIcons.getIcon16());
        logoutButton.addActionListener(event -> performLogout());

        mainDialog.add(logoutButton, layoutConstraints);

    }

    /**
     * Drops the stored token first, so the launcher's decision sees a logged-out state. The
     * decision runs while this modal dialog is still open, and the dialog is disposed afterwards.
     */
    private void performLogout() {
        stateHolder.removeToken();
        authenticationWindowLauncher.makeEntityRegistrationWindowLaunchDecision();
        mainDialog.dispose();
    }

    private void addKeepMeLoggedIn(final GridBagConstraints layoutConstraints) {
        UiMarkupHelper.newBoxForKeepMeLoggedInLabel(layoutConstraints);
        mainDialog.add(new GLabel("Keep me logged in"), layoutConstraints);

        UiMarkupHelper.newBoxForKeepMeLoggedInCheckbox(layoutConstraints);
        keepMeLoggedCheckbox = new GCheckBox();
        keepMeLoggedCheckbox.setSelected(stateHolder.isKeepMeLoggedInEnabled());
        // Each toggle is written straight into stateHolder, with no confirmation step.
        keepMeLoggedCheckbox.addActionListener(event -> stateHolder.setIsKeepMeLoggedIn(keepMeLoggedCheckbox.isSelected()));
        mainDialog.add(keepMeLoggedCheckbox, layoutConstraints);
    }

    /**
     * Lists the types in their enum order and selects the one chosen last time. The listener is
     * added after the items, so filling the box does not run it before the other controls exist.
     */
    private void addTypesDropdown(final GridBagConstraints layoutConstraints) {
        UiMarkupHelper.newBoxLineForLabel(layoutConstraints);
        mainDialog.add(new GLabel("Type:"), layoutConstraints);

        UiMarkupHelper.newBoxInputLine(layoutConstraints);
        typeComponent = new GComboBox<>();
        typeComponent.setPreferredSize(new Dimension(DROPDOWN_WIDTH, LINE_HEIGHT));
        mainDialog.add(typeComponent, layoutConstraints);
        // With no subtype map the type box stays empty and gets no listener, and the whole dialog
        // stays inert.
        if (stateHolder.getSubtypes() == null) {
            return;
        }
        // Returns null when nothing was stored. The stored value is the type number as text.
        String previousTypeNum = preferenceProvider.getPluginPreferences().get(PREVIOUSLY_SELECTED_TYPE_KEY, null);
        stateHolder.getSubtypes().keySet().stream().map(TypeHolder::getType).sorted().forEach(type -> {
            typeComponent.addItem(new BioregisterOptionValue(type.getName(), String.valueOf(type.getTypeNum())));
            // For example, a stored "3" selects the type whose number is 3. If nothing matches,
            // the box keeps the first item, which adding to an empty combo box selects.
            if (String.valueOf(type.getTypeNum()).equals(previousTypeNum)) {
                typeComponent.setSelectedIndex(typeComponent.getItemCount() - 1);
            }
        });
        typeComponent.addActionListener(event -> typeComponentTriggerAction(layoutConstraints));
    }

    /**
     * Stores the chosen type and refills the subtypes with its own; a vector may go without a
     * subtype when its root type is enabled.
     */
    private void typeComponentTriggerAction(final GridBagConstraints layoutConstraints) {
        // Maps the combo's option id back to the TypeHolder key of the subtype map.
        TypeHolder selectedType = getSelectedType();
        stateHolder.setSelectedType(selectedType);
        // Emptying and refilling the box fires its listener as the selection changes, so the
        // subtype in stateHolder follows what the box ends up showing.
        subTypeComponent.removeAllItems();
        if (selectedType == null) {
            return;
        }
        // The placeholder goes in first, so it is index 0 and becomes the default when no stored
        // name matches.
        if (Type.VECTOR.equals(selectedType.getType()) && selectedType.isEnabled()) {
            addEmptySubtypeRecord();
        }
        // Uses the holder as a map key, which works because getSelectedType returns one of the
        // map's own keys.
        stateHolder.getSubtypes().get(selectedType).forEach(subType -> subTypeComponent.addItem(toOptionValue(subType)));
        if (subTypeComponent.getItemCount() > 0) {
            subTypeComponent.setSelectedIndex(getDefaultSelectedSubtype());
        }
        // The extra sequence subtype rows appear only for a vector registered together with other
        // documents.
        showVectorSequenceSubtypes(layoutConstraints,
                Type.VECTOR.equals(selectedType.getType()) && stateHolder.getAnnotatedPluginDocuments().length > 1);
        triggerCreateButtonCheck();
    }

    /**
     * Rows 4 and 5 for a bulk vector registration: the subtypes given to the coding sequence and
     * to the vector sequence of each vector. Hidden, the boxes are dropped, so nothing reads them.
     */
    private void showVectorSequenceSubtypes(final GridBagConstraints layoutConstraints, boolean isShown) {
        // Old rows are removed before deciding anything, so switching types repeatedly never
        // stacks duplicate rows.
        if (codingSequenceSubtypeComponent != null) {
            mainDialog.remove(codingSequenceSubtypeJLabel);
            mainDialog.remove(codingSequenceSubtypeComponent);
            mainDialog.remove(vectorSequenceSubtypeJLabel);
            mainDialog.remove(vectorSequenceSubtypeComponent);
            codingSequenceSubtypeComponent = null;
            vectorSequenceSubtypeComponent = null;
        }
        if (!isShown) {
            return;
        }
        UiMarkupHelper.newCodingSequenceSubtypeLabel(layoutConstraints);
        codingSequenceSubtypeJLabel = new GLabel("Coding sequence subtype:");
        mainDialog.add(codingSequenceSubtypeJLabel, layoutConstraints);
        UiMarkupHelper.newCodingSequenceSubtypeComponent(layoutConstraints);
        codingSequenceSubtypeComponent = newSequenceSubtypeDropdown();
        mainDialog.add(codingSequenceSubtypeComponent, layoutConstraints);

        UiMarkupHelper.newVectorSequenceSubtypeLabel(layoutConstraints);
        vectorSequenceSubtypeJLabel = new GLabel("Vector sequence subtype:");
        mainDialog.add(vectorSequenceSubtypeJLabel, layoutConstraints);
        UiMarkupHelper.newVectorSequenceSubtypeComponent(layoutConstraints);
        vectorSequenceSubtypeComponent = newSequenceSubtypeDropdown();
        mainDialog.add(vectorSequenceSubtypeComponent, layoutConstraints);
    }

    /**
     * The sequence subtypes after a "-1" entry, which sends no subtype.
     */
    private GComboBox<BioregisterOptionValue> newSequenceSubtypeDropdown() {
        GComboBox<BioregisterOptionValue> dropdown = new GComboBox<>();
        dropdown.addItem(new BioregisterOptionValue("No subtype selected", "-1"));
        // Looks up the sequence subtypes through a new TypeHolder key, which relies on TypeHolder
        // equality. If no key matches, only the placeholder is listed.
        stateHolder.getSubtypes().getOrDefault(new TypeHolder(Type.SEQUENCE), List.of())
                .forEach(subType -> dropdown.addItem(toOptionValue(subType)));
        return dropdown;
    }

    /**
     * The id is written as a decimal string. selectSubTypeAndTriggerCheck and the sequence subtype
     * getters parse it back.
     */
    private static BioregisterOptionValue toOptionValue(SubType subType) {
        return new BioregisterOptionValue(subType.getName(), String.valueOf(subType.getId()));
    }

    /**
     * Placeholder entry for "no subtype"; its id "emptyRecord", like that of the entry shown when no
     * subtypes exist, is not a number, so choosing it selects no subtype.
     */
    private void addEmptySubtypeRecord() {
        subTypeComponent.addItem(new BioregisterOptionValue("No subtype selected", "emptyRecord"));
    }


    /**
     * The size is fixed at minimum, preferred and maximum, so long subtype names do not widen the
     * dialog.
     */
    private void addSubTypesDropdown(GridBagConstraints layoutConstraints) {
        UiMarkupHelper.newBoxLineForLabel(layoutConstraints);
        mainDialog.add(new GLabel("Subtype:"), layoutConstraints);

        UiMarkupHelper.newBoxInputLine(layoutConstraints);
        subTypeComponent = new GComboBox<>();

        subTypeComponent.setMinimumSize( new Dimension(DROPDOWN_WIDTH, LINE_HEIGHT) );
        subTypeComponent.setPreferredSize( new Dimension(DROPDOWN_WIDTH, LINE_HEIGHT) );
        subTypeComponent.setMaximumSize( new Dimension(DROPDOWN_WIDTH, LINE_HEIGHT));

        // The listener is attached before any item exists. The first items arrive through
        // typeComponentTriggerAction, so this listener can fire while Create is still missing.
        subTypeComponent.addActionListener(event ->
                selectSubTypeAndTriggerCheck(layoutConstraints));
        mainDialog.add(subTypeComponent, layoutConstraints);



        // Without subtypes the dropdown shows a placeholder entry and stays disabled
        if (stateHolder.getSubtypes() == null || stateHolder.getSubtypes().isEmpty()) {
            subTypeComponent.addItem(new BioregisterOptionValue("No subtypes available", "emptyRecord"));
            subTypeComponent.setEnabled(false);
        }
    }

    /**
     * Turns the selected option into the subtype held in stateHolder and updates the custom-type
     * radio buttons and the Create button.
     */
    private void selectSubTypeAndTriggerCheck(final GridBagConstraints layoutConstraints) {
        if(subTypeComponent.getSelectedItem() != null) {
            BioregisterOptionValue selectedOption = (BioregisterOptionValue) subTypeComponent.getSelectedItem();
            String optionIdString = selectedOption.getOptionId();
            String optionName = selectedOption.getName();

            int optionId;
            try {
                // For example, "12" gives SubType(12, name), while "emptyRecord" fails to parse
                // and leaves no subtype selected.
                optionId = Integer.parseInt(optionIdString);
            } catch (NumberFormatException ex) {
                stateHolder.setSelectedSubType(null);
                logger.finer("Empty subtype placeholder selected with vale=" + optionIdString);
                return;
            }

            stateHolder.setSelectedSubType(new SubType(optionId, optionName));
        } else {
            // The selection is null while the box is being emptied by removeAllItems.
            stateHolder.setSelectedSubType(null);
        }
        showAllowedTypes(layoutConstraints);
        // The first subtype item is added before the Create button exists.
        if (createButton != null) {
            triggerCreateButtonCheck();
        }
    }

    /**
     * Matches by display name, not id, and returns the first match. For example, with items
     * [placeholder, "A", "B"] and "B" stored, the result is 2.
     */
    private int getDefaultSelectedSubtype() {
        // get default subtype from prefs based on key and check if subtype present.
        String defaultSubtypeSelectedName = preferenceProvider.getPluginPreferences().get("previouslySelectedSubTypeKey",
                null);

        // return appropriate index if subtypes selected
        if (defaultSubtypeSelectedName != null) {
            for (int i = 0; i < subTypeComponent.getItemCount(); i++) {
                BioregisterOptionValue optionValue = subTypeComponent.getItemAt(i);
                if(optionValue.getName().equals(defaultSubtypeSelectedName)) {
                    return i;
                }
            }
        }
        return 0; // return first index when default subtype is not found
    }

    /**
     * A custom sequence subtype is registered as one of the built-in sequence types, picked with
     * these shared radio buttons on row 4; other choices hide them.
     */
    private void showAllowedTypes(final GridBagConstraints layoutConstraints) {
        // Reads the selection from stateHolder, so it must run after selectSubTypeAndTriggerCheck
        // has stored the subtype.
        SubType subType = stateHolder.getSelectedSubType();
        TypeHolder selectedType = stateHolder.getSelectedType();
        // Custom means the type is sequence and no built-in SequenceType has both this number and
        // this name. For example, (5, "Foo") with no such built-in entry shows the buttons.
        boolean isCustomSequenceSubtype = subType != null && selectedType != null && Type.SEQUENCE.equals(selectedType.getType())
                && Arrays.stream(SequenceType.values()).noneMatch(type -> type.getTypeNum() == subType.getId() && type.getName().equals(subType.getName()));
        // The buttons come from an enum, so the same JRadioButton instances are reused across
        // dialogs. Non-coding DNA is preset only when the group is first built.
        if (typesButtonGroup == null) {
            typesButtonGroup = new ButtonGroup();
            Arrays.stream(SequenceCustomSubtypeAllowedTypesRadiobutton.values()).forEach(type -> typesButtonGroup.add(type.getJRadioButton()));
            SequenceCustomSubtypeAllowedTypesRadiobutton.NON_CODING_DNA.getJRadioButton().setSelected(true);
        }
        // Running x offset. For example, buttons 90 and 110 pixels wide are placed at offsets 0
        // and 90.
        int location = 0;
        for (SequenceCustomSubtypeAllowedTypesRadiobutton allowedType : SequenceCustomSubtypeAllowedTypesRadiobutton.values()) {
            // Each button is removed unconditionally before any re-add, so a button is never on
            // the dialog twice and vanishes when the subtype is not custom.
            mainDialog.remove(allowedType.getJRadioButton());
            if (isCustomSequenceSubtype) {
                UiMarkupHelper.newBoxForSelectAllowedTypes(layoutConstraints, location);
                mainDialog.add(allowedType.getJRadioButton(), layoutConstraints);
                location += allowedType.getJRadioButton().getPreferredSize().width;
            }
        }
        mainDialog.pack();
    }

    /**
     * Enables Create only when a type is selected, a subtype is selected or the type has none, and
     * any required project has been picked.
     */
    private void triggerCreateButtonCheck() {
        TypeHolder selectedTypeHolder = getSelectedType();

        // sub type
        List<?> subTypes = stateHolder.getSubtypes().get(selectedTypeHolder);
        // A type with a null or empty subtype list may leave the subtype box empty without
        // blocking Create.
        boolean isSubtypeIgnorable = CollectionUtils.isEmpty(subTypes);
        
        // check required
        boolean isTypeSelected = typeComponent.getSelectedItem() != null;
        boolean isSubTypeEmptyOrSelected = isSubtypeIgnorable || subTypeComponent.getSelectedItem() != null;
        
        boolean isProjectPropertyComboSelected = true;
        // The project rule applies only when the dropdown is on the dialog and "Select a project
        // for all items" is chosen. The metadata option leaves the flag true.
        if (stateHolder.getAnnotatedPluginDocuments().length > 1) {
            // with several documents, a real project must be picked when projects are required
            if (projectsService.isProjectRequired()) {
                // projectsComponent keeps its reference after removal, so the radio button check
                // is what decides whether the dropdown counts.
                if (projectsComponent != null && projectButtonGroup.isSelected(projectRadioButton.getModel())) {
                    BioregisterOptionValue selectedProject = (BioregisterOptionValue) projectsComponent.getSelectedItem();
                    // Comparing by name means only the placeholder entry blocks Create. Any real
                    // project name passes.
                    isProjectPropertyComboSelected = !"Select a project".equals(selectedProject.getName());
                }
            }
        }
        
        boolean isEnabled = isTypeSelected && isSubTypeEmptyOrSelected && isProjectPropertyComboSelected;
        mainDialog.pack();
        // This check is the only place that enables Create from the selections. Several re-enable
        // paths elsewhere set it directly.
        createButton.setEnabled(isEnabled);
        createButton.revalidate();
        createButton.repaint();
    }

    @Nullable
    private TypeHolder getSelectedType() {
        // Returns null when nothing is selected or when no key has the selected number.
        if (typeComponent.getSelectedItem() == null) {
            return null;
        }
        String typeId = ((BioregisterOptionValue) typeComponent.getSelectedItem()).getOptionId();
        return stateHolder.getSubtypes().keySet().stream()
                .filter(type -> type.getType().getTypeNum() == Integer.parseInt(typeId))
                .findFirst().orElse(null);
    }

    /**
     * Called from the button listener on the event thread. The export and the HTTP upload run on a
     * new thread so the modal dialog keeps repainting.
     */
    private void uploadFileAndOpenEditWindow(boolean isProjectFieldRequired) {
        if (isDebugEnabled) {
            logger.info("uploadFileAndOpenEditWindow");
        }
        ThreadUtilities.invokeNowOrLater(() -> {
            // Locks the inputs while the upload runs. The single-document path unlocks them in its
            // finally block, and the bulk path unlocks them on validation failure or when every
            // document fails.
            typeComponent.setEnabled(false);
            subTypeComponent.setEnabled(false);
            createButton.setEnabled(false);
            createButton.revalidate();
            createButton.repaint();
            mainDialog.pack();
            mainDialog.revalidate();
            mainDialog.repaint();
            Thread thread = new Thread(() -> uploadEntityToBioregister(isProjectFieldRequired));
            // The handler only logs. Any re-enabling is left to the upload code itself.
            thread.setUncaughtExceptionHandler((t, e) -> {
                logger.warning(String.format("Exception in thread %d id: %s", t.getId(), e));
            });
            thread.start();
            // Remember the chosen type and subtype for the next time the dialog opens
            Preferences preferences = preferenceProvider.getPluginPreferences();
            // Saves the type number and the subtype name, the same forms that addTypesDropdown and
            // getDefaultSelectedSubtype read back.
            preferences.put("previouslySelectedTypeKey", String.valueOf(stateHolder.getSelectedType().getType().getTypeNum()));
            SubType selectedSubType = stateHolder.getSelectedSubType();
            if (selectedSubType != null) {
                preferences.put("previouslySelectedSubTypeKey", String.valueOf(stateHolder.getSelectedSubType().getName()));
            } else {
                // With no subtype the stale name is removed, so the next dialog falls back to
                // index 0.
                preferences.remove("previouslySelectedSubTypeKey");
            }
        });
    }

    /**
     * Handles a loaded page that shows a successful clone or vector registration.
     * Returns whether the page was one of these.
     */
    private boolean handleSuccessPage(Browser browser, LoadFinished event,
            boolean isProjectFieldRequired) {
        boolean handled = false;
        if (isDebugEnabled) {
            logger.info("LoadFinished handleSuccessPage url=" + event.navigation().browser().url());
            // Dumps the whole page HTML through the slf4j log rather than the injected logger.
            this.browser.mainFrame().ifPresent(page -> log.info("Page content: {}", page.html()));
        }
        if (matchesCloneRegistrationSuccess(event)) {
            // One pass over the root element reads the ID, the project name and any duplicate
            // message from a clone page.
            browser.mainFrame()
                    .flatMap(Frame::document)
                    .flatMap(Document::documentElement)
                    .ifPresent(extractBioregisterId()
                            .andThen(this::extractProject)
                            .andThen(this::checkForDuplicates));
            handled = true;
        }
        if (matchesVectorRegistrationSuccess(event)) {
            browser.mainFrame()
                    .flatMap(Frame::document)
                    .flatMap(Document::documentElement)
                    .ifPresent(extractBioregisterId());
            // The check sees a value left from an earlier registration too, because extraction
            // keeps the old value when the element is missing.
            if (this.bioregisterId != null) {
                String url = event.navigation().browser().url();
                // The server ID is the last URL segment. For example, ".../vector/show/123" gives
                // "123", which is used to fetch the vector record.
                String id = url.substring(url.lastIndexOf("/") + 1);
                VectorRecordInfoDto vectorRecordInfoDto = this.metadataService.getVectorInfoByBioregisterId(id);
                if (isProjectFieldRequired) {
                    // A vector's project note is written here from the server record. Sequences
                    // get theirs later in handleRegistrationResponse.
                    try {
                        this.geneiousNoteService.saveOrUpdateProjectData(
                                this.stateHolder.getAnnotatedPluginDocuments()[0],
                                this.projectDataMapper.toProjectData((vectorRecordInfoDto
                                        .getSequence()
                                        .getProject())));
                    } catch (NullPointerException exc) {
                        this.logger.severe("Could not get project node in vector data or vector data itself");
                    }
                }
            } else {
                this.logger.log(Level.WARNING, "Could not extract BioregisterId for Vector success page");
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Pages are recognised purely by URL substring. Each matcher reads the browser's current URL
     * at call time.
     */
    private boolean matchesCloneRegistrationSuccess(NavigationEvent event) {
        return event.navigation().browser().url().contains("/clone/show/");
    }

    private boolean matchesVectorRegistrationSuccess(NavigationEvent event) {
        return event.navigation().browser().url().contains("/vector/show/");
    }

    /**
     * Any URL containing "/list" counts as the warning page, not only registration lists.
     */
    private boolean matchesRegistrationWarning(NavigationEvent event) {
        return event.navigation().browser().url().contains("/list");
    }

    /**
     * Returns true when the loaded page is the registration warning page,
     * after its message has been extracted from the document.
     */
    private boolean handleWarnInformationalPage(Browser browser, LoadFinished event) {
        boolean handled = false;
        if (isDebugEnabled) {
            logger.info("LoadFinished handleWarnInformationalPage url=" +
                event.navigation().browser().url());
            this.browser.mainFrame().ifPresent(frame -> {
                log.info("Page content: {}", frame.html());
            });
        }
        if (matchesRegistrationWarning(event)) {
            browser.mainFrame().flatMap(Frame::document)
                .flatMap(Document::documentElement)
                .ifPresent(this::extractBioregisterMessage);
            handled = true;
        }
        return handled;
    }

    /**
     * Runs on the worker thread started by uploadFileAndOpenEditWindow. One document uses the
     * browser flow, and more than one uses the bulk flow with no browser.
     */
    private void uploadEntityToBioregister(boolean isProjectFieldRequired) {
        if (isDebugEnabled) {
            logger.info("uploadEntityToBioregister, files number=" +
                stateHolder.getAnnotatedPluginDocuments().length);
        }
        if (stateHolder.getAnnotatedPluginDocuments().length > 1) {
            handleBulkRegistration(isProjectFieldRequired);
        } else {
            handleSingleRegistration(isProjectFieldRequired);
        }
    }

    /**
     * Exports the current sequence, uploads it, and then opens the entity registration page in a browser dialog.
     */
    private void handleSingleRegistration(final boolean isProjectFieldRequired) {
        logger.info("handleSingleRegistration isDebugEnabled=" + isDebugEnabled);
        // Stays null if the export or upload fails, and is passed on as null to build the
        // registration URL.
        Long metadataUploadId = null;
        try {
            // The GenBank flat exporter is looked up by class name through the host plugin
            // registry.
            DocumentFileExporter fileExporter = PluginUtilities.getDocumentFileExporter("com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatExporter");
            AnnotatedPluginDocument document = stateHolder.getAnnotatedPluginDocuments()[0];
            // Every non-word character becomes "_". For example, "my seq-1" becomes "my_seq_1".
            String sequenceName = document.getName().replaceAll("\\W", "_");
            // The low 64 bits of a random UUID are appended to the prefix, on top of the random
            // part that createTempFile adds.
            String tempFilePrefix = sequenceName + UUID.randomUUID().getLeastSignificantBits();
            File tempFile = File.createTempFile(tempFilePrefix, ".gb");
            // Deleted once uploaded; after a failed export or upload it goes when the JVM exits.
            tempFile.deleteOnExit();

            Options exportOptions = fileExporter.getOptions(stateHolder.getAnnotatedPluginDocuments());
            // The option set is built for the document array, then the long-name option is enabled
            // when present so names over 16 symbols are exported untrimmed.
            final Options.Option longNameOption = exportOptions.getOption("longName");
            if(longNameOption != null) {
                longNameOption.setEnabled(true);
            } else {
                logger.warning("Could not find appropriate option to allow names longer than 16 symbols to be registered without trimming");
            }
            fileExporter.export(tempFile, stateHolder.getAnnotatedPluginDocuments(), ProgressListener.EMPTY, exportOptions);
            if (isDebugEnabled) {
                logger.info("exported file");
            }
            UploadResponseDto uploadResponseDto = metadataService.upload(tempFile);
            // The file is deleted right after the upload returns. A null response still deletes it
            // but leaves the upload id null.
            Files.deleteIfExists(tempFile.toPath());
            if (uploadResponseDto != null) {
                metadataUploadId = uploadResponseDto.getUploadId();
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not export the sequence", e);
            JOptionPane.showMessageDialog(mainDialog, e.getMessage(), "Uploading Error", JOptionPane.ERROR_MESSAGE);
        } finally {
            // Runs whether the upload succeeded or failed, so the user can change the selection
            // and press Create again.
            ThreadUtilities.invokeNowOrLater(() -> {
                // Re-enable UI
                typeComponent.setEnabled(true);
                subTypeComponent.setEnabled(true);
                createButton.setEnabled(true);
                createButton.revalidate();
                createButton.repaint();
                mainDialog.pack();
                mainDialog.revalidate();
                mainDialog.repaint();
            });
        }
        // When no URL can be built, no browser opens and the dialog simply stays usable.
        String entityRegistrationUrl = uriConstructorService.getEntityRegistrationUrl(metadataUploadId);
        if (isDebugEnabled) {
            logger.info("entityRegistrationUrl=" + entityRegistrationUrl);
        }
        if (entityRegistrationUrl != null) {
            String serverUrl = stateHolder.getBioregisterUrl();
            logger.info("=== Creating browserHolder JDialog for entity registration ===");
            // Use JxBrowserUtility for common browser setup
            JxBrowserUtility.BrowserConfig config = new JxBrowserUtility.BrowserConfig(serverUrl, isDebugEnabled, logger);
            // A 1200 by 600 browser window, created together with its engine from the server URL
            // and debug setting.
            JxBrowserUtility.BrowserSetup setup = JxBrowserUtility.createFullBrowserSetup(config, 1200, 600, false);
            Engine engine = setup.engine();
            browser = setup.browser();
            browserHolder = setup.browserHolder();
            Navigation navigation = browser.navigation();
            // The start page is loaded and error handling is wired before the two listeners below
            // are attached.
            JxBrowserUtility.loadUrlAndSetupErrorHandling(navigation, entityRegistrationUrl, engine, mainDialog, navigationErrorsHandler, config);
            // NavigationFinished only hides the browser window for result pages. LoadFinished
            // reads the page and finishes the registration.
            navigation.on(NavigationFinished.class, event -> {
                ErrorInterceptor.logWithDiagnostics(LogHelper.createLogWithVariables("JxBrowser_entityRegistration.navigation.on(NavigationFinished event={}", event), isDebugEnabled, logger);
                onNavigationFinished(event);
            });
            navigation.on(LoadFinished.class, event -> {
                ErrorInterceptor.logWithDiagnostics(LogHelper.createLogWithVariables("JxBrowser_entityRegistration.navigation.on(LoadFinished event={}", event), isDebugEnabled, logger);
                handleRegistrationResponse(isProjectFieldRequired, event);
            });
            browserHolder.setVisible(true);
        }
    }

    /**
     * Expects both "<a " and "</a><br>" in the message. From "x<a href='u'>BR-12</a><br>" it
     * returns "BR-12", the link text after the tag's first ">".
     */
    private String getBioregisterIdFromErrorMessage(String errorMessage) {
        String bioregisterIdHyperlink = errorMessage.substring(errorMessage.indexOf("<a "), errorMessage.indexOf("</a><br>"));
        return bioregisterIdHyperlink.substring(bioregisterIdHyperlink.indexOf(">") + 1);
    }

    /**
     * Validation runs first and stops the run on any message. Otherwise the main dialog is hidden
     * and each document is exported, uploaded and noted in turn, and a summary window is shown at
     * the end.
     */
    private void handleBulkRegistration(boolean isProjectFieldRequired) {
        try {
            // Required fields of the currently selected type and subtype, checked against every
            // document's notes.
            List<FieldDto> requiredFields = typeFilteringService.getSubTypeFields(true);
            List<String> validationMessages = new ArrayList<>();

            validationMessages.addAll(validateProjectMetadata(isProjectFieldRequired));

            validationMessages.addAll(customSubTypeRequiredFieldValidator
                    .validateRequiredFields(stateHolder.getAnnotatedPluginDocuments(), requiredFields));
            // The sequence subtype boxes stand only for a bulk vector registration.
            if (vectorSequenceSubtypeComponent != null) {
                validationMessages.addAll(validateVectorSequenceRequiredFields());
                validationMessages.addAll(validateCodingSequenceRequiredFields());
            }

            // Any message shows the warning dialog, which re-enables the inputs, and the run ends
            // before anything is uploaded.
            if (!validationMessages.isEmpty()) {
                ThreadUtilities.invokeNowOrLater(() -> showValidationMessage(validationMessages));
                return;
            }

            ThreadUtilities.invokeNowOrLater(() -> {
                typeComponent.setEnabled(false);
                subTypeComponent.setEnabled(false);

                if(isProjectFieldRequired) {
                    fromMetaDataRadioButton.setEnabled(false);
                    projectRadioButton.setEnabled(false);
                }

                mainDialog.revalidate();
                mainDialog.repaint();
            });

            // Comma-separated IDs of every document the server answered without an error DTO,
            // duplicates included.
            StringBuilder bulkUploadedBioregisterIds = new StringBuilder();
            // Counts error responses, exceptions, duplicates and canceled documents. The number of
            // successes is the total minus this count.
            int unsuccessfulEntityUpload = 0;
            final int entitiesSize = stateHolder.getAnnotatedPluginDocuments().length;
            String successfulEntityRegistrationMessage = "";
            String duplicateEntityRegistrationMessage = "";
            String errorEntityRegistrationMessage = "";
            String interruptedRegistrationMessage = "";
            String documentName = "";
            // Hidden rather than disposed, so it can be shown again if every document fails.
            mainDialog.setVisible(false);

            progressBarWindow = new JDialog();
            progressBarWindow.setTitle("Registration progress");
            progressBarWindow.setResizable(false);
            progressBarWindow.setLocationRelativeTo(JOptionPane.getRootFrame());
            progressBarWindow.setLayout(new GridBagLayout());
            // Closing the progress window counts as pressing Cancel.
            progressBarWindow.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    cancelUpload();
                }
            });
            GridBagConstraints c = new GridBagConstraints();
            // The range is 0 to the number of documents. The value is set to index+1 as each
            // document starts, so with 3 documents the bar shows 1 of 3 while the first one
            // uploads.
            JProgressBar progressBar = new JProgressBar(0, entitiesSize);
            progressBar.setPreferredSize(new Dimension(200, 40));
            progressBar.setStringPainted(true);
            progressBar.setBackground(Color.LIGHT_GRAY);
            progressBar.setForeground(Color.DARK_GRAY);
            // Makes the percentage text white on both the filled and the empty part of the bar.
            progressBar.setUI(new BasicProgressBarUI() {
                @Override
                protected Color getSelectionBackground() {
                    return Color.white;
                }

                @Override
                protected Color getSelectionForeground() {
                    return Color.white;
                }
            });
            UiMarkupHelper.newBoxProgressBar(c);
            progressBarWindow.add(progressBar, c);
            UiMarkupHelper.newBoxCancelUpload(c);
            cancelUploadButton = new GButton("Cancel");
            cancelUploadButton.addActionListener(event -> cancelUpload());
            progressBarWindow.add(cancelUploadButton, c);
            // Resets the cancel flag for this run. It is checked after each document, whatever its
            // outcome.
            isUploadInterrupted = false;

            progressBarWindow.setVisible(true);
            progressBarWindow.pack();
            progressBarWindow.setLocationRelativeTo(GuiUtilities.getMainFrame());

            for (int docIndex = 0; docIndex < entitiesSize; docIndex++) {
                try {
                    progressBar.setValue(docIndex+1);
                    AnnotatedPluginDocument document = stateHolder.getAnnotatedPluginDocuments()[docIndex];
                    documentName = document.getName();

                    // Also sets sequenceFileName, which the DTO below uses as the original
                    // filename.
                    Long uploadId = uploadFileToBioregister(docIndex);

                    BulkUploadDto bulkUploadDto = BulkUploadDto.builder()
                            .uploadId(uploadId)
                            .originalFilename(sequenceFileName)
                            .project(getProjectId(docIndex, isProjectFieldRequired))
                            .build();
                    TypeHolder selectedType = stateHolder.getSelectedType();
                    Type type = selectedType.getType();
                    SubType selectedSubType = stateHolder.getSelectedSubType();
                    AnnotatedPluginDocument.DocumentNotes documentNotes = document.getDocumentNotes(true);
                    List<DocumentNote> allNotes = documentNotes.getAllNotes();
                    // Properties come from the document's notes, merged with any fields of the
                    // vector and coding sequence subtypes.
                    bulkUploadDto.setProperties(buildBulkDtoProperties(allNotes));
                    BulkUploadResponseDto uploadedEntity = bulkUploadService.upload(bulkUploadDto, type, selectedSubType,allNotes);

                    if (uploadedEntity instanceof BulkUploadResponseErrorDto) {
                        unsuccessfulEntityUpload++;
                        BulkUploadResponseErrorDto errorResponseEntity = (BulkUploadResponseErrorDto) uploadedEntity;
                        // The error DTO holds lists of messages. They are flattened and joined, so
                        // [["a","b"],["c"]] becomes "a, b, c".
                        String errorMessage = errorResponseEntity.sequence.stream()
                                .flatMap(Collection::stream)
                                .collect(Collectors.joining(", "));
                        errorEntityRegistrationMessage += String.format("%s: registration failed (\"%s\")\n", documentName, errorMessage);

                    } else {
                        // Stored in the shared field because setBioregisterMetadata reads
                        // this.bioregisterId rather than taking a parameter.
                        bioregisterId = uploadedEntity.getBioregId();
                        // every entity after the first listed one is preceded by a comma
                        if (bulkUploadedBioregisterIds.length() > 0) {
                            bulkUploadedBioregisterIds.append(", ");
                        }
                        bulkUploadedBioregisterIds.append(uploadedEntity.getBioregId());

                        addDocumentHistoryRecords(docIndex, bioregisterId);
                        setBioregisterMetadata(docIndex);
                        // A project note is written only when one project was chosen for all
                        // documents. With the metadata option the document already names its
                        // project.
                        if (isProjectFieldRequired) {
                            if (projectRadioButton.isSelected()) {
                                ProjectData selectedProjectData = getSelectedProjectData();
                                geneiousNoteService.saveOrUpdateProjectData(document, selectedProjectData);
                            }
                        }

                        boolean created = uploadedEntity.isCreated();
                        String[] errors = uploadedEntity.getErrors();
                        // Not created and no errors means the server matched an existing entity.
                        // This counts as unsuccessful, although the history and metadata notes
                        // were already written above.
                        if (!created && (errors == null || errors.length == 0)) {
                            duplicateEntityRegistrationMessage += String.format("%s: registration failed (duplicate of entity with Bioregister ID = %s)\n",
                                    document.getName(), bioregisterId);
                            unsuccessfulEntityUpload++;
                        } else {
                            successfulEntityRegistrationMessage += String.format("%s: registered (Bioregister Id = %s)\n",
                                    document.getName(), bioregisterId);
                        }
                    }

                } catch (IOException | UncaughtBipRuntimeException e) {
                    unsuccessfulEntityUpload++;
                    errorEntityRegistrationMessage += String.format("%s: registration failed (\"%s\")\n", documentName,
                            e.getMessage());
                    // The count reaches the document total only when every document so far has
                    // failed. The run then shows the error, restores the main dialog and skips the
                    // summary.
                    if (unsuccessfulEntityUpload == stateHolder.getAnnotatedPluginDocuments().length) {
                        JOptionPane.showMessageDialog(mainDialog, e.getMessage(), "Uploading Error", JOptionPane.ERROR_MESSAGE);
                        ThreadUtilities.invokeNowOrLater(() -> {
                            typeComponent.setEnabled(true);
                            subTypeComponent.setEnabled(true);
                            if (isProjectFieldRequired) {
                                fromMetaDataRadioButton.setEnabled(true);
                                projectRadioButton.setEnabled(true);
                            }
                            createButton.setEnabled(true);
                            createButton.revalidate();
                            createButton.repaint();
                            mainDialog.revalidate();
                            mainDialog.repaint();
                            // The window was hidden for the upload; it comes back for another try.
                            mainDialog.setVisible(true);
                        });
                        return;
                    }
                }
                // The remaining documents are marked canceled and counted unsuccessful. For
                // example, with 5 documents and Cancel pressed during index 1, indices 2 to 4 are
                // canceled.
                if (isUploadInterrupted) {
                    logger.info("Bulk upload interrupted after document index=" + docIndex);
                    for (int interruptedIndex = docIndex + 1; entitiesSize - 1 >= interruptedIndex; interruptedIndex++) {
                        unsuccessfulEntityUpload++;
                        AnnotatedPluginDocument interruptedDocument = stateHolder.getAnnotatedPluginDocuments()[interruptedIndex];
                        interruptedRegistrationMessage += String.format("%s: registration canceled\n", interruptedDocument.getName());
                    }
                    break;
                }
            }

            mainDialog.dispose();
            progressBarWindow.dispose();

            // For example, with 5 documents and 2 unsuccessful, the text reads " 3 out of 5
            // entities have been successfully registered. ".
            String shortSuccessMessage = String.format(" %s out of %s entities have been successfully registered. ",
                    entitiesSize - unsuccessfulEntityUpload, entitiesSize);

            // Groups the lines by outcome (registered, duplicates, failures, canceled) rather than
            // by document order.
            String fullMessage = successfulEntityRegistrationMessage
                    + duplicateEntityRegistrationMessage
                    + errorEntityRegistrationMessage
                    + interruptedRegistrationMessage;

            xlsTemplateOperationWindowLauncher
                    .launchSuccessfulMessageWindow(shortSuccessMessage, fullMessage,
                            bulkUploadedBioregisterIds.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Bulk upload error", e);
        } finally {
            // Runs on every exit path, including the early returns above.
            if (progressBarWindow != null) {
                progressBarWindow.dispose();
            }
        }
    }

    /**
     * The three maps are merged in order, so a key present in a later map replaces the earlier
     * value. The two sequence subtypes are null when their rows are hidden.
     */
    private Map<String, Object> buildBulkDtoProperties(List<DocumentNote> documentNotes) {
        Map<String, Object> properties = new HashMap<>();
        Map<String, Object> subTypeFields = uploadUtilsService.getSubTypeFields(documentNotes);
        properties.putAll(subTypeFields);
        Map<String, Object> vectorSequenceSubTypeFields = uploadUtilsService.getVectorSequenceSubTypeFields(documentNotes, getSelectedVectorSequenceSubType());
        properties.putAll(vectorSequenceSubTypeFields);
        Map<String, Object> codingSequenceSubTypeFields = uploadUtilsService.getCodingSequenceSubTypeFields(documentNotes, getSelectedCodingSequenceSubType());
        properties.putAll(codingSequenceSubTypeFields);
        return properties;
    }

    /**
     * Only an id above 0 triggers checks, so the "-1" placeholder adds no messages. The caller
     * ensures the box exists.
     */
    private Set<String> validateVectorSequenceRequiredFields() {
        BioregisterOptionValue selectedVectorSequenceSubtype = (BioregisterOptionValue) vectorSequenceSubtypeComponent.getSelectedItem();
        String vectorSequenceSubTypeOptionsId = selectedVectorSequenceSubtype.getOptionId();
        if (Integer.parseInt(vectorSequenceSubTypeOptionsId) > 0) {
            List vectorSequenceRequiredFields = typeFilteringService.getSubTypeFields(true, Type.SEQUENCE, new SubType(Integer.parseInt(selectedVectorSequenceSubtype.getOptionId()), selectedVectorSequenceSubtype.getName()));
            return customSubTypeRequiredFieldValidator.validateRequiredFields(stateHolder.getAnnotatedPluginDocuments(), vectorSequenceRequiredFields);
        }
        return Collections.emptySet();
    }

    /**
     * Same rule as the vector check, applied to the coding sequence subtype box.
     */
    private Set<String> validateCodingSequenceRequiredFields() {
        BioregisterOptionValue selectedCodingSequenceSubtype = (BioregisterOptionValue) codingSequenceSubtypeComponent.getSelectedItem();
        String codingSequenceSubTypeOptionsId = selectedCodingSequenceSubtype.getOptionId();
        if (Integer.parseInt(codingSequenceSubTypeOptionsId) > 0) {
            List codingSequenceRequiredFields = typeFilteringService.getSubTypeFields(true, Type.SEQUENCE, new SubType(Integer.parseInt(selectedCodingSequenceSubtype.getOptionId()), selectedCodingSequenceSubtype.getName()));
            return customSubTypeRequiredFieldValidator.validateRequiredFields(stateHolder.getAnnotatedPluginDocuments(), codingSequenceRequiredFields);
        }
        return Collections.emptySet();
    }

    /**
     * An id of 0 or more becomes a SubType, the "-1" placeholder gives null, and a hidden row also
     * gives null.
     */
    private SubType getSelectedVectorSequenceSubType() {
        SubType selectedVectorSubType = null;
        if (vectorSequenceSubtypeComponent != null) {
            BioregisterOptionValue selectedVectorSequenceSubtype = (BioregisterOptionValue) vectorSequenceSubtypeComponent.getSelectedItem();
            if (Integer.parseInt(selectedVectorSequenceSubtype.getOptionId()) >= 0) {
                selectedVectorSubType =
                        new SubType(Integer.parseInt(selectedVectorSequenceSubtype.getOptionId()), selectedVectorSequenceSubtype.getName());
            }
        }
        return selectedVectorSubType;
    }

    private SubType getSelectedCodingSequenceSubType() {
        SubType selectedCodingSubType = null;
        if (codingSequenceSubtypeComponent != null) {
            BioregisterOptionValue selectedCodingSequenceSubtype = (BioregisterOptionValue) codingSequenceSubtypeComponent.getSelectedItem();
            if (Integer.parseInt(selectedCodingSequenceSubtype.getOptionId()) >= 0) {
                selectedCodingSubType =
                        new SubType(Integer.parseInt(selectedCodingSequenceSubtype.getOptionId()), selectedCodingSequenceSubtype.getName());
            }
        }
        return selectedCodingSubType;
    }

    /**
     * Only raises the flag. The document in progress finishes, and the loop stops at its next
     * check. The button is disabled so it cannot be pressed again.
     */
    private void cancelUpload() {
        logger.severe("cancelUpload TO TRUE");
        isUploadInterrupted = true;

        cancelUploadButton.setEnabled(false);
        cancelUploadButton.setText("Canceling...");

    }

    private void showValidationMessage(final List<String> validationMessages) {
        JEditorPane textPane = new JTextPane();
        textPane.setContentType("text/html");
        // Messages are joined with "<br>", and spaces become non-breaking spaces so a single
        // message does not wrap inside the pane.
        final String joinedMessages = String.join("<br>", validationMessages).replace(" ", "&nbsp;");
        final String htmlPrefix = "<html><body>";
        final String htmlSuffix = "</body></html>";
        final String validationMessage = htmlPrefix + joinedMessages + htmlSuffix;
        textPane.setText(validationMessage);
        textPane.addHyperlinkListener(new DefaultHyperlinkListener());
        textPane.setOpaque(false);
        textPane.setEditable(false);
        // The modal message blocks until the user closes it. The inputs are re-enabled only after
        // that.
        JOptionPane.showMessageDialog(mainDialog, textPane, "Entity registration failed", JOptionPane.WARNING_MESSAGE);

        typeComponent.setEnabled(true);
        subTypeComponent.setEnabled(true);
        createButton.setEnabled(true);
    }

    /**
     * Builds the project for the one-project-for-all option. For example, option id "42" gives
     * ProjectData(42, name), and a missing selection or non-numeric id throws.
     */
    private ProjectData getSelectedProjectData() {
        final BioregisterOptionValue selectedProject = (BioregisterOptionValue) projectsComponent.getSelectedItem();
        if (selectedProject == null) {
            throw new CaughtBipRuntimeException("Could not get selected project for Project record");
        }

        try {
            final String projectIdValue = selectedProject.getOptionId();
            final Long projectId = Long.parseLong(projectIdValue);
            final String projectName = selectedProject.getName();
            return new ProjectData(projectId, projectName);
        } catch (final NumberFormatException ex) {
            throw new CaughtBipRuntimeException("Could not get project Id to create proper project record");
        }
    }

    /**
     * Finds the loaded project whose name equals the name read from the success page. Returns null
     * when none matches, including when no name was read.
     */
    private ProjectData getProjectDataByName() {
        final ProjectMetadata projectMetadata = projectsService.loadProjects().stream()
                .filter(metadata -> metadata.getName().equals(projectName))
                .findFirst()
                .orElse(null);
        if (projectMetadata == null) {
            logger.warning("No projectMetadata was provided for mapping");
            return null;

        } else {
            return projectDataMapper.toProjectData(projectMetadata);
        }

    }

    /**
     * Resolves the project id for the given document, either from its Bioregister metadata note
     * or from the project selected in the combo box. Returns null when no project is required.
     */
    private Long getProjectId(int documentNumber, boolean projectRequired) {
        Long projectId = null;
        if (!projectRequired) {
            return null;
        }
        // The metadata path needs the note and its project field on every document, which
        // validateProjectMetadata checks before any upload starts.
        if (fromMetaDataRadioButton.isSelected()) {
            AnnotatedPluginDocument document = stateHolder.getAnnotatedPluginDocuments()[documentNumber];
            DocumentNote bioregisterFieldsMetadata = document.getDocumentNotes(true).getNote("bioregisterFieldsMetadata");
            Object bioregisterProjectName = bioregisterFieldsMetadata.getFieldValue("bioregisterProjectName");
            String projectName = bioregisterProjectName.toString();
            // Resolves the project by name through the mapper and keeps only its id.
            ProjectData project = projectDataMapper.toProjectData(projectName);
            projectId = project.getProjectId();
        } else {
            BioregisterOptionValue selectedProject = (BioregisterOptionValue) projectsComponent.getSelectedItem();
            if (selectedProject == null) {
                throw new CaughtBipRuntimeException("Could not get selected project for Id");
            }
            String selectedProjectId = selectedProject.getOptionId();
            try {
                projectId = Long.parseLong(selectedProjectId);
            } catch (NumberFormatException e) {
                throw new CaughtBipRuntimeException("Project Id incorrectly stored value=" + selectedProjectId, e);
            }
        }
        return projectId;
    }

    /**
     * Exports only the given document to its own temporary GenBank file, uploads it and returns
     * the upload id, or null when the server returns no response.
     */
    private Long uploadFileToBioregister(int documentNumber) throws IOException {
        Long uploadId = null;

        DocumentFileExporter fileExporter = PluginUtilities.getDocumentFileExporter("com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatExporter");
        AnnotatedPluginDocument doc = stateHolder.getAnnotatedPluginDocuments()[documentNumber];
        String sequenceName = doc.getName().replaceAll("\\W", "_");
        sequenceFileName = StringUtils.replaceChars(sequenceName, " ", "_");
        File genbankFlatFile = File.createTempFile(sequenceFileName +
                UUID.randomUUID().getLeastSignificantBits(), ".gb");
        // Deleted once uploaded; after a failed export or upload it goes when the JVM exits.
        genbankFlatFile.deleteOnExit();

        AnnotatedPluginDocument[] toBeExported = new AnnotatedPluginDocument[1];
        toBeExported[0] = stateHolder.getAnnotatedPluginDocuments()[documentNumber];

        // The option set is built from all selected documents, although only the one in
        // toBeExported is written.
        Options exportOptions = fileExporter.getOptions(stateHolder.getAnnotatedPluginDocuments());
        Options.Option longNameOption = exportOptions.getOption("longName");
        if (longNameOption != null) {
            longNameOption.setEnabled(true);
        } else {
            logger.warning("Could not find appropriate option to allow names longer than 16 symbols to be registered without trimming");
        }

        fileExporter.export(genbankFlatFile, toBeExported, ProgressListener.EMPTY, exportOptions);

        UploadResponseDto uploadResponseDto = metadataService.upload(genbankFlatFile);
        Files.deleteIfExists(genbankFlatFile.toPath());
        if (uploadResponseDto != null) {
            uploadId = uploadResponseDto.getUploadId();
        }
        return uploadId;
    }

    /**
     * Appends a history entry whose description carries the server ID and saves the history at
     * once. An IOException reaches the caller's per-document catch.
     */
    private void addDocumentHistoryRecords(int documentNumber, String bioregisterId) throws IOException {
        AnnotatedPluginDocument doc = stateHolder.getAnnotatedPluginDocuments()[documentNumber];
        DocumentHistory history = doc.getDocumentHistory();
        DocumentHistoryEntry entry = history.createDocumentHistoryEntry();
        entry.addField("description", "Registered in Dotmatics Bioregister with ID = ", bioregisterId);
        history.addHistoryEntry(entry, true);
        history.save();
    }

    private void setBioregisterMetadata(int index){
        AnnotatedPluginDocument annotatedPluginDocumentToSetMetaData = stateHolder.getAnnotatedPluginDocuments()[index];

        AnnotatedPluginDocument.DocumentNotes documentNotes = annotatedPluginDocumentToSetMetaData.getDocumentNotes(true);
        // An existing metadata note is reused and overwritten. Otherwise one is created from the
        // registered note type.
        DocumentNote bioregisterMetadataNote = documentNotes.getNote("bioregisterMetadata");

        if (bioregisterMetadataNote == null) {
            DocumentNoteType documentNoteType = DocumentNoteUtilities.getNoteType("bioregisterMetadata");
            bioregisterMetadataNote = documentNoteType.createDocumentNote();
        }

        bioregisterMetadataNote.setFieldValue("bioregisterId", this.bioregisterId);
        bioregisterMetadataNote.setFieldValue("bioregisterTypeName", stateHolder.getSelectedType().getType().getName());
        // Without a subtype, the fixed text "No subtype selected" is stored instead of a name.
        bioregisterMetadataNote.setFieldValue("bioregisterSubtypeName", Optional.ofNullable(stateHolder.getSelectedSubType())
                .map(SubType::getName)
                .orElse("No subtype selected"));

        documentNotes.setNote(bioregisterMetadataNote);
        // Persists the note change on the document. Must run after bioregisterId has been set for
        // this document.
        documentNotes.saveNotes();
    }

    private void addLabelToBulkWindow(GridBagConstraints labelSelectionConstraint) {
        UiMarkupHelper.newBoxLineForProjectLabel(labelSelectionConstraint);
        mainDialog.add(new GLabel("Project:"), labelSelectionConstraint);
    }

    private void addMetadataRadioButtonToBulkWindow(GridBagConstraints radioSelectionConstraint) {
        UiMarkupHelper.newBoxFroMetadataRadiobutton(radioSelectionConstraint);
        fromMetaDataRadioButton = new JRadioButton();
        // Picking the metadata option removes the project dropdown, if it is shown.
        fromMetaDataRadioButton.addActionListener(actionEvent -> {
            removeProjectsDropdown();
        });
        fromMetaDataRadioButton.setText("From Meta-Data");
        mainDialog.add(fromMetaDataRadioButton, radioSelectionConstraint);
    }

    private void addProjectsRadioButtonToBulkWindow(GridBagConstraints radioSelectionConstraint) {
        UiMarkupHelper.newBoxForRadioButton(radioSelectionConstraint);
        projectRadioButton = new JRadioButton();
        projectRadioButton.setText("Select a project for all items");
        // The captured constraints are reused when the button is clicked, and addProjectsDropdown
        // repositions them before adding the dropdown.
        projectRadioButton.addActionListener(actionEvent -> {
            addProjectsDropdown(radioSelectionConstraint);
        });
        mainDialog.add(projectRadioButton, radioSelectionConstraint);
    }

    private void addRadioButtonGroupToBulkWindow() {
        projectButtonGroup = new ButtonGroup();
        projectButtonGroup.add(fromMetaDataRadioButton);
        projectButtonGroup.add(projectRadioButton);
        // From Meta-Data is preselected, so no project dropdown appears until the user switches.
        projectButtonGroup.setSelected(fromMetaDataRadioButton.getModel(), true);
    }

    /**
     * Shows the projects under "Select a project", which keeps Create disabled until a project is
     * picked.
     */
    private void addProjectsDropdown(GridBagConstraints layoutConstraints) {
        if (isProjectsDropdownShown) {
            return;
        }
        isProjectsDropdownShown = true;
        UiMarkupHelper.newBoxForProjectDropdown(layoutConstraints);
        projectsComponent = new GComboBox<>();
        // The placeholder is first, so it starts selected and triggerCreateButtonCheck keeps
        // Create disabled.
        projectsComponent.addItem(new BioregisterOptionValue(SELECT_PROJECT, "-1"));
        // The project list is loaded each time the dropdown is added, with each project's id as
        // the option id.
        projectsService.loadProjects().forEach(project ->
                projectsComponent.addItem(new BioregisterOptionValue(project.getName(), String.valueOf(project.getId()))));
        projectsComponent.addActionListener(event -> triggerCreateButtonCheck());
        mainDialog.add(projectsComponent, layoutConstraints);
        triggerCreateButtonCheck();
    }

    /**
     * Takes the project dropdown off the dialog after the user leaves the select-project option.
     * mainDialog and projectsComponent must already exist.
     */
    private void removeProjectsDropdown() {
        if (!isProjectsDropdownShown) {
            return;
        }
        isProjectsDropdownShown = false;

        // Only taken off the dialog. The reference stays, and triggerCreateButtonCheck relies on
        // the radio selection to ignore it.
        mainDialog.remove(projectsComponent);

        // check if we can enable the "Create" button now;
        boolean hasTypes = stateHolder.getSubtypes() != null && getSelectedType() != null;
        // Create is re-enabled whenever a type is selected, without repeating the subtype check.
        createButton.setEnabled(hasTypes);

        // ensure that the dropdown is completely removed;
        mainDialog.setSize(mainDialog.getWidth(), mainDialog.getHeight() - 35);
        mainDialog.pack();
        mainDialog.revalidate();
        mainDialog.repaint();
    }

    private Set<String> validateProjectMetadata(boolean projectRequired) {
        Set<String> errors = new HashSet<>();

        // Only the metadata option needs this check. A single chosen project is checked by the
        // Create button rule instead.
        if (projectRequired && fromMetaDataRadioButton.isSelected()) {
            // get selected entities
            AnnotatedPluginDocument[] selectedDocs = stateHolder.getAnnotatedPluginDocuments();

            // iterate through the selected documents and check if the project metadata was also selected;
            for (AnnotatedPluginDocument doc : selectedDocs) {
                // A missing note and a missing project field both give null here.
                Object fieldValue = Optional.ofNullable(doc.getDocumentNotes(true).getNote("bioregisterFieldsMetadata"))
                        .map(documentNote -> documentNote.getFieldValue("bioregisterProjectName"))
                        .orElse(null);

                if (fieldValue == null) {
                    // Added once per failing document, but the set keeps a single copy of the
                    // message.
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
     * Handles a finished page load of the registration browser, closes the dialogs once a result
     * page was recognised and shows the outcome on the event thread.
     */
    private void handleRegistrationResponse(boolean isProjectFieldRequired, final LoadFinished event) {
        try {
            if (isDebugEnabled) {
                String url = event.navigation().browser().url();
                logger.info("LoadFinished url=" + url);
                browser.mainFrame().ifPresent(frame -> log.info("Page content: {}", frame.html()));
            }
            // Both handlers run on every load, and their results are captured in final locals for
            // the deferred block.
            boolean isHandledSuccess = handleSuccessPage(this.browser, event, isProjectFieldRequired);
            boolean isHandledFailure = handleWarnInformationalPage(this.browser, event);

            // Dialog and message box work happens only inside this deferred block on the event
            // thread.
            ThreadUtilities.invokeLater(() -> {
                if (isHandledSuccess || isHandledFailure) {
                    browserHolder.setVisible(false);
                    mainDialog.dispose();
                }

                // A duplicate takes precedence over the success message. The flag is cleared so a
                // later load does not repeat the warning.
                if (sequenceAlreadyExistsMessage != null) {
                    sequenceAlreadyExistsMessage = null;
                    String message = "Sequence has already been registered with Bioregister ID =  " + bioregisterId
                            + ". If you want to make changes to a registered sequence, please do that directly in Bioregister.";
                    JOptionPane.showMessageDialog(GuiUtilities.getMainFrame(), message, "Duplicate entity ", JOptionPane.WARNING_MESSAGE);
                } else {
                    if (isHandledSuccess) {
                        try {
                            // A failure to write history is only logged. The metadata note is
                            // still written afterwards.
                            addDocumentHistoryRecords(0, bioregisterId);
                        } catch (Exception e) {
                            logger.severe("Could not change document history for document with ID=" + bioregisterId);
                        }

                        setBioregisterMetadata(0);

                        // Only sequences get their project note here, looked up by the project
                        // name read from the page. Vectors got theirs in handleSuccessPage.
                        if(isProjectFieldRequired && Type.SEQUENCE.equals(this.stateHolder.getSelectedType().getType())) {
                            geneiousNoteService.saveOrUpdateProjectData(this.stateHolder.getAnnotatedPluginDocuments()[0], getProjectDataByName());
                        }

                        String message = "The entity has been registered in Dotmatics Bioregister with ID = " + bioregisterId;

                        JOptionPane.showMessageDialog(GuiUtilities.getMainFrame(), message, "Entity registered", JOptionPane.INFORMATION_MESSAGE);
                    }

                    if (isHandledFailure) {
                        // A vector duplicate arrives as a warning page. Its ID is taken from the
                        // link inside the server's message.
                        if (bioregisterMessage.contains("sequence already registered")) {
                            String message = "Vector has already been registered with Bioregister ID =  " +
                                    getBioregisterIdFromErrorMessage(bioregisterMessage) +
                                    ". If you want to make changes to a registered vector, please do that directly in Bioregister.";

                            JOptionPane.showMessageDialog(GuiUtilities.getMainFrame(), message, "Entity registration details", JOptionPane.WARNING_MESSAGE);
                        } else {
                            String message = "<html>Message from Bioregister:<br> " + bioregisterMessage;
                            JOptionPane.showMessageDialog(GuiUtilities.getMainFrame(), message, "Entity registration details", JOptionPane.WARNING_MESSAGE);
                        }
                    }
                }
            });
        } catch (IllegalStateException e) {
            logger.log(Level.WARNING, "Browser connection closed while processing registration response", e);
            ThreadUtilities.invokeLater(() -> {
                browserHolder.setVisible(false);
                mainDialog.dispose();
            });
        }
    }

    // Logs the page URL when debugging and hides the registration dialog once a known
    // success or warning page is reached.
    private void onNavigationFinished(NavigationFinished event) {
        if (isDebugEnabled) {
            logger.info("NavigationFinished url=" + event.navigation().browser().url());
        }
        // Only the three recognised result URLs hide the browser, so intermediate pages of the
        // registration form stay visible.
        if (!matchesCloneRegistrationSuccess(event) && !matchesRegistrationWarning(event) && !matchesVectorRegistrationSuccess(event)) {
            return;
        }
        ThreadUtilities.invokeLater(()-> browserHolder.setVisible(false));
    }
}
