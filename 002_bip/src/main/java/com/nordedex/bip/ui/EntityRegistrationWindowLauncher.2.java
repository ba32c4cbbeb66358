package com.nordedex.bip.ui;

import com.nordedex.bip.aspect.ErrorInterceptor;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.teamdev.jxbrowser.dom.Element;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Logger;
import javax.swing.Icon;
import javax.swing.JDialog;
import org.apache.commons.lang3.StringUtils;

public class EntityRegistrationWindowLauncher {

    private final Logger logger;

    /**
     * Main dialog
     */
    private JDialog mainDialog;

    private final StateHolder stateHolder;

    private final AuthenticationWindowLauncher authenticationWindowLauncher;

    private GButton logoutButton;

    private String bioregisterId;

    private String projectName;

    private String bioregisterMessage;

    private String sequenceAlreadyExistsMessage;

    private boolean isSelectProjectCheckBoxSelected;


    private void addCancelButton(final GridBagConstraints layoutConstraints) {
        UiMarkupHelper.newBoxForCancelButton(layoutConstraints);
        final GButton cancelButton = new GButton("Cancel");

        cancelButton.addActionListener(event -> mainDialog.dispose());
        mainDialog.add(cancelButton, layoutConstraints);

    }

    private void addBulkRegistrationOption(final GridBagConstraints layoutConstraints) {
        // Reset each time the bulk options are built, so a new window starts with the project
        // option unselected.
        isSelectProjectCheckBoxSelected = false;

        addLabelToBulkWindow(layoutConstraints);
        addMetadataRadioButtonToBulkWindow(layoutConstraints);
        addProjectsRadioButtonToBulkWindow(layoutConstraints);
        addRadioButtonGroupToBulkWindow();
    }

    /**
     * Returned as a callback rather than run directly. It reads the value cell of the first
     * ".prop" row, and if that cell is absent it leaves bioregisterId unchanged.
     */
    private Consumer<Element> extractBioregisterId() {
        return de -> de.findElementByCssSelector(".prop:first-child > td.value")
                .ifPresentOrElse(element -> bioregisterId = element.innerHtml(), () -> logger.warning("bioregisterId was not found"));
    }

    /**
     * If the link is absent, projectName keeps its previous value and a warning is logged.
     */
    private void extractProject(final Element de) {
        de.findElementByCssSelector(".prop td a")
                .ifPresentOrElse(element -> projectName = element.innerHtml(), () -> logger.warning("Project was not found"));
    }

    private void extractBioregisterMessage(final Element de) {
        de.findElementByCssSelector(".message")
                .ifPresentOrElse(element -> bioregisterMessage = element.innerHtml(), () -> logger.warning("bioregister message was not found"));
    }

    /**
     * Sets the duplicate message only when the first ".message" element's text contains "sequence
     * already registered". Otherwise the field keeps its previous value and only an info entry is
     * logged.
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

        // Cut to at most 33 characters including the "...", so a 40-character name shows its first
        // 30 characters plus "...".
        final String displayableUsername = StringUtils.abbreviate(stateHolder.getUsername(), 33);

        final String loggedAsText = "<html>Logged as <strong>" + displayableUsername + "</strong>";
        final GLabel loggedAs = new GLabel(loggedAsText);
        loggedAs.setMaximumSize(new Dimension(450, 23));
        mainDialog.add(loggedAs, layoutConstraints);

        UiMarkupHelper.newBoxForLogoutButton(layoutConstraints);

        // Picks the icon set to match the theme. Only the 16x16 icon is used.
        final Icons logoutIcons = GuiUtilities.isDarkThemedUI() ? IconUtilities.getIconsFromJar(getClass(), "/logout-dark-16x16.png", "/logout-dark.png")
                : IconUtilities.getIconsFromJar(getClass(), "/logout-16x16.png", "/logout.png");
        final Icon icon = logoutIcons.getIcon16();
        logoutButton = new GButton(icon);
        logoutButton.addActionListener(event -> performLogout());

        mainDialog.add(logoutButton, layoutConstraints);

    }

    /**
     * The token is removed before the launch decision runs, so that decision sees the user as
     * logged out. The dialog is disposed last.
     */
    private void performLogout() {
        stateHolder.removeToken();
        authenticationWindowLauncher.makeEntityRegistrationWindowLaunchDecision();
        mainDialog.dispose();
    }
}
