package com.draroren.robot.rap;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleComponent;
import javax.accessibility.AccessibleContext;
import javax.swing.JTabbedPane;

/**
 * A {@link JTabbedPane} amended with the {@link #getPageAt(int)} method
 * used to find the page shown on the tab at the specified position.
 * 
 */
class AgentTabbedPane extends JTabbedPane {
    
    /**
     * Walks up the accessible parent chain of the component at the specified
     * tab position and returns the first accessible context whose class name
     * ends with "Page".
     * 
     * @param index the index of the tab to return the component for
     * @return the accessible of the found page or null if there is none
     */
    AccessibleComponent getPageAt(int index) {
        // Throws IndexOutOfBoundsException for an invalid tab index.
        AccessibleContext ac = getComponentAt(index).getAccessibleContext();
        while (ac != null) {
            // Matching is by class simple name only, so any accessible context class ending in
            // "Page" qualifies and must implement AccessibleComponent or the cast fails.
            if (ac.getClass().getSimpleName().endsWith("Page")) {
                return (AccessibleComponent) ac;
            }
            Accessible a = ac.getAccessibleParent();
            ac = a == null ? null : a.getAccessibleContext(); 
        }
        return null;
    }
}
