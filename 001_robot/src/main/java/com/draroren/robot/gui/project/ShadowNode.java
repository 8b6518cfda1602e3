package com.draroren.robot.gui.project;

import java.awt.Color;
import java.io.File;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of a {@link ShadowTree}: a file with an icon, a name and an optional text colour,
 * e.g. to mark files that are yet to be created.
 */
public class ShadowNode extends DefaultMutableTreeNode {

    private final File file;
    private final Icon icon;
    /**
     * The only mutable field; null keeps the renderer's default colour.
     */
    private Color foreground;

    /**
     * Creates the node.
     * @param file the file.
     * @param icon the icon, may be null.
     * @param name the displayed name.
     */
    public ShadowNode(File file, Icon icon, String name) {
        // The name is the user object, so the default renderer shows it as the text.
        super(name);
        this.file = file;
        this.icon = icon;
    }

    /** Returns the file of the node. */
    public File getFile() {
        // The file may not exist yet.
        return file;
    }

    /** Returns the icon of the node, or null. */
    Icon getIcon() {
        return icon;
    }

    /** Returns the text colour of the node, or null for the default one. */
    Color getForeground() {
        return foreground;
    }

    /**
     * Sets the text colour of the node.
     * @param foreground the colour, or null for the default one.
     */
    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }
}
