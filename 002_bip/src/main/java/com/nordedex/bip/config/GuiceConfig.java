/*
 * A Guice module that tells the injector which default implementation answers each service
 * interface and the authentication launcher. It also marks the state holder and three window
 * launchers as shared. The shared state holder is what carries the server URL, token and user
 * selection between services and windows, since each of them injects it rather than keeping its
 * own.
 */
package com.nordedex.bip.config;

import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.service.BioregisterSearchService;
import com.nordedex.bip.service.BulkUploadService;
import com.nordedex.bip.service.BulkXLSTemplateService;
import com.nordedex.bip.service.GeneiousNoteService;
import com.nordedex.bip.service.MetadataService;
import com.nordedex.bip.service.ParsingService;
import com.nordedex.bip.service.ProjectsService;
import com.nordedex.bip.service.TypeFilteringService;
import com.nordedex.bip.service.UploadUtilsService;
import com.nordedex.bip.service.UriConstructorService;
import com.nordedex.bip.service.impl.DefaultBioregisterSearchService;
import com.nordedex.bip.service.impl.DefaultBulkUploadService;
import com.nordedex.bip.service.impl.DefaultBulkXLSTemplateService;
import com.nordedex.bip.service.impl.DefaultGeneiousNoteService;
import com.nordedex.bip.service.impl.DefaultMetadataService;
import com.nordedex.bip.service.impl.DefaultParsingService;
import com.nordedex.bip.service.impl.DefaultProjectsService;
import com.nordedex.bip.service.impl.DefaultTypeFilteringService;
import com.nordedex.bip.service.impl.DefaultUploadUtilsService;
import com.nordedex.bip.service.impl.DefaultUriConstructorService;
import com.nordedex.bip.ui.AuthenticationWindowLauncher;
import com.nordedex.bip.ui.DefaultAuthenticationWindowLauncher;
import com.nordedex.bip.ui.EntityRegistrationWindowLauncher;
import com.nordedex.bip.ui.XLSTemplateOperationWindowLauncher;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

/**
 * Binds each service to its default implementation. The state holder and the windows' launchers
 * are shared, so the whole plug-in sees one state.
 */
public class GuiceConfig extends AbstractModule {

    @Override
    protected void configure() {
        // These bindings carry no scope here. Unless an implementation class declares one itself,
        // Guice builds a fresh instance for each injection point.
        bind(BioregisterSearchService.class).to(DefaultBioregisterSearchService.class);
        bind(BulkUploadService.class).to(DefaultBulkUploadService.class);
        bind(BulkXLSTemplateService.class).to(DefaultBulkXLSTemplateService.class);
        bind(GeneiousNoteService.class).to(DefaultGeneiousNoteService.class);
        bind(MetadataService.class).to(DefaultMetadataService.class);
        bind(ParsingService.class).to(DefaultParsingService.class);
        bind(ProjectsService.class).to(DefaultProjectsService.class);
        bind(TypeFilteringService.class).to(DefaultTypeFilteringService.class);
        bind(UploadUtilsService.class).to(DefaultUploadUtilsService.class);
        bind(UriConstructorService.class).to(DefaultUriConstructorService.class);
        // This works together with the singleton binding of the concrete class below. A request
        // for the interface follows the link to DefaultAuthenticationWindowLauncher and receives
        // that class's one shared instance.
        bind(AuthenticationWindowLauncher.class).to(DefaultAuthenticationWindowLauncher.class);

        // One state holder for the whole injector: the metadata service reads the URL and token
        // from it, and the launchers read documents and the selection. Without this scope each
        // consumer would get its own empty holder.
        bind(StateHolder.class).in(Singleton.class);
        bind(DefaultAuthenticationWindowLauncher.class).in(Singleton.class);
        // One instance each. For XLSTemplateOperationWindowLauncher this also means its
        // selectedFile field is shared by every window it opens.
        bind(EntityRegistrationWindowLauncher.class).in(Singleton.class);
        bind(XLSTemplateOperationWindowLauncher.class).in(Singleton.class);
    }
}
