package com.nordedex.bip.ui;

import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.model.SubType;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import java.awt.GridBagConstraints;
import java.util.Optional;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JRadioButton;

/**
 * Launches the window for registering entities.
 */
public class EntityRegistrationWindowLauncher {

    /**
     * Writes the registration result onto the document at this index of the state holder's
     * documents, so the index must be within that array. A selected type is required here, while a
     * missing subtype is stored as placeholder text.
     */
    private void setBioregisterMetadata(int index){
        StateHolder stateHolderLocal = stateHolder;
        AnnotatedPluginDocument annotatedPluginDocumentToSetMetaData = stateHolderLocal.getAnnotatedPluginDocuments()[index];

        AnnotatedPluginDocument.DocumentNotes documentNotes = annotatedPluginDocumentToSetMetaData.getDocumentNotes(true);
        DocumentNote bioregisterMetadataNote = documentNotes.getNote("bioregisterMetadata");

        // An existing note is reused, so a repeat registration overwrites its fields.
        if (bioregisterMetadataNote == null) {
            DocumentNoteType documentNoteType = DocumentNoteUtilities.getNoteType("bioregisterMetadata");
            bioregisterMetadataNote = documentNoteType.createDocumentNote();
        }

        bioregisterMetadataNote.setFieldValue("bioregisterId", this.bioregisterId);
        bioregisterMetadataNote.setFieldValue("bioregisterTypeName", stateHolderLocal.getSelectedType().getType().getName());
        bioregisterMetadataNote.setFieldValue("bioregisterSubtypeName", Optional.ofNullable(stateHolderLocal.getSelectedSubType())
                .map(SubType::getName)
                .orElse("No subtype selected"));

        // The edited note is put back and the notes saved, so the fields reach the document even
        // when the note was newly created.
        documentNotes.setNote(bioregisterMetadataNote);
        documentNotes.saveNotes();
    }

    private void addLabelToBulkWindow(GridBagConstraints labelSelectionConstraint) {
        UiMarkupHelper.newBoxLineForProjectLabel(labelSelectionConstraint);
        mainDialog.add(new GLabel("Project:"), labelSelectionConstraint);
    }

    private void addMetadataRadioButtonToBulkWindow(GridBagConstraints radioSelectionConstraint) {
        UiMarkupHelper.newBoxFroMetadataRadiobutton(radioSelectionConstraint);
        fromMetaDataRadioButton = new JRadioButton();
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
        // The dropdown is placed with the same constraint object this button was laid out with.
        projectRadioButton.addActionListener(actionEvent -> {
            addProjectsDropdown(radioSelectionConstraint);
        });
        mainDialog.add(projectRadioButton, radioSelectionConstraint);
    }

    /**
     * Must run after both radio buttons exist. The group makes them exclusive and starts on "From
     * Meta-Data", so no project dropdown is shown at first.
     */
    private void addRadioButtonGroupToBulkWindow() {
        projectButtonGroup = new ButtonGroup();
        projectButtonGroup.add(fromMetaDataRadioButton);
        projectButtonGroup.add(projectRadioButton);
        projectButtonGroup.setSelected(fromMetaDataRadioButton.getModel(), true);
    }

    private final StateHolder stateHolder;

    private JDialog mainDialog;
    private JRadioButton fromMetaDataRadioButton;
    private JRadioButton projectRadioButton;
    private String bioregisterId;
    private ButtonGroup projectButtonGroup;

}
