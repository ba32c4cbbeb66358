/*
 * Drives the metadata-update operation end to end against a running server. Setup registers two
 * sequences through the REST API and wraps each as a document carrying the registration note. Each
 * test then starts the operation on a background thread and works its dialogs. The first test logs
 * in from the window, downloads the spreadsheet template over an existing file, edits one cell
 * with Apache POI, uploads it, and downloads again to see the edit. The second checks the failure
 * messages for an expired token and for a file that is not a workbook. Both tests share the static
 * state holder and documents, so each sets the token it needs first.
 */
package com.nordedex.bip.operation;

import com.nordedex.bip.config.InjectorHolder;
import com.nordedex.bip.config.NoteConstants;
import com.nordedex.bip.meta.StateHolder;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import jebl.util.ProgressListener;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.nordedex.bip.JobSupport.PASSWORD;
import static com.nordedex.bip.JobSupport.USER;
import static com.nordedex.bip.JobSupport.chooseFile;
import static com.nordedex.bip.JobSupport.click;
import static com.nordedex.bip.JobSupport.closeMessage;
import static com.nordedex.bip.JobSupport.dialogWith;
import static com.nordedex.bip.JobSupport.logIn;
import static com.nordedex.bip.JobSupport.login;
import static com.nordedex.bip.JobSupport.startPlugin;
import static com.nordedex.bip.JobSupport.startServer;
import static com.nordedex.bip.JobSupport.text;
import static com.nordedex.bip.JobSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The update-metadata job: the XLS template for two registered documents downloaded, filled in
 * and sent back to the server.
 */
class UpdateMetadataOperationTest {

    /**
     * Header text of the template column that the first test fills in and reads back; it is
     * matched exactly against the header cells.
     */
    private static final String HOST = "Host Organism";

    @TempDir
    static Path dir;
    private static String serverUrl;
    private static StateHolder stateHolder;
    /**
     * Set once in start and passed to every run; id(0) reads the first document's id to find its
     * row in a template.
     */
    private static AnnotatedPluginDocument[] documents;

    @BeforeAll
    static void start() throws Exception {
        serverUrl = startServer(false);
        stateHolder = startPlugin(serverUrl);
        String token = login(serverUrl);
        // Both sequences are registered with the same token before any test runs, so the template
        // has two rows keyed by their ids.
        documents = new AnnotatedPluginDocument[]{registered(token, "heavy1", "atgaaactggtgaacagcac"),
                registered(token, "heavy2", "atggcccgtaaagggttttc")};
    }

    @Test
    void downloadFillAndSendTheTemplateAfterLoggingIn() throws Exception {
        // With no token in the state holder, the operation asks for a login first, which logIn
        // below answers.
        stateHolder.removeToken();
        // A file that is not a workbook already sits at the download target, which is what raises
        // the overwrite prompt checked below.
        Path template = Files.writeString(dir.resolve("template.xlsx"), "an older file");
        run();

        logIn(USER, PASSWORD);
        JDialog window = dialogWith(JButton.class, text("Download template"));

        click(window, "Download template");
        chooseFile(template.toFile());
        JDialog prompt = dialogWith(JOptionPane.class, component -> true);
        assertEquals("Existing file", prompt.getTitle());
        click(prompt, "Yes");
        // rows gives null while the file still holds the old text or is not yet a whole workbook,
        // so this waits past the overwrite until the download has been written.
        Map<String, Map<String, String>> rows = waitFor("the template", () -> rows(template));
        assertEquals(2, rows.size());
        // The chain type Heavy was set when the sequence was registered, so this shows the
        // template carries the server's data.
        assertEquals("Heavy", rows.get(id(0)).get("Chain Type"));

        // The user's edit: row 1, the first document's entity, gets a host organism.
        try (Workbook book = new XSSFWorkbook(new ByteArrayInputStream(Files.readAllBytes(template)));
             OutputStream out = Files.newOutputStream(template)) {
            // Scans the header cells left to right until one reads HOST; the header must contain
            // it, since getCell gives null past the last cell.
            Row header = book.getSheetAt(0).getRow(0);
            int column = 0;
            while (!HOST.equals(header.getCell(column).getStringCellValue())) {
                column++;
            }
            // Row 1 is the first data row under the header; the test takes it to be documents[0],
            // the row that the later check finds by id(0).
            book.getSheetAt(0).getRow(1).createCell(column).setCellValue("Mus musculus");
            // The workbook was built from a byte array read before newOutputStream truncated the
            // same path, so writing back here does not depend on the file's old content.
            book.write(out);
        }
        click(window, "Select file");
        chooseFile(template.toFile());
        click(window, "Update metadata");
        assertEquals("The metadata was successfully updated in Bioregister.", closeMessage("Success"));

        // A second download to a new path shows that the server stored the edit: the fresh row for
        // the first id must hold the host organism.
        Path fresh = dir.resolve("fresh.xlsx");
        click(window, "Download template");
        chooseFile(fresh.toFile());
        Map<String, String> updated = waitFor("the fresh template", () -> rows(fresh)).get(id(0));
        assertEquals("Mus musculus", updated.get(HOST));
        close(window);
    }

