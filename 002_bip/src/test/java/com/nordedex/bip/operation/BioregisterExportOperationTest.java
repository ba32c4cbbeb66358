/*
 * Drives the registration operation as a user would against a fresh server that requires projects,
 * with the plug-in already holding a valid token. Each test builds a nucleotide document and runs
 * the operation on its own thread; the test thread picks type and subtype in the first window,
 * clicks Create, picks a project on the registration page, submits, and reads the titled message
 * that follows. It then checks the ID in that message against the notes and history written on the
 * document, and that running the operation again on a registered document gives a duplicate
 * warning instead.
 */
package com.nordedex.bip.operation;

import com.nordedex.bip.config.InjectorHolder;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;

import java.util.Date;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.nordedex.bip.JobSupport.all;
import static com.nordedex.bip.JobSupport.click;
import static com.nordedex.bip.JobSupport.closeMessage;
import static com.nordedex.bip.JobSupport.dialogWith;
import static com.nordedex.bip.JobSupport.find;
import static com.nordedex.bip.JobSupport.login;
import static com.nordedex.bip.JobSupport.startPlugin;
import static com.nordedex.bip.JobSupport.startServer;
import static com.nordedex.bip.JobSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The single registration job against a server that requires projects: the type and subtype
 * window, the upload, the registration page, the result message and the document's notes.
 */
class BioregisterExportOperationTest {

    /**
     * Every success message starts with this text; tests match the ID after it and cut it off with
     * substring.
     */
    private static final String REGISTERED = "The entity has been registered in Dotmatics Bioregister with ID = ";

    @BeforeAll
    static void start() throws Exception {
        String serverUrl = startServer(true);
        StateHolder stateHolder = startPlugin(serverUrl);
        // Keep-logged-in and a token from an HTTP login are set before any test runs, so the
        // operation finds the user already logged in.
        stateHolder.setIsKeepMeLoggedIn(true);
        stateHolder.setToken(login(serverUrl));
    }

    @Test
    void registersOneSequenceWithNotesAndHistory() throws Exception {
        AnnotatedPluginDocument document = sequence("pTest one", "ATGAAACCCGGGTTTAAATAGCCGCGG");
        JDialog types = openTypesWindow(document);
        // The first combo box offers the types; the second offers the subtypes once Sequence is
        // chosen.
        assertEquals(List.of("Sequence", "Vector"), items(types, 0));
        choose(box(types, 0), "Sequence");
        assertEquals(List.of("Coding DNA", "Protein", "Non-coding DNA", "Coding RNA", "Nucleotide", "Antibody chain", "Primer"),
                items(types, 1));

        String message = register(types, "Sequence", "Coding DNA", "Entity registered");

        // A sequence's ID has the form CLN- followed by six digits; the message is passed along so
        // a failure shows it.
        assertTrue(message.matches(REGISTERED + "CLN-\\d{6}"), message);
        String id = message.substring(REGISTERED.length());
        DocumentNote note = document.getDocumentNotes(false).getNote("bioregisterMetadata");
        assertEquals(List.of(id, "Sequence", "Coding DNA"), List.of(note.getFieldValue("bioregisterId"),
                note.getFieldValue("bioregisterTypeName"), note.getFieldValue("bioregisterSubtypeName")));
        assertEquals("Plasmids (id:2)", document.getDocumentNotes(false).getNote("bioregisterFieldsMetadata")
                .getFieldValue("bioregisterProjectName"));
        // The first history entry ends with the registration text and the same ID.
        assertTrue(document.getDocumentHistory().getHistoryEntries().get(0).toString()
                .endsWith("Registered in Dotmatics Bioregister with ID = " + id));
    }

    @Test
    void registeringAgainWarnsWithTheExistingIdOnTheRememberedChoice() throws Exception {
        AnnotatedPluginDocument document = sequence("again", "ATGGGGCCCCAAAATTTTTAA");
        // A first registration as Non-coding DNA gives the ID the duplicate warning must repeat.
        String id = register(openTypesWindow(document), "Sequence", "Non-coding DNA", "Entity registered").substring(REGISTERED.length());

        JDialog types = openTypesWindow(document);
        // Reopening the window shows the type and subtype saved on the document rather than the
        // first items.
        assertEquals(List.of("Sequence", "Non-coding DNA"), List.of(selected(types, 0), selected(types, 1)));
        // null keeps those choices; the expected text has two spaces before the ID and must match
        // character for character.
        assertEquals("Sequence has already been registered with Bioregister ID =  " + id
                        + ". If you want to make changes to a registered sequence, please do that directly in Bioregister.",
                register(types, null, null, "Duplicate entity "));
    }

