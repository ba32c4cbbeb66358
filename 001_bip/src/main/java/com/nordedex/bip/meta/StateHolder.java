/*
 * Holds session state for the plugin. It reads and writes the register URL, username,
 * keep-logged-in flag and token through plugin preferences, and keeps the loaded projects,
 * subtypes, selected type and subtype, and documents in memory. Token calls are synchronized and
 * delegate to TokenStorage, so they share its preference entry. The flag and username accessors
 * catch any failure, log it and return a fallback instead of throwing; the URL accessors do not
 * catch.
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

import org.apache.commons.lang3.StringUtils;

public class StateHolder implements TokenOperations {

  /**
   * Fallback returned by getUsername when no userName preference is stored.
   */
  public static final String DEFAULT_USERNAME = "username";
  /**
   * Fallback text for the keepMeLoggedIn preference, so an unset flag reads as enabled.
   */
  public static final String DEFAULT_KEEP_ME_LOGGED_IN = "true";

  private final Logger logger = Logger.getLogger(this.getClass().getName());

  private final TokenStorage tokenStorage;
  private final PreferenceProvider preferenceProvider;

  /**
   * These fields live only in memory and are lost with this instance; each setter keeps the
   * reference it receives.
   */
  private List<ProjectMetadata> projects;
  private Map<TypeHolder, List<SubType>> subtypes;
  private TypeHolder selectedType;
  private SubType selectedSubType;
  private AnnotatedPluginDocument[] annotatedPluginDocuments;

  public String getBioregisterUrl() {
    // Yields an empty string when the preference is unset.
    return preferenceProvider.getPluginPreferences()
        .get("bioregisterUrl", "");
  }

  public void setIsKeepMeLoggedIn(final boolean isKeepLoggedIn) {
    try {
      // Stored as the text "true" or "false", which isKeepMeLoggedInEnabled parses back.
      preferenceProvider.getPluginPreferences()
          .put("keepMeLoggedIn", Boolean.valueOf(isKeepLoggedIn)
              .toString());
    } catch (final Exception e) {
      logger.severe("Could not set Keep Me Logged in flag");
    }

  }

  public boolean isKeepMeLoggedInEnabled() {
    try {
      final String isKeepMeLoggedIn = preferenceProvider.getPluginPreferences()
          .get("keepMeLoggedIn", DEFAULT_KEEP_ME_LOGGED_IN);
      // If the keep_me_logged_in was not specified, use default value
      if (StringUtils.isBlank(isKeepMeLoggedIn)) {
        return true;
      }
      // Any text other than "true", in any letter case, yields false.
      return Boolean.parseBoolean(isKeepMeLoggedIn);
    } catch (final Exception e) {
      // A read failure yields false, the opposite of the enabled default for an unset value.
      logger.severe("Could not get Keep Me Logged flag. Returning false");
      return false;
    }
  }

  public String getUsername() {
    try {
      return preferenceProvider.getPluginPreferences()
          .get("userName", DEFAULT_USERNAME);
    } catch (final Exception e) {
      logger.severe("Could not get username. Returning null");
      // Callers must handle null here, which differs from the DEFAULT_USERNAME fallback returned
      // for an unset value.
      return null;
    }
  }

  public void setUsername(final String username) {
    try {
      preferenceProvider.getPluginPreferences()
          .put("userName", username);
    } catch (final Exception e) {
      logger.severe("Could not set username");
    }
  }

  @Override
  public synchronized boolean setToken(final String token) {
    return tokenStorage.setToken(token);
  }

  @Override
  public synchronized String getToken() {
    return tokenStorage.getToken();
  }

  @Override
  public synchronized boolean removeToken() {
    // Logged at warning level whatever the result; false means the preference removal threw.
    final boolean isDeleted = tokenStorage.removeToken();
    logger.warning("Token deletion operation result=" + isDeleted);
    return isDeleted;
  }

  public Logger getLogger() {
    return logger;
  }

  public List<ProjectMetadata> getProjects() {
    return projects;
  }

  public Map<TypeHolder, List<SubType>> getSubtypes() {
    return subtypes;
  }

  public TypeHolder getSelectedType() {
    return selectedType;
  }

  public SubType getSelectedSubType() {
    return selectedSubType;
  }

  public AnnotatedPluginDocument[] getAnnotatedPluginDocuments() {
    return annotatedPluginDocuments;
  }

  // Setters

  /**
   * Stored in the preference that getBioregisterUrl reads.
   */
  public void setBioregisterUrl(final String bioregisterUrl) {
    preferenceProvider.getPluginPreferences()
        .put("bioregisterUrl", bioregisterUrl);
  }

  public void setProjects(final List<ProjectMetadata> projects) {
    this.projects = projects;
  }

  public void setSubtypes(final Map<TypeHolder, List<SubType>> subtypes) {
    this.subtypes = subtypes;
  }

  public void setSelectedType(final TypeHolder selectedType) {
    this.selectedType = selectedType;
  }

  public void setSelectedSubType(final SubType selectedSubType) {
    this.selectedSubType = selectedSubType;
  }

  public void setAnnotatedPluginDocuments(final AnnotatedPluginDocument[] annotatedPluginDocuments) {
    this.annotatedPluginDocuments = annotatedPluginDocuments;
  }

  @Inject
  public StateHolder(final TokenStorage tokenStorage, final PreferenceProvider preferenceProvider) {
    this.tokenStorage = tokenStorage;
    this.preferenceProvider = preferenceProvider;
  }
}
