package com.draroren.robot.gui.editor;

import java.awt.Component;
import java.awt.Point;

import javax.swing.text.Element;

/**
 * Element, point and filter may each be null. The element is stored on every menu item under the
 * property "element".
 */
public interface FilteredPopupMenu {
    /**
     * Displays the context menu with entries filtered by the passed filter
     * linked to the passed component. 
     * @param compo The component to display the menu for.
     * @param e Optional element to be stored in each menu items as property
     * "element". Null if none.
     * @param p Optional point where the menu should be displayed or null if
     * it should be displayed in a default location.
     * @param showAsyncCommands True if async commands shall be included or false
     * if they shall be hidden.
     * @param filter The text to filter the commands by or null if not filtered.
     */
    public void display(Component compo, Element e, Point p, boolean showAsyncCommands, 
            String filter);
}
