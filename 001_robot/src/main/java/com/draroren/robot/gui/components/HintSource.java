package com.draroren.robot.gui.components;

/**
 * Gives the hints of components, e.g. texts that depend on the current values of a panel.
 */
public interface HintSource {

    /**
     * @param component the component.
     * @return the HTML hint text, or null for none.
     */
    String getHintText(HintComponent component);

    /**
     * @param component the component.
     * @return the hint title, or null.
     */
    String getHintTitle(HintComponent component);
}
