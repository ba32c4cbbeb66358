/*
 * Backs an entity registration dialog with state and helpers that read its controls. cancelUpload
 * flags the upload as interrupted. showValidationMessage shows failures as HTML in a warning box,
 * then re-enables the form. The project helpers resolve project data or an id, either from the
 * projects combo box or from a document's "bioregisterFieldsMetadata" note. Ids that fail to parse
 * as a Long are rethrown as CaughtBipRuntimeException.
 */
package com.nordedex.bip.ui;

import com.nordedex.bip.dto.ProjectMetadata;
import com.nordedex.bip.exception.CaughtBipRuntimeException;
import com.nordedex.bip.mapper.ProjectDataMapper;
import com.nordedex.bip.meta.BioregisterOptionValue;
import com.nordedex.bip.meta.ProjectData;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.service.ProjectsService;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import java.util.List;
import java.util.logging.Logger;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;

public class EntityRegistrationWindowLauncher {

    private final Logger logger;
    private final StateHolder stateHolder;
    private final ProjectsService projectsService;
    private final ProjectDataMapper projectDataMapper;

    private JDialog mainDialog;
    private GButton createButton;
    private GButton cancelUploadButton;
    private JRadioButton fromMetaDataRadioButton;
    private String projectName;
    private GComboBox<BioregisterOptionValue> typeComponent;
    private GComboBox<BioregisterOptionValue> subTypeComponent;
    private GComboBox<BioregisterOptionValue> projectsComponent;
    /**
     * cancelUpload sets this to true; no method here ever clears it.
     */
    private boolean isUploadInterrupted;

    private void cancelUpload() {
        logger.severe("cancelUpload TO TRUE");
        isUploadInterrupted = true;

        // Disabling the button blocks repeated clicks, and the new text shows the cancel is
        // pending.
        cancelUploadButton.setEnabled(false);
        cancelUploadButton.setText("Canceling...");

    }

    private void showValidationMessage(final List<String> validationMessages) {
        JEditorPane textPane = new JTextPane();
        textPane.setContentType("text/html");
        // Spaces become &nbsp; so the HTML view keeps runs of spaces and does not wrap inside a
        // message, e.g. ["bad id", "x"] gives "bad&nbsp;id<br>x".
        final String joinedMessages = String.join("<br>", validationMessages).replace(" ", "&nbsp;");
        final String htmlPrefix = "<html><body>";
        final String htmlSuffix = "</body></html>";
        final String validationMessage = htmlPrefix + joinedMessages + htmlSuffix;
        textPane.setText(validationMessage);
        // Lets hyperlinks inside the messages respond to clicks.
        textPane.addHyperlinkListener(new DefaultHyperlinkListener());
        textPane.setOpaque(false);
        textPane.setEditable(false);
        JOptionPane.showMessageDialog(mainDialog, textPane, "Entity registration failed", JOptionPane.WARNING_MESSAGE);

        // showMessageDialog is modal, so these run only after the warning is closed, letting the
        // user correct the form and retry.
        typeComponent.setEnabled(true);
        subTypeComponent.setEnabled(true);
        createButton.setEnabled(true);
    }

    private ProjectData getSelectedProjectData() {
        final BioregisterOptionValue selectedProject = (BioregisterOptionValue) projectsComponent.getSelectedItem();
        // getSelectedItem returns null when nothing is selected.
        if (selectedProject == null) {
            throw new CaughtBipRuntimeException("Could not get selected project for Project record");
        }

        try {
            final String projectIdValue = selectedProject.getOptionId();
            // The option id must be a decimal long, e.g. "42" gives 42. Text such as "abc" reaches
            // the catch below, which drops the original exception.
            final Long projectId = Long.parseLong(projectIdValue);
            final String projectName = selectedProject.getName();
            return new ProjectData(projectId, projectName);
        } catch (final NumberFormatException ex) {
            throw new CaughtBipRuntimeException("Could not get project Id to create proper project record");
        }
    }

    private ProjectData getProjectDataByName() {
        // Projects are reloaded on every call and compared by exact, case-sensitive name; with
        // duplicate names the first match wins, and a null projectName matches none, giving null.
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

    private Long getProjectId(final int documentIndex, boolean isProjectRequired) {
        Long selectedProjectId = null;
        // When no project is required, the controls are not read and null is returned.
        if (!isProjectRequired) {
            return selectedProjectId;
        }
        // The radio button picks the id source: the document's own metadata or the combo box
        // choice.
        if (fromMetaDataRadioButton.isSelected()) {
            // documentIndex must lie within the state holder's document array.
            AnnotatedPluginDocument document = stateHolder.getAnnotatedPluginDocuments()[documentIndex];
            // The stored field value is turned into a string and mapped by project name to
            // ProjectData.
            final String selectedProject = document.getDocumentNotes(true)
                    .getNote("bioregisterFieldsMetadata")
                    .getFieldValue("bioregisterProjectName")
                    .toString();
            ProjectData projectData = projectDataMapper.toProjectData(selectedProject);
            selectedProjectId = projectData.getProjectId();
        } else {
            final BioregisterOptionValue selectedProject = (BioregisterOptionValue) projectsComponent.getSelectedItem();
            if (selectedProject == null) {
                throw new CaughtBipRuntimeException("Could not get selected project for Id");
            }
            final String selectedProjectIdStr = selectedProject.getOptionId();
            try {
                // Unlike getSelectedProjectData, this keeps the NumberFormatException as the cause
                // and reports the bad value.
                selectedProjectId = Long.parseLong(selectedProjectIdStr);
            } catch (final NumberFormatException e) {
                final String message = "Project Id incorrectly stored value=" + selectedProjectIdStr;
                throw new CaughtBipRuntimeException(message, e);
            }
        }
        return selectedProjectId;
    }

}
