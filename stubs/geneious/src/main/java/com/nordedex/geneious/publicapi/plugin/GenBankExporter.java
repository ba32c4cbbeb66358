// Stand-in for the Geneious host API: the GenBank flat file exporter, writing each document's
// sequence as a GenBank record: LOCUS, DEFINITION, FEATURES (with each annotation's name as its
// label) and ORIGIN.
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

class GenBankExporter extends DocumentFileExporter {

    private static final String LONG_NAME = "longName";
    /** The width of the LOCUS name column; longer names are cut unless "longName" is in effect. */
    private static final int LOCUS_NAME_LENGTH = 16;
    private static final int RESIDUES_PER_LINE = 60;

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents) {
        Options options = new Options();
        // Off until a caller enables it, so that names are cut to the column by default.
        options.addBooleanOption(LONG_NAME, "Keep names longer than 16 characters", Boolean.TRUE).setEnabled(false);
        return options;
    }

    @Override
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener,
                       Options options) throws IOException {
        Options.Option<?> longName = (options == null ? getOptions(documents) : options).getOption(LONG_NAME);
        boolean keepLongNames = longName != null && longName.isEnabled() && Boolean.TRUE.equals(longName.getValue());
        try (Writer out = Files.newBufferedWriter(file.toPath())) {
            for (int i = 0; i < documents.length; i++) {
                write(out, documents[i].getDocument(), keepLongNames);
                progressListener.setProgress((i + 1.0) / documents.length);
            }
        }
    }

    private static void write(Writer out, SequenceDocument sequence, boolean keepLongNames) throws IOException {
        boolean protein = sequence instanceof DefaultAminoAcidSequence;
        String residues = sequence.getSequenceString();
        String name = sequence.getName().trim().replaceAll("\\s+", "_");
        if (!keepLongNames && name.length() > LOCUS_NAME_LENGTH) {
            name = name.substring(0, LOCUS_NAME_LENGTH);
        }
        Date date = sequence.getCreationDate() == null ? new Date() : sequence.getCreationDate();
        String description = sequence.getDescription() == null || sequence.getDescription().isBlank()
                ? "." : sequence.getDescription();

        // The fields sit in the GenBank LOCUS columns (name from column 13, length ending at
        // column 40, topology from 56, date from 69), but the division code column stays blank and
        // protein records get no molecule type.
        out.write(String.format("LOCUS       %-16s %11d %s    %-6s  %-8s     %s\n", name, residues.length(),
                protein ? "aa" : "bp", protein ? "" : "DNA", sequence.isCircular() ? "circular" : "linear",
                new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(date).toUpperCase(Locale.ENGLISH)));
        out.write("DEFINITION  " + description + "\n");
        out.write("FEATURES             Location/Qualifiers\n");
        for (SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
            if (annotation.getIntervals().isEmpty()) {
                continue;
            }
            String type = annotation.getType().isBlank() ? "misc_feature" : annotation.getType().replace(' ', '_');
            out.write(String.format("     %-15s %s\n", type, location(annotation)));
            if (!annotation.getName().isBlank()) {
                // Each feature gets at most this one /label qualifier, while GenBank features can
                // carry any number of qualifiers, such as /gene or /note.
                out.write("                     /label=\"" + annotation.getName().replace("\"", "\"\"") + "\"\n");
            }
        }
        out.write("ORIGIN\n");
        for (int start = 0; start < residues.length(); start += RESIDUES_PER_LINE) {
            StringBuilder line = new StringBuilder(String.format("%9d", start + 1));
            int end = Math.min(start + RESIDUES_PER_LINE, residues.length());
            for (int block = start; block < end; block += 10) {
                line.append(' ').append(residues.substring(block, Math.min(block + 10, end)).toLowerCase(Locale.ROOT));
            }
            out.write(line + "\n");
        }
        out.write("//\n");
    }

    /** e.g. "5..20", "complement(5..20)" for from > to, "join(1..4,9..12)" for several intervals. */
    private static String location(SequenceAnnotation annotation) {
        String location = annotation.getIntervals().stream()
                .map(GenBankExporter::location)
                .collect(Collectors.joining(","));
        return annotation.getIntervals().size() > 1 ? "join(" + location + ")" : location;
    }

    private static String location(SequenceAnnotationInterval interval) {
        return interval.getFrom() <= interval.getTo()
                ? interval.getFrom() + ".." + interval.getTo()
                : "complement(" + interval.getTo() + ".." + interval.getFrom() + ")";
    }
}
