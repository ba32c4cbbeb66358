/*
 * Decides, for two operations (updating metadata and registering entities), whether to open the
 * operation window at once or first show a login page in an embedded Chromium browser. Each
 * decision method records the requested operation in operationWindowType and opens the window
 * directly only when the stored token is valid and keep-me-logged-in is on. Otherwise
 * launchLoginWindow clears the token and shows a modal dialog at the configured server's login
 * page. When a page under the authentication-success URL finishes loading, it reads the token and
 * username from that page's DOM and runs a follow-up, which launchAppropriateWindow routes by
 * operationWindowType. Before opening the registration window, subtypes are fetched into
 * StateHolder, and fetch errors appear in a dialog with expandable details.
 */
package com.nordedex.bip.ui;

import com.nordedex.bip.dto.SubTypeDto;
import com.nordedex.bip.exception.UncaughtBipRuntimeException;
import com.nordedex.bip.meta.OperationWindowType;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.meta.SubtypeResponse;
import com.nordedex.bip.service.MetadataService;
import com.nordedex.bip.service.ParsingService;
import com.nordedex.bip.service.TypeFilteringService;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.google.inject.Inject;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.SavePasswordCallback;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationEvent;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import org.apache.commons.lang3.StringUtils;

public class DefaultAuthenticationWindowLauncher implements AuthenticationWindowLauncher {
    private final MetadataService metadataService;
    private final TypeFilteringService typeFilteringService;
    private final StateHolder stateHolder;
    private final ParsingService parsingService;
    private final EntityRegistrationWindowLauncher entityRegistrationWindowLauncher;
    private final XLSTemplateOperationWindowLauncher xlsTemplateOperationWindowLauncher;
    private final NavigationErrorsHandler navigationErrorsHandler;
    private final Logger logger = Logger.getLogger(getClass().getName());

    /**
     * The engine, browser and dialog live across calls so the next login can dispose of the
     * previous dialog and close the previous engine before making new ones.
     */
    private Engine engine;
    private Browser browser;
    private JDialog browserHolder;

    private boolean isLoginSuccessful = false;
    /**
     * Set by each decision method before any login starts and read by launchAppropriateWindow
     * after login, so the follow-up opens whichever operation was requested last.
     */
    private OperationWindowType operationWindowType;

    @Override
    public void makeUpdateMetadataWindowLaunchDecision() {
        ThreadUtilities.invokeNowOrWait(() -> {
            // Assigned first because the login path below reads it later through
            // launchAppropriateWindow.
            operationWindowType = OperationWindowType.UPDATE_METADATA;
            boolean isValidToken;

            try {
                isValidToken = metadataService.isTokenValid();
            } catch (UncaughtBipRuntimeException ex) {
                // A failing token check shows only its message and stops; neither the login dialog
                // nor the operation window opens.
                JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }

            boolean isKeepMeLoggedIn = stateHolder.isKeepMeLoggedInEnabled();

            // Both conditions are required: a valid token with keep-me-logged-in off still sends
            // the user through the login page.
            if (isValidToken && isKeepMeLoggedIn) {
                xlsTemplateOperationWindowLauncher.launchUpdateMetadataWindow();
            } else {
                launchLoginWindow(this::launchAppropriateWindow);
            }
        });
    }

    @Override
    public void makeEntityRegistrationWindowLaunchDecision() {
        ThreadUtilities.invokeNowOrWait(() -> {
            operationWindowType = OperationWindowType.REGISTER_ENTITY;
            boolean isValidToken;

            // Same order as the metadata path, with operationWindowType set to REGISTER_ENTITY
            // above.
            try {
                isValidToken = metadataService.isTokenValid();
            } catch (UncaughtBipRuntimeException ex) {
                JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }

            boolean isKeepMeLoggedIn = stateHolder.isKeepMeLoggedInEnabled();
            if (isValidToken && isKeepMeLoggedIn) {
                // Subtypes are stored in StateHolder before the window opens; warnings from
                // loadTypesData do not stop the window from opening.
                loadTypesData();
                entityRegistrationWindowLauncher.launchTypesSubtypesWindow();
            } else {
                launchLoginWindow(this::launchAppropriateWindow);
            }
        });
    }

