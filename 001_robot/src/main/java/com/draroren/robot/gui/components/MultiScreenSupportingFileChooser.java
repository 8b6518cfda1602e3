package com.draroren.robot.gui.components;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * A file chooser whose dialog opens on the screen of its parent window rather than always on
 * the primary screen, centered over the parent.
 */
public class MultiScreenSupportingFileChooser extends JFileChooser {

    /** Creates a chooser in the user's default directory. */
    public MultiScreenSupportingFileChooser() {
        super();
    }

    /**
     * Creates a chooser in a directory.
     * @param currentDirectoryPath the directory path, may be null for the default directory.
     */
    public MultiScreenSupportingFileChooser(String currentDirectoryPath) {
        super(currentDirectoryPath);
    }

    /**
     * Creates a chooser in a directory.
     * @param currentDirectory the directory, may be null for the default directory.
     */
    public MultiScreenSupportingFileChooser(java.io.File currentDirectory) {
        super(currentDirectory);
    }

    @Override
    protected JDialog createDialog(Component parent) throws HeadlessException {
        JDialog dlg = super.createDialog(parent);
        // A parent that is not a window is replaced by its enclosing window.
        Window w = parent == null ? null : (parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent));
        // Only a showing parent has a screen to follow. Otherwise the default placement from
        // super.createDialog is kept.
        if (w != null && w.isShowing()) {
            GraphicsConfiguration gc = w.getGraphicsConfiguration();
            Rectangle screen = gc.getBounds();
            Rectangle pr = w.getBounds();
            // Centres the dialog over the parent. For example, a parent at x 1920 with width 800
            // and a 600-wide dialog give x 2020.
            int x = pr.x + (pr.width - dlg.getWidth()) / 2;
            int y = pr.y + (pr.height - dlg.getHeight()) / 2;
            // Keeps the dialog inside the parent's screen. If the dialog is larger than the
            // screen, max wins and it is aligned with the screen's left or top edge.
            x = Math.max(screen.x, Math.min(x, screen.x + screen.width - dlg.getWidth()));
            y = Math.max(screen.y, Math.min(y, screen.y + screen.height - dlg.getHeight()));
            dlg.setLocation(x, y);
        }
        return dlg;
    }
}
