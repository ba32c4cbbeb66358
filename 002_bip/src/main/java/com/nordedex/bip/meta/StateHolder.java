/*
 * Holds the plugin's session state (projects, subtypes per type, the selected type and subtype,
 * and the selected documents) as plain mutable fields. It also fronts the persisted plugin
 * preferences for the server URL, the username and the keep-logged-in flag. Token calls are passed
 * to TokenStorage under this object's lock. Preference failures are logged and turned into
 * fallback values, except in the URL methods.
 */
package com.nordedex.bip.meta;

import com.nordedex.bip.config.PreferenceProvider;
import com.nordedex.bip.dto.ProjectMetadata;
import com.nordedex.bip.model.SubType;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.google.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@RequiredArgsConstructor(onConstructor = @__({@Inject}))
public class StateHolder implements TokenOperations {
    public static final String DEFAULT_USERNAME = "username";
    public static final String DEFAULT_KEEP_ME_LOGGED_IN = "true";

    private final Logger logger = Logger.getLogger(this.getClass().getName());
    // No getter is generated, so callers reach the token only through the synchronized
    // TokenOperations methods.
    @Getter(AccessLevel.NONE)
    private final TokenStorage tokenStorage;
    @Getter(AccessLevel.NONE)
    private final PreferenceProvider preferenceProvider;

    private List<ProjectMetadata> projects;
    private Map<TypeHolder, List<SubType>> subtypes;
    private TypeHolder selectedType;
    private SubType selectedSubType;
    private AnnotatedPluginDocument[] annotatedPluginDocuments;

    public String getBioregisterUrl() {
        // Returns an empty string when no URL is stored, and exceptions here are not caught,
        // unlike in the other preference methods.
        return preferenceProvider.getPluginPreferences().get("bioregisterUrl", "");
    }

    /**
     * Stored in the preference that getBioregisterUrl reads.
     */
    public void setBioregisterUrl(String bioregisterUrl) {
        preferenceProvider.getPluginPreferences().put("bioregisterUrl", bioregisterUrl);
    }

    public void setIsKeepMeLoggedIn(boolean isKeepLoggedIn) {
        try {
            preferenceProvider.getPluginPreferences().put("keepMeLoggedIn", Boolean.valueOf(isKeepLoggedIn).toString());
        } catch (Exception e) {
            logger.severe("Could not set Keep Me Logged in flag");
        }
    }

    public boolean isKeepMeLoggedInEnabled() {
        try {
            var isKeepMeLoggedIn = preferenceProvider.getPluginPreferences().get("keepMeLoggedIn", DEFAULT_KEEP_ME_LOGGED_IN);
            // A stored blank value counts as enabled, which matches the default of true when the
            // key is absent, and any other string except true parses to false.
            if (StringUtils.isBlank(isKeepMeLoggedIn)) {
                return true;
            } else {
                return Boolean.parseBoolean(isKeepMeLoggedIn);
            }
        } catch (Exception e) {
            // A failure to read preferences yields false, not the default true.
            logger.severe("Could not get Keep Me Logged flag. Returning false");
            return false;
        }
    }

    public String getUsername() {
        try {
            // Falls back to the literal DEFAULT_USERNAME when nothing is stored, and returns null
            // only when reading preferences fails.
            return preferenceProvider.getPluginPreferences().get("userName", DEFAULT_USERNAME);
        } catch (Exception e) {
            logger.severe("Could not get username. Returning null");
            return null;
        }
    }

    public void setUsername(String username) {
        try {
            preferenceProvider.getPluginPreferences().put("userName", username);
        } catch (Exception e) {
            logger.severe("Could not set username");
        }
    }

    // Synchronized on this holder, so token calls made through it do not interleave, while
    // persistence and its error handling stay in TokenStorage.
    @Override
    public synchronized boolean setToken(String token) {
        return tokenStorage.setToken(token);
    }

    @Override
    public synchronized String getToken() {
        return tokenStorage.getToken();
    }

    @Override
    public synchronized boolean removeToken() {
        var isDeleted = tokenStorage.removeToken();
        logger.warning("Token deletion operation result=" + isDeleted);
        return isDeleted;
    }
}
