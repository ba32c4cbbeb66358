/*
 * Exercises the plug-in's search service end to end against a fresh server that requires projects:
 * the plug-in is pointed at it, and five entities of different kinds are registered over HTTP
 * before any test runs. Each test starts a search through the nested Search class, which runs
 * retrieve on its own thread and collects documents and statuses, while the test thread answers
 * any Swing dialog the search opens. The static fields are shared by all tests, and each test sets
 * the token in the shared state itself, which decides whether a login dialog appears.
 */
package com.nordedex.bip.database;

import com.nordedex.bip.BioregisterIntegrationPlugin;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.virion.jam.util.SimpleListener;

import static com.nordedex.bip.JobSupport.PASSWORD;
import static com.nordedex.bip.JobSupport.USER;
import static com.nordedex.bip.JobSupport.closeMessage;
import static com.nordedex.bip.JobSupport.dialogWith;
import static com.nordedex.bip.JobSupport.logIn;
import static com.nordedex.bip.JobSupport.login;
import static com.nordedex.bip.JobSupport.register;
import static com.nordedex.bip.JobSupport.startPlugin;
import static com.nordedex.bip.JobSupport.startServer;
import static com.nordedex.bip.JobSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The search job: the host's search of Dotmatics > Bioregister against entities registered on the
 * server stand-in (projects required), each search run on its own thread as the host runs it.
 */
class DotmaticsDbServicesTest {

    /**
     * Set once in start and read by every test and by Search, so all tests use one server and one
     * plug-in state.
     */
    private static String serverUrl;
    private static StateHolder stateHolder;
    private static DatabaseService service;
    /**
     * Kept for the exact-ID search, since an ID is only known once the server has registered the
     * entity.
     */
    private static String proteinId;

    @BeforeAll
    static void start() throws Exception {
        serverUrl = startServer(true);
        stateHolder = startPlugin(serverUrl);
        // getSearchFields and retrieve are called on this service throughout.
        service = new BioregisterIntegrationPlugin().getDatabaseServices()[0];
        String token = login(serverUrl);
        // Projects 1 and 2 hold the four names containing "Demo"; "other" in project 3 does not
        // contain it, so the name search returns exactly four documents.
        register(serverUrl, token, "dna", "pDemo-coding", "ATGAAACCCGGGTTTTAG", false, 1);
        proteinId = register(serverUrl, token, "protein", "pDemo-protein", "MKVLAAGIVW", false, 1);
        register(serverUrl, token, "nc-dna", "pDemo-noncoding", "GGGGCCCCAAAATTTT", false, 2);
        register(serverUrl, token, "vector", "pDemo-vector", "ATGCATGCATGCATGCGGCC", true, 2);
        register(serverUrl, token, "dna", "other", "TTTTTTTTGGGGG", false, 3);
    }

