// Stand-in for the Geneious host: the stand-in host's example. It does the host's part and no more:
// creates the plug-in by its class name and initializes it, then shows one main window with the
// documents read from the sequence files named on the command line (GenBank or FASTA), the selected
// document's notes and history, a button per operation the plug-in offers, its preferences and a
// search form for its database services. This host is the free edition: pro-only operations stay
// disabled, and no key, setting or argument changes that.
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.*;
import com.nordedex.geneious.publicapi.documents.*;
import com.nordedex.geneious.publicapi.documents.sequence.*;
import com.nordedex.geneious.publicapi.implementations.sequence.*;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import javax.swing.*;
import javax.swing.Timer;

import org.biojava.nbio.core.sequence.Strand;
import org.biojava.nbio.core.sequence.compound.*;
import org.biojava.nbio.core.sequence.features.*;
import org.biojava.nbio.core.sequence.io.*;
import org.biojava.nbio.core.sequence.io.template.SequenceCreatorInterface;
import org.biojava.nbio.core.sequence.location.template.Location;
import org.biojava.nbio.core.sequence.template.*;
import org.virion.jam.util.SimpleListener;

public final class HostExample {

    private final GeneiousPlugin plugin;
    private final JFrame frame = GuiUtilities.getMainFrame();
    private final DefaultListModel<AnnotatedPluginDocument> documents = new DefaultListModel<>();
    private final JList<AnnotatedPluginDocument> list = new JList<>(documents);
    private final JTextArea details = new JTextArea();
    /** The buttons of the operations this host can run, i.e. all but the pro-only ones. */
    private final Map<JButton, DocumentOperation> operations = new LinkedHashMap<>();
    private final List<DatabaseService> services = new ArrayList<>();
    private final JComboBox<String> serviceBox = new JComboBox<>();
    private final JComboBox<String> fieldBox = new JComboBox<>();
    private final JComboBox<Condition> conditionBox = new JComboBox<>();
    private final JComboBox<String> valueBox = new JComboBox<>();
    private final JLabel status = new JLabel(" ");
    private QueryField[] fields = new QueryField[0];

