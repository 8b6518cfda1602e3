/*
 * Shows the project's template tree so the user can pick target images and collections, and stages
 * new collections and images without writing anything yet. Staged files appear in the tree at once
 * and are recorded in pendingFiles. A collection maps to null, and an image maps to a FileEntry
 * that run fills from the image editor. saveImages later creates the folders and writes the
 * images. savePreferences stores the selected paths under "images". Name validation comes back
 * through actionPerformed, and loadPreferences delays the editor until the wizard window opens.
 */
package com.draroren.robot.gui.capture;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.ImageDialog;
import com.draroren.robot.gui.components.NameDialog;
import com.draroren.robot.gui.preferences.PreferencePanel;
import com.draroren.robot.gui.project.ShadowNode;
import com.draroren.robot.gui.project.ShadowTree;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.scripting.TemplateImageBean;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/** A tab of <code>CaptureWizard</code>. It lets the user to select the target image(s) of the 
 * action and to create new template image or template image collections from a screen image.
 */
class TemplateImagePanel extends JPanel implements PreferencePanel, ActionListener, TreeSelectionListener, Runnable, WindowListener {

    JButton btnNewImage = new JButton();
    JButton btnNewCollection = new JButton();
    /**
     * Tree rooted at the current template path. New staged nodes are inserted into its model
     * directly.
     */
    ShadowTree tree;
    /**
     * Weak link to the wizard. Code that reads it checks get() for null before staging an image.
     */
    WeakReference<CaptureWizard> owner;
    /**
     * Image file most recently staged with New Image. run attaches the edited picture to this
     * name.
     */
    File pendingImage;
    /**
     * Staged files not yet on disk. A null value marks a collection folder; a FileEntry marks an
     * image.
     */
    Map<File,FileEntry> pendingFiles = new HashMap<File,FileEntry>();

    private static final String TITLE_NEW_COLLECTION = "New Image Collection";
    /**
     * Read once in init and never updated, so New Image stays enabled or disabled as the
     * connection was when the panel was built.
     */
    private boolean connected = false;

    TemplateImagePanel(CaptureWizard owner) {
        this.owner = new WeakReference<CaptureWizard>(owner);
        init();
    }

