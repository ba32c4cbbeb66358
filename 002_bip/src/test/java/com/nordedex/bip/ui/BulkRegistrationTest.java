/*
 * Exercises the registration operation on several documents through its window, against a server
 * the tests expect to require a project. Setup logs in, marks the session to be kept, and installs
 * two note types: the plug-in's project-data note and a user-made lab-fields note holding a chain
 * type. Each test builds documents with document, opens the window with startRegister on a
 * background thread, and drives its buttons and combo boxes. It then checks the summary dialog,
 * the notes written back and the document history. The cases are a missing project, a project the
 * server does not know, and the same vector sequence sent twice.
 */
package com.nordedex.bip.ui;

import com.nordedex.bip.config.InjectorHolder;
import com.nordedex.bip.meta.ProjectData;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.bip.operation.BioregisterExportOperation;
import com.nordedex.bip.service.GeneiousNoteService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;

import java.awt.Component;
import java.util.Date;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.nordedex.bip.JobSupport.click;
import static com.nordedex.bip.JobSupport.closeMessage;
import static com.nordedex.bip.JobSupport.dialogWith;
import static com.nordedex.bip.JobSupport.find;
import static com.nordedex.bip.JobSupport.login;
import static com.nordedex.bip.JobSupport.startPlugin;
import static com.nordedex.bip.JobSupport.startServer;
import static com.nordedex.bip.JobSupport.text;
import static com.nordedex.bip.JobSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The bulk registration job: operation "Register" on several documents, against a server that
 * requires a project.
 */
class BulkRegistrationTest {

    @BeforeAll
    static void start() throws Exception {
        String serverUrl = startServer(true);
        StateHolder stateHolder = startPlugin(serverUrl);
        stateHolder.setToken(login(serverUrl));
        stateHolder.setIsKeepMeLoggedIn(true);
        // The host's note types: the plug-in's project field, and one the user made for the fields.
        InjectorHolder.get().getInstance(GeneiousNoteService.class).updateProjectDataOptions();
        // A note type with code labFields and one text field, ChainType, shown as Chain Type;
        // document fills it with Heavy for every document.
        DocumentNoteUtilities.setNoteType(DocumentNoteUtilities.createNewNoteType("Lab fields", "labFields", "",
                List.of(DocumentNoteField.createTextNoteField("Chain Type", "", "ChainType", List.of(), true)), true));
    }

    @Test
    void registersEachDocumentWithTheChosenProjectAndShowsTheSummary() throws Exception {
        // The third document has no project note, and the first Create is expected to refuse it,
        // with no document registered.
        AnnotatedPluginDocument[] documents = {document("heavy", "ATGGCCAAGTTT", "Plasmids (id:2)"),
                document("light", "ATGCCCGGGTAA", "Primers (id:3)"), document("kappa", "ATGTTTAAACCC", null)};
        JDialog window = startRegister(documents, "Antibody chain");

        click(window, "Create");
        assertTrue(closeMessage("Entity registration failed").contains("You have not picked a Project"));
        assertNull(documents[0].getDocumentNotes(false).getNote("bioregisterMetadata"));

        // Create is looked up once so that its enabled state can be polled. It is enabled again
        // after the refusal and is disabled once the project selector appears with nothing picked.
        Component create = find(window, Component.class, text("Create")).orElseThrow();
        waitFor("the window back", create::isEnabled);
        click(window, "Select a project for all items");
        JComboBox<?> projects = waitFor("projects", () -> find(window, JComboBox.class, box -> item(box, 0).equals("Select a project")).orElse(null));
        waitFor("Create disabled", () -> !create.isEnabled());
        // Index 0 is the placeholder Select a project, so index 1 is the first real project. The
        // checks below expect Antibodies (id:1) on all three documents, replacing the projects
        // that two of them had in their notes.
        SwingUtilities.invokeAndWait(() -> projects.setSelectedIndex(1));
        click(window, "Create");

        JDialog summary = dialogWith(JLabel.class, label -> ((JLabel) label).getText().contains("entities have been"));
        assertEquals(" 3 out of 3 entities have been successfully registered. ",
                find(summary, JLabel.class, label -> ((JLabel) label).getText().contains("entities have been")).orElseThrow().getText());
        for (int i = 0; i < 3; i++) {
            DocumentNote note = documents[i].getDocumentNotes(false).getNote("bioregisterMetadata");
            // Ids are expected in registration order, so documents 0, 1 and 2 get CLN-000001,
            // CLN-000002 and CLN-000003.
            assertEquals("CLN-00000" + (i + 1), note.getFieldValue("bioregisterId"));
            assertEquals("Antibody chain", note.getFieldValue("bioregisterSubtypeName"));
            assertEquals("Antibodies (id:1)", documents[i].getDocumentNotes(false).getNote("bioregisterFieldsMetadata")
                    .getFieldValue("bioregisterProjectName"));
            // The first history entry must end with the registration line naming the same id as
            // the note.
            assertTrue(documents[i].getDocumentHistory().getHistoryEntries().get(0).toString()
                    .endsWith("Registered in Dotmatics Bioregister with ID = CLN-00000" + (i + 1)));
        }
        click(summary, "Close");
    }

