package com.draroren.robot.gui.components;

import com.draroren.robot.gui.MainFrame;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * A thumbnail of an image file. It can serve as the accessory of a file chooser, where it shows
 * the selected file, or load an image in the background.
 */
public class ImagePreviewComponent extends TemplatePreviewComponent implements PropertyChangeListener {

    /**
     * Creates a preview of a file.
     * @param file the image file, or null.
     * @param frame the main window.
     */
    public ImagePreviewComponent(File file, MainFrame frame) {
        super(file, frame, null);
        setPreferredSize(new Dimension(210, 170));
    }

    /**
     * Creates the accessory of a file chooser, showing the selected file.
     * @param chooser the file chooser.
     * @param frame the main window.
     */
    public ImagePreviewComponent(JFileChooser chooser, MainFrame frame) {
        // The cast picks the File constructor; a bare null would match both constructors.
        this((File) null, frame);
        // Listens only to selected-file changes, not to folder changes or other chooser
        // properties.
        chooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, this);
    }

    /**
     * Loads an image file on a background thread and shows it.
     * @param file the file, or null for no image.
     */
    public void setThumbnailAsynchronnously(final File file) {
        // The old image is cleared at once, so a slow or failed load never leaves the previous
        // file's image showing.
        setImage(null);
        if (file == null) {
            return;
        }
        // ImageIO reads off the event thread. The result is applied on the event thread through
        // invokeLater.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // ImageIO.read returns null for a format it cannot read. The preview then
                    // shows no image, only the file name.
                    final java.awt.image.BufferedImage img = ImageIO.read(file);
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            setImage(img);
                            setDisplayText(file.getName());
                        }
                    });
                } catch (Exception ex) {
                    // No thumbnail
                }
            }
        }, "Image preview").start();
    }

    /** Shows the file selected in the file chooser. */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        File f = (File) evt.getNewValue();
        // Folders and paths that do not exist show no preview.
        setImageFile(f != null && f.isFile() ? f : null);
    }
}
