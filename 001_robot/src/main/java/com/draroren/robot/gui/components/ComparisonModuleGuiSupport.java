package com.draroren.robot.gui.components;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;

/**
 * Lets an image comparison module show its templates and results in the GUI.
 */
public interface ComparisonModuleGuiSupport {

    /**
     * Returns a component previewing a template file, e.g. in a file chooser.
     * @param owner the owner window.
     * @param file the selected file.
     * @param title receives the preview title.
     * @return the component, or null when the module has no preview for the file.
     */
    Component getPreviewComponent(Window owner, File file, StringBuilder title);

    /**
     * Describes the result of the last comparison.
     * @param html true for an HTML message.
     * @param title receives the message title.
     * @return the message.
     */
    String getResultMessage(boolean html, StringBuilder title);

    /**
     * Describes a hit of the last comparison.
     * @param hit the hit, or null for all of them.
     * @param label receives a label of the description, may be null.
     * @return the description.
     */
    String getHitDescription(Rectangle hit, StringBuilder label);
}
