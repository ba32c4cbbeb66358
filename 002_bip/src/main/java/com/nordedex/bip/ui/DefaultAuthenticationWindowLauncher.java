/*
 * Decides whether the metadata-update or entity-registration window can open straight away or
 * needs a browser login first, and runs that login in an embedded browser dialog. Both decision
 * methods reread the debug preference and record the requested window in operationWindowType.
 * Then, inside a runnable handed to the UI-thread utility, they check the stored token and the
 * keep-me-logged-in flag. If either check fails, launchLoginWindow opens the server login page.
 * When the page reaches the authentication-success URL, the token and username are parsed from it
 * and launchAppropriateWindow opens the recorded window. The engine, browser and dialog fields
 * hold one login at a time and are replaced on each new login.
 */
package com.nordedex.bip.ui;

import com.nordedex.bip.config.PreferenceProvider;
import com.nordedex.bip.dto.SubTypeDto;
import com.nordedex.bip.exception.UncaughtBipRuntimeException;
import com.nordedex.bip.meta.OperationWindowType;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.meta.SubtypeResponse;
import com.nordedex.bip.meta.TypeHolder;
import com.nordedex.bip.model.SubType;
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
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationEvent;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class DefaultAuthenticationWindowLauncher implements AuthenticationWindowLauncher {

    private final MetadataService metadataService;
    private final TypeFilteringService typeFilteringService;
    private final StateHolder stateHolder;
    private final ParsingService parsingService;
    private final EntityRegistrationWindowLauncher entityRegistrationWindowLauncher;
    private final XLSTemplateOperationWindowLauncher xlsTemplateOperationWindowLauncher;
    private final NavigationErrorsHandler navigationErrorsHandler;
    private final PreferenceProvider preferenceProvider;
    /**
     * A java.util.logging logger kept beside the Lombok-generated one; most messages in this class
     * go through this one.
     */
    private final Logger logger = Logger.getLogger(getClass().getName());
    /**
     * Engine, browser and dialog stay null until the first login window is built, and each later
     * login replaces them.
     */
    private Engine engine;
    private Browser browser;
    private JDialog browserHolder;
    private boolean isLoginSuccessful;
    /**
     * Written by whichever decision method ran last; launchAppropriateWindow reads it after a
     * successful login to choose the window.
     */
    private OperationWindowType operationWindowType;
    /**
     * Reread from the plugin preferences at the start of each decision method, so the login window
     * and loadTypesData log according to the most recent decision call.
     */
    private boolean isDebugEnabled = false;

    @Override
    public void makeUpdateMetadataWindowLaunchDecision() {
        // Boolean.parseBoolean returns true only for "true" in any letter case, so a missing or
        // malformed preference turns debug logging off.
        isDebugEnabled = Boolean.parseBoolean(preferenceProvider.getPluginPreferences().get("isDebugEnabled", "false"));
        logger.info("makeUpdateMetadataWindowLaunchDecision isDebugEnabled=" + isDebugEnabled);

        // The token check and the window launch run together in one runnable, since both may show
        // Swing dialogs.
        Runnable runnable = () -> {
            operationWindowType = OperationWindowType.UPDATE_METADATA;

            boolean isValidToken;
            try {
                isValidToken = metadataService.isTokenValid();
            } catch (UncaughtBipRuntimeException e) {
                JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }

            boolean isKeepMeLoggedIn = stateHolder.isKeepMeLoggedInEnabled();

            if (isDebugEnabled) {
                logger.info("Is valid token=" + isValidToken + " isKeepMeLoggedIn=" + isKeepMeLoggedIn);
            }

            // Skipping login needs both conditions: a valid token with keep-me-logged-in turned
            // off still leads to the login window.
            if (isValidToken && isKeepMeLoggedIn) {
                xlsTemplateOperationWindowLauncher.launchUpdateMetadataWindow();
            } else {
                // The method reference runs once a token has been obtained and reopens whichever
                // window operationWindowType records.
                launchLoginWindow(this::launchAppropriateWindow);
            }
        };

        ThreadUtilities.invokeNowOrWait(runnable);
    }

    @Override
    public void makeEntityRegistrationWindowLaunchDecision() {
        isDebugEnabled = Boolean.parseBoolean(preferenceProvider.getPluginPreferences().get("isDebugEnabled", "false"));
        logger.info("makeEntityRegistrationWindowLaunchDecision isDebugEnabled=" + isDebugEnabled);

        Runnable runnable = () -> {
            operationWindowType = OperationWindowType.REGISTER_ENTITY;
            boolean isValidToken;
            try {
                isValidToken = metadataService.isTokenValid();
            } catch (UncaughtBipRuntimeException e) {
                JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            boolean isKeepMeLoggedIn = stateHolder.isKeepMeLoggedInEnabled();
            if (isValidToken && isKeepMeLoggedIn) {
                // Subtypes are stored in the state holder before the types window opens, so that
                // window can read them.
                loadTypesData();
                entityRegistrationWindowLauncher.launchTypesSubtypesWindow();
            } else {
                launchLoginWindow(this::launchAppropriateWindow);
            }
        };

        ThreadUtilities.invokeNowOrWait(runnable);
    }



    @Override
    public void launchLoginWindow(Consumer<Void> followUpAction) {

        logger.log(Level.INFO, "launchLoginWindow()");
        // Clear any previous login state
        stateHolder.removeToken();

        String serverUrl = stateHolder.getBioregisterUrl();
        // A blank URL stops here, before any previous browser is released or a new one is created.
        if (StringUtils.isBlank(serverUrl)) {
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "No server was specified in the settings. Please open 'Preferences' -> 'Bioregister Integration' and fill the server url address", "Failure", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The previous login's dialog and browser engine are released before new ones are made.
        if (browserHolder != null) {
            browserHolder.dispose();
            engine.close();
        }
        // The config carries the server URL, the debug flag and the logger into the setup, loading
        // and error-handling helpers.
        JxBrowserUtility.BrowserConfig config = new JxBrowserUtility.BrowserConfig(serverUrl, isDebugEnabled, logger);
        // The engine, browser and dialog fields are replaced on each call, so handlers registered
        // below refer to this login's browser.
        JxBrowserUtility.BrowserSetup setup = JxBrowserUtility.createFullBrowserSetup(config, 650, 500,false);
        engine = setup.engine();
        browser = setup.browser();
        browserHolder = setup.browserHolder();



        // ALWAYS suppress password save dialogs
        browser.set(SavePasswordCallback.class, (params, tell) -> tell.neverSave());

        // Closing the dialog runs the follow-up only if a token was stored meanwhile, so closing
        // without logging in opens no window.
        JxBrowserUtility.addWindowCloseListener(browserHolder, e -> {
            if (followUpAction != null && StringUtils.isNotBlank(stateHolder.getToken())) {
                followUpAction.accept(null);
            }
            browserHolder.setVisible(false);
        });
        Navigation navigation = browser.navigation();

        // The login page is asked to redirect to the authentication-success page, which
        // matchesAuthenticationSuccess watches for.
        String loginUrl = serverUrl + "/browser/login.jsp?url=/browser/custom/authenticationSuccess.jsp";

        logger.info("launchLoginWindow isDebugEnabled=" + isDebugEnabled);
        JxBrowserUtility.loadUrlAndSetupErrorHandling(navigation, loginUrl, engine, browserHolder, navigationErrorsHandler, config);

        // NavigationFinished only hides the dialog once the success URL is reached; reading the
        // token waits for LoadFinished, when the page document is available.
        navigation.on(NavigationFinished.class, event -> {
            if (isDebugEnabled) {
                logger.info("NavigationFinished url=" + event.navigation().browser().url());
            }
            if (this.matchesAuthenticationSuccess(event)) {
                // The Swing call is posted to the UI thread with invokeLater instead of being made
                // inside the browser event handler.
                ThreadUtilities.invokeLater(() -> browserHolder.setVisible(false));
            }
        });

        // The whole handler is posted to the UI thread, so hiding the dialog and launching the
        // follow-up window both happen there.
        navigation.on(LoadFinished.class, event -> ThreadUtilities.invokeLater(() -> {
            try {
                if (isDebugEnabled) {
                    logger.info("LoadFinished url=" + event.navigation().browser().url());
                    // Log page content for debugging
                    browser.mainFrame().ifPresent(frame -> {
                        log.info("Page content: {}", frame.html());
                    });
                }
                if (this.matchesAuthenticationSuccess(event)) {
                    // The parsing service supplies a consumer for the page's root element; the
                    // token is read before the username, and nothing is read if the frame or
                    // document is absent.
                    this.browser.mainFrame().flatMap(Frame::document)
                      .flatMap(Document::documentElement)
                      .ifPresent(this.parsingService.extractToken());

                    this.browser.mainFrame().flatMap(Frame::document)
                      .flatMap(Document::documentElement)
                      .ifPresent(this.parsingService.extractUsername());

                    // Close the dialog immediately after successful authentication
                    browserHolder.setVisible(false);
                    
                    // With a null follow-up, a successful login only stores the token and username
                    // and hides the dialog.
                    if (followUpAction != null) {
                        followUpAction.accept(null);
                    }
                }
            } catch (IllegalStateException e) {
                // Browser connection may be closed or disposed
                logger.log(Level.WARNING, "Browser connection closed while processing authentication response", e);
                // The dialog is hidden on this failure too, but no follow-up action runs.
                browserHolder.setVisible(false);
            }
        }));

        // The dialog is made visible only after the close listener and both navigation handlers
        // are registered.
        browserHolder.setVisible(true);
    }

    private void launchAppropriateWindow(final Void unused) {
        switch (operationWindowType) {
            case REGISTER_ENTITY:
                loadTypesData();
                entityRegistrationWindowLauncher.launchTypesSubtypesWindow();
                break;
            case UPDATE_METADATA:
                xlsTemplateOperationWindowLauncher.launchUpdateMetadataWindow();
                break;
            default:
                // Any value other than the two handled types, set earlier by a decision method,
                // ends in an exception instead of opening a window.
                throw new UncaughtBipRuntimeException("Unrecognized window type=" +  operationWindowType);
        }
    }

    private boolean matchesAuthenticationSuccess(NavigationEvent event) {
        String currentUrl = event.navigation().browser().url().toLowerCase(Locale.ROOT);
        String expectedPrefix = (this.stateHolder.getBioregisterUrl() + "/browser/custom/authenticationSuccess.jsp").toLowerCase(Locale.ROOT);
        return currentUrl.startsWith(expectedPrefix);
    }

    /**
     * Errors and an empty result are each reported in a dialog, but the map is stored in either
     * case, so the types window still opens with whatever came back.
     */
    private void loadTypesData() {
        if (isDebugEnabled) {
            logger.info("loadTypesData()");
        }

        SubtypeResponse subtypeResponse = typeFilteringService.getSubtypes();

        if (!subtypeResponse.getErrors().isEmpty()) {
            showErrorWindow(subtypeResponse.getErrors());
        }

        final Map<TypeHolder, List<SubType>> typeListMap = subtypeResponse.getTypeListMap();

        // An empty map warns the user here after any error dialog has been shown, and the empty
        // map is still stored below.
        if (typeListMap.isEmpty()) {
            String simpleMsg = "No types to register is available.\nPlease try again, and if the problem persists, contact your Bioregister administrator ";
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), simpleMsg, "Failure", JOptionPane.WARNING_MESSAGE);
        }

        stateHolder.setSubtypes(typeListMap);
    }

    /**
     * The dialog is built by hand instead of with showMessageDialog so the message can include a
     * clickable details label.
     */
    private void showErrorWindow(final List<String> errors) {
        if (!errors.isEmpty()) {
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessageType(JOptionPane.ERROR_MESSAGE);
            optionPane.setOptionType(JOptionPane.DEFAULT_OPTION);
            JDialog errorDialog = optionPane.createDialog(GuiUtilities.getMainFrame(), "Error fetching data");
            errorDialog.setContentPane(optionPane);
            errorDialog.setResizable(false);
            errorDialog.setLocationRelativeTo(JOptionPane.getRootFrame());

            JLabel showDetailsLabel = new JLabel("<html><u>Show details</u></html>");
            showDetailsLabel.setFont(new Font("Default", Font.PLAIN, 13));
            showDetailsLabel.setForeground(Color.blue);

            // A click opens a modal window listing every error on its own line in a read-only,
            // word-wrapped text area.
            MouseAdapter detailsListener = new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    final JDialog fullErrorMessageWindow = new JDialog(GuiUtilities.getMainFrame(), true);
                    fullErrorMessageWindow.setTitle("Error details");
                    fullErrorMessageWindow.setSize(500, 250);
                    fullErrorMessageWindow.setResizable(false);
                    fullErrorMessageWindow.setLocationRelativeTo(JOptionPane.getRootFrame());
                    fullErrorMessageWindow.setLayout(new GridBagLayout());

                    final GridBagConstraints constraints = new GridBagConstraints();
                    constraints.anchor = GridBagConstraints.FIRST_LINE_END;

                    JTextArea textArea = new JTextArea(8, 40);
                    textArea.setText(String.join("\n", errors));
                    textArea.setAutoscrolls(true);
                    textArea.setLineWrap(true); //Enable word wrapping
                    textArea.setWrapStyleWord(true);
                    textArea.setEditable(false);
                    textArea.setVisible(true);
                    JScrollPane scrollPane = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

                    JButton closeButton = new JButton("Close");
                    closeButton.addActionListener(closeEvent -> fullErrorMessageWindow.dispose());

                    // One constraints object is reused for both components; each helper call sets
                    // it before the matching add, and GridBagLayout copies the constraints when a
                    // component is added.
                    UiMarkupHelper.newTextAreaMessage(constraints);
                    fullErrorMessageWindow.add(scrollPane, constraints);
                    UiMarkupHelper.newCloseButton(constraints);
                    fullErrorMessageWindow.add(closeButton, constraints);
                    fullErrorMessageWindow.setVisible(true);
                }
            };
            showDetailsLabel.addMouseListener(detailsListener);

            String simpleMsg = "Error fetching data. Some types/subtypes would be missing in registration options.\nPlease try again, and if the problem persists, contact your Bioregister administrator ";
            // JOptionPane shows each element of an Object array as its own stacked component,
            // placing the label below the text.
            Object[] complexMsg = new Object[]{simpleMsg, showDetailsLabel};
            optionPane.setMessage(complexMsg);
            // Packing after the message is set sizes the dialog to fit both the text and the
            // label.
            errorDialog.pack();
            errorDialog.setVisible(true);
        }
    }

    /**
     * A subtype passes only when the DTO reports both the create and the view permission.
     */
    private boolean canViewAndCreate(SubTypeDto subTypeDto) {
        return subTypeDto.isCanCreate() && subTypeDto.isCanView();
    }
}
