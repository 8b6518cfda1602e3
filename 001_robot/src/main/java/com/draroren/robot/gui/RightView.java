package com.draroren.robot.gui;

import java.awt.Window;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The right part of the main window: a tabbed pane whose "Desktop" tab shows the desktop view
 * in a scroll pane.
 */
public class RightView extends JTabbedPane {

    /**
     * Creates the pane with the desktop tab.
     * @param viewer the desktop view.
     */
    RightView(DesktopViewer viewer) {
        // The Desktop tab must stay at index 0, because pop selects that index.
        addTab("Desktop", createScrollPane(viewer));
    }

    /**
     * Creates the scroll pane that holds the desktop view, in the main window or in a detached
     * window.
     * @param viewer the desktop view.
     * @return the scroll pane.
     */
    public static JScrollPane createScrollPane(DesktopViewer viewer) {
        JScrollPane sp = new JScrollPane(viewer);
        // Each wheel notch or arrow click scrolls 16 pixels instead of 1.
        sp.getVerticalScrollBar().setUnitIncrement(16);
        sp.getHorizontalScrollBar().setUnitIncrement(16);
        return sp;
    }

    /**
     * Brings a desktop view to the front: its own window when it is detached, else its tab.
     * @param viewer the desktop view.
     */
    public void pop(DesktopViewer viewer) {
        // While the view is attached its window is the main window. The isDetached check keeps pop
        // from raising that window instead of selecting the tab.
        Window w = SwingUtilities.getWindowAncestor(viewer);
        if (viewer.isDetached() && w != null) {
            w.toFront();
        } else if (getTabCount() > 0) {
            setSelectedIndex(0);
        }
    }
}
