/*
 * Handles pages loaded in an embedded browser during entity registration. handleSuccessPage picks
 * a branch by the loaded URL. For clone pages it runs a chain of consumers on the DOM root. For
 * vector pages it reads the bioregisterId field, looks up vector info by the URL's last segment
 * and can save project data on the first selected plugin document. handleWarnInformationalPage
 * does the same for "/list" pages. uploadEntityToBioregister picks bulk or single registration by
 * how many documents are selected.
 */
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
import java.util.logging.Level;
import java.util.logging.Logger;

public class EntityRegistrationWindowLauncher {

    private final Logger logger;
    private final StateHolder stateHolder;
    private final MetadataService metadataService;
    private final ProjectDataMapper projectDataMapper;
    private final GeneiousNoteService geneiousNoteService;
    private Browser browser;
    /**
     * Read in the vector branch after the extractor has run; null there leads only to a warning.
     */
    private String bioregisterId;

    private boolean handleSuccessPage(Browser browserInstance, LoadFinished event, boolean isProjectFieldRequired) {
        boolean isHandled = false;
        //Handle clone success page
        if (matchesCloneRegistrationSuccess(event)) {
            // The consumers run only if the main frame, document and document element are all
            // present, yet the page still counts as handled when they are not.
            browserInstance.mainFrame()
                    .flatMap(Frame::document)
                    .flatMap(Document::documentElement)
                    .ifPresent(extractBioregisterId()
                            .andThen(extractProject())
                            .andThen(checkForDuplicates()));
            isHandled = true;
        }

        // This is a separate if, not else-if, so a URL containing both paths runs both branches.
        if (matchesVectorRegistrationSuccess(event)) {
            browserInstance.mainFrame()
                    .flatMap(Frame::document)
                    .flatMap(Document::documentElement)
                    .ifPresent(extractBioregisterId());
            if (bioregisterId != null) {
                // The vector id is the last path segment of the page URL
                String url = event.navigation().browser().url();
                int lastSlashIndex = url.lastIndexOf("/");
                // For ".../vector/show/42" this gives "42"; a URL ending in "/" gives an empty id.
                String id = url.substring(lastSlashIndex + 1);
                VectorRecordInfoDto vectorRecordInfoDto = metadataService.getVectorInfoByBioregisterId(id);
                if (isProjectFieldRequired) {
                    try {
                        // Any null in this chain, such as missing vector info, sequence or
                        // project, is caught and logged instead of stopping page handling.
                        geneiousNoteService.saveOrUpdateProjectData(stateHolder.getAnnotatedPluginDocuments()[0], projectDataMapper.toProjectData(vectorRecordInfoDto.getSequence().getProject()));
                    } catch (NullPointerException e) {
                        logger.severe("Could not get project node in vector data or vector data itself");
                    }
                }
            } else {
                logger.log(Level.WARNING, "Could not extract BioregisterId for Vector success page");
            }
            isHandled = true;
        }

        return isHandled;
    }

    private boolean matchesCloneRegistrationSuccess(NavigationEvent event) {
        String url = event.navigation().browser().url();
        String expectedPath = "/clone/show/";
        // A plain substring test, so the path may appear anywhere in the URL, including its query.
        return url.contains(expectedPath);
    }

    private boolean matchesVectorRegistrationSuccess(NavigationEvent event) {
        String url = event.navigation().browser().url();
        String expectedPath = "/vector/show/";
        return url.contains(expectedPath);
    }

    private boolean matchesRegistrationWarning(NavigationEvent event) {
        String url = event.navigation().browser().url();
        String expectedPath = "/list";
        return url.contains(expectedPath);
    }

    /**
     * Returns true whenever the URL matches, even if no DOM was available to extract the message
     * from.
     */
    private boolean handleWarnInformationalPage(Browser browserInstance, LoadFinished event) {
        boolean isHandled = false;
        if (matchesRegistrationWarning(event)) {
            browserInstance.mainFrame()
                    .flatMap(Frame::document)
                    .flatMap(Document::documentElement)
                    .ifPresent(extractBioregisterMessage());
            isHandled = true;
        }

        return isHandled;
    }

    private void uploadEntityToBioregister(boolean isProjectFieldRequired) {
        // Determine if this is a bulk operation
        if (stateHolder.getAnnotatedPluginDocuments().length > 1) {
            handleBulkRegistration(isProjectFieldRequired);
        } else {
            handleSingleRegistration(isProjectFieldRequired);
        }
    }


}
