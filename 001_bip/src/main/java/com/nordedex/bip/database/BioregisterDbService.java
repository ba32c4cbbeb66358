/*
 * Exposes Bioregister to the host application as a searchable database service. getSearchFields
 * offers the query fields: ID and name always, and project, type and subtype only while the token
 * is valid. retrieve checks the token and, when it is invalid or keep-me-logged-in is off, opens a
 * login window and waits briefly. It then pages through sequence and/or vector search results and
 * turns each result into an annotated document carrying Bioregister metadata notes. The injected
 * StateHolder supplies the token, the keep-me-logged-in flag and the type-to-subtypes map; the
 * field cache and its timestamp live in this object.
 */
package com.nordedex.bip.database;

import com.nordedex.bip.aspect.ErrorInterceptor;
import com.nordedex.bip.config.InjectorHolder;
import com.nordedex.bip.config.SearchConstants;
import com.nordedex.bip.dto.AnnotationDto;
import com.nordedex.bip.dto.ProjectMetadata;
import com.nordedex.bip.dto.SequenceSearchDto;
import com.nordedex.bip.dto.VectorSearchDto;
import com.nordedex.bip.exception.AuthenticationBipException;
import com.nordedex.bip.exception.CaughtBipRuntimeException;
import com.nordedex.bip.exception.UncaughtBipRuntimeException;
import com.nordedex.bip.mapper.ProjectDataMapper;
import com.nordedex.bip.meta.ProjectData;
import com.nordedex.bip.meta.SearchFieldsEnum;
import com.nordedex.bip.meta.SequenceType;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.meta.SubtypeResponse;
import com.nordedex.bip.meta.Type;
import com.nordedex.bip.meta.TypeHolder;
import com.nordedex.bip.model.SubType;
import com.nordedex.bip.service.BioregisterSearchService;
import com.nordedex.bip.service.GeneiousNoteService;
import com.nordedex.bip.service.MetadataService;
import com.nordedex.bip.service.ProjectsService;
import com.nordedex.bip.service.TypeFilteringService;
import com.nordedex.bip.ui.AuthenticationWindowLauncher;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.google.inject.Inject;

import java.awt.GraphicsEnvironment;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.virion.jam.util.SimpleListener;

public class BioregisterDbService extends DatabaseService {

    /**
     * Serves as both the unique ID and the display name, so changing it also changes the
     * identifier the service is registered under.
     */
    private static final String DATABASE_NAME = "Bioregister";
    private final Logger logger = Logger.getLogger(this.getClass().getName());
    private final AuthenticationWindowLauncher authenticationWindowLauncher;
    private final MetadataService metadataService;
    private final ProjectsService projectsService;
    private final GeneiousNoteService geneiousNoteService;
    private final BioregisterSearchService searchService;
    private final TypeFilteringService typeFilteringService;
    private final StateHolder stateHolder;
    private final ProjectDataMapper projectDataMapper;
    /**
     * Whole epoch seconds of the last cache rebuild; zero until the first rebuild, and written
     * only by getSearchFields.
     */
    private long lastSearchFieldsUpdateTime;
    /**
     * Starts empty and is replaced only by getSearchFields; requestSearchFieldsUpdate compares
     * against it without updating it.
     */
    private QueryField[] currentSearchFields = new QueryField[0];


    /**
     * Returns the same constant as getName.
     */
    public String getUniqueID() {
        return DATABASE_NAME;
    }

    public Icons getIcons() {
        // Five icon sizes, from 16 to 64 pixels, resolved by file name through IconUtilities.
        return IconUtilities.getIcons(new String[]{"database16.png", "database24.png", "database32.png", "database48.png", "database64.png"});
    }

    public String getName() {
        return DATABASE_NAME;
    }

    /**
     * Both flags are ignored; the tree label is always the plain service name.
     */
    public String getServiceTreeLabel(boolean expanded, boolean showAdditionalInformation) {
        return getName();
    }

    public String getDescription() {
        return "Bioregister database";
    }

    public String getHelp() {
        return "default help";
    }

