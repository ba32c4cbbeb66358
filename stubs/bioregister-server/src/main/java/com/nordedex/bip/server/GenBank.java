// Stand-in for the Bioregister server: reads an uploaded GenBank file (name, description, residues,
// features, circular) with BioJava.
package com.nordedex.bip.server;

import org.biojava.nbio.core.sequence.DNASequence;
import org.biojava.nbio.core.sequence.ProteinSequence;
import org.biojava.nbio.core.sequence.compound.AmbiguityDNACompoundSet;
import org.biojava.nbio.core.sequence.compound.AminoAcidCompound;
import org.biojava.nbio.core.sequence.compound.AminoAcidCompoundSet;
import org.biojava.nbio.core.sequence.compound.NucleotideCompound;
import org.biojava.nbio.core.sequence.features.FeatureInterface;
import org.biojava.nbio.core.sequence.features.Qualifier;
import org.biojava.nbio.core.sequence.io.DNASequenceCreator;
import org.biojava.nbio.core.sequence.io.GenbankReader;
import org.biojava.nbio.core.sequence.io.GenericGenbankHeaderParser;
import org.biojava.nbio.core.sequence.io.ProteinSequenceCreator;
import org.biojava.nbio.core.sequence.template.AbstractSequence;
import org.biojava.nbio.core.sequence.template.Compound;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class GenBank {

    private GenBank() {
    }

    /** The records of the file, in order. Protein when the first LOCUS line counts "aa". */
    static List<Store.Seq> read(byte[] data) throws Exception {
        List<String> locusLines = new String(data, StandardCharsets.UTF_8).lines().filter(l -> l.startsWith("LOCUS")).toList();
        if (locusLines.isEmpty()) {
            throw new IllegalArgumentException("not a GenBank file (no LOCUS line)");
        }
        boolean protein = locusLines.get(0).matches(".*\\s\\d+\\s+aa(\\s.*|$)");
        Map<String, ? extends AbstractSequence<?>> records = protein
                ? new GenbankReader<ProteinSequence, AminoAcidCompound>(new ByteArrayInputStream(data), new GenericGenbankHeaderParser<>(),
                        new ProteinSequenceCreator(AminoAcidCompoundSet.getAminoAcidCompoundSet())).process()
                : new GenbankReader<DNASequence, NucleotideCompound>(new ByteArrayInputStream(data), new GenericGenbankHeaderParser<>(),
                        new DNASequenceCreator(AmbiguityDNACompoundSet.getDNACompoundSet())).process();
        List<Store.Seq> seqs = new ArrayList<>();
        int i = 0;
        for (Map.Entry<String, ? extends AbstractSequence<?>> record : records.entrySet()) {
            String[] locus = i < locusLines.size() ? locusLines.get(i++).trim().split("\\s+") : new String[0];
            boolean circular = Arrays.asList(locus).contains("circular");
            String description = record.getValue().getDescription();
            seqs.add(new Store.Seq(locus.length > 2 ? locus[1] : record.getKey(), ".".equals(description) ? "" : description,
                    record.getValue().getSequenceAsString(), protein, circular, features(record.getValue())));
        }
        if (seqs.isEmpty()) {
            throw new IllegalArgumentException("no sequence in the file");
        }
        return seqs;
    }

    private static <C extends Compound> List<Store.Feature> features(AbstractSequence<C> seq) {
        List<Store.Feature> features = new ArrayList<>();
        for (FeatureInterface<AbstractSequence<C>, C> f : seq.getFeatures()) {
            Map<String, List<Qualifier>> q = f.getQualifiers();
            String name = List.of("label", "name", "gene", "product", "note").stream().filter(q::containsKey)
                    .map(k -> q.get(k).get(0).getValue()).findFirst().orElse(f.getType());
            String notes = q.getOrDefault("note", List.of()).stream().map(Qualifier::getValue).collect(Collectors.joining("; "));
            features.add(new Store.Feature(f.getType(), name, notes.isEmpty() ? null : notes,
                    f.getLocations().getStart().getPosition(), f.getLocations().getEnd().getPosition()));
        }
        return features;
    }
}