    @Test
    void everyDocumentFailingBringsTheWindowBack() throws Exception {
        // The project in the documents' notes is not on the server (any more).
        AnnotatedPluginDocument[] documents = {document("mu", "ATGGCCAAGTTA", "Retired (id:99)"),
                document("nu", "ATGCCCGGGTAG", "Retired (id:99)")};
        JDialog window = startRegister(documents, "Antibody chain");
        click(window, "Create");

        // The project is checked per document on the server, so both documents fail, and the error
        // dialog carries the server's reason.
        assertEquals("No project with id 99", closeMessage("Uploading Error"));
        // When every document fails, the registration window comes back instead of a summary,
        // which is why it can be cancelled here.
        waitFor("the window back", window::isShowing);
        click(window, "Cancel");
        waitFor("the window closed", () -> !window.isShowing());
    }

    @Test
    void vectorRegisteredTwiceInOneRunCountsAsDuplicate() throws Exception {
        // Two documents with identical residues and the same project; passing null to
        // startRegister picks Vector.
        AnnotatedPluginDocument[] documents = {document("pUC", "GGATCCAAGCTT", "Plasmids (id:2)"),
                document("pUC copy", "GGATCCAAGCTT", "Plasmids (id:2)")};
        click(startRegister(documents, null), "Create");

        JDialog summary = dialogWith(JLabel.class, label -> ((JLabel) label).getText().contains("entities have been"));
        // Only the first document is created and the second comes back as a duplicate, giving 1
        // out of 2.
        assertTrue(find(summary, JLabel.class, label -> ((JLabel) label).getText().contains(" 1 out of 2 ")).isPresent());
        // The details label's first mouse listener is called directly on the event thread, with a
        // null event, to open the details.
        SwingUtilities.invokeLater(() -> find(summary, JLabel.class, label -> ((JLabel) label).getText().contains("Show details"))
                .orElseThrow().getMouseListeners()[0].mouseClicked(null));
        // The details window is the summary's first owned window; the lambda gives null until that
        // window is showing, so the wait continues until then.
        JDialog details = waitFor("details", () -> summary.getOwnedWindows().length > 0 && summary.getOwnedWindows()[0].isShowing()
                ? (JDialog) summary.getOwnedWindows()[0] : null);
        String detailsText = find(details, JTextArea.class, area -> true).orElseThrow().getText();
        assertTrue(detailsText.contains("pUC: registered (Bioregister Id = VEC-000001)"), detailsText);
        assertTrue(detailsText.contains("pUC copy: registration failed (duplicate of entity with Bioregister ID = VEC-000001)"), detailsText);
        click(details, "Close");
        click(summary, "Close");
    }

    /**
     * Runs the operation as the host does for a licensed user and picks the type (a subtype of
     * Sequence, or Vector for null) in the registration window.
     */
    private static JDialog startRegister(AnnotatedPluginDocument[] documents, String sequenceSubtype) throws Exception {
        // Waits for the window by its From Meta-Data radio button, then tells the two combo boxes
        // apart: the type box has Sequence as its first item, and the subtype box is the other
        // one.
        BioregisterExportOperation operation = InjectorHolder.get().getInstance(BioregisterExportOperation.class);
        new Thread(() -> operation.performOperation(documents, ProgressListener.EMPTY, null, null)).start();
        JDialog window = dialogWith(JRadioButton.class, text("From Meta-Data"));
        JComboBox<?> type = find(window, JComboBox.class, box -> item(box, 0).equals("Sequence")).orElseThrow();
        JComboBox<?> subtype = find(window, JComboBox.class, box -> box != type).orElseThrow();
        SwingUtilities.invokeAndWait(() -> {
            // Type index 0 is Sequence and index 1 is Vector. A subtype is searched by its text
            // only for Sequence, and if it is missing, orElseThrow fails the test through
            // invokeAndWait.
            type.setSelectedIndex(sequenceSubtype == null ? 1 : 0);
            if (sequenceSubtype != null) {
                subtype.setSelectedIndex(IntStream.range(0, subtype.getItemCount())
                        .filter(i -> item(subtype, i).equals(sequenceSubtype)).findFirst().orElseThrow());
            }
        });
        return window;
    }

    private static String item(Component box, int index) {
        JComboBox<?> comboBox = (JComboBox<?>) box;
        // An out-of-range index gives an empty string, so a predicate can test item 0 of an empty
        // combo box without an exception.
        return index < comboBox.getItemCount() ? String.valueOf(comboBox.getItemAt(index)) : "";
    }

    /** A sequence document with a chain type and, if given, a project in its notes. */
    private static AnnotatedPluginDocument document(String name, String residues, String project) {
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(
                new DefaultNucleotideSequence(name, "", residues, new Date()));
        AnnotatedPluginDocument.DocumentNotes notes = document.getDocumentNotes(true);
        DocumentNote fields = DocumentNoteUtilities.getNoteType("labFields").createDocumentNote();
        fields.setFieldValue("ChainType", "Heavy");
        notes.setNote(fields);
        // The project note is added only for a non-null project, whose value is given in the form
        // name (id:n).
        if (project != null) {
            DocumentNoteType projectType = DocumentNoteUtilities.getNoteType("bioregisterFieldsMetadata");
            DocumentNote projectNote = projectType.createDocumentNote();
            projectNote.setFieldValue("bioregisterProjectName", project);
            notes.setNote(projectNote);
        }
        notes.saveNotes();
        return document;
    }
}