    @Test
    void searchAfterTheServerForgotTheTokenLogsInAndFindsDocuments() throws Exception {
        // A token the plug-in holds but the server does not accept, so the service offers only the
        // two logged-out fields and a search first opens the login dialog.
        stateHolder.setToken("0123456789abcdef0123456789abcdef");
        waitFor("the fields of a user not logged in", () -> fieldNames().size() == 2);
        assertEquals(List.of("Bioregister Id", "Sequence Name"), fieldNames());

        Search byName = new Search("Sequence Name", Condition.CONTAINS, "Demo");
        // The search is already running on its thread; logIn waits for the dialog it opens and
        // fills it in, and only then does documents() join the thread.
        logIn(USER, PASSWORD);
        // toMap throws on a repeated key, so this also fails if any name arrives twice.
        Map<String, AnnotatedPluginDocument> found = byName.documents().stream()
                .collect(Collectors.toMap(AnnotatedPluginDocument::getName, document -> document));
        assertEquals(Set.of("pDemo-coding", "pDemo-protein", "pDemo-noncoding", "pDemo-vector"), found.keySet());
        SequenceDocument vector = found.get("pDemo-vector").getDocument();
        assertEquals("ATGCATGCATGCATGCGGCC", vector.getSequenceString());
        assertTrue(vector.isCircular());
        // The record's single misc_feature, labelled "NAME start" on 1..4, must come back as the
        // first annotation with that name, type and interval.
        SequenceAnnotation feature = vector.getSequenceAnnotations().get(0);
        assertEquals(List.of("pDemo-vector start", "misc_feature", 1, 4), List.of(feature.getName(), feature.getType(),
                feature.getIntervals().get(0).getFrom(), feature.getIntervals().get(0).getTo()));
        assertEquals("MKVLAAGIVW", found.get("pDemo-protein").getDocument().getSequenceString());
        assertFalse(found.get("pDemo-protein").getDocument().isCircular());
        // The order notes gives: ID, type, subtype, then the project as its name with the id in
        // brackets.
        assertEquals(List.of(proteinId, "Sequence", "Protein", "Antibodies (id:1)"), notes(found.get("pDemo-protein")));
        // The ID is skipped; the vector carries the "no SubType" subtype and project 2.
        assertEquals(List.of("Vector", "no SubType", "Plasmids (id:2)"), notes(found.get("pDemo-vector")).subList(1, 4));

        // After the login the service offers five fields; polled, as at the start, until the list
        // has changed.
        waitFor("the fields of a logged-in user", () -> fieldNames().size() == 5);
        assertEquals(List.of("Bioregister Id", "Sequence Name", "Project", "Type", "Subtype"), fieldNames());
        // Project values are bare names, without the "(id:n)" suffix the notes carry.
        assertEquals(List.of("Antibodies", "Plasmids", "Primers"), List.of(field("Project").getEnumerationValues()));
        assertEquals(Set.of("Sequence", "Vector"), Set.of(field("Type").getEnumerationValues()));
        assertTrue(List.of(field("Subtype").getEnumerationValues()).containsAll(List.of("Protein", "Primer", "Cloning vector")));

        assertEquals(List.of("pDemo-protein"), new Search("Bioregister Id", Condition.EQUAL, proteinId).names());
        assertEquals(List.of("pDemo-vector"), new Search("Type", Condition.EQUAL, "Vector").names());
        // Constructing Search starts the search, so the warning it raises can be closed here while
        // the thread waits on it; names() joins afterwards.
        Search byProject = new Search("Project", Condition.EQUAL, "Antibodies");
        assertTrue(closeMessage("Warning").contains("Vector type will not appear in search results when searching by the project"));
        // Only the two entities of project 1, the coding DNA and the protein.
        assertEquals(List.of("pDemo-coding", "pDemo-protein"), byProject.names());
    }

    /**
     * Also under a German locale, whose month names are not the server's.
     */
    @Test
    void moreHitsThanOnePageAllArriveWhateverTheLocale() throws Exception {
        String token = login(serverUrl);
        // 205 entities named paged-0 to paged-204, all in project 3, for one name search to
        // gather.
        for (int i = 0; i < 205; i++) {
            // Adding 1024 keeps every binary string 11 digits long with a leading 1, so each
            // residue string differs; for i = 0 it is "CAAAAAAAAAA" plus "GT", 13 residues.
            String residues = Integer.toBinaryString(1024 + i).replace('0', 'A').replace('1', 'C') + "GT";
            register(serverUrl, token, "dna", "paged-" + i, residues, false, 3);
        }
        // The token from the login above is valid, so this search opens no login dialog.
        stateHolder.setToken(token);

        Locale locale = Locale.getDefault();
        // names() joins the thread inside the try, so the whole search runs under this locale;
        // finally restores the old one even if the search fails.
        Locale.setDefault(Locale.GERMANY);
        List<String> names;
        try {
            names = new Search("Sequence Name", Condition.CONTAINS, "paged-").names();
        } finally {
            Locale.setDefault(locale);
        }
        // The total and the count of distinct names must both be 205, so a batch of hits delivered
        // twice or skipped fails here.
        assertEquals(205, names.size());
        assertEquals(205, Set.copyOf(names).size());
    }

