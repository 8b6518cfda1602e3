package com.draroren.robot.gui.preferences;

import com.draroren.robot.gui.components.FileChooserManager;
import com.draroren.robot.gui.components.NumericValueComponent;
import com.draroren.robot.gui.components.FileComponent;
import com.draroren.robot.gui.components.StringComponent;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.UserConfiguration;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.JTextComponent;

/**
 * A panel that edits a list of {@link Preference}s, each with a component suited to its type:
 * a text field (0, 16 and others), a number (1, 2, 7), a check box (3), a colour button (4),
 * a file or folder field (8, 9; a FileComponent), a password field (10) and a text area (12). A preference with
 * values to choose from gets a combo box; one created with a custom component shows that
 * component. Preferences with the same container name share a titled border.
 * <p>
 * Values are loaded from and saved to a {@link UserConfiguration} (including the in-memory
 * containers) or a {@link Map}. Call {@link #init()} after the preferences have been added.
 */
public class DefaultPreferencePanel extends JPanel implements PreferencePanel, DocumentListener, ActionListener, ChangeListener {

    private final List<Preference> preferences = new ArrayList<>();
    private final Map<String, Component> components = new LinkedHashMap<>();
    private final Map<Component, Preference> byComponent = new LinkedHashMap<>();
    private final List<ChangeListener> listeners = new ArrayList<>();
    private boolean createBorders = true;
    private boolean customInput;
    private boolean changed;
    private boolean loading;

    /** Creates an empty panel. */
    public DefaultPreferencePanel() {
        super(new GridBagLayout());
    }

    /**
     * Adds a preference. It is shown after {@link #init()}.
     * @param p the preference.
     */
    public void addPreference(Preference p) {
        preferences.add(p);
    }

    /**
     * Sets whether preferences with a container name are shown in titled borders.
     * @param createBorders true for borders (the default).
     */
    public void setCreateBorders(boolean createBorders) {
        this.createBorders = createBorders;
    }

    /**
     * Sets whether numeric values may be typed as free text, e.g. a variable call in a command
     * parameter.
     * @param enabled true to allow free text.
     * @param scriptType the type of the script the values are for.
     */
    public void setCustomInputEnabled(boolean enabled, int scriptType) {
        this.customInput = enabled;
    }

    /**
     * Returns the component created for a preference.
     * @param key the configuration key of the preference.
     * @return the component, or null.
     */
    public Component getComponent(String key) {
        return components.get(key);
    }

