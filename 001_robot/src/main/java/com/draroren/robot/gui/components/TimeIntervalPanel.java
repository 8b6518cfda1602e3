package com.draroren.robot.gui.components;

import com.draroren.robot.scripting.TokenParser;
import com.draroren.robot.scripting.TokenParserImpl;

import java.awt.Dimension;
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
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The combobox based panel that allows the user to specify a time interval expressed in units of milliseconds, seconds,
 * minutes, hours and days.
 */
public class TimeIntervalPanel extends JPanel implements ActionListener, ChangeListener {

    /** The time units combobox. */
    JComboBox unit = new JComboBox();

    /** The time value field. */
    JSpinner time = new JSpinner();

    /** The units. */
    final static String[] UNITS = {"", "s", "m", "h", "d"};

    /** The unit readable names. */
    final static String[] UNIT_NAMES = {"millis", "seconds", "minutes", "hours", "days"};

    /** The maping of the units to unit names, ie.: { "s": "seconds", "": "millis" } */
    final static Map<String, String> unitsToNames = new HashMap<String, String>();

    /** The Robot time parser. */
    final static TokenParser parser = TokenParserImpl.getParser();

    /** The change listeners. */
    final List<ChangeListener> changeListeners = Collections.synchronizedList(
            new ArrayList<ChangeListener>());

    /**
     * Set while the panel changes its own spinner or combobox, so that fireStateChanged drops the
     * events those changes cause and listeners only see user edits.
     */
    private boolean updating = false;

    public TimeIntervalPanel() {
        // init components
        DefaultComboBoxModel model = new DefaultComboBoxModel(UNIT_NAMES);
        unit.setModel(model);
        // The map is static and shared by all instances, so only the first instance fills it,
        // under a lock. UNITS and UNIT_NAMES must keep the same length and order because getTime
        // indexes UNITS by the combobox index.
        synchronized(unitsToNames) {
            if (unitsToNames.isEmpty()) {
                for (int i=0; i<UNITS.length; i++) {
                    unitsToNames.put(UNITS[i], UNIT_NAMES[i]);
                }
            }
        }
        unit.setEditable(false);
        unit.setSelectedIndex(0);
        unit.addActionListener(this);
        // The double model allows fractional values such as 1.5 from 0 to 999999 in steps of 1.
        time.setModel(new SpinnerNumberModel(0.0, 0.0, 999999.0, 1));
        time.addChangeListener(this);

        setOpaque(false);
        time.setOpaque(this.isOpaque());

        setLayout(new GridBagLayout());
        add(time, new GridBagConstraints(0, 0, 1, 1, 1.0d, 0.0d,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(1,1,1,5), 1, 1));
        add(unit, new GridBagConstraints(1, 0, 1, 1, 0.0d, 1.0d,
                GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                new Insets(1,1,1,1), 5, 1));
        // Starts at 0 millis. No change event is sent because setTime sets the updating flag.
        setTime(null);
    }

    @Override
    public void setOpaque(boolean opaque) {
        // time can still be null when this runs before the field initialisers, for example from
        // the superclass constructor.
        if (time != null) {
            time.setOpaque(opaque);
        }
        super.setOpaque(opaque);
    }

    @Override
    public void setVisible(boolean visible) {
        updating = true;
        try {
            // sync the value of the spinner to refresh the model
            Object value = time.getValue();
            // The model is replaced with one whose maximum is Integer.MAX_VALUE, and the old value
            // is carried over. The updating flag keeps this out of the listeners.
            time.setModel(new SpinnerNumberModel(0.0, 0.0, Integer.MAX_VALUE, 1));
            if (value != null) {
                time.setValue(value);
            }
        } finally {
            updating = false;
        }
        
        // Gives the combobox the spinner's current height so that both sit level.
        Dimension d = new Dimension(unit.getPreferredSize());
        d.height = (int)time.getSize().getHeight();
        unit.setSize(d);
        unit.setPreferredSize(d);
        unit.setMaximumSize(d);
        super.setVisible(visible);
    }

    /**
     * Sets a new time value expressed as a String, ie. "3m", "5d", "1.5h" etc.
     * @param time a Time Interval String to parse
     */
    public void setTime(String time) {
        updating = true;
        try {
            if (time == null || time.isEmpty()) {
                this.time.setValue(0.0);
                this.unit.setSelectedIndex(0);
            } else {
                Object[] parts = new Object[3];
                try {
                    parser.parseTime(time, "", parts);
                    this.time.setValue(parts[0]);
                    Object unit = parts[1];
                    if (unit == null) {
                        unit = "";
                    }
                    // A null or unknown unit suffix from the parser falls back to index 0, which
                    // is millis.
                    String value = unitsToNames.get(unit.toString());
                    if (value == null) {
                        this.unit.setSelectedIndex(0);
                    } else {
                        this.unit.setSelectedItem(value);
                    }
                } catch (Exception e) {
                    // Any parse failure is reported as IllegalArgumentException. The finally block
                    // still clears the updating flag.
                    throw new IllegalArgumentException("The value of \"" + time + "\" is not a valid time interval value!");
                }
            }
        } finally {
            updating = false;
        }
    }

    /**
     * Returns the time interval expressed as a String, ie. "3d", "3h", "1.5m" etc.
     * @return the time interval or null if the value is not greater than zero
     */
    public String getTime() {
        String suffix = UNITS[unit.getSelectedIndex()];
        double number = ((Number)time.getValue()).doubleValue();
        if (number > 0) {
            // Whole numbers drop the decimal part, so 3.0 with "m" gives "3m" and 1.5 with "h"
            // gives "1.5h". Zero gives null.
            if ((int)number == number) {
                return Integer.toString((int)number) + suffix;
            } else {
                return number + suffix;
            }
        }
        return null;
    }

    /**
     * Returns the duration specified by this panel in milliseconds.
     * @return the duration in milliseconds or -1 if the duration not specified
     */
    public long getTimeInMillis() {
        try {
            // Any exception while parsing yields -1. getTime passes null when the value is zero.
            return parser.parseTime(getTime(), "").longValue();
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Removes a change listener
     * @param l the listener ot remove
     */
    public synchronized void removeChangeListener(ChangeListener l) {
        if (changeListeners != null && changeListeners.contains(l)) {
            changeListeners.remove(l);
        }
    }

    /**
     * Adds a change listener
     * @param l the listener ot add
     */
    public synchronized void addChangeListener(ChangeListener l) {
        if (!changeListeners.contains(l)) {
            changeListeners.add(l);
        }
    }

    /**
     * Sends the specified event to all listeners of this component
     * @param e the event to send
     */
    protected void fireStateChanged(ChangeEvent e) {
        if (!updating) {
            // Notify the listeners
            for (ChangeListener l : changeListeners) {
                l.stateChanged(e);
            }
        }
    }

    /**
     * Sets the enabled state of this component
     * @param b true if the component should be enabled, false if it should be disabled
     */
    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        unit.setEnabled(b);
        time.setEnabled(b);
    }

    /************************************************************************/
    /*                     ActionListener implementation                    */
    /************************************************************************/

    public void actionPerformed(ActionEvent e) {
        // Combobox and spinner changes are both re-sent with this panel as the source.
        fireStateChanged(new ChangeEvent(this));
    }

    /************************************************************************/
    /*                     ChangeListener implementation                    */
    /************************************************************************/

    public void stateChanged(ChangeEvent e) {
        fireStateChanged(new ChangeEvent(this));
    }
}