    private void init() {
        setOpaque(false);
        setLayout(new GridBagLayout());

        tree = new ShadowTree(ProjectBean.getCurrentTemplatePath(), true);
        tree.setVisibleRowCount(5);
        tree.addTreeSelectionListener(this);

        btnNewImage.setText("New Image");
        btnNewImage.setIcon(ApplicationSupport.getImageIcon("image_new16.png"));
        btnNewImage.addActionListener(this);
        btnNewCollection.setText("New Collection");
        btnNewCollection.setIcon(ApplicationSupport.getImageIcon("imgcol16.gif"));
        btnNewCollection.addActionListener(this);

        // Row counter. The warning row is added only when disconnected, so the buttons land on row
        // 2 or row 3.
        int y = 0;
        String desc = "<html><body>Select one or more image and/or image collections to create the action for. " +
        "To create a new image or images select the target location (collection) and click <b>New Image<b>.</body></html>";
        add (Utils.createHTMLMessagePane(desc), new GridBagConstraints(0, y++, 2, 1, 1.0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        // The internal padding of 180 pixels gives the tree extra height.
        add (new JScrollPane(tree), new GridBagConstraints(0, y++, 2, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(5, 2, 2, 2), 0, 180));

        MainFrame mf = MainFrame.getInstance();
        if (mf != null) {
            RemoteDesktopClient cl = mf.getClient();
            if (cl != null) connected = cl.isConnected();
        }

        if (!connected) {
            JLabel l = new JLabel();
            l.setForeground(Color.RED);
            Font f = l.getFont();
            // The warning uses the label font made 2 points smaller.
            f = new Font(f.getName(), f.getStyle(), f.getSize() - 2);
            l.setFont(f);
            l.setText("You can't create new images because you are not connected.");
            add(l, new GridBagConstraints(0, y++, 2, 1, 1.0, 0, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 2, 5, 2), 0, 0));
        }
        
        add(btnNewImage, new GridBagConstraints(0, y, 1, 1, 1.0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        add(btnNewCollection, new GridBagConstraints(1, y, 1, 1, 1.0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        // Only New Image needs a connection. New Collection stays enabled because it needs no
        // screen image.
        btnNewImage.setEnabled(connected);
    }






    /** Returns the files of the tree selection or <code>null</code> if nothing
     * is selected.
     */
    private File[] getFiles() {
        // Skips the root, nodes that are not ShadowNode, and nodes with no file. Returns null
        // rather than an empty array when nothing remains.
        TreePath[] paths = tree.getSelectionPaths();
        if (paths != null && paths.length > 0) {
            List<File> l = new ArrayList<File>(paths.length);
            // Skip the root node
            Object root = tree.getModel().getRoot();
            for (TreePath tp : paths) {
                Object node = tp.getLastPathComponent();
                if (node instanceof ShadowNode && !node.equals(root)) {
                    File f = ((ShadowNode)node).getFile();
                    if (f != null) l.add(f);
                }
            }
            return l.isEmpty() ? null : l.toArray(new File[l.size()]);
        } else {
            return null;
        }
    }

    /** Returns the folder where new files are created for the given selection */
    private File getParentFile(File[] selected) {
        // For example, selecting /t/a.png gives /t, selecting the folder /t/c gives /t/c, and no
        // selection gives the root folder. A multiple selection gives null, and callers then
        // create nothing.
        if (selected == null || selected.length == 0) {
            return ((ShadowNode)tree.getModel().getRoot()).getFile();
        } else {
            if (selected.length == 1) {
                File f = selected[0];
                // A pending collection folder which has not been created yet
                if (pendingFiles.containsKey(f) && pendingFiles.get(f) == null) {
                    return f;
                } else if (f.isDirectory()) {
                    return f;
                } else {
                    return f.getParentFile();
                }
            } else {
                return null;
            }
        }
    }

    public void actionPerformed(ActionEvent e) {
        
        // Selected file
        File[] sel = getFiles();

        Window owner = SwingUtilities.getWindowAncestor(this);

        if (btnNewCollection.equals(e.getSource())) {

            NameDialog dlg = new NameDialog(owner);
            // The panel is passed to the dialog as its listener. The dialog's own events reach the
            // NameDialog branch below, which checks the typed name.
            dlg.setVisible(true, this, null, TITLE_NEW_COLLECTION, "Collection Name");
            if (!dlg.isCanceled()) {
                File parent = getParentFile(sel);
                if (parent != null) {
                    File f = new File(parent, dlg.getRenameText());
                    addNode(f, false);
                    // The null value marks a folder, which saveImages will create with mkdirs.
                    pendingFiles.put(f, null);
                }
            }
        } else if (btnNewImage.equals(e.getSource())) {
            
            File f = null;
            // A name is suggested only when exactly one file that is not a folder is selected.
            if (sel != null && sel.length == 1) {
                f = sel[0];
                if (f.isDirectory()) f = null;
            }

            NameDialog dlg = new NameDialog(owner);
            String suggestedName = null;
            if (f != null) suggestedName = suggestFileName(f);
            dlg.setVisible(true, this, suggestedName, "New Image Name", "Image Name");
            if (!dlg.isCanceled()) {

                CaptureWizard wiz = this.owner == null ? null : this.owner.get();
                if (wiz != null) {
                    File parent = getParentFile(sel);
                    if (parent != null) {

                        String name = dlg.getRenameText();

                        // Suffix missing? Add PNG...
                        String extension = Utils.getExtension(name);
                        List<String> supported = Utils.getSupportedImageExtensions();
                        // A name with no extension or an unsupported one gets ".png" appended. For
                        // example, "button" becomes "button.png" and "a.txt" becomes "a.txt.png".
                        // The extension is compared in lower case, so "shot.JPG" keeps its name if
                        // jpg is supported.
                        if (extension == null || !supported.contains(extension.toLowerCase())) {
                            name += ".png";
                        }

                        File fi = new File(parent, name);
                        addNode(fi, true);
                        pendingImage = fi;

                        Image image = wiz.getImage(null);
                        // The editor opens right away only if the wizard already has an image.
                        // Otherwise the node is staged with no pendingFiles entry until run is
                        // triggered.
                        if (image != null) run();

                    }
                }
            }

        } else if (e.getSource() instanceof NameDialog) {
            NameDialog dlg = (NameDialog) e.getSource();
            File parent = getParentFile(sel);
            if (parent != null) {
                File fi = new File(parent, dlg.getRenameText());

                // The dialog title tells a folder from an image. A rejected name is reported by
                // throwing IllegalStateException out of this listener.
                if (!checkFile(fi, TITLE_NEW_COLLECTION.equals(dlg.getTitle()), dlg)) {
                    throw new IllegalStateException();
                }
            }
        }
    }

    /** Suggests a new file name in the same folder as the specified file. The suggested file name is based
     * on the name of the specified file. For instance, if the file name is image.png, the suggested new
     * file will be image2.png. If that file exists, then image3.png etc. Trailing digits of the name
     * are incremented (image5.png gives image6.png).
     */
    private String suggestFileName(File f) {
        String base = f.getName();
        String extension = null;
        
        // The extension keeps its dot. A name with no dot has no extension, and all of it is
        // treated as the base.
        int index = base.lastIndexOf('.');
        if (index >= 0) {
            extension = base.substring(index);
            base = base.substring(0, index);
        }

        // Find the last digits in the file name
        int i = base.length() - 1;
        StringBuilder s = new StringBuilder();
        char c;
        // Collects the trailing digits from right to left, so "shot12" yields "12".
        while (i >= 0 && Character.isDigit(c = base.charAt(i))) {
            s.insert(0, c);
            i--;
        }

        int no = 2;
        if (s.length() > 0) {
            // For example, "img09.png" gives 10 and base "img", so the first try is "img10.png"
            // and the leading zero is dropped. A digit run beyond the int range makes parseInt
            // throw.
            no = Integer.parseInt(s.toString()) + 1;
            base = base.substring(0, base.length() - s.length());
        }

        // Find the first number which gives a non-existing file
        File parent = f.getParentFile();
        String name;
        File nf;
        // Counts up until the name is free on disk. Staged names that are not on disk yet are not
        // checked.
        do {
            name = base + no;
            if (extension != null) name += extension;
            nf = new File(parent, name);
            no++;
        } while (nf.exists());

        return name;
    }

    /** Check if there are no conflicts with the suggested file name. */
    private boolean checkFile(File f, boolean isFolder, Component msgOwner) {
        String name = isFolder ? "collection" : "component image";
        try {
            // The canonical path is computed only to test that the name resolves. An IOException
            // is shown as an invalid name, and false is returned.
            f.getCanonicalPath();
        } catch (IOException ioe) {
            Icon[] icons = {ApplicationSupport.getImageIcon("ok15.png")};
            String[] options = {"OK"};
            Utils.showMessageDialog(msgOwner, "Invalid " + name + " name", "Can not create the "
                    + name + " because the name is invalid.", ioe, options, icons, options[0]);
            return false;
        }
        
        // Check for the name conflicts
        if (f.exists()) {

            // For an existing image the user is asked whether to overwrite, with Cancel as the
            // default. Only OK, at index 0, accepts the name.
            if (!isFolder) {
                Icon[] icons = {ApplicationSupport.getImageIcon("ok15.png"), ApplicationSupport.getImageIcon("cancel16.png")};
                String[] options = {"OK", "Cancel"};
                int option = Utils.showMessageDialog(msgOwner, "File exists",
                        "The image file already exists. Would you like to overwrite it?", null, options, icons, options[1]);
                return option == 0;

            } else {
                    Icon[] icons = {ApplicationSupport.getImageIcon("ok15.png")};
                    String[] options = {"OK"};
                    Utils.showMessageDialog(msgOwner, "Collection folder exists", "The collection folder already exists.",
                            null, options, icons, options[0]);
            }

        }
        return true;
    }

    /**
     * Inserts a green staged node under the node that owns the file's parent folder, keeping the
     * children sorted by name.
     */
    private void addNode(File f, boolean isImage) {

        Icon icon = isImage ? ApplicationSupport.getImageIcon("template16.gif") : ApplicationSupport.getImageIcon("imgcol16.gif");
        
        String name = f.getName();
        ShadowNode node = new ShadowNode(f, icon, name);
        node.setForeground(Color.GREEN.darker());
        DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
        ShadowNode parent = tree.getFileOwner(f.getParentFile());

        // Find the right place for insertion (keep the ascending order)
        int index = 0;
        // The comparison is a linear, case-sensitive name compare. For example, inserting "b"
        // among "a" and "c" stops at index 1.
        for (index = 0; index < parent.getChildCount(); index++) {
            ShadowNode child = (ShadowNode)parent.getChildAt(index);
            if (child.getFile().getName().compareTo(name) > 0) break;
        }

        model.insertNodeInto(node, parent, index);

        TreePath path;
        // For an image under a non-root folder, the folder is expanded and selected rather than
        // the new image. In every other case the new node itself is selected.
        if (isImage && parent.getParent() != null) {
            path = new TreePath(parent.getPath());
            tree.expandPath(path);
        } else {
            path = new TreePath(node.getPath());
        }
        tree.setSelectionPath(path);
    }

    @Override
    public boolean isChanged() {
        // Always reports a change, so the wizard always calls savePreferences.
        return true;
    }

    @Override
    public void loadPreferences(Object configuration) {
        if (configuration instanceof UserConfiguration) {
            UserConfiguration cfg = (UserConfiguration)configuration;

            CaptureWizard wiz = owner == null ? null : owner.get();
            // Registers for window events only while the wizard is not yet showing, so the first
            // open or activation triggers run.
            if (!wiz.isShowing()) {
                wiz.addWindowListener(this);
            }
        }
    }

    @Override
    public void savePreferences(Object configuration) {
        if (configuration instanceof UserConfiguration) {
            UserConfiguration cfg = (UserConfiguration)configuration;
            File[] files = getFiles();
            if (files != null) {
                // The paths are joined with ';'. For example, two selections give "/p/a.png;/p/b".
                // With nothing selected the key is not written.
                StringBuilder s = new StringBuilder();
                for (File f : files) {
                    if (s.length() > 0) s.append(';');
                    s.append(f.getAbsolutePath());
                }
                cfg.setString("images", s.toString());
            }
        }
    }

    @Override
    public void resetToDefaults(Object configuration) {
        ;
    }

    @Override
    public void destroy() {
        ;
    }

    @Override
    public void addChangeListener(ChangeListener l) {
        ;
    }

    @Override
    public boolean isContentValid() {
        File[] files = getFiles();
        // Valid only when at least one file other than the root is selected.
        return files != null && files.length > 0;
    }

    public void valueChanged(TreeSelectionEvent e) {
        // New images and collections can be created only for no or a single selection
        File[] files = getFiles();
        // Creating files is allowed only with no selection or a single one, because getParentFile
        // returns null for several.
        boolean enable = files == null || files.length <= 1;
        btnNewCollection.setEnabled(enable);
        btnNewImage.setEnabled(connected && enable);
        // The old and new values differ, so the event always fires and the wizard rechecks its
        // buttons.
        firePropertyChange(CaptureWizard.PROPERTY_CHANGE_BUTTON_STATE, false, true);
    }

    public void run() {
        
        CaptureWizard wiz = owner == null ? null : owner.get();
        // Opens a modal editor on the wizard's screen image with click-point picking on, and waits
        // for it to close.
        BufferedImage img = (BufferedImage)wiz.getImage(null);
        ImageDialog dlg = new ImageDialog(wiz, "Template Image Editor", true);
        dlg.setImage(img);
        dlg.setClickPointEnabled(true);
        dlg.setVisible(true);

        if (!dlg.isCanceled()) {

            // Crop the screen to the selected rectangle
            Dimension ds = new Dimension(img.getWidth(), img.getHeight());
            Rectangle r = dlg.getRectangle();
            // With no rectangle the whole image is kept.
            if (r != null) img = img.getSubimage(r.x, r.y, r.width, r.height);

            // The result is stored only for a staged image name. A later edit for the same name
            // replaces the earlier entry.
            if (pendingImage != null) {
                pendingFiles.put(pendingImage, new FileEntry(img, dlg.getRectangle(), dlg.getDrawPanel().getClickPoint(),
                        ds));
            }

        }
    }


    public void windowOpened(WindowEvent e) {
        // Removing the listener first means only one of opened or activated queues run.
        // invokeLater opens the editor after the window event has finished.
        e.getWindow().removeWindowListener(this);
        SwingUtilities.invokeLater(this);
    }
    public void windowClosing(WindowEvent e) {
        ;
    }
    public void windowClosed(WindowEvent e) {
        ;
    }
    public void windowIconified(WindowEvent e) {
        ;
    }
    public void windowDeiconified(WindowEvent e) {
        ;
    }
    public void windowActivated(WindowEvent e) {
        // Same as windowOpened, for whichever of the two events arrives first.
        e.getWindow().removeWindowListener(this);
        SwingUtilities.invokeLater(this);
    }
    public void windowDeactivated(WindowEvent e) {
        ;
    }

    /** Creates the pending images. This method is called by the parent to make the changes
     * permanently. */
    void saveImages() throws IOException {
        // HashMap order is not fixed, so the parent folders are created before each image in case
        // its collection is also staged. An IOException from saveImage stops the loop, and the
        // remaining entries stay unsaved.
        for (File f : pendingFiles.keySet()) {
            FileEntry fe = pendingFiles.get(f);

            // A collection folder
            if (fe == null) {
                f.mkdirs();

            // An image
            } else {
                f.getParentFile().mkdirs();
                TemplateImageBean.saveImage(f, fe.screenSize, fe.image, fe.rect, fe.clickPoint);
                // Announces each written image to project listeners. Created folders are not
                // announced.
                ProjectBean.firePropertyChangeEvent(ProjectBean.PROPERTY_CHANGE_IMAGE_CREATED, null, f);
            }
        }
    }

    /**
     * Holds the staged image data: the cropped image, the selected rectangle, the click point and
     * the uncropped screen size.
     */
    private class FileEntry {
        final BufferedImage image;
        final Rectangle rect;
        final Point clickPoint;
        final Dimension screenSize;

        public FileEntry(BufferedImage image, Rectangle rect, Point clickPoint, Dimension screenSize) {
            this.image = image;
            this.rect = rect;
            this.clickPoint = clickPoint;
            this.screenSize = screenSize;
        }
    }


}
