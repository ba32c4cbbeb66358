package com.nordedex.bip.ui;

import com.nordedex.bip.dto.VectorRecordInfoDto;
import com.nordedex.bip.mapper.ProjectDataMapper;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.service.GeneiousNoteService;
import com.nordedex.bip.service.MetadataService;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationEvent;
import java.util.Optional;
import java.util.logging.Level;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@SuppressWarnings("all")
public class EntityRegistrationWindowLauncher {
  private final java.util.logging.Logger logger;

  private final StateHolder stateHolder;

  private final MetadataService metadataService;

  private final ProjectDataMapper projectDataMapper;

  private final GeneiousNoteService geneiousNoteService;

  private Browser browser;

  private String bioregisterId;

  private boolean isDebugEnabled;

  /**
   * Handles a loaded page that shows a successful clone or vector registration.
   * Returns whether the page was one of these.
   */
  private boolean handleSuccessPage(Browser browser, LoadFinished event,
      boolean callMetadataService) {
    boolean handled = false;
    if (isDebugEnabled) {
      logger.info("LoadFinished handleSuccessPage url=" + event.navigation().browser().url());
      Optional<Frame> mainPage = this.browser.mainFrame();
      mainPage.ifPresent((page) -> log.info("Page content: {}", page.html()));
    }
    // The clone and vector checks are independent, so handled is true when either URL pattern
    // matches.
    if (matchesCloneRegistrationSuccess(event)) {
      browser.mainFrame()
              .flatMap(Frame::document)
              .flatMap(Document::documentElement)
              .ifPresent(extractBioregisterId()
                      .andThen(this::extractProject)
                      .andThen(this::checkForDuplicates));
      handled = true;
    }
    if (matchesVectorRegistrationSuccess(event)) {
      browser.mainFrame()
              .flatMap(Frame::document)
              .flatMap(Document::documentElement)
              .ifPresent(extractBioregisterId());
      // This field only gates the lookup; the id passed to the metadata service comes from the
      // URL, not from this field.
      if (this.bioregisterId != null) {
        String url = event.navigation().browser().url();
        // The id is the last path segment of the URL, so ".../vector/show/42" gives "42", and a
        // trailing slash gives an empty id.
        String id = url.substring(url.lastIndexOf("/") + 1);
        VectorRecordInfoDto vectorRecordInfoDto = this.metadataService.getVectorInfoByBioregisterId(id);
        if (callMetadataService) {
          // Only a NullPointerException is caught, covering missing vector data, sequence or
          // project; any other failure propagates.
          try {
            // Project data is saved to the first annotated document only.
            this.geneiousNoteService.saveOrUpdateProjectData(
                    this.stateHolder.getAnnotatedPluginDocuments()[0],
                    this.projectDataMapper.toProjectData((vectorRecordInfoDto
                            .getSequence()
                            .getProject())));
          } catch (NullPointerException exc) {
            this.logger.severe("Could not get project node in vector data or vector data itself");
          }
        }
      } else {
        this.logger.log(Level.WARNING, "Could not extract BioregisterId for Vector success page");
      }
      handled = true;
    }
    return handled;
  }

  /**
   * These are plain substring checks, so the pattern may appear anywhere in the URL.
   */
  private boolean matchesCloneRegistrationSuccess(NavigationEvent event) {
    return event.navigation().browser().url().contains("/clone/show/");
  }

  private boolean matchesVectorRegistrationSuccess(NavigationEvent event) {
    return event.navigation().browser().url().contains("/vector/show/");
  }

  private boolean matchesRegistrationWarning(NavigationEvent event) {
    return event.navigation().browser().url().contains("/list");
  }
}