    /** Builds the components of the preferences added so far. */
    public void init() {
        removeAll();
        components.clear();
        byComponent.clear();
        Map<String, JPanel> containers = new LinkedHashMap<>();
        Map<String, JCheckBox> joined = new LinkedHashMap<>();
        int row = 0;
        for (Preference p : preferences) {
            if (p.getType() == 99) {
                // A placeholder for a parameter of the comparison module, not replaced by the caller
                continue;
            }
            // Without borders every preference goes straight into this panel.
            String cn = createBorders ? p.getPreferredContainerName() : null;
            JPanel target = this;
            if (cn != null) {
                target = containers.get(cn);
                if (target == null) {
                    target = new JPanel(new GridBagLayout());
                    target.setBorder(BorderFactory.createTitledBorder(cn));
                    containers.put(cn, target);
                    // A container is placed at the row of the first preference that names it.
                    // Later preferences with the same name go into it, wherever they stand in the
                    // list.
                    add(target, new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                            GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
                }
            }
            Component c = createComponent(p);
            // A joined check box is only placed when the row of the preference it joins with is
            // built. It therefore has to come before that preference in the list, or it is never
            // shown.
            if (p.getJoinWith() != null && c instanceof JCheckBox) {
                // Shown before the label of the preference it is joined with
                joined.put(p.getJoinWith(), (JCheckBox) c);
                register(p, c);
                continue;
            }
            // Rows in this panel come from the counter. Rows in a container are counted from the
            // components already in it.
            int r = target == this ? row++ : rowCount(target);
            String tip = p.getHint() != null ? p.getHint() : p.getDescription();
            if (c instanceof JComponent && tip != null) {
                ((JComponent) c).setToolTipText(tip);
            }
            // Custom components, check boxes and text areas span both columns with no separate
            // label. Only the text area gets vertical weight.
            if (p.getComponent() != null || p.getType() == 3 || p.getType() == 12) {
                target.add(c, new GridBagConstraints(0, r, 2, 1, 1.0, p.getType() == 12 ? 1.0 : 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.BOTH, new Insets(2, 4, 2, 4), 0, 0));
            } else {
                // A null label gives an empty label; any other label gets a trailing colon.
                JLabel l = new JLabel(p.getLabel() == null ? "" : p.getLabel() + ":");
                JCheckBox jc = joined.get(p.getConfigurationKey());
                if (jc != null) {
                    // The joined check box takes the label's text and its place in the first
                    // column.
                    jc.setText(l.getText());
                    l = null;
                }
                target.add(jc != null ? jc : l, new GridBagConstraints(0, r, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(2, 4, 2, 4), 0, 0));
                target.add(c, new GridBagConstraints(1, r, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(2, 4, 2, 4), 0, 0));
            }
            register(p, c);
        }
        // Push the rows to the top
        add(new JPanel(), new GridBagConstraints(0, row, 2, 1, 1.0, 1.0, GridBagConstraints.NORTH,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // The components show the default values until preferences are loaded
        loading = true;
        try {
            for (Map.Entry<Component, Preference> e : byComponent.entrySet()) {
                // Custom components are skipped. Defaults are shown while loading is set, so they
                // fire no change and leave the panel unchanged.
                if (e.getValue().getComponent() == null && e.getValue().getDefaultValue() != null) {
                    setValue(e.getValue(), e.getKey(), e.getValue().getDefaultValue());
                }
            }
        } finally {
            loading = false;
        }
        updateDependencies();
        revalidate();
    }

    /** Remembers the component of a preference and tells the preference's manager. */
    private void register(Preference p, Component c) {
        // A preference without a key cannot be looked up or act as a controlling option, but it
        // still takes part in loading, saving and validation.
        if (p.getConfigurationKey() != null) {
            components.put(p.getConfigurationKey(), c);
        }
        // The linked map keeps the order of the list, so values are loaded, saved and validated in
        // that order. If two preferences share a custom component, the later one replaces the
        // earlier.
        byComponent.put(c, p);
        if (p.getComponentManager() != null) {
            p.getComponentManager().componentCreated(p, c, this);
        }
    }

    /** Returns the number of rows used in a container panel. */
    private static int rowCount(JPanel target) {
        int rows = 0;
        GridBagLayout gl = (GridBagLayout) target.getLayout();
        for (Component c : target.getComponents()) {
            // Rows are one past the largest gridy in use, so an empty container gives 0.
            rows = Math.max(rows, gl.getConstraints(c).gridy + 1);
        }
        return rows;
    }

    private Component createComponent(final Preference p) {
        if (p.getComponent() != null) {
            return p.getComponent();
        }
        // A list of values wins over the type: any such preference becomes a combo box.
        if (p.getValues() != null && !p.getValues().isEmpty()) {
            // Display values are only shown. getValue maps the selected index back into getValues,
            // so both lists must be in the same order.
            List<?> shown = p.getDisplayValues() != null ? p.getDisplayValues() : p.getValues();
            JComboBox<Object> cb = new JComboBox<>(shown.toArray());
            cb.setEditable(!p.isSelectOnly());
            cb.addActionListener(this);
            return cb;
        }
        switch (p.getType()) {
            case 1:
            case 2:
            case 7:
                // With free input allowed, a plain text field replaces the spinner so non-numeric
                // text can be typed.
                if (customInput) {
                    return textField(new JTextField(10));
                }
                NumericValueComponent n = new NumericValueComponent();
                boolean real = p.getType() == 2;
                Number min = toNumber(p.getMinValue(), real), max = toNumber(p.getMaxValue(), real);
                // The start value is 0 moved into [min, max]. With min 2 it starts at 2; with max
                // -1 and no min, at -1; with min -5 and max 3, at 0.
                double start = Math.max(0, min == null ? 0 : min.doubleValue());
                start = max == null ? start : Math.min(start, max.doubleValue());
                // The value, bounds and step are all of one number class, because
                // SpinnerNumberModel compares them as Comparables and an Integer cannot be
                // compared with a Double.
                n.getSpinner().setModel(new SpinnerNumberModel(toNumber(start, real),
                        (Comparable<?>) min, (Comparable<?>) max, real ? (Number) Double.valueOf(0.1) : (Number) Integer.valueOf(1)));
                if (p.getDisplayValuesTable() != null) {
                    n.setConstants(new LinkedHashMap<String, Number>(p.getDisplayValuesTable()), null);
                }
                // A typed number counts at once, as typed text does, not only when the field loses focus
                ((DefaultFormatter) ((JSpinner.DefaultEditor) n.getSpinner().getEditor()).getTextField().getFormatter())
                        .setCommitsOnValidEdit(true);
                n.getSpinner().addChangeListener(this);
                return n;
            case 3:
                JCheckBox cb = new JCheckBox(p.getLabel());
                cb.addActionListener(this);
                return cb;
            case 4:
                final JButton b = new JButton(" ");
                b.setActionCommand("color");
                b.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // A cancelled chooser returns null, which keeps the colour and fires no
                        // change.
                        Color c = JColorChooser.showDialog(b, p.getLabel(), b.getBackground());
                        if (c != null) {
                            b.setBackground(c);
                            fireChanged();
                        }
                    }
                });
                return b;
            case 8:
            case 9:
                FileComponent fc = new FileComponent(p.getType() == 9);
                textField(fc.getTextField());
                JFileChooser ch = fc.getFileChooser();
                if (p.getAcceptedFileExtensions() != null) {
                    ch.setFileFilter(new FileNameExtensionFilter(p.getAcceptedFileDescription(), p.getAcceptedFileExtensions()));
                }
                // The instanceof test also skips a missing file chooser manager.
                if (p.getFileChooserManager() instanceof FileChooserManager) {
                    ((FileChooserManager) p.getFileChooserManager()).setFileChooser(ch);
                }
                return fc;
            case 14:
                // Dynamic option panels are not shown (the script types of the New Test Script dialog offer none)
                return new JPanel();
            case 10:
                return textField(new JPasswordField(20));
            case 22:
                // A text field with a button; the preference's component manager handles the button
                StringComponent sc = new StringComponent();
                textField(sc.getTextField());
                return sc;
            case 12:
                // Falls back to 4 rows when the preference asks for none or fewer.
                JTextArea ta = new JTextArea(p.getTextRowsToDisplay() > 0 ? p.getTextRowsToDisplay() : 4, 30);
                ta.getDocument().addDocumentListener(this);
                JScrollPane sp = new JScrollPane(ta);
                if (p.getLabel() != null) {
                    sp.setBorder(BorderFactory.createTitledBorder(p.getLabel()));
                }
                return sp;
            default:
                return textField(new JTextField(20));
        }
    }

