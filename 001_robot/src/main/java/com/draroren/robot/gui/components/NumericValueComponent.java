package com.draroren.robot.gui.components;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A component for a general numeric value - either a custom one provided by a spinner or one of the
 * constants. This component can be used to set for instance a maximum number of elements (constants
 * being 1+ for at least one occurence and 0+ for any amount) or for other purposes like e.g. 
 * a swipe duration where you can use either constant values SYNC and ASYNC or a custom number of
 * milliseconds from a spinner.
 * 
 */
public class NumericValueComponent extends JPanel implements ActionListener {
    
    /**
     * Combo-box of constant descriptions whose last item is always "Custom Value"; hidden when no
     * constants are set.
     */
    JComboBox unit = new JComboBox();
    private JSpinner spinner = new JSpinner();
    Map<String, Number> constants;
    /**
     * Despite its parameter meaning, this field is keyed by description and maps to the constant
     * name.
     */
    Map<String, String> constantDescs;
    final List<ChangeListener> changeListeners = Collections.synchronizedList(new ArrayList<ChangeListener>());
    Number lastCustomValue;
    Number lastSetValue;
    int lastSelectedIndex = 0;

    public NumericValueComponent() {
        init();
    }
    
    /**
     * Sets the constants offered in the combo-box.
     * @param constants      the constant values keyed by constant name
     * @param constantDescs  the constant descriptions keyed by constant name (may be null to use the names)
     */
    public void setConstants(Map<String, Number> constants, Map<String, String> constantDescs) {
        // Both maps are replaced on every call, so a null or empty argument clears all constants.
        this.constants = new HashMap<String, Number>();
        this.constantDescs = new HashMap<String, String>();
        
        // If constants have been provided, populate combo-box with descriptions
        if (constants != null && constants.size() > 0) {
            if (constantDescs == null) {
                constantDescs = new HashMap<String, String>();
                for (String name : constants.keySet()) {
                    constantDescs.put(name, name);
                }
            }
            DefaultComboBoxModel model = new DefaultComboBoxModel();

            for (String name : constants.keySet()) {
                String desc = constantDescs.get(name);
                this.constants.put(name, constants.get(name));
                // Stored inverted, description to name, so the selected combo-box text can be
                // resolved back to a constant.
                this.constantDescs.put(desc, name);
                model.addElement(desc);
            }
            model.addElement("Custom Value");
            unit.setModel(model);
            // Make combo-box visible
            unit.setVisible(true);
            unit.setSelectedIndex(0);
            unit.revalidate();
            unit.repaint();
            
        // Otherwise hide combo-box to make spinner fill the space
        } else {
            unit.setVisible(false);
            spinner.setVisible(true);
        }
        // Reapplies the previous value so it maps onto the new constants or stays in the spinner.
        if (lastSetValue != null) setValue(lastSetValue);
    }

    /**
     * Sets the given numeric value and selects the combo-box item for the constant with
     * this value if present. If not, a custom value is entered to the spinner.
     * @param value  the value or constant name
     */
    public void setValue(Object value) {
        try {
            // Value being a constant
            if (constants != null && constants.containsKey(value)) {
                // Select the combo-box value matching to the constant
                for (String desc : constantDescs.keySet()) {
                    if (constantDescs.get(desc).equals(value)) {
                        unit.setSelectedItem(desc);
                    }
                }
                return;
            }
            if (constants != null) {
                for (String name : constants.keySet()) {
                    // Value matching one of the constants
                    Number n = constants.get(name);
                    // Numbers are also compared as doubles so 1 and 1.0 match the same constant.
                    if (n.equals(value) || 
                        (value instanceof Number && ((Number)value).doubleValue() == n.doubleValue())) {
                        // Select the combo-box value matching to the given constant
                        for (String desc : constantDescs.keySet()) {
                            if (constantDescs.get(desc).equals(name)) {
                                unit.setSelectedItem(desc);
                                return;
                            }
                        }
                    }
                }
            }
            // Selection is not a constant - select the Custom item
            if (unit.isVisible()) {
                // The custom item is the last one, added after all constants.
                unit.setSelectedIndex(unit.getItemCount()-1);
            }
            // set value to the spinner
            spinner.setValue(value);
            // Throws ClassCastException if a non-number that is not a constant name reaches here.
            lastCustomValue = (Number)value;
        } finally {
            // Runs even after a constant was selected, so it records the spinner content rather
            // than the constant.
            lastSetValue = (Number)spinner.getValue();
        }
    }

    /**
     * Gets value of the component - depending on combo-box selection it returns either a custom
     * value or a value mapped to the constant selected in the combo-box.
     * @return the component value
     */
    public Number getValue() {
        // Value of the constant
        if (unit.isVisible() && unit.getSelectedIndex() < unit.getItemCount()-1) {
            return constants.get(constantDescs.get((String)unit.getSelectedItem()));
        }
        // Custom value
        return (Number)spinner.getValue();
    }

    private void init() {
        setLayout(new GridBagLayout());
        add(unit, new GridBagConstraints(0,0,1,1,1d, 0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0),1,1));
        add(spinner, new GridBagConstraints(1,0,1,1,1d, 0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,3,0,0),1,1));
        // Hidden until constants are set, so the spinner alone fills the panel by default.
        unit.setVisible(false);
        unit.addActionListener(this);
        spinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                fireStateChanged(new ChangeEvent(NumericValueComponent.this));
            }
        });
    }

    /**
     * Returns the spinner providing the custom value
     * @return the spinner
     */
    public JSpinner getSpinner() {
        return spinner;
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        unit.setEnabled(enabled);
        spinner.setEnabled(enabled);
    }

    /**
     * Removes a change listener.
     * @param l the listener to remove
     */
    public synchronized void removeChangeListener(ChangeListener l) {
        if (changeListeners != null && changeListeners.contains(l)) {
            changeListeners.remove(l);
        }
    }

    /**
     * Adds a change listener.
     * @param l the listener to add
     */
    public synchronized void addChangeListener(ChangeListener l) {
        if (!changeListeners.contains(l)) {
            changeListeners.add(l);
        }
    }

    protected void fireStateChanged(ChangeEvent e) {
        for (ChangeListener l : changeListeners) {
            l.stateChanged(e);
        }
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource().equals(unit) && unit.isVisible()) {
            // Show the spinner only when the custom value is selected
            int lastIndex = unit.getItemCount() - 1;
            boolean isCustom = unit.getSelectedIndex() == lastIndex;
            spinner.setVisible(isCustom);
            if (!isCustom) {
                // Preserve last custom value
                if (lastSelectedIndex == lastIndex) {
                    lastCustomValue = (Number)spinner.getValue();
                }
                Object selected = unit.getSelectedItem();
                if (selected != null) {
                    Number value = constants.get(constantDescs.get((String)selected));
                    // The spinner mirrors the chosen constant while hidden.
                    spinner.setValue(value);
                }
            } else if (lastSetValue != null) {
                // Returning to custom restores the last value set from outside, not the value
                // saved in lastCustomValue.
                spinner.setValue(lastSetValue);
            }
            lastSelectedIndex = unit.getSelectedIndex();
            fireStateChanged(new ChangeEvent(this));
        }
    }
}