    /**
     * Returns the searchFields of this Database Service.
     */
    public QueryField[] getSearchFields() {
        // Search fields are rebuilt at most once every five seconds and the cached array is reused
        // otherwise. The time starts at zero, so the first call always rebuilds. Times are whole
        // epoch seconds, whatever the local clock's zone, so an update at second 100 is reused
        // through second 105 and renewed at 106.
        boolean updatedMoreThan5secsAgo = lastSearchFieldsUpdateTime + 5 < Instant.now().getEpochSecond();
        if (updatedMoreThan5secsAgo) {
            logger.info("Renewing search fields");
            // The rebuild can contact Bioregister through the token check, subtype fetch and
            // project fetch in getBioregisterSearchFields.
            currentSearchFields = getBioregisterSearchFields();
            // The timestamp is taken after the rebuild, so time spent rebuilding does not count
            // toward the five-second window.
            lastSearchFieldsUpdateTime = Instant.now().getEpochSecond();
        }
        return currentSearchFields;
    }

    /**
     * Builds a fresh field array on every call, with no caching. An UncaughtBipRuntimeException
     * from the token check counts as an invalid token, so a failing check yields just the ID and
     * name fields instead of an error.
     */
    public QueryField[] getBioregisterSearchFields() {
        boolean isValidToken;
        try {
            isValidToken = metadataService.isTokenValid();
        } catch (UncaughtBipRuntimeException e) {
            isValidToken = false;
        }
        List<QueryField> queryFieldList = new ArrayList<>();
        queryFieldList.add(createBioregisterIdQueryField());
        queryFieldList.add(createSequenceNameQueryField());
        if (isValidToken) {
            // Must run before the type and subtype fields are built, because both read the map
            // this call stores in stateHolder.
            updateSubtypes();
            // Refreshes the project options and returns them for use as the project field's
            // allowed values.
            List<ProjectMetadata> projectsMetadata = geneiousNoteService.updateProjectDataOptions();
            queryFieldList.add(createProjectQueryField(projectsMetadata));
            queryFieldList.add(createTypeQueryField());
            queryFieldList.add(createSubtypeQueryField());
        }
        // Field order in the result is ID, name, then project, type and subtype when the token is
        // valid.
        return queryFieldList.toArray(QueryField[]::new);
    }