    @Test
    void sendingFailsWithTheServersReasonOrAnExpiredSession() throws Exception {
        // The state holder is shared and the other test may have removed the token, so a fresh one
        // is set before running.
        stateHolder.setToken(login(serverUrl));
        // Plain text under an .xlsx name; the server is expected to reject it as not being an XLS
        // template.
        Path notes = Files.writeString(dir.resolve("notes.xlsx"), "not a spreadsheet");
        run();

        JDialog window = dialogWith(JButton.class, text("Select file"));
        click(window, "Select file");
        chooseFile(notes.toFile());
        // The valid token is kept aside so it can be restored once the expired one has been
        // rejected.
        String token = stateHolder.getToken();
        stateHolder.setToken("expired");
        click(window, "Update metadata");
        assertEquals("The Bioregister session has expired. Please run the operation again to log in.", closeMessage("Metadata update failed"));
        // The rejected token must be cleared from the state holder, so that the next run asks for
        // a login.
        assertNull(stateHolder.getToken());

        stateHolder.setToken(token);
        click(window, "Update metadata");
        String message = closeMessage("Metadata update failed");
        // The prefix comes from the plug-in and the reason text from the server's error body.
        assertTrue(message.startsWith("XLS Template upload failed. ") && message.contains("Not an XLS template"), message);
        close(window);
    }

    private static void run() {
        UpdateMetadataOperation operation = InjectorHolder.get().getInstance(UpdateMetadataOperation.class);
        // performOperation runs off the test thread so the test can work the dialogs it opens; the
        // last two arguments are null.
        new Thread(() -> operation.performOperation(documents, ProgressListener.EMPTY, null, null)).start();
    }

    private static void close(JDialog window) throws InterruptedException {
        click(window, "Close");
        waitFor("the window to close", () -> !window.isShowing());
    }

    /**
     * Reads the id that registered stored in the document's metadata note; the rows of a template
     * are keyed by this value.
     */
    private static String id(int index) {
        return (String) documents[index].getDocumentNotes(false).getNote(NoteConstants.BIOREGISTER_METADATA_CODE)
                .getFieldValue(NoteConstants.BIOREGISTER_ID_METADATA_CODE);
    }

    /**
     * Registers the sequence as an antibody chain through the server's REST API and gives a
     * document with the note a registration leaves.
     */
    private static AnnotatedPluginDocument registered(String token, String name, String residues) throws Exception {
        // A minimal GenBank text: a LOCUS line with the name and length, then ORIGIN and the
        // residues numbered from 1. For the 20 residues used in start, the line says 20 bp.
        String genBank = "LOCUS       " + name + "  " + residues.length() + " bp    DNA     linear   SYN 17-DEC-2026\nORIGIN\n        1 "
                + residues + "\n//\n";
        // Step one uploads the file as multipart and yields an upload id. Step two registers that
        // upload as a heavy chain, and the first element of the answer array holds the new
        // bioregId.
        String uploadId = post("/bioregister/api/vector/fileUpload?token=" + token, MultipartEntityBuilder.create()
                .addBinaryBody("file", genBank.getBytes(), ContentType.TEXT_PLAIN, name + ".gb").build()).get("uploadId").asText();
        // The upload id is spliced into the JSON without quotes, so it is sent as a number.
        String id = post("/bioregister/api/clone/nc-dna/genbank?token=" + token, new StringEntity("{\"uploadId\":" + uploadId
                + ",\"subType\":{\"id\":11},\"chainType\":\"Heavy\"}", ContentType.APPLICATION_JSON)).get(0).get("bioregId").asText();
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, "", residues, new Date()));
        AnnotatedPluginDocument.DocumentNotes notes = document.getDocumentNotes(true);
        // Only the id, entity type and subtype fields are set; the operation and id() read the id
        // back from this note.
        DocumentNote note = DocumentNoteUtilities.getNoteType(NoteConstants.BIOREGISTER_METADATA_CODE).createDocumentNote();
        note.setFieldValue(NoteConstants.BIOREGISTER_ID_METADATA_CODE, id);
        note.setFieldValue(NoteConstants.BIOREGISTER_ENTITY_TYPE_METADATA_CODE, "Sequence");
        note.setFieldValue(NoteConstants.BIOREGISTER_ENTITY_SUBTYPE_METADATA_CODE, "Antibody chain");
        notes.setNote(note);
        notes.saveNotes();
        return document;
    }

    /**
     * The answer body is parsed as JSON whatever the status, so a failed request shows up in the
     * caller as a missing field rather than as an HTTP error.
     */
    private static JsonNode post(String path, HttpEntity body) throws IOException {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(serverUrl + path);
            post.setEntity(body);
            String answer = client.execute(post, response -> EntityUtils.toString(response.getEntity()));
            return new ObjectMapper().readTree(answer);
        }
    }

    /**
     * The rows of a saved template by Bioregister Id, each as column to cell text; null while the
     * file is not a whole workbook.
     */
    private static Map<String, Map<String, String>> rows(Path file) {
        // Row 0 is the header. Each later row maps header text to formatted cell text, in column
        // order, and is keyed by its Bioregister Id cell. Any exception, such as from a
        // half-written file or a missing row, yields null.
        DataFormatter formatter = new DataFormatter();
        try (Workbook book = new XSSFWorkbook(new ByteArrayInputStream(Files.readAllBytes(file)))) {
            Sheet sheet = book.getSheetAt(0);
            Map<String, Map<String, String>> rows = new HashMap<>();
            // getLastRowNum is zero-based and inclusive, so two data rows give r = 1 and r = 2.
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Map<String, String> row = new LinkedHashMap<>();
                // The header's cell count bounds every row. DataFormatter gives an empty string
                // for a missing cell, so a short row still gets every key.
                for (int c = 0; c < sheet.getRow(0).getLastCellNum(); c++) {
                    row.put(formatter.formatCellValue(sheet.getRow(0).getCell(c)), formatter.formatCellValue(sheet.getRow(r).getCell(c)));
                }
                rows.put(row.get("Bioregister Id"), row);
            }
            return rows;
        } catch (Exception e) {
            return null;
        }
    }
}