    @Test
    void vectorTakesItsProjectFromTheVectorRecordAndWarnsOnDuplicate() throws Exception {
        AnnotatedPluginDocument document = sequence("pVector", "GGATCCAAGCTTGAATTCCTGCAGGTCGAC");
        String message = register(openTypesWindow(document), "Vector", "Cloning vector", "Entity registered");

        // A vector's ID begins VEC- instead of CLN-.
        assertTrue(message.matches(REGISTERED + "VEC-\\d{6}"), message);
        String id = message.substring(REGISTERED.length());
        assertEquals("Vector", document.getDocumentNotes(false).getNote("bioregisterMetadata").getFieldValue("bioregisterTypeName"));
        assertEquals("Plasmids (id:2)", document.getDocumentNotes(false).getNote("bioregisterFieldsMetadata")
                .getFieldValue("bioregisterProjectName"));
        // A repeated vector registration answers under the title "Entity registration details",
        // not the sequence case's "Duplicate entity ".
        assertEquals("Vector has already been registered with Bioregister ID =  " + id
                        + ". If you want to make changes to a registered vector, please do that directly in Bioregister.",
                register(openTypesWindow(document), null, null, "Entity registration details"));
    }

    private static AnnotatedPluginDocument sequence(String name, String residues) {
        // register later expects the description "made by the test" prefilled in a text field on
        // the registration page.
        DefaultNucleotideSequence sequence = new DefaultNucleotideSequence(name, "made by the test", residues, new Date());
        // One CDS annotation on residues 1 to 9, so the document carries an annotation into the
        // registration.
        sequence.setAnnotations(List.of(new SequenceAnnotation("orf", "CDS", new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(1, 9)})));
        return DocumentUtilities.createAnnotatedPluginDocument(sequence);
    }

    /**
     * Runs the operation as the host does once a licensed user clicks it, and gives its window.
     */
    private static JDialog openTypesWindow(AnnotatedPluginDocument document) throws InterruptedException {
        BioregisterExportOperation operation = InjectorHolder.get().getInstance(BioregisterExportOperation.class);
        // Run on a separate thread, leaving the test thread free to poll for and drive the windows
        // the operation opens; nothing waits for this thread to end.
        new Thread(() -> operation.performOperation(new AnnotatedPluginDocument[]{document}, ProgressListener.EMPTY, null, null)).start();
        return dialogWith(GComboBox.class, component -> true);
    }

    private static JComboBox<?> box(JDialog dialog, int index) {
        // Boxes are counted in a depth-first walk of the dialog, parent before children, so in the
        // types window 0 is the type box and 1 the subtype box.
        return all(dialog).filter(JComboBox.class::isInstance).map(JComboBox.class::cast).toList().get(index);
    }

    private static List<String> items(JDialog dialog, int index) {
        JComboBox<?> box = box(dialog, index);
        // Each item is compared by its String.valueOf text; a null item becomes "null".
        return IntStream.range(0, box.getItemCount()).mapToObj(i -> String.valueOf(box.getItemAt(i))).toList();
    }

    private static String selected(JDialog dialog, int index) {
        return String.valueOf(box(dialog, index).getSelectedItem());
    }

    private static void choose(JComboBox<?> box, String name) throws Exception {
        // invokeAndWait returns only after the selection and its listeners have run on the Swing
        // thread; a name not in the box selects nothing and leaves the selection as it was.
        SwingUtilities.invokeAndWait(() -> IntStream.range(0, box.getItemCount())
                .filter(i -> String.valueOf(box.getItemAt(i)).equals(name)).forEach(box::setSelectedIndex));
    }

    /**
     * Chooses the type and subtype (null keeps the shown ones), creates, picks the second project on
     * the registration page, submits it and gives the message with this title that follows.
     */
    private static String register(JDialog types, String type, String subtype, String title) throws Exception {
        if (type != null) {
            choose(box(types, 0), type);
            // Type first, then subtype, the order a user follows in this window.
            choose(box(types, 1), subtype);
        }
        click(types, "Create");
        // The registration page is the shown dialog holding a button labelled Register; dialogWith
        // polls until it appears.
        JDialog page = dialogWith(JButton.class, text("Register"));
        assertTrue(find(page, JTextField.class, field -> ((JTextField) field).getText().equals("made by the test")).isPresent());
        // The first combo box on the page holds the projects, and Plasmids is selected by name,
        // which the notes later show as "Plasmids (id:2)".
        choose(find(page, JComboBox.class, component -> true).orElseThrow(), "Plasmids");
        click(page, "Register");
        // closeMessage also waits until the message has closed, so the next step starts with that
        // dialog gone.
        return closeMessage(title);
    }
}