    /**
     * Retrieves the {@link AnnotatedPluginDocument}s as Query({@link QueryField}) by calling the callback
     */
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve)
            throws DatabaseServiceException {
        // Registers an empty listener for later changes. Success or failure is only logged, and
        // retrieval goes on either way.
        if (callback.acceptsChangesAfterRetrieveCompletes(SimpleListener.EMPTY)) {
            logger.log(Level.FINE, "Added listener for Database service updates");
        } else {
            logger.log(Level.SEVERE, "Was not able to add listener for Database service updates");
        }

        boolean isValidToken;
        try {
            isValidToken = metadataService.isTokenValid();
        } catch (UncaughtBipRuntimeException e) {
            // A failing token check ends retrieval here: the user sees the exception message and
            // nothing is added to the callback.
            JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        boolean isKeepMeLoggedIn = stateHolder.isKeepMeLoggedInEnabled();
        try {
            // Data is fetched without prompting only when the token is valid and keep-me-logged-in
            // is on. Otherwise the login window opens, even with a valid token.
            if (isValidToken && isKeepMeLoggedIn) {
                //acquire data
                performRetrivalIfApiAllows(query, callback);
                return;
            }
            //make user authorize in the field of lock await
            CountDownLatch latch = new CountDownLatch(1);
            // The listener handed to the launcher releases the latch, which lets the wait below
            // finish early.
            authenticationWindowLauncher.launchLoginWindow(unused -> latch.countDown());
            try {
                // True here means only that the login window called back in time. Whether a token
                // now exists is checked again inside performRetrivalIfApiAllows.
                if (isAuthenticateAfterAwait(latch)) {
                    //acquire data
                    performRetrivalIfApiAllows(query, callback);
                }
            } catch (InterruptedException e) {
                // On interruption nothing is retrieved; the interruption is only logged.
                logger.log(Level.SEVERE, "Was not able to wait until Bioregister provided an answer", e);
            }
        } catch (UncaughtBipRuntimeException e) {
            // Errors of this type from either retrieval path are rethrown as the checked
            // DatabaseServiceException declared by retrieve, keeping the message.
            throw new DatabaseServiceException(e.getMessage(), true);
        }
    }

    /**
     * Runs three gates in order: server API version, then a non-blank token, then a field refresh
     * before the search itself. An unsupported version sets a failed final status on the callback.
     * A blank token returns after only a log entry.
     */
    private void performRetrivalIfApiAllows(Query query, RetrieveCallback callback) {
        if (!metadataService.isBioregisterVersionSupportsV2()) {
            JOptionPane.showMessageDialog(null, "Search cannot be completed. Please ensure your Bioregister version is 6.1 or later.", "Warning", JOptionPane.WARNING_MESSAGE);
            callback.setFinalStatus("Search cannot be completed. Please ensure your Bioregister version is 6.1 or later.", false);
            return;
        }
        if (StringUtils.isBlank(stateHolder.getToken())) {
            logger.warning("Could not perform the retrieval because of the token absence");
            return;
        }
        // Rebuilds the fields and notifies listeners before searching, so the host can show new
        // project, type or subtype options.
        requestSearchFieldsUpdate();
        // Passes the query as text, because retrieveFromBioregister chooses what to search by
        // matching substrings of that text.
        retrieveFromBioregister(query.toString(), callback);
    }

    private boolean isAuthenticateAfterAwait(CountDownLatch latch) throws InterruptedException {
        //waiting for the authentication window to be closed, for about two seconds at most
        int awaitAttempts = 20;
        int currentAttempt = 0;
        // Each pass waits 100 ms. If the latch never opens, the counter reaches 20 after 20
        // timeouts, a 21st wait also times out, and the loop exits after about 2.1 seconds. If the
        // latch opens during that 21st wait, the counter is already 20, so the method still
        // reports expiry.
        while (!latch.await(100, TimeUnit.MILLISECONDS) && currentAttempt < awaitAttempts) {
            currentAttempt++;
            logger.fine("Waiting for authentication, attempt=" + currentAttempt);
        }
        // The counter stays below 20 only when the latch opened before the limit was reached.
        if (currentAttempt >= awaitAttempts) {
            logger.warning("Expired await on Bioregister search authentication");
            return false;
        }
        return true;
    }

    /**
     * Listeners get fieldsChanged only when the new array differs from the cached one element by
     * element under Arrays.equals. The cache and its timestamp are left for getSearchFields to
     * renew.
     */
    private void requestSearchFieldsUpdate() {
        QueryField[] bioregisterSearchFields = getBioregisterSearchFields();
        if (!Arrays.equals(bioregisterSearchFields, currentSearchFields)) {
            for (DatabaseServiceListener serviceListener : getDatabaseServiceListeners()) {
                serviceListener.fieldsChanged();
            }
        }
    }

    /**
     * Stores the type-to-subtypes map in the shared stateHolder. Its keys supply the type names
     * and its value collections supply the subtype names for the query fields.
     */
    private void updateSubtypes() {
        SubtypeResponse subtypeResponse = typeFilteringService.getSubtypes();
        stateHolder.setSubtypes(subtypeResponse.getTypeListMap());
    }

    private void retrieveFromBioregister(String query, RetrieveCallback callback) {
        try {
            // This test runs first, so any query that names a project searches sequences only,
            // even when it also asks for Vector type. isProjectMessageNeeded warns about exactly
            // that case.
            if (query.contains("Type is 'Sequence'") || query.contains("Project is '")) {
                boolean isNaturalAnaloguePresent = false;
                int batchNumber = 0;
                int offset = 0;
                // Pages are requested at offsets 0, BATCH_SIZE, 2×BATCH_SIZE and so on. Only a
                // null or empty page ends the loop, so after a short last page one more request is
                // still made. Each page goes to the callback before the emptiness check, which is
                // why addSequencesToCallback tolerates null.
                while (true) {
                    SequenceSearchDto[] sequencesInBioregister = searchService.findSequencesInBioregister(query, offset);
                    addSequencesToCallback(sequencesInBioregister, callback, batchNumber);
                    if (sequencesInBioregister == null || sequencesInBioregister.length == 0)
                        break;
                    // Stops scanning this page at the first natural-analogue entry. The flag, once
                    // set, stays set for the rest of the paging.
                    for (SequenceSearchDto sequenceSearchDto : sequencesInBioregister) {
                        if (sequenceSearchDto.getNaturalAnalogueSequence() != null) {
                            isNaturalAnaloguePresent = true;
                            break;
                        }
                    }
                    batchNumber++;
                    offset = offset + SearchConstants.BATCH_SIZE;
                }
                // Builds one dialog that can hold both the project note and the natural-analogue
                // note, separated by the newline that ends the project text.
                if (isProjectMessageNeeded(query) || isNaturalAnaloguePresent) {
                    String warningMessage = "";
                    if (isProjectMessageNeeded(query)) {
                        warningMessage = "Please note that Bioregister entities of Vector type will not appear in search results when searching by the project. This is due to the nature of Vector entities and their relationship to a project.\n" +
                                "Please adjust your search criteria accordingly.\n";
                    }
                    if (isNaturalAnaloguePresent) {
                        warningMessage += "Some non natural amino acids displayed as natural analogue Sequence";
                    }
                    JOptionPane.showMessageDialog(null, warningMessage, "Warning", JOptionPane.WARNING_MESSAGE);
                }
            } else if (query.contains("Type is 'Vector'")) {
                int batchNumber = 0;
                int offset = 0;
                while (true) {
                    VectorSearchDto[] vectorsInBioregister = searchService.findVectorsInBioregister(query, offset);
                    addVectorsToCallback(vectorsInBioregister, callback, batchNumber);
                    if (vectorsInBioregister == null || vectorsInBioregister.length == 0) {
                        break;
                    }
                    batchNumber++;
                    offset = offset + SearchConstants.BATCH_SIZE;
                }
            } else {
                // With no type or project in the query, both kinds are searched: every sequence
                // page first, then every vector page.
                boolean isNaturalAnaloguePresent = false;
                int batchNumber = 0;
                int offset = 0;

                while (true) {
                    SequenceSearchDto[] sequencesInBioregister = searchService.findSequencesInBioregister(query, offset);
                    addSequencesToCallback(sequencesInBioregister, callback, batchNumber);
                    if (sequencesInBioregister == null || sequencesInBioregister.length == 0) {
                        break;
                    }
                    for (SequenceSearchDto sequenceSearchDto : sequencesInBioregister) {
                        if (sequenceSearchDto.getNaturalAnalogueSequence() != null) {
                            isNaturalAnaloguePresent = true;
                            break;
                        }
                    }
                    batchNumber++;
                    offset = offset + SearchConstants.BATCH_SIZE;
                }
                // Batch numbering and offset restart for the vector paging, so vector batches are
                // logged from 0 again.
                batchNumber = 0;
                offset = 0;
                while (true) {
                    VectorSearchDto[] vectorsInBioregister = searchService.findVectorsInBioregister(query, offset);
                    addVectorsToCallback(vectorsInBioregister, callback, batchNumber);
                    if (vectorsInBioregister == null || vectorsInBioregister.length == 0) {
                        break;
                    }
                    batchNumber++;
                    offset = offset + SearchConstants.BATCH_SIZE;
                }
                if (isNaturalAnaloguePresent) {
                    JOptionPane.showMessageDialog(null, "Some non natural amino acids displayed" +
                            " as natural analogue Sequence", "Warning", JOptionPane.WARNING_MESSAGE);
                }
            }
        } catch (AuthenticationBipException e) {
            // Documents already added stay in the callback. The final status marks the result as
            // failed and possibly incomplete.
            logger.log(Level.WARNING, "AuthenticationBipException in search", e);
            callback.setFinalStatus("There was an error due to expired authentication. The data might be incomplete", false);
            // A login window opens only with a display available and outside JUnit runs. It gets a
            // null callback, so nothing waits on it and the search is not retried.
            if (!GraphicsEnvironment.isHeadless() && ErrorInterceptor.isNotJunitTest()) {
                // The launcher is fetched from the global injector here rather than taken from the
                // injected field.
                AuthenticationWindowLauncher launcher = InjectorHolder.get().getInstance(AuthenticationWindowLauncher.class);
                launcher.launchLoginWindow(null);
            }
        } catch (CaughtBipRuntimeException e) {
            // Exception types caught by neither handler leave this method. An
            // UncaughtBipRuntimeException is then wrapped by retrieve.
            logger.log(Level.WARNING, "CaughtBipRuntimeException in search", e);
            callback.setFinalStatus("There was an error. The data might be incomplete", false);
            if (!GraphicsEnvironment.isHeadless() && ErrorInterceptor.isNotJunitTest()) {
                JOptionPane.showMessageDialog(null, "Error occurred: " + e.getMessage(), "Error", JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    private boolean isProjectMessageNeeded(String query) {
        // True only for project searches without Type 'Sequence', and never under JUnit, which
        // keeps test runs free of the modal dialog.
        return query.contains("Project is '") && !query.contains("Type is 'Sequence'") && ErrorInterceptor.isNotJunitTest();
    }

    /**
     * A null array adds nothing and logs nothing. Each non-null batch first resets the callback's
     * property fields to an empty list.
     */
    private void addSequencesToCallback(SequenceSearchDto[] sequencesInBioregister, RetrieveCallback callback, int batchNumber) {

        if (sequencesInBioregister != null) {
            logger.info("Sequence Batch: " + batchNumber);
            callback.setPropertyFields(Collections.emptyList(), null);

            for (SequenceSearchDto sequenceSearchDto : sequencesInBioregister) {
                try {
                    // Cancellation is checked before each item and stops adding the rest of this
                    // batch.
                    if (callback.isCanceled())
                        return;
                    callback.add(createSequenceDocumentWithNotes(sequenceSearchDto), null);
                } catch (Exception e) {
                    // A failing item, for example one whose creation date does not parse, is
                    // logged and skipped so the rest of the batch still arrives.
                    logger.log(Level.WARNING, "Sequence" + sequenceSearchDto.getName() + " was not added to callback", e);
                }
            }
        }
    }

    /**
     * Same batch handling as addSequencesToCallback, applied to vector results.
     */
    private void addVectorsToCallback(VectorSearchDto[] vectorsInBioregister, RetrieveCallback callback, int batchNumber) {
        if (vectorsInBioregister != null) {
            logger.info("Vector Batch: " + batchNumber);
            callback.setPropertyFields(Collections.emptyList(), null);
            for (VectorSearchDto vectorSearchDto : vectorsInBioregister) {
                try {
                    if (callback.isCanceled())
                        return;
                    callback.add(createVectorDocumentWithNotes(vectorSearchDto), null);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Vector " + vectorSearchDto.getName() + "was not added to callback", e);
                }
            }
        }
    }

    /**
     * Builds the sequence document, then adds metadata notes to it. The main note records ID, type
     * name "Sequence" and subtype; a second note records the project only when projects are
     * required and the result has one.
     */
    private AnnotatedPluginDocument createSequenceDocumentWithNotes(SequenceSearchDto sequence) throws ParseException {
        //creating doc
        AnnotatedPluginDocument doc = createSequenceDocument(sequence);

        AnnotatedPluginDocument.DocumentNotes documentNotes = doc.getDocumentNotes(true);
        //note section
        DocumentNote bioregisterMetadataNote = documentNotes.getNote("bioregisterMetadata");

        // Reuses an existing note of this type if the document already has one; otherwise a new
        // note is made from the registered note type.
        if (bioregisterMetadataNote == null) {
            DocumentNoteType noteType = DocumentNoteUtilities.getNoteType("bioregisterMetadata");
            bioregisterMetadataNote = noteType.createDocumentNote();
        }
        String subType = "";
        if (sequence.getSubType() != null) {
            subType = sequence.getSubType().getName();
        } else {
            // Without a subtype, the name of the SequenceType whose number matches is used
            // instead. If none matches, the subtype stays an empty string.
            for (SequenceType value : SequenceType.values()) {
                if (value.getTypeNum() == sequence.getType()) {
                    subType = value.getName();
                }
            }
        }
        bioregisterMetadataNote.setFieldValue("bioregisterId", sequence.getBioregId());
        bioregisterMetadataNote.setFieldValue("bioregisterTypeName", "Sequence");

        bioregisterMetadataNote.setFieldValue("bioregisterSubtypeName", subType);
        if (projectsService.isProjectRequired() && sequence.getProject() != null) {

            DocumentNote bioregisterFieldsNote = documentNotes.getNote("bioregisterFieldsMetadata");

            if (bioregisterFieldsNote == null) {
                DocumentNoteType noteType = DocumentNoteUtilities.getNoteType("bioregisterFieldsMetadata");
                bioregisterFieldsNote = noteType.createDocumentNote();
            }

            // Project ID and name are packed into one string by the mapper and stored as the
            // project field value.
            String project = projectDataMapper.toStringifiedProjectData(new ProjectData(sequence.getProject().getId(), sequence.getProject().getName()));

            bioregisterFieldsNote.setFieldValue("bioregisterProjectName", project);

            documentNotes.setNote(bioregisterFieldsNote);
        }
        // Notes are set first and then saved in one step, so both notes are written together;
        // unsaved notes would not persist.
        documentNotes.setNote(bioregisterMetadataNote);
        documentNotes.saveNotes();
        return doc;
    }

    private AnnotatedPluginDocument createSequenceDocument(SequenceSearchDto sequence) throws ParseException {
        DefaultSequenceDocument document;
        // Type numbers map to document kinds: NUCLEOTIDE gives a nucleotide document, PROTEIN an
        // amino-acid document, and any other number falls back to nucleotide. A null name becomes
        // an empty string.
        if (sequence.getType() == SequenceType.NUCLEOTIDE.getTypeNum()) {
            document = new DefaultNucleotideSequence(sequence.getName() == null ? "" : sequence.getName(),
                    sequence.getDescription(), sequence.getSequence(), parseDateFromString(sequence.getDateCreated()));
        } else if (sequence.getType() == SequenceType.PROTEIN.getTypeNum()) {
            document = new DefaultAminoAcidSequence(sequence.getName() == null ? "" : sequence.getName(),
                    sequence.getDescription(), sequence.getNaturalAnalogueSequence() != null ? sequence.getNaturalAnalogueSequence() : sequence.getProteinSequence(),
                    parseDateFromString(sequence.getDateCreated()));
        } else {
            document = new DefaultNucleotideSequence(sequence.getName() == null ? "" : sequence.getName(),
                    sequence.getDescription(), sequence.getSequence(), parseDateFromString(sequence.getDateCreated()));
        }
        List<SequenceAnnotation> annotations = new ArrayList<>();
        //creating annotations
        for (AnnotationDto annotation : sequence.getFeatures()) {
            // Each feature becomes one annotation with a single start-to-end interval. Its
            // description is the first constructor argument and its type the second, with null
            // replaced by an empty string.
            SequenceAnnotationInterval sequenceAnnotationInterval = new SequenceAnnotationInterval(annotation.getStart(), annotation.getEnd());
            SequenceAnnotation sequenceAnnotation = new SequenceAnnotation(annotation.getDescription() != null ? annotation.getDescription() : "",
                    annotation.getType() != null ? annotation.getType() : "", new SequenceAnnotationInterval[]{sequenceAnnotationInterval});
            annotations.add(sequenceAnnotation);
        }
        document.setAnnotations(annotations);
        // Circularity is copied from the result. A ParseException from the date propagates to the
        // caller, which skips the item.
        document.setCircular(sequence.isCircular());
        return DocumentUtilities.createAnnotatedPluginDocument(document);
    }

    /**
     * Mirrors createSequenceDocumentWithNotes for vectors. The type name is "Vector", a missing
     * subtype is recorded as "no SubType", and the project comes from the vector's nested
     * sequence.
     */
    private AnnotatedPluginDocument createVectorDocumentWithNotes(VectorSearchDto vector) throws ParseException {
        //creating doc
        AnnotatedPluginDocument doc = createVectorDocument(vector);
        AnnotatedPluginDocument.DocumentNotes documentNotes = doc.getDocumentNotes(true);
        //note section
        DocumentNote bioregisterMetadataNote = documentNotes.getNote("bioregisterMetadata");

        if (bioregisterMetadataNote == null) {
            DocumentNoteType noteType = DocumentNoteUtilities.getNoteType("bioregisterMetadata");
            bioregisterMetadataNote = noteType.createDocumentNote();
        }
        bioregisterMetadataNote.setFieldValue("bioregisterId", vector.getBioregId());
        bioregisterMetadataNote.setFieldValue("bioregisterTypeName", "Vector");
        bioregisterMetadataNote.setFieldValue("bioregisterSubtypeName", vector.getSubType() != null ? vector.getSubType().getName() : "no SubType");
        if (projectsService.isProjectRequired() && vector.getSequence().getProject() != null) {

            DocumentNote bioregisterFieldsNote = documentNotes.getNote("bioregisterFieldsMetadata");

            if (bioregisterFieldsNote == null) {
                DocumentNoteType noteType = DocumentNoteUtilities.getNoteType("bioregisterFieldsMetadata");
                bioregisterFieldsNote = noteType.createDocumentNote();
            }
            String project = projectDataMapper.toStringifiedProjectData(new ProjectData(vector.getSequence().getProject().getId(), vector.getSequence().getProject().getName()));

            bioregisterFieldsNote.setFieldValue("bioregisterProjectName", project);

            documentNotes.setNote(bioregisterFieldsNote);
        }
        documentNotes.setNote(bioregisterMetadataNote);
        documentNotes.saveNotes();
        return doc;
    }

    /**
     * Vectors always become nucleotide documents with an empty description. Residues, features and
     * circularity come from the nested sequence; name and creation date come from the vector
     * itself.
     */
    private AnnotatedPluginDocument createVectorDocument(VectorSearchDto vector) throws ParseException {
        DefaultNucleotideSequence document = new DefaultNucleotideSequence(vector.getName() == null ? "" : vector.getName(),
                "",
                vector.getSequence().getSequence(),
                parseDateFromString(vector.getDateCreated()));
        List<SequenceAnnotation> annotations = new ArrayList<>();
        //creating annotations
        for (AnnotationDto annotation : vector.getSequence().getFeatures()) {
            SequenceAnnotationInterval sequenceAnnotationInterval = new SequenceAnnotationInterval(annotation.getStart(), annotation.getEnd());
            SequenceAnnotation sequenceAnnotation = new SequenceAnnotation(annotation.getDescription() != null ? annotation.getDescription() : "",
                    annotation.getType() != null ? annotation.getType() : "", new SequenceAnnotationInterval[]{sequenceAnnotationInterval});
            annotations.add(sequenceAnnotation);
        }
        document.setAnnotations(annotations);
        document.setCircular(vector.getSequence().isCircular());
        return DocumentUtilities.createAnnotatedPluginDocument(document);
    }

    private Date parseDateFromString(String date) throws ParseException {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. Dates
        // look like "05 Mar 2021", with English month names whatever the user's locale. A mismatch
        // throws ParseException.
        DateFormat format = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        return format.parse(date);
    }

    /**
     * Free-text ID field that accepts exact or substring matches. Its display name and code come
     * from SearchFieldsEnum.
     */
    private QueryField createBioregisterIdQueryField() {
        return new QueryField(DocumentField.createStringField(SearchFieldsEnum.BIOREGISTER_ID.getBioregisterFieldName(), "A unique identifier for the Bioregister entity", SearchFieldsEnum.BIOREGISTER_ID.getBioregisterFieldCode()),
                new Condition[]{Condition.EQUAL, Condition.CONTAINS});
    }

    /**
     * Free-text name field with the same conditions as the ID field.
     */
    private QueryField createSequenceNameQueryField() {
        return new QueryField(DocumentField.createStringField(SearchFieldsEnum.SEQUENCE_NAME.getBioregisterFieldName(), "Name of the Bioregister entity", SearchFieldsEnum.SEQUENCE_NAME.getBioregisterFieldCode()),
                new Condition[]{Condition.EQUAL, Condition.CONTAINS});
    }

    private QueryField createProjectQueryField(List<ProjectMetadata> projectsMetadata) {
        String[] projects;
        // A null or empty project list gives a single placeholder option, so the enumerated field
        // never has zero values.
        if (CollectionUtils.isEmpty(projectsMetadata)) {
            projects = new String[]{"No projects available"};
        } else {
            projects = projectsMetadata.stream().map(ProjectMetadata::getName).collect(Collectors.toList()).toArray(String[]::new);
        }
        // Project values can only be matched exactly.
        return new QueryField(DocumentField.createEnumeratedField(
                projects,
                SearchFieldsEnum.PROJECT.getBioregisterFieldName(),
                "Name of the Bioregister project",
                SearchFieldsEnum.PROJECT.getBioregisterFieldCode(),
                true, false),
                new Condition[]{Condition.EQUAL});
    }

    private QueryField createTypeQueryField() {
        String[] types;
        try {
            // Type names come from the stored map's keys in map iteration order. Two keys with the
            // same type name produce a repeated option.
            types = stateHolder.getSubtypes().keySet().stream().map(TypeHolder::getType).map(Type::getName).collect(Collectors.toList()).toArray(String[]::new);
            if (types.length == 0) {
                types = new String[]{"No types available"};
            }
        } catch (RuntimeException e) {
            logger.warning("Get types query field failed");
            types = new String[]{"No types available"};
        }
        return new QueryField(DocumentField.createEnumeratedField(types, SearchFieldsEnum.TYPE.getBioregisterFieldName(), "Bioregister Type", SearchFieldsEnum.TYPE.getBioregisterFieldCode(), true, false),
                new Condition[]{Condition.EQUAL});
    }

    private QueryField createSubtypeQueryField() {
        String[] subtypesNames;
        try {
            Set<SubType> subtypes = new HashSet<>();
            // Subtypes from every type are merged into one set.
            stateHolder.getSubtypes().values().forEach(subtypes::addAll);
            // Names are collected into a set again, so two distinct subtype objects with the same
            // name give one option. The option order follows hash-set iteration.
            subtypesNames = subtypes.stream().map(SubType::getName).collect(Collectors.toSet()).toArray(String[]::new);
            if (subtypesNames.length == 0) {
                subtypesNames = new String[]{"No subtypes available"};
            }

        } catch (RuntimeException e) {
            logger.warning("Get subtypes query field failed");
            subtypesNames = new String[]{"No subtypes available"};
        }
        return new QueryField(DocumentField.createEnumeratedField(subtypesNames, SearchFieldsEnum.SUBTYPE.getBioregisterFieldName(), "Bioregister Subtype", SearchFieldsEnum.SUBTYPE.getBioregisterFieldCode(), true, false),
                new Condition[]{Condition.EQUAL});
    }

    /**
     * Guice supplies every collaborator through this constructor, and each is kept in a final
     * field.
     */
    @Inject
    public BioregisterDbService(AuthenticationWindowLauncher authenticationWindowLauncher,
                                MetadataService metadataService,
                                ProjectsService projectsService,
                                GeneiousNoteService geneiousNoteService,
                                BioregisterSearchService searchService,
                                TypeFilteringService typeFilteringService,
                                StateHolder stateHolder,
                                ProjectDataMapper projectDataMapper) {
        this.authenticationWindowLauncher = authenticationWindowLauncher;
        this.metadataService = metadataService;
        this.projectsService = projectsService;
        this.geneiousNoteService = geneiousNoteService;
        this.searchService = searchService;
        this.typeFilteringService = typeFilteringService;
        this.stateHolder = stateHolder;
        this.projectDataMapper = projectDataMapper;
    }
}
