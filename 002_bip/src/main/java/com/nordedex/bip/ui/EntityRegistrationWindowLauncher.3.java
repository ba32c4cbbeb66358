package com.nordedex.bip.ui;

import com.nordedex.bip.meta.BioregisterOptionValue;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import javax.swing.JDialog;


/**
 * Can be invoked to launch the entity registration user interface graphically.
 */
public class EntityRegistrationWindowLauncher {

    private final StateHolder stateHolder;

    private JDialog mainDialog;

    private GComboBox<BioregisterOptionValue> subTypeComponent;



    /**
     * Placeholder entry for "no subtype"; its id "emptyRecord" differs from the "-1" used when no
     * subtypes exist.
     */
    private void addEmptySubtypeRecord() {
        subTypeComponent.addItem(new BioregisterOptionValue("No subtype selected", "emptyRecord"));
    }


    /**
     * Adds the label line, then the input line, so the constraints must be moved by
     * newBoxInputLine before the combo box is added.
     */
    private void addSubTypesDropdown(GridBagConstraints layoutConstraints) {
        UiMarkupHelper.newBoxLineForLabel(layoutConstraints);
        GLabel subTypeLabel = new GLabel("Subtype:");
        mainDialog.add(subTypeLabel, layoutConstraints);

        UiMarkupHelper.newBoxInputLine(layoutConstraints);
        subTypeComponent = new GComboBox<>();

        // Equal minimum, preferred and maximum sizes keep the box at 413x23 whatever space the
        // layout offers.
        subTypeComponent.setMinimumSize( new Dimension(413,23) );
        subTypeComponent.setPreferredSize( new Dimension(413,23) );
        subTypeComponent.setMaximumSize( new Dimension(413,23));

        // Registered before any item is added, so adding the first item, which Swing selects
        // automatically, also runs the check.
        subTypeComponent.addActionListener(event ->
                selectSubTypeAndTriggerCheck(layoutConstraints));
        mainDialog.add(subTypeComponent, layoutConstraints);



        // Without subtypes the dropdown shows a placeholder entry and stays disabled
        if (stateHolder.getSubtypes() == null || stateHolder.getSubtypes().isEmpty()) {
            subTypeComponent.addItem(new BioregisterOptionValue("No subtypes available", "-1"));
            subTypeComponent.setEnabled(false);
        }
    }

}
