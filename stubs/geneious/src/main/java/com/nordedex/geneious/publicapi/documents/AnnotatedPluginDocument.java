// Stand-in for the Geneious host API: a document in the host, with its notes and history.
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AnnotatedPluginDocument {

    private final SequenceDocument document;
    private final Map<String, DocumentNote> notes = new LinkedHashMap<>();
    private final List<DocumentHistoryEntry> historyEntries = new ArrayList<>();

    AnnotatedPluginDocument(SequenceDocument document) {
        this.document = document;
    }

    public String getName() {
        return document.getName();
    }

    public SequenceDocument getDocument() {
        return document;
    }

    /** A working copy of the notes; changes to it are kept by saveNotes(). */
    public DocumentNotes getDocumentNotes(boolean allowEditing) {
        return new DocumentNotes(this, allowEditing);
    }

    public DocumentHistory getDocumentHistory() {
        return new DocumentHistory(this);
    }

    synchronized Map<String, DocumentNote> copyNotes() {
        Map<String, DocumentNote> copy = new LinkedHashMap<>();
        notes.forEach((code, note) -> copy.put(code, note.copy()));
        return copy;
    }

    synchronized void replaceNotes(Map<String, DocumentNote> newNotes) {
        notes.clear();
        newNotes.forEach((code, note) -> notes.put(code, note.copy()));
    }

    synchronized void addHistoryEntries(List<DocumentHistoryEntry> entries) {
        historyEntries.addAll(entries);
    }

    synchronized List<DocumentHistoryEntry> getHistoryEntries() {
        return List.copyOf(historyEntries);
    }

    public static class DocumentNotes {

        private final AnnotatedPluginDocument document;
        private final boolean allowEditing;
        private final Map<String, DocumentNote> notes;

        DocumentNotes(AnnotatedPluginDocument document, boolean allowEditing) {
            this.document = document;
            this.allowEditing = allowEditing;
            this.notes = document.copyNotes();
        }

        /** The note of the type with this code, or null. */
        public DocumentNote getNote(String noteTypeCode) {
            return notes.get(noteTypeCode);
        }

        public List<DocumentNote> getAllNotes() {
            return new ArrayList<>(notes.values());
        }

        /** Adds the note, or replaces the one of the same type. */
        public void setNote(DocumentNote note) {
            checkEditable();
            notes.put(note.getNoteTypeCode(), note);
        }

        public void saveNotes() {
            checkEditable();
            document.replaceNotes(notes);
        }

        private void checkEditable() {
            if (!allowEditing) {
                throw new IllegalStateException("These notes were not opened for editing");
            }
        }
    }
}