    public static void main(String[] args) throws Exception {
        List<AnnotatedPluginDocument> loaded = new ArrayList<>();
        for (String arg : args) {
            loaded.addAll(read(Path.of(arg)));
        }
        // Only this one plug-in class is loaded, by name from the class path, whereas Geneious
        // loads every installed plug-in.
        GeneiousPlugin plugin = (GeneiousPlugin) Class.forName("com.nordedex.bip.BioregisterIntegrationPlugin")
                .getDeclaredConstructor().newInstance();
        File pluginDirectory = new File(plugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
        // Each run hands the plug-in a new, empty temporary user directory, so nothing it saved
        // there is found on the next run; Geneious gives a plug-in the same user directory every
        // session.
        plugin.initialize(Files.createTempDirectory("host-example").toFile(), pluginDirectory);
        SwingUtilities.invokeLater(() -> new HostExample(plugin, loaded));
    }

    private HostExample(GeneiousPlugin plugin, List<AnnotatedPluginDocument> loaded) {
        this.plugin = plugin;
        loaded.forEach(documents::addElement);
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (DocumentOperation operation : plugin.getDocumentOperations()) {
            GeneiousActionOptions action = operation.getActionOptions();
            JButton button = new JButton(action.getName(), action.getIcons() == null ? null : action.getIcons().getIcon16());
            button.setToolTipText(action.getDescription() + (action.isProOnly() ? " (not in the free edition)" : ""));
            button.setEnabled(false);
            button.addActionListener(e -> perform(operation, action.getName()));
            if (!action.isProOnly()) {
                operations.put(button, operation);
            }
            toolbar.add(button);
        }
        JButton preferences = new JButton("Preferences");
        preferences.addActionListener(e -> showPreferences());
        toolbar.add(preferences);

        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int i, boolean selected, boolean focus) {
                return super.getListCellRendererComponent(l, ((AnnotatedPluginDocument) value).getName(), i, selected, focus);
            }
        });
        list.addListSelectionListener(e -> refresh());
        details.setEditable(false);
        // Operations and searches change documents' notes from other windows and threads.
        new Timer(1000, e -> refresh()).start();

        for (DatabaseService service : plugin.getDatabaseServices()) {
            addService(service, "");
        }
        serviceBox.addActionListener(e -> loadFields(false));
        fieldBox.addActionListener(e -> showConditions());
        valueBox.setEditable(true);
        fieldBox.setPrototypeDisplayValue("x".repeat(16));
        conditionBox.setPrototypeDisplayValue(Condition.CONTAINS);
        valueBox.setPrototypeDisplayValue("x".repeat(24));
        JButton search = new JButton("Search");
        search.addActionListener(e -> loadFields(true));
        JPanel form = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (Component c : new Component[]{new JLabel("Search"), serviceBox, fieldBox, conditionBox, valueBox, search}) {
            form.add(c);
        }
        JPanel south = new JPanel(new BorderLayout());
        south.add(form, BorderLayout.NORTH);
        south.add(status, BorderLayout.SOUTH);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), new JScrollPane(details));
        split.setDividerLocation(220);

        frame.setTitle("Geneious stand-in host (free edition): " + plugin.getName());
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(toolbar, BorderLayout.NORTH);
        frame.add(split);
        frame.add(south, BorderLayout.SOUTH);
        loadFields(false);
        frame.setSize(1100, 600);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    private void addService(DatabaseService service, String parentLabel) {
        String label = parentLabel + service.getName();
        services.add(service);
        serviceBox.addItem(label);
        service.addDatabaseServiceListener(() -> SwingUtilities.invokeLater(() -> loadFields(false)));
        service.initialize(child -> addService(child, label + " > "));
    }

    private void refresh() {
        AnnotatedPluginDocument[] selected = list.getSelectedValuesList().toArray(AnnotatedPluginDocument[]::new);
        operations.forEach((button, operation) -> button.setEnabled(
                Arrays.stream(operation.getSelectionSignatures()).anyMatch(signature -> signature.matches(selected))));
        StringBuilder text = new StringBuilder();
        if (selected.length > 0) {
            SequenceDocument sequence = selected[0].getDocument();
            text.append(sequence.getName()).append(": ").append(sequence.getSequenceString().length())
                    .append(sequence instanceof DefaultAminoAcidSequence ? " aa" : " bp")
                    .append(sequence.isCircular() ? ", circular, " : ", ")
                    .append(sequence.getSequenceAnnotations().size()).append(" annotations\n\nNotes:\n");
            for (DocumentNote note : selected[0].getDocumentNotes(false).getAllNotes()) {
                text.append(note.getName()).append('\n');
                for (DocumentNoteField field : note.getFields()) {
                    text.append("  ").append(field.getName()).append(" = ").append(note.getFieldValue(field.getCode())).append('\n');
                }
            }
            text.append("\nHistory:\n");
            selected[0].getDocumentHistory().getHistoryEntries().forEach(entry -> text.append(entry).append('\n'));
        }
        if (!details.getText().equals(text.toString())) {
            details.setText(text.toString());
        }
    }

    private void perform(DocumentOperation operation, String name) {
        AnnotatedPluginDocument[] selected = list.getSelectedValuesList().toArray(AnnotatedPluginDocument[]::new);
        Options options = operation.getOptions(new DocumentOperationInput(selected));
        if (options != null && JOptionPane.showConfirmDialog(frame, options.getPanel(), name,
                JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }
        new Thread(() -> {
            try {
                // The sequence selection is always null here, while Geneious passes the residues
                // selected in its sequence viewer.
                List<AnnotatedPluginDocument> made = operation.performOperation(selected,
                        f -> SwingUtilities.invokeLater(() -> status.setText(name + ": " + Math.round(f * 100) + "%")), options, null);
                SwingUtilities.invokeLater(() -> {
                    if (operation.isDocumentGenerator() && made != null) {
                        made.forEach(documents::addElement);
                    }
                    status.setText(name + ": done");
                });
            } catch (RuntimeException e) {
                SwingUtilities.invokeLater(() -> showMessage(frame, e.getMessage(), name, JOptionPane.ERROR_MESSAGE));
            }
        }, name).start();
    }

    private static void showMessage(Component parent, String message, String title, int type) {
        String text = String.valueOf(message).replace("&", "&amp;").replace("<", "&lt;");
        JOptionPane.showMessageDialog(parent, "<html><body style='width: 360px'>" + text, title, type);
    }

    private void showPreferences() {
        JDialog dialog = new JDialog(frame, "Preferences", true);
        JTabbedPane tabs = new JTabbedPane();
        List<Options> all = new ArrayList<>();
        for (PluginPreferences<?> preferences : plugin.getPluginPreferences()) {
            all.add(preferences.createOptions());
            tabs.addTab(preferences.getTabName(), all.get(all.size() - 1).getPanel());
        }
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            for (Options options : all) {
                String message = options.verifyOptionsAreValid();
                if (message != null) {
                    tabs.setSelectedIndex(all.indexOf(options));
                    showMessage(dialog, message, "Preferences", JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
            all.forEach(Options::savePreferences);
            dialog.dispose();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        dialog.add(tabs);
        dialog.add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }

    /** Reads the chosen service's search fields off the Swing thread (they change after login), then searches if asked. */
    private void loadFields(boolean thenSearch) {
        DatabaseService service = services.get(serviceBox.getSelectedIndex());
        String fieldName = (String) fieldBox.getSelectedItem();
        Condition condition = (Condition) conditionBox.getSelectedItem();
        String value = String.valueOf(valueBox.isEditable() ? valueBox.getEditor().getItem() : valueBox.getSelectedItem());
        if (thenSearch) {
            status.setText("Searching " + serviceBox.getSelectedItem() + "...");
        }
        new Thread(() -> {
            try {
                QueryField[] read = service.getSearchFields();
                SwingUtilities.invokeLater(() -> showFields(service, read, fieldName));
                Optional<QueryField> field = Arrays.stream(read).filter(f -> f.getField().getName().equals(fieldName)).findFirst();
                if (thenSearch && field.isPresent() && condition != null) {
                    search(service, Query.createFieldQuery(field.get().getField(), condition, value));
                } else if (thenSearch) {
                    SwingUtilities.invokeLater(() -> status.setText("Choose a field and a condition"));
                }
            } catch (DatabaseServiceException | RuntimeException e) {
                SwingUtilities.invokeLater(() -> {
                    status.setText(" ");
                    showMessage(frame, e.getMessage(), "Search", JOptionPane.ERROR_MESSAGE);
                });
            }
        }, "search").start();
    }

    private void showFields(DatabaseService service, QueryField[] read, String fieldName) {
        if (services.get(serviceBox.getSelectedIndex()) == service && !Arrays.equals(read, fields)) {
            fields = read;
            fieldBox.removeAllItems();
            Arrays.stream(read).forEach(f -> fieldBox.addItem(f.getField().getName()));
            if (fieldName != null) {
                fieldBox.setSelectedItem(fieldName);
            }
        }
    }

    /** The chosen field's conditions and values; the condition and value chosen before stay where they fit. */
    private void showConditions() {
        if (fieldBox.getSelectedIndex() < 0) {
            return;
        }
        Object condition = conditionBox.getSelectedItem();
        Object value = valueBox.isEditable() ? valueBox.getEditor().getItem() : valueBox.getSelectedItem();
        conditionBox.removeAllItems();
        valueBox.removeAllItems();
        QueryField field = fields[fieldBox.getSelectedIndex()];
        Arrays.stream(field.getConditions()).forEach(conditionBox::addItem);
        String[] values = field.getField().getEnumerationValues();
        // An enumerated field takes one of its values only; a free text field takes what is typed.
        valueBox.setEditable(values == null);
        if (values != null) {
            Arrays.stream(values).forEach(valueBox::addItem);
        }
        if (condition != null) {
            conditionBox.setSelectedItem(condition);
        }
        valueBox.setSelectedItem(value);
    }

    private void search(DatabaseService service, Query query) throws DatabaseServiceException {
        String[] finalStatus = {query + ": search done"};
        service.retrieve(query, new RetrieveCallback() {
            @Override
            public void add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                SwingUtilities.invokeLater(() -> documents.addElement(document));
            }

            @Override
            public void setPropertyFields(List<DocumentField> fields, DocumentField sortField) {
                // This host's list shows names only.
            }

            @Override
            public void setFinalStatus(String message, boolean complete) {
                finalStatus[0] = message;
            }

            @Override
            public boolean isCanceled() {
                // Searches can't be stopped here; in Geneious this turns true once the user
                // cancels the search.
                return false;
            }

            @Override
            public boolean acceptsChangesAfterRetrieveCompletes(SimpleListener changeListener) {
                return false;
            }
        }, new URN[0]);
        SwingUtilities.invokeLater(() -> status.setText(finalStatus[0]));
    }

    /** The records of a GenBank or FASTA file, read with BioJava, as host documents. */
    static List<AnnotatedPluginDocument> read(Path path) throws Exception {
        // Only GenBank and FASTA text is read here, told apart by a leading LOCUS line; Geneious
        // imports many more formats.
        String text = Files.readString(path, StandardCharsets.UTF_8);
        boolean genbank = text.stripLeading().startsWith("LOCUS");
        List<String> locusLines = text.lines().filter(line -> line.startsWith("LOCUS")).toList();
        boolean protein = genbank ? locusLines.get(0).matches(".*\\s\\d+\\s+aa(\\s.*|$)")
                : text.lines().filter(line -> !line.startsWith(">")).anyMatch(line -> line.matches(".*[EFIJLOPQZefijlopqz*].*"));
        Map<String, ? extends AbstractSequence<?>> records = protein
                ? read(text, genbank, new ProteinSequenceCreator(AminoAcidCompoundSet.getAminoAcidCompoundSet()))
                : read(text, genbank, new DNASequenceCreator(AmbiguityDNACompoundSet.getDNACompoundSet()));
        Date date = new Date(Files.getLastModifiedTime(path).toMillis());
        List<AnnotatedPluginDocument> read = new ArrayList<>();
        int i = 0;
        for (AbstractSequence<?> record : records.values()) {
            String[] locus = genbank ? locusLines.get(i++).trim().split("\\s+") : record.getOriginalHeader().split("\\s+", 2);
            String description = genbank ? record.getDescription() : locus.length > 1 ? locus[1] : "";
            description = description == null || ".".equals(description) ? "" : description;
            String name = genbank ? locus[1] : locus[0];
            DefaultSequenceDocument document = protein
                    ? new DefaultAminoAcidSequence(name, description, record.getSequenceAsString(), date)
                    : new DefaultNucleotideSequence(name, description, record.getSequenceAsString(), date);
            document.setCircular(genbank && Arrays.asList(locus).contains("circular"));
            document.setAnnotations(annotations(record));
            read.add(DocumentUtilities.createAnnotatedPluginDocument(document));
        }
        return read;
    }

    private static <C extends Compound> Map<String, AbstractSequence<C>> read(String text, boolean genbank,
                                                                             SequenceCreatorInterface<C> creator) throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        return genbank ? new GenbankReader<AbstractSequence<C>, C>(in, new GenericGenbankHeaderParser<>(), creator).process()
                : new FastaReader<AbstractSequence<C>, C>(in, new GenericFastaHeaderParser<>(), creator).process();
    }

    private static <C extends Compound> List<SequenceAnnotation> annotations(AbstractSequence<C> record) {
        List<SequenceAnnotation> annotations = new ArrayList<>();
        for (FeatureInterface<AbstractSequence<C>, C> feature : record.getFeatures()) {
            Map<String, List<Qualifier>> qualifiers = feature.getQualifiers();
            // Only one qualifier's value survives, as the annotation's name; Geneious keeps every
            // qualifier of an imported feature on its annotation.
            String name = List.of("label", "name", "gene", "product", "note").stream().filter(qualifiers::containsKey)
                    .map(key -> qualifiers.get(key).get(0).getValue()).findFirst().orElse(feature.getType());
            Location location = feature.getLocations();
            int from = location.getStart().getPosition();
            int to = location.getEnd().getPosition();
            // Only the feature's outer start and end are kept, as a single interval, so a joined
            // location loses its gaps; Geneious keeps each part as its own interval.
            annotations.add(new SequenceAnnotation(name, feature.getType(), new SequenceAnnotationInterval[]{
                    location.getStrand() == Strand.NEGATIVE ? new SequenceAnnotationInterval(to, from) : new SequenceAnnotationInterval(from, to)}));
        }
        return annotations;
    }
}