    @Test
    void closingTheLoginWithoutLoggingInRunsNoSearch() throws Exception {
        // The same unaccepted token as in the first test, so the search opens the login dialog.
        stateHolder.setToken("0123456789abcdef0123456789abcdef");

        Search search = new Search("Sequence Name", Condition.CONTAINS, "Demo");
        JDialog login = dialogWith(JPasswordField.class, component -> true);
        // Sends the event a window's close button sends, instead of logging in.
        login.dispatchEvent(new WindowEvent(login, WindowEvent.WINDOW_CLOSING));
        // An abandoned login yields no documents, no final status and no exception from retrieve.
        assertEquals(List.of(), search.names());
        assertEquals(List.of(), search.statuses);
    }

    private static List<String> fieldNames() {
        return Arrays.stream(service.getSearchFields()).map(field -> field.getField().getName()).collect(Collectors.toList());
    }

    private static DocumentField field(String name) {
        return Arrays.stream(service.getSearchFields()).map(QueryField::getField)
                .filter(field -> field.getName().equals(name)).findFirst().orElseThrow();
    }

    /**
     * ID, type name and subtype name come from the metadata note and the project from the fields
     * note; a document missing either note makes this throw NullPointerException.
     */
    private static List<Object> notes(AnnotatedPluginDocument document) {
        DocumentNote bioregister = document.getDocumentNotes(false).getNote("bioregisterMetadata");
        DocumentNote project = document.getDocumentNotes(false).getNote("bioregisterFieldsMetadata");
        return List.of(bioregister.getFieldValue("bioregisterId"), bioregister.getFieldValue("bioregisterTypeName"),
                bioregister.getFieldValue("bioregisterSubtypeName"), project.getFieldValue("bioregisterProjectName"));
    }

    /**
     * A search as the host starts it: the query built from a search field, retrieve run on a
     * thread of its own, and a callback that collects what arrives.
     */
    private static final class Search implements RetrieveCallback {
        /**
         * Synchronized because add runs on the search thread while the test thread reads the list.
         */
        final List<AnnotatedPluginDocument> documents = Collections.synchronizedList(new ArrayList<>());
        /**
         * Holds both messages passed to setFinalStatus and the text of any exception retrieve
         * throws, so an empty list means neither happened.
         */
        final List<String> statuses = Collections.synchronizedList(new ArrayList<>());
        final Thread thread;

        Search(String field, Condition condition, String value) {
            // field looks the name up among the current search fields and throws if it is absent,
            // so "Project", "Type" and "Subtype" can be searched only once the logged-in fields
            // are offered.
            Query query = Query.createFieldQuery(field(field), condition, value);
            thread = new Thread(() -> {
                try {
                    service.retrieve(query, this, new URN[0]);
                } catch (Exception e) {
                    statuses.add(e.toString());
                }
            });
            thread.start();
        }

        List<AnnotatedPluginDocument> documents() throws InterruptedException {
            // Waits at most 20 seconds; a search still running then fails the assertion instead of
            // hanging the test.
            thread.join(20000);
            assertFalse(thread.isAlive(), "the search ended");
            return documents;
        }

        List<String> names() throws InterruptedException {
            return documents().stream().map(AnnotatedPluginDocument::getName).collect(Collectors.toList());
        }

        @Override
        public void add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
            documents.add(document);
        }

        @Override
        public void setPropertyFields(List<DocumentField> fields, DocumentField sortField) {
        }

        @Override
        public void setFinalStatus(String message, boolean complete) {
            statuses.add(message);
        }

        @Override
        public boolean isCanceled() {
            // Never cancels, so retrieve runs until it ends by itself.
            return false;
        }

        @Override
        public boolean acceptsChangesAfterRetrieveCompletes(SimpleListener changeListener) {
            return true;
        }
    }
}
