/*
 * Builds the subtype dropdown of a registration dialog and keeps its create button's enabled state
 * in step with the type and subtype choices. Each subtype selection is copied into the shared
 * state holder as a SubType, or cleared, and then the button is re-checked. A plugin preference
 * names a subtype whose index can be preselected. mainDialog, createButton and typeComponent are
 * dereferenced here, so they must be assigned before these methods or the listener run.
 */
package com.nordedex.bip.ui;

import com.nordedex.bip.config.PreferenceProvider;
import com.nordedex.bip.meta.BioregisterOptionValue;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.meta.TypeHolder;
import com.nordedex.bip.model.SubType;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import java.awt.GridBagConstraints;
import java.util.List;
import java.util.logging.Logger;
import javax.swing.JDialog;

import org.apache.commons.collections4.CollectionUtils;

@SuppressWarnings("WeakerAccess")
public class EntityRegistrationWindowLauncher {

    private final Logger logger;
    private final StateHolder stateHolder;
    private final PreferenceProvider preferenceProvider;

    private JDialog mainDialog;
    private GButton createButton;
    private GComboBox<BioregisterOptionValue> typeComponent;
    private GComboBox<BioregisterOptionValue> subTypeComponent;

    private void addSubTypesDropdown(GridBagConstraints constraints) {
      UiMarkupHelper.newBoxLineForLabel(constraints);

      mainDialog.add(new GLabel("Subtype:"), constraints);

      UiMarkupHelper.newBoxInputLine(constraints);
      subTypeComponent = new GComboBox<>();
      subTypeComponent.addActionListener(e -> selectSubTypeAndTriggerCreateButtonCheck());
      mainDialog.add(subTypeComponent, constraints);

      // If no subtypes are available, add a disabled placeholder value
      if(stateHolder.getSubtypes() == null || stateHolder.getSubtypes().isEmpty()) {
        // The placeholder's id is not numeric, so selecting it makes the parse in
        // selectSubTypeAndTriggerCreateButtonCheck fail and clears the selected subtype.
        subTypeComponent.addItem(new BioregisterOptionValue("No subtypes available", "emptyRecord"));
        subTypeComponent.setEnabled(false);
      }
    }

    private void selectSubTypeAndTriggerCreateButtonCheck() {
      if(subTypeComponent.getSelectedItem() != null) {
        BioregisterOptionValue selectedOption = (BioregisterOptionValue) subTypeComponent.getSelectedItem();
        String optionIdString = selectedOption.getOptionId();
        String optionName = selectedOption.getName();

        int optionId;
        // For example "12" becomes SubType(12, name); a non-numeric id clears the selection and
        // returns before the button check runs.
        try {
           optionId = Integer.parseInt(optionIdString);
        } catch (NumberFormatException ex) {
          stateHolder.setSelectedSubType(null);
          logger.finer("Empty subtype placeholder selected with vale=" + optionIdString);
          return;
        }

        stateHolder.setSelectedSubType(new SubType(optionId, optionName));
      } else {
        // No selection at all also clears the stored subtype.
        stateHolder.setSelectedSubType(null);
      }
      triggerCreateButtonCheck();
    }

    private int getDefaultSelectedSubtype() {
      // get default subtype from prefs based on key and check if subtype present.
      String defaultSubtypeSelectedName = preferenceProvider.getPluginPreferences().get("previouslySelectedSubTypeKey",
          null);

      // return appropriate index if subtypes selected
      if (defaultSubtypeSelectedName != null) {
        // Matches by display name, and the first equal name wins; an empty dropdown skips the loop
        // and yields 0.
        for (int i = 0; i < subTypeComponent.getItemCount(); i++) {
          BioregisterOptionValue optionValue = subTypeComponent.getItemAt(i);
          if(optionValue.getName().equals(defaultSubtypeSelectedName)) {
            return i;
          }
        }
      }
      return 0; // return first index when default subtype is not found
    }

    private void triggerCreateButtonCheck() {
      TypeHolder typeKey = getSelectedType();
      // Subtypes are looked up per selected type, so a null holder map or a type with no entry
      // gives a null list.
      List<?> selectedSubtypes = stateHolder.getSubtypes() == null ? null : stateHolder.getSubtypes().get(typeKey);
      boolean isTypeSelected = typeComponent.getSelectedItem() != null;
      // A type with a null or empty subtype list needs no subtype choice, so a selected type alone
      // enables the button; otherwise both combos need a selection.
      boolean isSubTypeEmptyOrSelected = CollectionUtils.isEmpty(selectedSubtypes) || subTypeComponent.getSelectedItem() != null;

      boolean isEnabled = isTypeSelected && isSubTypeEmptyOrSelected;
      createButton.setEnabled(isEnabled);

      // Refresh the button so the new enabled state is shown
      createButton.revalidate();
      createButton.repaint();
    }

}