    private static Number toNumber(Number n, boolean real) {
        return n == null ? null : toNumber(n.doubleValue(), real);
    }

    private static Number toNumber(double n, boolean real) {
        return real ? (Number) Double.valueOf(n) : (Number) Integer.valueOf((int) n);
    }

    private JTextField textField(JTextField f) {
        f.getDocument().addDocumentListener(this);
        return f;
    }

    /** Reads a value of a configuration: a UserConfiguration or a Map. */
    private static Object read(Object cfg, String key) {
        if (cfg instanceof UserConfiguration) {
            // A UserConfiguration gives strings and a Map gives stored objects. Any other
            // configuration reads as null, so defaults are shown.
            return ((UserConfiguration) cfg).getString(key);
        } else if (cfg instanceof Map) {
            return ((Map<?, ?>) cfg).get(key);
        }
        return null;
    }

    /** Writes a value to a configuration: a UserConfiguration or a Map. A null value removes it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void write(Object cfg, String key, Object value) {
        if (cfg instanceof UserConfiguration) {
            UserConfiguration uc = (UserConfiguration) cfg;
            if (value == null) {
                // A null value removes the key rather than storing an empty entry.
                uc.remove(key);
            } else {
                uc.setString(key, value.toString());
            }
        } else if (cfg instanceof Map) {
            if (value == null) {
                ((Map) cfg).remove(key);
            } else {
                ((Map) cfg).put(key, value);
            }
        }
    }

    @Override
    public void loadPreferences(Object configuration) {
        loading = true;
        try {
            for (Map.Entry<Component, Preference> e : byComponent.entrySet()) {
                Preference p = e.getValue();
                // A custom component that is a preference panel loads its own values
                if (p.getComponent() instanceof PreferencePanel) {
                    ((PreferencePanel) p.getComponent()).loadPreferences(configuration);
                }
                if (p.getConfigurationKey() == null) {
                    continue;
                }
                if (p.getComponentManager() != null) {
                    // The component manager is told before the value is read and shown.
                    p.getComponentManager().goingToLoad(p, e.getKey(), this, configuration);
                }
                Object v = read(configuration, p.getConfigurationKey());
                // A missing value shows the default.
                setValue(p, e.getKey(), v == null ? p.getDefaultValue() : v);
                // A value given for a dependent preference turns its controlling check box on
                Component dep = p.getDependentOption() == null ? null : components.get(p.getDependentOption());
                // The check box is switched on only when the configuration holds no value of its
                // own for it.
                if (v != null && dep instanceof JCheckBox && read(configuration, p.getDependentOption()) == null) {
                    ((JCheckBox) dep).setSelected(true);
                }
            }
        } finally {
            loading = false;
        }
        // Cleared after loading, since events are suppressed while values are shown.
        changed = false;
        updateDependencies();
    }

    @Override
    public void savePreferences(Object configuration) {
        for (Map.Entry<Component, Preference> e : byComponent.entrySet()) {
            Preference p = e.getValue();
            if (p.getComponent() instanceof PreferencePanel) {
                ((PreferencePanel) p.getComponent()).savePreferences(configuration);
            }
            // Custom components are not written here. A custom preference panel saved its own
            // values above.
            if (p.getConfigurationKey() == null || p.getComponent() != null) {
                continue;
            }
            Object v = getValue(p, e.getKey());
            // An empty text is removed from the configuration unless the preference accepts empty
            // values.
            if (v instanceof String && ((String) v).isEmpty() && !p.isAcceptEmptyValue()) {
                v = null;
            }
            // A preference turned off by its controlling check box is not saved
            Component dep = p.getDependentOption() == null ? null : components.get(p.getDependentOption());
            if (dep instanceof JCheckBox && !((JCheckBox) dep).isSelected()) {
                v = null;
            }
            write(configuration, p.getConfigurationKey(), v);
            if (p.getComponentManager() != null) {
                p.getComponentManager().savePerformed(p, e.getKey(), this, configuration);
            }
        }
        changed = false;
    }

    @Override
    public void resetToDefaults(Object configuration) {
        loading = true;
        try {
            for (Map.Entry<Component, Preference> e : byComponent.entrySet()) {
                Preference p = e.getValue();
                if (p.getConfigurationKey() != null) {
                    setValue(p, e.getKey(), p.getDefaultValue());
                }
            }
        } finally {
            loading = false;
        }
        // A single change is fired after all defaults are shown, because changes are suppressed
        // while loading is set.
        fireChanged();
    }

    /** Shows a value in the component of a preference. */
    private void setValue(Preference p, Component c, Object v) {
        // Colours become hex RGB without alpha or leading zeros: red is "ff0000", pure blue is
        // "ff". Parsing back with radix 16 gives the same colour.
        String s = v == null ? null : (v instanceof Color ? Integer.toHexString(((Color) v).getRGB() & 0xffffff) : v.toString());
        if (c instanceof JComboBox) {
            JComboBox<?> cb = (JComboBox<?>) c;
            // An exact match is tried first, then the text forms, so "3" selects the value 3. With
            // equal texts the last one wins.
            int i = p.getValues().indexOf(v);
            if (i < 0 && s != null) {
                for (int j = 0; j < p.getValues().size(); j++) {
                    if (s.equals(String.valueOf(p.getValues().get(j)))) {
                        i = j;
                    }
                }
            }
            if (i >= 0) {
                cb.setSelectedIndex(i);
            } else {
                // A value not in the list is set as the text item, and the editor shows it when
                // editable.
                cb.setSelectedItem(s);
            }
        } else if (c instanceof NumericValueComponent) {
            NumericValueComponent n = (NumericValueComponent) c;
            if (v instanceof Number) {
                n.setValue(p.getType() == 2 ? (Object) ((Number) v).doubleValue() : (Object) ((Number) v).intValue());
            } else if (s != null && !s.trim().isEmpty()) {
                try {
                    n.setValue(p.getType() == 2 ? (Object) Double.valueOf(s.trim()) : (Object) Integer.valueOf(s.trim()));
                } catch (NumberFormatException ex) {
                    // Text that is not a number is passed on as text, for example a variable call
                    // typed as free input.
                    n.setValue(s.trim());
                }
            }
        } else if (c instanceof JCheckBox) {
            ((JCheckBox) c).setSelected(Boolean.parseBoolean(s));
        } else if (c instanceof JButton) {
            if (s != null) {
                try {
                    ((JButton) c).setBackground(new Color(Integer.parseInt(s.startsWith("#") ? s.substring(1) : s, 16)));
                } catch (NumberFormatException ex) {
                    // Not a colour
                }
            }
        } else if (c instanceof FileComponent) {
            ((FileComponent) c).setText(s);
        } else if (c instanceof StringComponent) {
            ((StringComponent) c).setText(s);
        } else if (c instanceof JScrollPane && ((JScrollPane) c).getViewport().getView() instanceof JTextComponent) {
            ((JTextComponent) ((JScrollPane) c).getViewport().getView()).setText(s);
        } else if (c instanceof JTextComponent) {
            ((JTextComponent) c).setText(s);
        }
    }

