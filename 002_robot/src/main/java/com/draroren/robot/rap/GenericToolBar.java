package com.draroren.robot.rap;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * A convenience tool bar subclass that provides a central creation of buttons and menu.
 */
class GenericToolBar extends JToolBar {

    /**
     * Creates a button and adds it to the tool bar.
     * @param iconName the file name of an icon registered in <code>Tools.getIcon(String)</code> or null
     * if the button should contain text instead of an icon
     * @param toolTip the tool tip of the button
     * @param actionCommand the action command of the button
     * @param listener the action listener
     * @return the added button.
     * @see Tools#getIcon(java.lang.String) 
     */
    JButton addButton(String iconName, String toolTip, String actionCommand, ActionListener listener) {
        JButton b = createButton(iconName, toolTip, actionCommand, listener);
        add(b);
        return b;
    }
    
    /**
     * Creates a pop-up menu with items based on the tool bar buttons.
     * @return a pop up menu with menu items based on the tool bar buttons.
     */
    JPopupMenu createMenu() {
        // Create instance of the popup menu 
        JPopupMenu m = new JPopupMenu();            
        // A separator is added only before the next button, so trailing and leading toolbar
        // separators and repeated ones never appear in the menu.
        boolean addSeparator = false;
        for (Component c : getComponents()) {
            if (c instanceof JButton) {
                JButton b = (JButton) c;
                JMenuItem t = new JMenuItem();
                String s = b.getText();
                // Icon-only buttons have no text, so the menu item is labelled with the tool tip
                // instead.
                if (s == null || s.trim().isEmpty()) {
                    s = b.getToolTipText();
                }
                t.setText(s);
                t.setIcon(b.getIcon());
                t.setActionCommand(b.getActionCommand());
                // The enabled state is copied once; later changes to the button do not reach a
                // menu that has already been created.
                t.setEnabled(b.isEnabled());
                // The item shares the button's listeners and action command, so choosing it fires
                // the same action as clicking the button.
                ActionListener[] as = b.getActionListeners();
                if (as != null) {
                    for (ActionListener l : as) {
                        t.addActionListener(l);
                    }
                }                 
                
                if (addSeparator) {
                    m.addSeparator();
                    addSeparator = false;
                } 
                
                m.add(t);
            } else if (c instanceof JSeparator) {
                addSeparator = true;
            }
        }
        return m;        
    }
    
    /**
     * Returns the button with the given action command or null if it was not found.
     * @param command the action command of the button to be returned.
     * @return the button with the given action command or null if it was not found.
     */
    JButton getButtonByActionCommand(String command) {
        for (Component c : getComponents()) {
            if (c instanceof JButton) {
                JButton b = (JButton) c;
                // A null command never matches, even a button whose own action command is null.
                if (command != null && command.equals(b.getActionCommand())) {
                    return b;
                }
            }
        }
        return null;
    }
    
    /**
     * Creates a button.
     * @param iconName an icon file registered in the <code>Tools.getInstance().getIcon(String)</code> or null
     * if the text should be used instead of the icon
     * @param toolTip the tool tip of the button
     * @param actionCommand the action command to be set to the button
     * @param listener the action listener of the button
     * @return a new instance of <code>JButton</code>.
     * @see Tools#getIcon(java.lang.String) 
     */
    static JButton createButton(String iconName, String toolTip, String actionCommand, ActionListener listener) {
        JButton b = new JButton();
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        if (iconName != null) {
            b.setIcon(Tools.getInstance().getIcon(iconName));
        } else {
            // Without an icon the action command itself becomes the visible label.
            b.setText(actionCommand);
        }
        b.setToolTipText(toolTip);
        b.setActionCommand(actionCommand);
        b.addActionListener(listener);   
        return b;
    }
    
    static JToggleButton createToggleButton(String iconName, String toolTip, String actionCommand, ItemListener listener) {
        JToggleButton b = new JToggleButton();
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        if (iconName != null) {
            b.setIcon(Tools.getInstance().getIcon(iconName));
        } else {
            b.setText(actionCommand);
        }
        b.setToolTipText(toolTip);
        b.setActionCommand(actionCommand);
        // A null listener is skipped here, while createButton passes its listener on unchecked.
        if (listener != null) {
            b.addItemListener(listener);
        }
        return b;        
    }
}
