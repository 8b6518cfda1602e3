package com.draroren.robot.gui.components;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.scripting.TemplateImageBean;
import com.draroren.robot.util.Utils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JTree;

/**
 * Completes the metadata of template images that do not record the size of the screen they
 * were captured from: after a confirmation it stores the given (current) screen size, and the
 * image size where it is missing, in their properties files.
 */
public class TemplateImageBeanUpdateAction extends AbstractAction {

    private final Dimension screen;
    private final JTree tree;
    /** The images whose metadata lacks the screen size. */
    private final List<File> toFix = new ArrayList<>();

    /**
     * Creates the action and finds the images to fix.
     * @param files image files and image collection folders.
     * @param screen the current screen size.
     * @param recursive true to search the subfolders of the folders too.
     * @param tree the tree to repaint after the update, may be null.
     */
    public TemplateImageBeanUpdateAction(File[] files, Dimension screen, boolean recursive, JTree tree) {
        this.screen = screen;
        this.tree = tree;
        // The filter's folder flag is the recursive flag. Subfolders are entered only when
        // recursive is true, while the folders passed in are always listed.
        SupportedImageFileNameFilter filter = new SupportedImageFileNameFilter(recursive);
        for (File f : files) {
            // The scan runs in the constructor, on the caller's thread, and reads the properties
            // of every image it finds.
            collect(f, filter, true);
        }
        putValue(NAME, "Set screen size " + screen.width + "x" + screen.height + " to image metadata...");
        putValue(SHORT_DESCRIPTION, "Stores the current screen size in the metadata of images captured with an unknown screen size");
    }

    private void collect(File f, SupportedImageFileNameFilter filter, boolean top) {
        if (f.isDirectory()) {
            // The top flag lets the folders passed in be listed even when the filter rejects
            // folders.
            if (top || filter.accept(f)) {
                // listFiles gives null when the folder cannot be listed.
                File[] ff = f.listFiles(filter);
                if (ff != null) {
                    for (File c : ff) {
                        collect(c, filter, false);
                    }
                }
            }
        } else if (filter.accept(f)) {
            TemplateImageBean bean = new TemplateImageBean();
            try {
                bean.loadImageProperties(f);
                // Only images whose metadata lacks the screen size are collected.
                if (bean.getScreenSize() == null) {
                    toFix.add(f);
                }
            } catch (IOException ex) {
                // An unreadable properties file is left alone
            }
        }
    }

    /** Returns true if any of the images has no screen size in its metadata. */
    public boolean hasSomethingToFix() {
        return !toFix.isEmpty();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String[] opts = {ApplicationSupport.getString("btnOk"), ApplicationSupport.getString("btnCancel")};
        Icon[] icons = {ApplicationSupport.getImageIcon("ok15.gif"), ApplicationSupport.getImageIcon("cancel16.png")};
        int option = Utils.showMessageDialog(tree, "Update Image Metadata", "<html><body>" + toFix.size()
                + " image(s) do not record the size of the screen they were captured from.<br>"
                + "Would you like to set it to the current screen size of " + screen.width + "x" + screen.height
                + "?</body></html>", null, opts, icons, opts[0]);
        // 0 is OK. Cancel, or closing the dialog, leaves the files unchanged.
        if (option != 0) {
            return;
        }
        for (File f : toFix) {
            TemplateImageBean bean = new TemplateImageBean();
            try {
                // Loaded again because the properties may have changed since the scan.
                bean.loadImageProperties(f);
                bean.setScreenSize(screen);
                // The image size is written only when no source rectangle is recorded. An image
                // that ImageIO cannot decode is saved without a size.
                if (bean.getSourceRectangle() == null) {
                    BufferedImage img = ImageIO.read(f);
                    if (img != null) {
                        bean.setSize(img.getWidth(), img.getHeight());
                    }
                }
                bean.save();
            } catch (IOException ex) {
                Utils.showErrorDialog(tree, "Update Failed", "Failed to update the metadata of " + f.getAbsolutePath()
                        + ":\n" + ex.getMessage(), ex, true);
                // Stops at the first failure. The files before it are already saved, and toFix is
                // not cleared, so a second run goes over all of them again.
                return;
            }
        }
        // Cleared only after every file was saved, so hasSomethingToFix then returns false.
        toFix.clear();
        if (tree != null) {
            tree.repaint();
        }
    }
}