    /** Reads the value of the component of a preference. */
    private Object getValue(Preference p, Component c) {
        if (c instanceof JComboBox) {
            JComboBox<?> cb = (JComboBox<?>) c;
            int i = cb.getSelectedIndex();
            // The selected index maps into the stored values, not the display values. Typed text
            // is returned as a String.
            if (i >= 0 && i < p.getValues().size()) {
                return p.getValues().get(i);
            }
            Object o = cb.getEditor().getItem();
            return o == null ? null : o.toString();
        } else if (c instanceof NumericValueComponent) {
            return ((NumericValueComponent) c).getValue();
        } else if (c instanceof JCheckBox) {
            return ((JCheckBox) c).isSelected();
        } else if (c instanceof JButton) {
            // Uses the same hex form that setValue writes.
            return Integer.toHexString(c.getBackground().getRGB() & 0xffffff);
        } else if (c instanceof FileComponent) {
            return ((FileComponent) c).getText();
        } else if (c instanceof StringComponent) {
            return ((StringComponent) c).getText();
        } else if (c instanceof JScrollPane && ((JScrollPane) c).getViewport().getView() instanceof JTextComponent) {
            return ((JTextComponent) ((JScrollPane) c).getViewport().getView()).getText();
        } else if (c instanceof JTextComponent) {
            return ((JTextComponent) c).getText();
        }
        return null;
    }

