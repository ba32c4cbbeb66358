package com.nordedex.bip.ui;

import com.nordedex.bip.config.PreferenceProvider;
import com.nordedex.bip.meta.BioregisterOptionValue;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.model.SubType;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import javax.swing.JDialog;

public class EntityRegistrationWindowLauncher {

    private final Logger logger;
    private final PreferenceProvider preferenceProvider;
    private final StateHolder stateHolder;
    private JDialog mainDialog;
    private GButton createButton;
    private GComboBox<BioregisterOptionValue> typeComponent;
    private GComboBox<BioregisterOptionValue> subTypeComponent;
    private boolean isDebugEnabled;

    private void uploadFileAndOpenEditWindow(boolean isProjectFieldRequired) {
        if (isDebugEnabled) {
            logger.info("uploadFileAndOpenEditWindow");
        }
        // Swing components must be changed on the event dispatch thread.
        ThreadUtilities.invokeNowOrLater(() -> {
            // Disabling the selectors and create button stops the selection changing or another
            // upload starting mid-run.
            typeComponent.setEnabled(false);
            subTypeComponent.setEnabled(false);
            createButton.setEnabled(false);
            createButton.revalidate();
            createButton.repaint();
            mainDialog.pack();
            mainDialog.revalidate();
            mainDialog.repaint();
            Runnable runnable = () -> {
                uploadEntityToBioregister(isProjectFieldRequired);
            };
            // The upload runs on its own thread so the Swing event thread stays free to repaint
            // the disabled controls while it works.
            Thread thread = new Thread(runnable);
            // An exception on the upload thread has no caller to reach, so it is only logged here.
            thread.setUncaughtExceptionHandler((t, e) -> {
                logger.warning(String.format("Exception in thread %d id: %s", t.getId(), e));
            });
            thread.start();
            // Remember the chosen type and subtype for the next time the dialog opens
            Preferences preferences = preferenceProvider.getPluginPreferences();
            preferences.put("previouslySelectedTypeKey", String.valueOf(stateHolder.getSelectedType().getType().getTypeNum()));
            SubType selectedSubType = stateHolder.getSelectedSubType();
            // Without a selected subtype the stored key is removed, so a subtype saved by an
            // earlier run is not restored next time.
            if (selectedSubType != null) {
                preferences = preferenceProvider.getPluginPreferences();
                preferences.put("previouslySelectedSubTypeKey", String.valueOf(stateHolder.getSelectedSubType().getName()));
            } else {
                preferences = preferenceProvider.getPluginPreferences();
                preferences.remove("previouslySelectedSubTypeKey");
            }
        });
    }
}
