/*
 * Builds parts of a Swing registration dialog and reads values out of a page's DOM. Each extract
 * or check method returns a Consumer that, when run on an Element, finds one node by CSS selector
 * and copies its inner HTML into a field, logging when the node is absent. The logout button
 * clears the stored token, asks the authentication launcher to decide again, then disposes the
 * dialog. The mainDialog field is used directly, so it must be set before addLogout runs.
 */
package com.nordedex.bip.ui;

import com.nordedex.bip.meta.StateHolder;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.teamdev.jxbrowser.dom.Element;
import java.awt.GridBagConstraints;
import java.util.function.Consumer;
import java.util.logging.Logger;
import javax.swing.JDialog;

public class EntityRegistrationWindowLauncher {

    private final Logger logger;
    private final StateHolder stateHolder;
    private final AuthenticationWindowLauncher authenticationWindowLauncher;
    private JDialog mainDialog;
    private GButton logoutButton;
    /**
     * These four fields are written only by the consumers below; a missing element leaves the
     * earlier value in place, null if never set.
     */
    private String bioregisterId;
    private String projectName;
    private String bioregisterMessage;
    private String sequenceAlreadyExistsMessage;

    /**
     * The radio button group is added only after both radio buttons.
     */
    private void addBulkRegistrationOption(final GridBagConstraints layoutConstraints) {
        addLabelToBulkWindow(layoutConstraints);
        addMetadataRadioButtonToBulkWindow(layoutConstraints);
        addProjectsRadioButtonToBulkWindow(layoutConstraints);
        addRadioButtonGroupToBulkWindow();
    }

    private Consumer<Element> extractBioregisterId() {
        return de -> {
            // Picks the value cell of a .prop row that is the first child of its parent, so the id
            // is expected in the first property row.
            var mayBeBioregisterId = de.findElementByCssSelector(".prop:first-child > td.value");
            mayBeBioregisterId.ifPresentOrElse(
                    element -> bioregisterId = element.innerHtml(),
                    () -> logger.warning("bioregisterId was not found")
            );
        };
    }

    private Consumer<Element> extractProject() {
        return de -> {
            var mayBeProject = de.findElementByCssSelector(".prop td a");
            mayBeProject.ifPresentOrElse(
                    element -> projectName = element.innerHtml(),
                    () -> logger.warning("Project was not found")
            );
        };
    }

    private Consumer<Element> extractBioregisterMessage() {
        return de -> {
            var mayBeBioregisterMessage = de.findElementByCssSelector(".message");
            mayBeBioregisterMessage.ifPresentOrElse(
                    element -> bioregisterMessage = element.innerHtml(),
                    () -> logger.warning("bioregister message was not found")
            );
        };
    }

    private Consumer<Element> checkForDuplicates() {
        return de -> {
            var mayBeBioregisterMessage = de.findElementByCssSelector(".message");

            // Matching uses the text content as a case-sensitive substring, but the stored value
            // is the inner HTML. A message without the phrase leaves the field unchanged and logs
            // only at info level.
            var mayBeDuplicateMessage = mayBeBioregisterMessage
                    .filter(m -> m.textContent().contains("sequence already registered"));
            mayBeDuplicateMessage.ifPresentOrElse(
                    element -> sequenceAlreadyExistsMessage = element.innerHtml(),
                    () -> logger.info("duplicate message not found")
            );
        };
    }


    private void addLogout(final GridBagConstraints layoutConstraints) {
        UiMarkupHelper.newBoxForUsername(layoutConstraints);
        // The leading html tag makes Swing render the strong markup around the username.
        GLabel loggedAsLabel = new GLabel(
                "<html>Logged as <strong>" + stateHolder.getUsername()
        );
        mainDialog.add(loggedAsLabel, layoutConstraints);

        UiMarkupHelper.newBoxForLogoutButton(layoutConstraints);
        Icons logoutIcons;
        // Light themes load the plain icons and dark themes the dark variants; only the 16 pixel
        // icon is put on the button.
        if (!GuiUtilities.isDarkThemedUI()) {
            logoutIcons = IconUtilities.getIconsFromJar(getClass(), "/logout-16x16.png", "/logout.png");
        } else {
            logoutIcons = IconUtilities.getIconsFromJar(getClass(), "/logout-dark-16x16.png", "/logout-dark.png");
        }

        this.logoutButton = new GButton(logoutIcons.getIcon16());
        this.logoutButton.addActionListener(e -> performLogout());
        mainDialog.add(this.logoutButton, layoutConstraints);
    }

    private void performLogout() {
        // The token is removed first, so the launcher's decision runs after the state holder has
        // dropped it; the dialog is disposed last.
        stateHolder.removeToken();
        this.authenticationWindowLauncher.makeEntityRegistrationWindowLaunchDecision();
        mainDialog.dispose();
    }
}