    /** Enables the preferences whose controlling check box is selected. */
    private void updateDependencies() {
        for (Map.Entry<Component, Preference> e : byComponent.entrySet()) {
            String dep = e.getValue().getDependentOption();
            // Only a check box can control other preferences; any other controlling component is
            // ignored.
            if (dep != null && components.get(dep) instanceof JCheckBox) {
                e.getKey().setEnabled(((JCheckBox) components.get(dep)).isSelected());
            }
        }
    }

    /**
     * Returns whether the values are valid: mandatory values are set and text entered into
     * a numeric field is a number unless free text is allowed.
     */
    @Override
    public boolean isContentValid() {
        for (Map.Entry<Component, Preference> e : byComponent.entrySet()) {
            Preference p = e.getValue();
            if (p.getComponent() instanceof PreferencePanel && !((PreferencePanel) p.getComponent()).isContentValid()) {
                return false;
            }
            // Custom, keyless and disabled components are not checked for mandatory values.
            if (p.getComponent() != null || p.getConfigurationKey() == null || !e.getKey().isEnabled()) {
                continue;
            }
            Object v = getValue(p, e.getKey());
            // Text of only whitespace counts as missing.
            if (p.isMandatory() && (v == null || v.toString().trim().isEmpty())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    @Override
    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    @Override
    public void destroy() {
        listeners.clear();
    }

    private void fireChanged() {
        // Values shown by load, init or reset do not count as user changes.
        if (loading) {
            return;
        }
        changed = true;
        // Dependencies are refreshed on every change, so ticking a check box enables its
        // dependents at once.
        updateDependencies();
        ChangeEvent e = new ChangeEvent(this);
        // Iterates over a copy, so a listener may add listeners while being notified.
        for (ChangeListener l : new ArrayList<>(listeners)) {
            l.stateChanged(e);
        }
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        fireChanged();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        fireChanged();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        fireChanged();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        fireChanged();
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        fireChanged();
    }
}
