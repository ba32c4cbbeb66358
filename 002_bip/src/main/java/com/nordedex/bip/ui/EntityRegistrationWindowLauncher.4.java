package com.nordedex.bip.ui;

import com.nordedex.bip.meta.BioregisterOptionValue;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.meta.TypeHolder;
import com.nordedex.bip.service.ProjectsService;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import java.util.List;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JRadioButton;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.Nullable;

public class EntityRegistrationWindowLauncher {

    private final StateHolder stateHolder;
    private final ProjectsService projectsService;

    private JDialog mainDialog;
    private GButton createButton;

    private JRadioButton projectRadioButton;
    private GComboBox<BioregisterOptionValue> typeComponent;
    private GComboBox<BioregisterOptionValue> subTypeComponent;
    private GComboBox<BioregisterOptionValue> projectsComponent;
    private ButtonGroup projectButtonGroup;


    /**
     * Enables Create only when a type, any needed subtype and any required project are chosen.
     */
    private void triggerCreateButtonCheck() {
        TypeHolder selectedTypeHolder = getSelectedType();

        // sub type
        List<?> subTypes = (List<?>) stateHolder.getSubtypes().get(selectedTypeHolder);
        // A missing or empty subtype list for the chosen type, including a null type, means no
        // subtype has to be picked.
        boolean isSubtypeIgnorable = CollectionUtils.isEmpty(subTypes);
        
        // check required
        boolean isTypeSelected = typeComponent.getSelectedItem() != null;
        boolean isSubTypeEmptyOrSelected = isSubtypeIgnorable || subTypeComponent.getSelectedItem() != null;
        
        boolean isProjectPropertyComboSelected = true;
        // With one or no documents, no project check runs.
        if (stateHolder.getAnnotatedPluginDocuments().length > 1) {
            // with several documents, a real project must be picked when projects are required
            if (projectsService.isProjectRequired()) {
                // The project rule applies only with a projects combo present and the project
                // radio button chosen; otherwise any project state passes.
                if (projectsComponent != null && projectButtonGroup.isSelected(projectRadioButton.getModel())) {
                    BioregisterOptionValue selectedProject = (BioregisterOptionValue) projectsComponent.getSelectedItem();
                    // The "Select a project" placeholder entry counts as no project chosen, so
                    // Create stays disabled.
                    isProjectPropertyComboSelected = !"Select a project".equals(selectedProject.getName());
                }
            }
        }
        
        boolean isEnabled = isTypeSelected && isSubTypeEmptyOrSelected && isProjectPropertyComboSelected;
        mainDialog.pack();
        createButton.setEnabled(isEnabled);
        createButton.revalidate();
        createButton.repaint();
    }

    @Nullable
    private TypeHolder getSelectedType() {
        if (typeComponent.getSelectedItem() == null) {
            return null;
        }
        String typeId = ((BioregisterOptionValue) typeComponent.getSelectedItem()).getOptionId();
        // The combo's option id must be the decimal type number; the first matching type wins, and
        // null is returned if none matches.
        return stateHolder.getSubtypes().keySet().stream()
                .filter(type -> type.getType().getTypeNum() == Integer.parseInt(typeId))
                .findFirst().orElse(null);
    }
}
