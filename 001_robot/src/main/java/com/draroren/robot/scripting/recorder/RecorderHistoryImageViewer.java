package com.draroren.robot.scripting.recorder;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.ImageDialog;
import com.draroren.robot.gui.components.TemplatePreviewComponent;
import com.draroren.robot.gui.project.DeleteAction;
import com.draroren.robot.scripting.TemplateImageBean;
import com.draroren.robot.scripting.commands.impl.CompareToCommand;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Shows one preview per recorded screenshot, each with its own edit and delete buttons. It
 * receives clicks from every preview as their custom mouse listener.
 */
class RecorderHistoryImageViewer extends JPanel implements ActionListener, MouseListener {
    
    /** The image records to be shown */
    private List<RecorderHistoryImageBean> beans;

    /**
     * A map to find the template preview and (mouse listener) and related bean
     * based on the template preview component.
     */
    private final Map<TemplatePreviewComponent,PreviewEntry> fullScreens = 
            Collections.synchronizedMap(new WeakHashMap<TemplatePreviewComponent,PreviewEntry>());

    /**
     * Half of the click point cross size.
     */
    private final int POINT_CROSS_SIZE = 5;

    /**
     * A weak reference, so this viewer does not keep the history panel alive. delete() copes with
     * it being gone.
     */
    private final WeakReference<RecorderHistoryPanel> owner;
    
    /**
     * Creates a new instance of RecorderHistoryImageViewer
     */
    RecorderHistoryImageViewer(RecorderHistoryPanel owner) {
        // init() sets the BorderLayout that refresh() relies on for the NORTH and CENTER areas.
        this.owner = new WeakReference(owner);
        init();
    }
    
    /**
     * Sets the image record beans that shall be displayed by this image viewer.
     * @param rb 
     */
    void setRecordBeans(List<RecorderHistoryImageBean> rb) {
        // The list is copied so later changes by the caller do not affect the display. Null is
        // treated as empty.
        beans = new ArrayList();
        if (rb != null) {
            beans.addAll(rb);
        }
        refresh();
    }

