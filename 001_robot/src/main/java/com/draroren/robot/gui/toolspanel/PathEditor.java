/*
 * Acts as both editor and list renderer for a PathComponent's combo: a text field with a hidden
 * folder button, showing the current PathOption. Changing the item tells the old option it was
 * deselected and the new one it was selected, so options can reconfigure the field and button.
 * Typing into the field while a custom option is current stores the text as that option's path and
 * fires a "path" property change, which the owner re-fires. The action listener methods are empty.
 */
package com.draroren.robot.gui.toolspanel;

import com.draroren.robot.ApplicationSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class PathEditor extends JPanel implements ComboBoxEditor, DocumentListener, ListCellRenderer {
    JTextField field = new JTextField();
    JButton btn = new JButton(ApplicationSupport.getImageIcon("folder_open16.png"));
    PathOption current;
    boolean clickScheduled;
    PathComponent owner;
    DefaultListCellRenderer renderer = new DefaultListCellRenderer();
    /**
     * Shown in the disabled field, painted red by the disabled text colour set in the constructor.
     */
    static final String ERR_TEXT = "N/A (fix the script errors first)"; //NOI18N
    PathEditor(PathComponent owner) {
        setLayout(new BorderLayout(3,3));
        setBorder(BorderFactory.createEtchedBorder());
        setOpaque(true);
        setBackground(Color.WHITE);
        field.setBorder(null);
        field.setOpaque(false);
        field.getDocument().addDocumentListener(this);
        field.setDisabledTextColor(Color.red);
        btn.setOpaque(false);
        btn.setMargin(new Insets(0,0,0,0));
        btn.setFocusPainted(false);
        btn.setVisible(false);
        add(field, BorderLayout.CENTER);
        add(btn, BorderLayout.WEST);
        this.owner = owner;
        owner.getCombo().setEditor(this);        
        owner.getCombo().setRenderer(this);
        addPropertyChangeListener(owner);
    }
    
    /**
     * The button's enabled state is updated last, so on re-enabling it still shows whether the
     * editor had been disabled. In that case setItem restores the option's text over the error
     * text.
     */
    @Override
    public void setEnabled(boolean enabled) {
        field.setEnabled(enabled);
        if (!enabled) {
            field.setText(ERR_TEXT);
        } else if (!btn.isEnabled()) {
            setItem(getItem());
        }
        btn.setEnabled(enabled);
    }
    
    JTextField getTextField() {
        return field;
    }
    
    JButton getButton() {
        return btn;
    }
    
    public Component getEditorComponent() {
        return this;
    }

    /**
     * Field and button are reset to read-only and hidden before optionSelected runs, so each
     * option turns on only what it needs.
     */
    public void setItem(Object item) {
        if (current != null && !current.equals(item)) {
            current.optionDeselected(owner);
        }
        if (item instanceof PathOption && !item.equals(current)) {
            field.setEditable(false);
            btn.setVisible(false);
            ((PathOption)item).optionSelected(owner);
        }
        current = (PathOption)item;
        if (item == null) {
            field.setEditable(false);
            btn.setVisible(false);
            field.setText(null);
        } else {
            field.setText(current.toString());
            field.setToolTipText(current.getToolTipText());
        }
    }

    public Object getItem() {
        return current;
    }

    public void selectAll() {
    }

    public void addActionListener(ActionListener listener) {
    }

    public void removeActionListener(ActionListener listener) {
    }
    
    /**
     * Fires for custom options only. The new value is null when the option holds no path, and
     * Swing still delivers a change whose values are both null. The owner then withholds it
     * through canFirePathEvent.
     */
    public void insertUpdate(DocumentEvent event) {
        if (current != null && current.isCustom()) {
            current.setCustomPath(field.getText());
            field.setToolTipText(current.getToolTipText());
            CharSequence path = current.getCustomPath();
            if (path == null) {
                firePropertyChange("path", path, null);
            } else {
                firePropertyChange("path", null, path);
            }
        }
    }

    /**
     * Deletions update the custom path the same way as insertions.
     */
    public void removeUpdate(DocumentEvent event) {
        insertUpdate(event);
    }

    /**
     * Attribute changes do not alter a plain text field's text, so they are ignored.
     */
    public void changedUpdate(DocumentEvent event) {
    }
    
    /**
     * One shared label is reused for every cell. Custom options are labelled "Global..." or
     * "Custom..." by their mode instead of their toString text.
     */
    public Component getListCellRendererComponent(JList list, Object value, int index, 
            boolean isSelected, boolean cellHasFocus) {
        
        renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof CustomPathOption) {
            renderer.setText(((CustomPathOption)value).globalPathMode ? "Global..." : "Custom..."); //NOI18N
        }
        return renderer;
    }
    
}
