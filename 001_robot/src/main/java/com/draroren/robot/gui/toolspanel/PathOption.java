package com.draroren.robot.gui.toolspanel;

/**
 * An item of a {@link PathComponent}: one way to set the output or template folder of a script,
 * e.g. the project folder, a custom folder or the global folder of the user configuration.
 */
interface PathOption {

    /** Returns the tool tip of the item. */
    String getToolTipText();

    /**
     * Returns the code that sets the folder in a script.
     * @param scriptType the script type, 1 for the Robot's language, 2 for Java.
     * @return the code, or null when the option writes none.
     */
    CharSequence getCode(int scriptType);

    /** Returns whether the item holds a folder chosen by the user. */
    boolean isCustom();

    /** Returns whether the item stands for a script that sets no folder. */
    boolean isDefault();

    /** Returns the folder chosen by the user, or null. */
    CharSequence getCustomPath();

    /**
     * Sets the folder chosen by the user.
     * @param path the folder.
     */
    void setCustomPath(CharSequence path);

    /**
     * Called when the item gets selected in a component.
     * @param component the component.
     */
    void optionSelected(PathComponent component);

    /**
     * Called when another item gets selected in a component.
     * @param component the component.
     */
    void optionDeselected(PathComponent component);

    /** Returns the hint describing the item, or null. */
    String getHintText();
}