    private void init() {
        setLayout(new BorderLayout());
    }
    private JComponent createPreview(RecorderHistoryImageBean bean) {
        JPanel pnl = new JPanel(new GridBagLayout());

        // Create the template preview component
        final TemplatePreviewComponent thumbnail = 
                new TemplatePreviewComponent((File)null,MainFrame.getInstance(),null);
        PreviewEntry pe = new PreviewEntry(thumbnail, bean);
        fullScreens.put(thumbnail, pe);
        thumbnail.setNoImageLabel("");
        thumbnail.setCustomMouseListener(this);
        // The entry's buttons stay disabled until the loader delivers the image. See
        // PreviewEntry.setImage().
        thumbnail.setImage(null);
        if (bean != null) {
            thumbnail.setNoImageLabel("Loading...");
            Rectangle r = getBeanRectangle(bean);
            thumbnail.setViewRectangle(getBeanViewRectangle(r,bean.getClickPoint()));
            // The loader gets the view rectangle computed above, plus the click point, to gray the
            // image and mark the click.
            new Thread(new ImageLoader(bean.getImageFile(), 
                    thumbnail.getViewRectangle(), 
                    bean.getClickPoint(), 
                    thumbnail)).start();
        } else {
            thumbnail.setViewRectangle(null);
        }
        refreshText(thumbnail, bean);
        pnl.add(thumbnail,
                new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(2,2,2,2), 0, 0));
        JPanel pnlSouth = new JPanel(new FlowLayout(FlowLayout.CENTER));
        pnlSouth.add(pe.btnEdit);
        pnlSouth.add(pe.btnDelete);
        pnl.add(pnlSouth,
                new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(2,2,2,2), 0, 0));
        return pnl;
    }

    /**
     * Updates the display text of the specified view component according to
     * the stored bean.
     * 
     * @param view The view component whose display text shall be refreshed.
     * @param bean The bean to retrieve the text from.
     */
    private void refreshText(TemplatePreviewComponent view, RecorderHistoryImageBean bean) {
        String text = null;
        if (bean != null) {
            Rectangle r = bean.getCropRectangle();
            if (r != null) {
                // For example, "button.png (40x20)". Without a crop rectangle the text is set to
                // null.
                text = bean.getTemplateFile().getName() + " (" + r.width + "x" + r.height + ")"; //NOI18N
            }
        }
        view.setDisplayText(text);
    }
    
    /**
     * Disposing an entry nulls its buttons. A loader still running for such a preview may find
     * it in the map before it is cleared; setImage then ignores the disposed entry.
     */
    private void cleanUp() {
        for (TemplatePreviewComponent tc : fullScreens.keySet()) {
            tc.setImage(null);
            PreviewEntry pe = fullScreens.get(tc);
            pe.dispose();
        }
        fullScreens.clear();
    }
    
    /**
     * Old previews and entries are discarded and rebuilt from beans. Deleted beans are skipped. A
     * null or empty list leaves the panel blank with no hint text.
     */
    private void refresh() {
        removeAll();
        cleanUp();
        if (beans != null && !beans.isEmpty()) {
            JEditorPane info = Utils.createHTMLMessagePane(
                    "<html><body>Click an image to open the image editor.</html></body>"); // NOI18N
            add(info, BorderLayout.NORTH);
            JPanel pnl = new JPanel(new FlowLayout(FlowLayout.CENTER,2,10));
            for (RecorderHistoryImageBean rb : beans) {
                if (!rb.isDeleted()) {
                    pnl.add(createPreview(rb));
                }
            }
            JScrollPane scroll = new JScrollPane(pnl);
            scroll.setBorder(null);
            add(scroll, BorderLayout.CENTER);
        }
        // Both calls are needed after removeAll()/add() on a visible container, or the old layout
        // stays on screen.
        revalidate();
        repaint();
    }
    
    private Rectangle getBeanRectangle(RecorderHistoryImageBean rb) {
        if (rb == null) {
            return null;
        } else {
            return rb.getCropRectangle();
        }
    }

    /**
     * Calculates the part of the screen to be shown for the image record.
     * If the click point lies outside the rectangle, the rectangle is extended
     * to include the click point cross.
     */
    private Rectangle getBeanViewRectangle(Rectangle r, Point p) {
        if (p != null && r != null && !r.contains(p)) {
            r = new Rectangle(r);
            r.add(new Rectangle(p.x - POINT_CROSS_SIZE, p.y - POINT_CROSS_SIZE, 2*POINT_CROSS_SIZE, 2*POINT_CROSS_SIZE));
        }
        return r;
    }

    /**
     * Opens the image editor allowing the user to modify the selected part of
     * the screen image.
     * @param pe The preview made by the imageLoader thread.
     */
    private void editImage(PreviewEntry pe) {
        // Nothing happens until the loader has delivered the full screenshot, so clicks during
        // loading are ignored.
        if (pe == null || pe.image == null) {
            return;
        }
        TemplatePreviewComponent tp = pe.getPreview();
        ImageDialog dlg = tp.getImageDialog();
        
        // Display the image and the selected rectangle
        Rectangle r = getBeanRectangle(pe.bean);
        RecorderHistoryImageBean rb = pe.bean;
        
        //// Image dialog configuration & display ////
        dlg.setClickPointEnabled(true);
        Point clickPt = rb.getClickPoint();
        dlg.getDrawPanel().setClickPoint(rb.getClickPoint());
        dlg.getDrawPanel().setEnableGraying(true);
        dlg.setRectangle(r);
        dlg.setImage(pe.image);
        Utils.centerOnScreen(dlg);
        dlg.setVisible(true);
        if (!dlg.isCanceled()) {
            Rectangle r2 = dlg.getRectangle();
            Point p2 = dlg.getDrawPanel().getClickPoint();

            // React on changes; without a selection nothing is saved, a cleared click point keeps the old one
            if (r2 != null && (!r2.equals(r) || (p2 != null && !p2.equals(clickPt)))) {
                p2 = p2 == null ? clickPt : p2;
                // Save the template and the properties file
                Dimension size = new Dimension(pe.image.getWidth(), pe.image.getHeight());
                // The template is cut from the full screenshot, and the full screen size is saved
                // alongside it.
                BufferedImage templateImage = pe.image.getSubimage(r2.x, r2.y, r2.width, r2.height);
                try {
                    TemplateImageBean.saveImage(rb.getTemplateFile(), size, templateImage,
                            new Rectangle(r2), new Point(p2));
                } catch (IOException ex) {
                    Utils.showErrorDialog(this, "I/O Error",
                            "Failed to save the modified template image:\n" + ex.getMessage(), 
                            ex, true);
                    // The bean is updated only after a successful save, so a failed save leaves
                    // the bean and the preview as they were.
                    return;
                }
                // Refresh cell display
                rb.setCropRectangle(r2);
                rb.setClickPoint(p2);

                // Display the screen with the non-selected part grayed out
                BufferedImage bi = createImage(pe.image, r2, p2);
                tp.setViewRectangle(this.getBeanViewRectangle(r2, p2));
                tp.setImage(bi);
                refreshText(tp, rb);
            }
        }
    }
    
    /**
     * No action needed.
     * @param e no action needed
     */
    public void actionPerformed(ActionEvent e) {
    }

    /**
     * Opens the image editor for the clicked preview which makes possible to
     * change the selection area and the click point.
     * @param e The mouse event.
     */
    public void mouseClicked(MouseEvent e) {
        Object o = e.getSource();
        if (o instanceof TemplatePreviewComponent) {
            TemplatePreviewComponent tp = (TemplatePreviewComponent)o;
            PreviewEntry pe = fullScreens.get(tp);
            editImage(pe);
        }
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * The image record representation.
     */
    private class PreviewEntry implements ActionListener {
        
        /** The button for deleting this entry. */
        private JButton btnDelete = new JButton();

        /** The button for editing the image. */
        private JButton btnEdit = new JButton();

        /** The preview component for this history entry. */
        private WeakReference<TemplatePreviewComponent> preview;
        
        /**
         * The image itself. This field is filled by the {@linkplain ImageLoader}
         * object when it finishes its job.
         */
        private BufferedImage image;

        /** The image record bean this entry represents */
        private RecorderHistoryImageBean bean;

        public PreviewEntry(TemplatePreviewComponent preview, RecorderHistoryImageBean bean) {
            this.preview = new WeakReference(preview);
            this.bean = bean;
            btnDelete.setActionCommand("delete"); // NOI18N
            btnDelete.setIcon(ApplicationSupport.getImageIcon("delete16.png")); // NOI18N
            btnDelete.addActionListener(this);
            btnDelete.setToolTipText("Delete the image"); //NOI18N
            btnEdit.setActionCommand("edit"); // NOI18N
            btnEdit.setIcon(ApplicationSupport.getImageIcon("template16.png")); // NOI18N
            btnEdit.addActionListener(this);
            btnEdit.setToolTipText("Edit/recreate the image"); //NOI18N
            setImage(null);
        }
        
        /**
         * Removes this entry as a listener and drops its references. The entry must not be used
         * afterwards.
         */
        private void dispose() {
            image = null;
            preview = null;
            bean = null;
            if (btnDelete != null) {
                btnDelete.removeActionListener(this);
                btnDelete = null;
            }
            if (btnEdit != null) {
                btnEdit.removeActionListener(this);
                btnEdit = null;
            }
        }
        
        private TemplatePreviewComponent getPreview() {
            return preview.get();
        }

        /**
         * The buttons are enabled only while a loaded image is present.
         */
        private void setImage(BufferedImage image) {
            if (btnDelete == null) {
                return; // disposed
            }
            this.image = image;
            boolean enable = image != null;
            btnDelete.setEnabled(enable);
            btnEdit.setEnabled(enable);
        }

        public void actionPerformed(ActionEvent e) {
            if ("delete".equalsIgnoreCase(e.getActionCommand())) { //NOI18N
                delete();
            } else if ("edit".equalsIgnoreCase(e.getActionCommand())) { //NOI18N
                editImage(this);
            }
        }

        private void delete() {
            // Is it the only image of its collection, so that the command would no longer work?
            boolean isSingle = CompareToCommand.retrieveImagesFromFolder(bean.getTemplateFile().getParentFile()).size() <= 1;
            boolean deleteAll = false;
            if (isSingle) {
                String[] options = {
                    "Delete the command & image", //NOI18N
                    "Delete the image only", //NOI18N
                    "Cancel", //NOI18N
                };
                Icon[] icons = {
                    ApplicationSupport.getImageIcon("delete16.png"), // NOI18N
                    ApplicationSupport.getImageIcon("delete16.png"), // NOI18N
                    ApplicationSupport.getImageIcon("cancel16.png"), // NOI18N
                };
                int opt = Utils.showMessageDialog(getPreview(), "Confirm delete", // NOI18N
                        "<html><body>The collection contains just this single image. " + // NOI18N
                        "After you delete it the command relying on it will not " + // NOI18N
                        "work any more.<br/><br/>Would you like to delete the " + // NOI18N
                        "command too?</body></html>", // NOI18N
                        null, options, icons, options[2]);
                // 0 deletes the command together with the image, 1 falls through to deleting the
                // image only, and anything else (2 or a closed dialog) cancels.
                switch (opt) {
                    case 0: deleteAll = true; break;
                    case 1: break;
                    default: return;
                }
            } else {
                String[] options = {
                    "Delete", //NOI18N
                    "Cancel", //NOI18N
                };
                Icon[] icons = {
                    ApplicationSupport.getImageIcon("delete16.png"), // NOI18N
                    ApplicationSupport.getImageIcon("cancel16.png"), // NOI18N
                };
                int opt = Utils.showMessageDialog(getPreview(), "Confirm delete", // NOI18N
                        "<html><body>Are you sure to delete to delete the image?</body></html>", // NOI18N
                        null, options, icons, options[1]);
                switch (opt) {
                    case 0: break;
                    default: return;
                }
            }

            // Confirmation given. Delete the image and properties data
            RecorderHistoryPanel owner = RecorderHistoryImageViewer.this.owner.get();
            if (deleteAll) {
                if (owner != null) {
                    owner.delete(bean);
                }
            } else {
                File file = bean.getTemplateFile();
                String name = file.getName();
                // The properties file sits next to the template, named after it. For example,
                // "btn.png" has "btn.png.properties" (as ImageNode and TemplateImageBean name it).
                name = name + ".properties"; //NOI18N
                File[] files = new File[]{
                    file,
                    new File(file.getParentFile(), name)
                };
                DeleteAction da = new DeleteAction("",files,null,false); //NOI18N
                da.setInteractive(false);
                da.setMessageWindowOwner(SwingUtilities.getWindowAncestor(owner));
                da.actionPerformed(new ActionEvent(this,ActionEvent.ACTION_FIRST,"")); // NOI18N
                ProjectBean.firePropertyChangeEvent(
                        ProjectBean.PROPERTY_CHANGE_IMAGE_DELETED, null, file);
                // The bean is marked deleted, so refresh() no longer shows it.
                bean.setDeleted(true);
                refresh();
            }
        }
    }
    
    /**
     * A worker that loads the image dynamically from the filesystem.
     * It always displays the image with the area outside of the given
     * rectangle grayed out.
     */
    private class ImageLoader implements Runnable {
        final File image;
        final Rectangle rect;
        final Point clickPoint;
        BufferedImage img;
        boolean phaseTwo = false;
        WeakReference<TemplatePreviewComponent> thumbnailRef;
        ImageLoader(File image, Rectangle r, Point clickPoint, TemplatePreviewComponent thumbnail) {
            this.image = image;
            this.rect = r;
            this.clickPoint = clickPoint;
            this.thumbnailRef = new WeakReference(thumbnail);
        }
        
        /**
         * The same instance runs twice. Phase one runs on its own thread and loads the file. The
         * finally block then queues it through invokeLater, and phase two runs on the event
         * dispatch thread and paints. The finally block runs on every exit, including an interrupt
         * or a stopped registry, so the "Loading..." label is always replaced.
         */
        public void run() {
            if (!phaseTwo) {
                // Load the image in a cycle until it succeeds or fails 3-times

                try {
                    // Wait for the image to become available
                    while (!image.canRead()) {
                        if (!RecorderHistoryRegistry.getInstance().isRunning()) { 
                            // The test was finished -> quit
                            img = null;
                            return;
                        }
                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException ex) {
                            return;
                        }
                    }

                    // Ensure at least 50ms have passed since it was last modified
                    long age = System.currentTimeMillis() - image.lastModified();
                    if (age < 50) {
                        try {
                            Thread.sleep(50L - age);
                        } catch (InterruptedException ex) {
                            return;
                        }
                    }

                    phaseTwo = true;

                    // Try max 3 times to read the image from the file
                    IOException err = null;
                    for (int i = 0; i < 3; i++) {
                        try {
                            // An IOException waits 100 ms before the next try. A null result,
                            // meaning no reader recognised the data, retries at once. After 3
                            // failures img stays null and phase two shows "Failed to read image!".
                            img = ImageIO.read(image);
                            if (img != null) {
                                break;
                            }
                        } catch (IOException ex) {
                            err = ex;
                            // Retry 100 milliseconds later
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException ex1) {
                            }
                            continue;
                        }
                    }
                    if (img != null) {
                        // Pass the image to the preview entry before Phase II
                        
                        TemplatePreviewComponent tc = thumbnailRef == null ? null : thumbnailRef.get();
                        // The preview may have been collected or dropped by cleanUp() while
                        // loading. In that case the image is not handed to any entry.
                        if (tc == null || !fullScreens.containsKey(tc)) {
                            img = null;
                            return;
                        } else {
                            PreviewEntry e = fullScreens.get(tc);
                            if (e == null) {
                                img = null;
                                return;
                            } else {
                                // This enables the edit and delete buttons. Phase two, queued by
                                // the finally block, still paints the grayed image.
                                e.setImage(img);
                                return;
                            }
                        }
                    } else if (err != null) {
                        err.printStackTrace();
                    }
                    return;
                } finally {
                    phaseTwo = true;
                    EventQueue.invokeLater(this);
                }
            } else {
                // Retrieve the preview component
                TemplatePreviewComponent tc = thumbnailRef == null ? null : thumbnailRef.get();
                
                // Set the image
                if (tc != null) {
                    if (img == null) {
                        tc.setNoImageLabel("Failed to read image!");
                    } else {
                        tc.setImage(createImage(img, rect, clickPoint));
                    }
                    tc.setVisible(true);
                }
                img = null;
            }
        }
    }

    /**
     * Creates a screenshot image with the selected rectangle part remaining non-grayed.
     * @param image The screen image.
     * @param r The selected rectangle to keep visible.
     * @param p A point to be drawn, or null if no point is to be drawn.
     */
    private BufferedImage createImage(BufferedImage image, Rectangle r, Point p) {
        // With a null rectangle the same image object is returned and nothing is grayed.
        if (r == null) {
            return image;
        } else {
            // Display the image and the selected area
            BufferedImage bi = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
            Graphics2D g = bi.createGraphics();
            g.drawImage(image, null, 0, 0);

            // Paint not-selected portions of the preview screenshot in semi-transparent gray
            g.setColor(new Color(0, 0, 0, 100));
            g.fillRect(0, 0, bi.getWidth(), r.y);
            int x2 = r.x + r.width;
            int y2 = r.y + r.height;
            g.fillRect(0, y2, bi.getWidth(), bi.getHeight() - y2);
            g.fillRect(0, r.y, r.x, r.height);
            g.fillRect(x2, r.y, bi.getWidth() - x2, r.height);
            if (p != null) {
                g.setColor(Color.RED);
                // Each arm spans 2*POINT_CROSS_SIZE+1 pixels centred on the click point.
                g.drawLine(p.x - POINT_CROSS_SIZE, p.y, p.x + POINT_CROSS_SIZE, p.y);
                g.drawLine(p.x, p.y - POINT_CROSS_SIZE, p.x, p.y + POINT_CROSS_SIZE);
            }
            g.dispose();
            return bi;
        }
    }
}
