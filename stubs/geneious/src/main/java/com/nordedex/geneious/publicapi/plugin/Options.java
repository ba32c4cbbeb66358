// Stand-in for the Geneious host API: a set of named options, shown as Swing fields and saved to
// preferences.
package com.nordedex.geneious.publicapi.plugin;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.virion.jam.util.SimpleListener;

public class Options {

    private final Map<String, Option<?>> options = new LinkedHashMap<>();
    private final List<SimpleListener> changeListeners = new CopyOnWriteArrayList<>();

    public StringOption addStringOption(String name, String label, String defaultValue) {
        return add(new StringOption(name, label, defaultValue));
    }

    public BooleanOption addBooleanOption(String name, String label, Boolean defaultValue) {
        return add(new BooleanOption(name, label, defaultValue));
    }

    private <T extends Option<?>> T add(T option) {
        option.owner = this;
        options.put(option.getName(), option);
        return option;
    }

    /** The option with this name, or null. */
    public Option<?> getOption(String name) {
        return options.get(name);
    }

    /** Told each time an option's value changes. */
    public void addChangeListener(SimpleListener listener) {
        changeListeners.add(listener);
    }

    /** Null when the values are valid, else the message for the user. */
    public String verifyOptionsAreValid() {
        return null;
    }

    /** Writes each value, as text, under the option's name, in this class's package node. */
    public void savePreferences() {
        Preferences node = Preferences.userNodeForPackage(getClass());
        options.values().forEach(option -> node.put(option.getName(), option.getValueAsString()));
    }

    /** A panel with one row per option. */
    public JPanel getPanel() {
        JPanel panel = new JPanel(new GridLayout(0, 1, 0, 4));
        options.values().forEach(option -> panel.add(option.getComponent()));
        return panel;
    }

    public abstract static class Option<V> {

        private final String name;
        private final String label;
        private V value;
        private boolean enabled = true;
        Options owner;
        private JComponent component;

        Option(String name, String label, V defaultValue) {
            this.name = name;
            this.label = label;
            this.value = defaultValue;
        }

        public String getName() {
            return name;
        }

        public String getLabel() {
            return label;
        }

        public V getValue() {
            return value;
        }

        public String getValueAsString() {
            return String.valueOf(value);
        }

        /** The plug-in writes options into its log lines by their value. */
        @Override
        public String toString() {
            return getValueAsString();
        }

        /** Sets the value and shows it; the change listeners hear of a change. */
        public void setValue(V newValue) {
            if (Objects.equals(value, newValue)) {
                return;
            }
            value = newValue;
            if (component != null) {
                show(newValue);
            }
            owner.changeListeners.forEach(SimpleListener::objectChanged);
        }

        /** A disabled option is greyed out, and its value does not take effect. */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            if (component != null) {
                component.setEnabled(enabled);
            }
        }

        public boolean isEnabled() {
            return enabled;
        }

        JComponent getComponent() {
            if (component == null) {
                component = createComponent();
                component.setEnabled(enabled);
            }
            return component;
        }

        abstract JComponent createComponent();

        abstract void show(V newValue);
    }

    public static class StringOption extends Option<String> {

        private JTextField field;
        private boolean showing;

        StringOption(String name, String label, String defaultValue) {
            super(name, label, defaultValue);
        }

        @Override
        JComponent createComponent() {
            field = new JTextField(getValue(), 30);
            field.setEnabled(isEnabled());
            field.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    edited();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    edited();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    edited();
                }
            });
            JPanel row = new JPanel(new BorderLayout(8, 0));
            row.add(new JLabel(getLabel()), BorderLayout.WEST);
            row.add(field, BorderLayout.CENTER);
            return row;
        }

        private void edited() {
            if (!showing) {
                setValue(field.getText());
            }
        }

        @Override
        void show(String newValue) {
            if (!field.getText().equals(newValue)) {
                showing = true;
                try {
                    field.setText(newValue);
                } finally {
                    showing = false;
                }
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            if (field != null) {
                field.setEnabled(enabled);
            }
        }
    }

    public static class BooleanOption extends Option<Boolean> {

        private JCheckBox checkBox;

        BooleanOption(String name, String label, Boolean defaultValue) {
            super(name, label, defaultValue);
        }

        @Override
        JComponent createComponent() {
            checkBox = new JCheckBox(getLabel(), Boolean.TRUE.equals(getValue()));
            checkBox.addItemListener(e -> setValue(checkBox.isSelected()));
            return checkBox;
        }

        @Override
        void show(Boolean newValue) {
            checkBox.setSelected(Boolean.TRUE.equals(newValue));
        }
    }
}