    @Override
    public void launchLoginWindow(Consumer<Void> followUpAction) {
        // Clearing the token first means the close handler's non-blank check below can pass only
        // if a token is stored again while this dialog is open.
        stateHolder.removeToken();
        String serverUrl = stateHolder.getBioregisterUrl();

        // With no server URL the user is warned and nothing else happens, so the follow-up action
        // never runs.
        if (StringUtils.isBlank(serverUrl)) {
            JOptionPane.showMessageDialog(
                    JOptionPane.getRootFrame(),
                    "No server was specified in the settings. Please open 'Preferences' -> 'Bioregister Integration' and fill the server url address",
                    "Failure",
                    JOptionPane.WARNING_MESSAGE
            );
        } else {
            // The previous login's dialog and browser engine are released before new ones are made.
            if (browserHolder != null) {
                browserHolder.dispose();
                engine.close();
            }
            // Launch chromium
            engine = Engine.newInstance(RenderingMode.HARDWARE_ACCELERATED);
            browser = engine.newBrowser();

            // Never offer to save passwords
            browser.set(SavePasswordCallback.class, (params, tell) ->
                    tell.neverSave());

            // Use BrowserView to display a browser GUI.
            BrowserView browserView = BrowserView.newInstance(browser);
            // Modal dialog owned by the main frame, so making it visible blocks the caller until
            // it is hidden.
            browserHolder = new JDialog(GuiUtilities.getMainFrame(), true);
            browserHolder.add(browserView, BorderLayout.CENTER);
            browserHolder.setSize(650, 500);
            browserHolder.setLocationRelativeTo(JOptionPane.getRootFrame());
            browserHolder.setResizable(false);
            browserHolder.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    // When the user closes the dialog, the follow-up still runs if a token is
                    // present; the dialog is only hidden here, and the next launchLoginWindow call
                    // disposes of it.
                    if (followUpAction != null && StringUtils.isNotBlank(stateHolder.getToken())) {
                        followUpAction.accept(null);
                    }
                    browserHolder.setVisible(false);
                }
            });

            Navigation navigation = browser.navigation();
            // For a server URL S the page is S/browser/login.jsp with a url parameter pointing at
            // the success page, which is the prefix matchesAuthenticationSuccess checks for.
            String loginUrl = serverUrl + "/browser/login.jsp?url=/browser/custom/authenticationSuccess.jsp";
            navigation.loadUrl(loginUrl);

            // Navigation failures are handed to the handler together with the engine and dialog it
            // may need to act on.
            navigationErrorsHandler.handleNavigationErrors(navigation, engine, browserHolder);

            // Hide the login dialog once navigation reaches the success page.
            navigation.on(NavigationFinished.class, event -> {
                if (matchesAuthenticationSuccess(event)) {
                    browserHolder.setVisible(false);
                }
            });
            // Once the success page is loaded, read the token and username from it.
            navigation.on(LoadFinished.class, event -> {
                // DOM reading and dialog work are deferred through invokeLater, and the URL is
                // checked when the task runs.
                ThreadUtilities.invokeLater(() -> {
                    if (matchesAuthenticationSuccess(event)) {
                        // Use the data provided by Chromium to extract useful values.
                        browser.mainFrame()
                                .flatMap(Frame::document)
                                .flatMap(Document::documentElement)
                                .ifPresent(parsingService.extractToken());
                        // Each extraction walks frame, document and root element separately; if
                        // any step is absent, that value is not extracted.
                        browser.mainFrame()
                                .flatMap(Frame::document)
                                .flatMap(Document::documentElement)
                                .ifPresent(parsingService.extractUsername());
                        browserHolder.setVisible(false);

                        // Runs after the dialog is hidden; with a null follow-up, login only
                        // stores the token and username.
                        if (followUpAction != null) followUpAction.accept(null);
                    }
                });
            });

            // Listeners are registered before this call because showing a modal dialog blocks
            // until it is hidden.
            browserHolder.setVisible(true);
        }
    }

    /**
     * Takes Void only to fit Consumer<Void>. A null operationWindowType makes the switch throw
     * NullPointerException before the default branch is reached; the default branch handles any
     * other unlisted value.
     */
    private void launchAppropriateWindow(Void unused) {
        switch (operationWindowType) {
            case REGISTER_ENTITY:
                loadTypesData();
                entityRegistrationWindowLauncher.launchTypesSubtypesWindow();
                break;
            case UPDATE_METADATA:
                xlsTemplateOperationWindowLauncher.launchUpdateMetadataWindow();
                break;
            default:
                throw new UncaughtBipRuntimeException("Unrecognized window type=" + operationWindowType);
        }
    }

    /**
     * Case-insensitive prefix match against the success page built from the currently configured
     * URL. With configured URL Srv and browser URL
     * srv/browser/custom/authenticationSuccess.jsp?a=1, both sides lowercase to a matching prefix,
     * so the result is true.
     */
    private boolean matchesAuthenticationSuccess(NavigationEvent event) {
        String url = event.navigation()
                .browser()
                .url()
                .toLowerCase(Locale.ROOT);

        String urlFromConfig = stateHolder.getBioregisterUrl() + "/browser/custom/authenticationSuccess.jsp";

        return url.startsWith(urlFromConfig.toLowerCase(Locale.ROOT));
    }

    private void loadTypesData() {
        // Errors and the type map come from one response, so a partial map can arrive together
        // with errors.
        SubtypeResponse subtypeResponse = typeFilteringService.getSubtypes();

        if (!subtypeResponse.getErrors().isEmpty()) {
            // Errors are only shown; processing continues and whatever map was returned is still
            // stored.
            showErrorWindow(
                    subtypeResponse.getErrors()
            );
        }

        Map subtypes = subtypeResponse.getTypeListMap();

        // An empty map triggers a warning but is still stored, and the caller still opens the
        // registration window.
        if (subtypes.keySet().isEmpty()) {
            JOptionPane.showMessageDialog(
                    JOptionPane.getRootFrame(),
                    "No types to register is available.\nPlease try again, and if the problem persists, contact your Bioregister administrator ",
                    "Failure",
                    JOptionPane.WARNING_MESSAGE
            );
        }

        stateHolder.setSubtypes(subtypes);
    }
    /**
     * Custom error window display when there are type fetching errors
     *
     */

    private void showErrorWindow(List<String> errorList) {
        // An empty list shows nothing.
        if (!errorList.isEmpty()) {
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessageType(JOptionPane.ERROR_MESSAGE);
            optionPane.setOptionType(JOptionPane.DEFAULT_OPTION);
            String dialogTitle = "Error fetching data";
            // createDialog builds a modal dialog around the option pane; the content pane is set
            // to that same pane explicitly.
            JDialog errorDialog = optionPane.createDialog(GuiUtilities.getMainFrame(), dialogTitle);
            errorDialog.setContentPane(optionPane);
            errorDialog.setResizable(false);
            errorDialog.setLocationRelativeTo(JOptionPane.getRootFrame());
            String linkName = "Show details";
            String markup = "<html><u>" + linkName + "</u></html>";
            JLabel showDetailsLabel = new JLabel(markup);
            int fontSize = 13;
            Font font = new Font("Default", Font.PLAIN, fontSize);
            showDetailsLabel.setFont(font);
            showDetailsLabel.setForeground(Color.blue);

            // Clicking the underlined label opens a second modal dialog with the full error list.
            showDetailsLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    JDialog fullErrorMessageWindow = new JDialog(GuiUtilities.getMainFrame(), true);
                    fullErrorMessageWindow.setTitle("Error details");
                    fullErrorMessageWindow.setSize(500, 250);
                    fullErrorMessageWindow.setResizable(false);
                    fullErrorMessageWindow.setLocationRelativeTo(JOptionPane.getRootFrame());
                    fullErrorMessageWindow.setLayout(new GridBagLayout());
                    GridBagConstraints layoutConstraints = new GridBagConstraints();
                    layoutConstraints.anchor = GridBagConstraints.FIRST_LINE_END;
                    JTextArea textArea = new JTextArea(8, 40);
                    // Errors are joined one per line, so ["a", "b"] becomes "a" and "b" on
                    // separate lines.
                    textArea.setText(String.join("\n", errorList));
                    textArea.setAutoscrolls(true);
                    textArea.setLineWrap(true);
                    textArea.setWrapStyleWord(true);
                    textArea.setEditable(false);
                    textArea.setVisible(true);
                    JScrollPane jScrollPane = new JScrollPane(
                            textArea,
                            ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
                    );
                    JButton closeButton = new JButton("Close");

                    closeButton.addActionListener(actionEvent -> fullErrorMessageWindow.dispose());
                    // The same constraints object is reused for both components, so each helper
                    // call must come just before the add it is meant to shape.
                    UiMarkupHelper.newTextAreaMessage(layoutConstraints);
                    fullErrorMessageWindow.add(jScrollPane, layoutConstraints);
                    UiMarkupHelper.newCloseButton(layoutConstraints);
                    fullErrorMessageWindow.add(closeButton, layoutConstraints);
                    fullErrorMessageWindow.setVisible(true);
                }
            });

            CharSequence message = "Error fetching data. Some types/subtypes would be missing in registration options.\n" +
                    "Please try again, and if the problem persists, contact your Bioregister administrator ";
            // An Object array as message makes JOptionPane show each element in turn: the text,
            // then the details label.
            Object complexMsg[] = {message, showDetailsLabel};
            optionPane.setMessage(complexMsg);
            // pack runs after the message is set so the dialog is sized to fit its contents;
            // setVisible then blocks until the user dismisses it.
            errorDialog.pack();
            errorDialog.setVisible(true);
        }
    }

    private boolean canViewAndCreate(SubTypeDto subTypeDto) {
        return subTypeDto.isCanCreate() && subTypeDto.isCanView();
    }

    /**
     * Guice injects every collaborator here; the browser fields stay null until the first login.
     */
    @Inject
    public DefaultAuthenticationWindowLauncher(
            MetadataService metadataService,
            TypeFilteringService typeFilteringService,
            StateHolder stateHolder,
            ParsingService parsingService,
            EntityRegistrationWindowLauncher entityRegistrationWindowLauncher,
            XLSTemplateOperationWindowLauncher xlsTemplateOperationWindowLauncher,
            NavigationErrorsHandler navigationErrorsHandler
    ) {
        this.metadataService = metadataService;
        this.typeFilteringService = typeFilteringService;
        this.stateHolder = stateHolder;
        this.parsingService = parsingService;
        this.entityRegistrationWindowLauncher = entityRegistrationWindowLauncher;
        this.xlsTemplateOperationWindowLauncher = xlsTemplateOperationWindowLauncher;
        this.navigationErrorsHandler = navigationErrorsHandler;
    }
}
