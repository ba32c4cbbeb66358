/*
 * Two settings, a server URL and a debug flag, persisted in the java.util.prefs user node for the
 * plugin's package. The constructor loads the saved flag, syncs saved state and then registers a
 * listener. On each GUI change the listener writes both values back and, when the flag differs
 * from the one last applied, reloads Logback and routes java.util.logging, including the browser
 * component's logger, through SLF4J. verifyOptionsAreValid trims the URL and rejects one
 * java.net.URL cannot parse.
 */
package com.nordedex.bip.config;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.joran.spi.JoranException;

import com.nordedex.bip.BioregisterIntegrationPlugin;
import com.nordedex.bip.utils.BioregisterUrlUtils;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

@Slf4j
public class BioregisterPreferencesOptions extends Options {

    /**
     * After a reload below, records from this logger reach SLF4J through the bridge installed on
     * the root logger.
     */
    private final Logger logger = Logger.getLogger(getClass().getName());

    /**
     * Field initializers run before the constructor body, so this default is read from storage, or
     * is "" when nothing is saved.
     */
    @Getter
    private final StringOption bioregisterUrl = addStringOption(
            "bioregister_server_url_line", // needs to be unique
            "Dotmatics Bioregister server",
            Preferences.userNodeForPackage(BioregisterIntegrationPlugin.class).get(StorageConstants.BIOREGISTER_URL_KEY, ""));

    @Getter
    private final BooleanOption isDebugEnabled = addBooleanOption(
        "is_debug_enabled", // needs to be unique
        "Turn On debugging (until next restart)", // label on checkbox
        Boolean.FALSE // default
    );
    /**
     * Debug flag as last applied to logging: as saved when this object was built, then as each
     * reload set it. The logging reload below runs only when a saved choice differs from it.
     */
    private boolean appliedDebugEnabled;

    public BioregisterPreferencesOptions(PreferenceProvider preferenceProvider) {
        // The flag is stored as text; parseBoolean gives false for a missing key or anything but
        // "true" in any case.
        final boolean savedIsDebugEnabledValue = Boolean.parseBoolean(Preferences.userNodeForPackage(BioregisterIntegrationPlugin.class).get(StorageConstants.IS_DEBUG_ENABLED, "false"));
        // Starting equal to the saved value means the first listener run reloads logging only if
        // the user changes the flag.
        appliedDebugEnabled = savedIsDebugEnabledValue;
        isDebugEnabled.setValue(savedIsDebugEnabledValue);
        logger.info("Initialized isDebugEnabled=" + isDebugEnabled);

        // saved state will be updated in this call, but events are not fired
        savePreferences();
        // this will be called on changes in GUI only, not saved state
        addChangeListener(this::customSavePreferences);
    }

    /**
     * Runs on every GUI change: both preferences are written each time, and the logging reload is
     * gated by the comparison below.
     */
    private void customSavePreferences() {
        final String bioregisterUrlValue = getBioregisterUrl().getValueAsString();
        final String isDebugEnabledValue = getIsDebugEnabled().getValueAsString();
        logger.info("Saving url=" + bioregisterUrlValue + " isDebugEnabled=" + isDebugEnabledValue);

        Preferences.userNodeForPackage(BioregisterIntegrationPlugin.class)
            .put(StorageConstants.IS_DEBUG_ENABLED, isDebugEnabledValue);
        Preferences.userNodeForPackage(BioregisterIntegrationPlugin.class).put(StorageConstants.BIOREGISTER_URL_KEY, bioregisterUrlValue);

        // Example: saved "false", the user ticks the box, "true" differs from false, so logging
        // reloads at DEBUG. A later change to only the URL leaves the flag equal and skips the
        // reload.
        if (appliedDebugEnabled != Boolean.parseBoolean(isDebugEnabledValue)) {
            try {
                boolean isDebug = Boolean.parseBoolean(isDebugEnabledValue);
                // Set before autoConfig, so a configuration file that reads this property sees the
                // new level.
                System.setProperty("logback.loggingLevel", isDebug ? "DEBUG" : "INFO");

                LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
                // Reset drops the current appenders and levels so autoConfig starts from a blank
                // context; autoConfig may throw JoranException, caught below.
                loggerContext.reset();
                new ContextInitializer(loggerContext).autoConfig();

                // Route jul to slf4j
                SLF4JBridgeHandler.removeHandlersForRootLogger();
                SLF4JBridgeHandler.install();

                com.teamdev.jxbrowser.logging.Logger.level(isDebug ? com.teamdev.jxbrowser.logging.Level.DEBUG : com.teamdev.jxbrowser.logging.Level.INFO);
                java.util.logging.Logger jxBrowserLogger = LogManager
                    .getLogManager()
                    .getLogger("com.teamdev.jxbrowser");
                // The browser logger's own handlers are removed so its records go out only through
                // the bridge added next.
                for (Handler h : jxBrowserLogger.getHandlers()) {
                    jxBrowserLogger.removeHandler(h);
                }

                jxBrowserLogger.addHandler(new SLF4JBridgeHandler());
                // Updated only after the reload succeeds; on JoranException the old value stays,
                // so the next save tries again.
                appliedDebugEnabled = isDebug;

            } catch (JoranException e) {
                logger.log(Level.SEVERE, "Failed to reconfigure Logback file logger", e);
            }
        }
    }

    @Override
    public String verifyOptionsAreValid() {
        logger.info("verifyOptionsAreValid, url=" + bioregisterUrl.getValue() + " isDebugEnabled=" + isDebugEnabled.getValue());
        // validate the value and store it trimmed, whether it is valid or not
        String urlTrimmedValue = BioregisterUrlUtils.getUrlTrimmedValue(bioregisterUrl.getValue());
        try {
            // Used only for its parse check: an empty string or one without a known protocol
            // throws.
            new URL(urlTrimmedValue);
            // Url is correct
        } catch (MalformedURLException urlException) {
            // Url is incorrect
            return "It looks like the Dotmatics Bioregister server URL is either empty or incorrect." +
                " Please update it on the Preferences > Dotmatics Integration tab to continue using this integration.";
        } finally {
            bioregisterUrl.setValue(urlTrimmedValue);
        }
        // Null signals no error; the message above is returned only when parsing fails.
        return null;
    }
}
