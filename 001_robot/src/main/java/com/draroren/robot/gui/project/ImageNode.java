/*
 * Represents one component image file in the project tree, along with its optional metadata file:
 * the image name plus ".properties" in the same folder. Double-click and the context menu lead to
 * the inner edit action, which opens an image dialog to crop the image and set a click point,
 * overwrites the file with the cropped image and saves the metadata through TemplateImageBean.
 * Deletes, moves and renames keep the metadata file in step. The delete event removes the node and
 * deletes the file, move carries it along, and after a move it is renamed to match. With
 * thumbnails enabled, hovering shows the image.
 */
package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.capture.ComponentCaptureCodeAction;
import com.draroren.robot.gui.components.ImageDialog;
import com.draroren.robot.gui.components.PropertyFileEditor;
import com.draroren.robot.gui.components.TPlanPopUpMenu;
import com.draroren.robot.gui.components.TemplateImageBeanUpdateAction;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.scripting.TemplateImageBean;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.FileUtils;
import com.draroren.robot.util.Utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

class ImageNode
    extends AbstractProjectTreeNode
    implements ChangeListener, Refactorable
{

    /**
     * Image file backing the node. It is set only in the constructor.
     */
    File file;
    File parentFile;
    String name;
    /**
     * An instance field, so each node loads its own icon.
     */
    Icon icon = ApplicationSupport.getImageIcon("template16.gif"); //$NON-NLS-1$
    /**
     * Shared thumbnail window while it is shown, null otherwise.
     */
    ThumbnailWindow w;

    ImageNode(DefaultTreeModel model, JTree tree, ProjectBean project, File file) {
        super(model, tree);
        this.project = project;
        this.file = file;
        this.name = file.getName();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Reacts only to a delete event from a DeleteAction that removed this file. The node
        // leaves the tree first, and then its metadata file is deleted.
        if (evt.getPropertyName().equals(ProjectBean.PROPERTY_CHANGE_IMAGE_DELETED))
            if (evt.getOldValue() instanceof DeleteAction) {
                DeleteAction da = (DeleteAction) evt.getOldValue();
                if (da.isDeleted(file)) {
                    if (getParent() != null)
                        ((AbstractProjectTreeNode) getParent()).removeAndNotifyTree(this);
                    try {
                        // The metadata path is rebuilt from the image path, for example
                        // shots/ok.png becomes shots/ok.png.properties. An exception is printed
                        // and does not stop event handling.
                        File f = new File(file.getParent(), file.getName() + ".properties"); //$NON-NLS-1$
                        if (f.exists())
                            f.delete();
                    } catch (Exception e) {e.printStackTrace();}
                }
            }
    }

    @Override
    Icon getIcon() {
        return icon;
    }

    @Override
    String getName() {
        return name;
    }

    @Override
    void createChildren(ProjectBean project, Object toSelect) {
    }

    @Override
    JPopupMenu createContextMenu() {
        JPopupMenu menu = new TPlanPopUpMenu();
        menu.add(new EditAction());
        // The capture actions target this image file and are relabelled, so the capture flow
        // recreates this image.
        AbstractAction aa = new CaptureAction(this, getFile(), null);
        aa.putValue(Action.NAME, "Recreate image..."); //$NON-NLS-1$
        menu.add(aa);
        aa = new CaptureAction(this, getFile(), null, true);
        aa.putValue(Action.NAME, "Recreate image (delayed capture)..."); //$NON-NLS-1$
        menu.add(aa);

        // An exact class test, so only images directly under the branch node get the convert
        // action. An image inside a collection would pass an instanceof test, because
        // ImageCollectionNode extends ImageBranchNode.
        if (getParent() != null &&
            getParent().getClass().equals(ImageBranchNode.class))
            menu.add(new ConvertToCollectionAction(this));
        menu.addSeparator();

        // wfmatch & compareTo insertion
        menu.add(new ComponentCaptureCodeAction(new File[] {getFile()}, null));
        // Plain images always use the "search2" method; only collections switch to "text".
        menu.add(new ImageComparisonAction(this, false, "search2"));
        menu.add(new ImageComparisonAction(this, true, "search2"));
        menu.addSeparator();

        // Static image related options
        ThumbnailViewToggleAction a = ThumbnailViewToggleAction.getInstance();
        JCheckBoxMenuItem mi = new JCheckBoxMenuItem(a);
        // The check box mirrors the toggle state at the time the menu is built.
        mi.setSelected(a.isThumbnailEnabled());
        menu.add(mi);
        File f = new File(file.getParent(), file.getName() + ".properties"); //$NON-NLS-1$
        // The metadata editor is offered only when the metadata file exists and can be read.
        if (f.canRead()) {
            aa = PropertyFileEditor.getPropertyEditAction(
                SwingUtilities.getWindowAncestor(tree),
                "Edit \"" + file.getName() + "\" meta data", //$NON-NLS-1$ //$NON-NLS-2$
                f, new TemplateImageBean());
            aa.putValue(Action.NAME, "Edit image properties..."); //$NON-NLS-1$
            menu.add(aa);
        }

        // Update properties whose fixing depends on the current resolution
        RemoteDesktopClient cl = MainFrame.getInstance().getClient();
        // Offered only with a connected client, because the fix needs the current desktop size. It
        // is added only when there is something to fix.
        if (cl != null && cl.isConnected()) {
            TemplateImageBeanUpdateAction da = new TemplateImageBeanUpdateAction(
                new File[] {file}, new Dimension(cl.getDesktopWidth(), cl.getDesktopHeight()), true, tree);
            if (da.hasSomethingToFix())
                menu.add(da);
        }

        menu.add(new RenameAction("Rename image", "Rename Image", this, null));  //$NON-NLS-1$ //$NON-NLS-2$
        menu.add(new DeleteAction("Delete image", file, this)); //$NON-NLS-1$
        return menu;
    }

    /**
     * Double-click runs the same edit action as the menu entry, with a null event.
     */
    void doubleClick(Component invoker, Point p) {
        (new EditAction()).actionPerformed(null);
    }

    /**
     * Invoked when the image is deleted by clicking the "Delete" menu item.
     */
    public void stateChanged(ChangeEvent e) {
        // Notify about deletion
        ProjectBean.firePropertyChangeEvent(
            getPropertyEventNameToFireOnDelete(), e.getSource(), null);
    }

    public File getFile() {
        return file;
    }

    public File[] getFilesToDelete() {
        // Only the image is listed here. Its metadata file is removed later, when propertyChange
        // handles the delete event.
        return new File[] {file};
    }

    public String getPropertyEventNameToFireOnDelete() {
        return ProjectBean.PROPERTY_CHANGE_IMAGE_DELETED;
    }

    public String getMultipleDeleteLabel() {
        return "Delete images"; //$NON-NLS-1$
    }

    @Override
    Object getOwnedObject(Object toSelect) {
        // Returns the file rather than the node.
        return file;
    }

    @Override
    void timedPopUp(Rectangle r) {
        // Unlike a collection there is no leaf test: any image shows its thumbnail while the
        // toggle is on.
        if (ThumbnailViewToggleAction.getInstance().isThumbnailEnabled()) {
            w = ThumbnailWindow.getInstance();
            Point p = tree.getLocationOnScreen();
            p.x += r.x + r.width + 2;
            p.y += r.y;
            w.setLocation(p);
            w.setImageFiles(new File[] {file});
            w.setVisible(true);
        }
    }

    @Override
    void timedDispose() {
        // Hides at once, without the pointer check that collections make.
        if (w != null && w.isVisible()) {
            w.setVisible(false);
            w = null;
        }
    }

    public boolean isFixed() {
        return false;
    }

    /** Moves or copies the image and its properties file. Refactoring with
     * the parent is disabled when the parent is an image branch node. */
    public boolean move(File targetPath, boolean copy) {
        // The sidecar goes with the image when it exists.
        File meta = new File(file.getParent(), file.getName() + ".properties"); //$NON-NLS-1$
        TreeNode parent = getParent();
        boolean refactorWithParent = true;
        if (parent != null && parent instanceof ImageBranchNode)
            refactorWithParent = false;
        // The metadata file travels only if it exists, so one or two files are moved or copied.
        return move(meta.exists() ? new File[] {file, meta} : new File[] {file}, targetPath, copy, refactorWithParent);
    }

    public void fileMovedOrCopied(Map<File,File> newToOldMap, Component parent, int mode, boolean copy) {
        // A copy leaves the metadata alone. On a move, the first entry whose new name equals this
        // node's file has its metadata file renamed from the old location to the new one, and then
        // the method returns.
        if (!copy)
            for (File newName : newToOldMap.keySet()) {
                File oldName = newToOldMap.get(newName);
                if (file.equals(newName)) {
                    // Example: a move from a.png to b.png renames a.png.properties to
                    // b.png.properties in the new folder.
                    File oldFile = new File(oldName.getParent(), oldName.getName()+".properties");
                    if (oldFile.exists()) {
                        File newFile = new File(newName.getParent(), newName.getName()+".properties");
                        FileUtils.rename(tree, oldFile, newFile, false, false, null);
                    }
                    return;
                }
            }
    }

    private class EditAction extends AbstractAction {

        EditAction() {
            putValue(Action.NAME, "Edit Image..."); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            ImageDialog dlg = new ImageDialog(MainFrame.getInstance(), "Edit Component Image", true); //$NON-NLS-1$
            // err tracks the failing step: it starts as a read error and becomes a write error
            // just before cropping, so the error dialog names the right operation.
            String err = "Image Read Error"; //$NON-NLS-1$
            try {
                dlg.setClickPointEnabled(true);
                dlg.setImageFile(file);
                BufferedImage img = ImageIO.read(file);
                dlg.setImage(img);
                TemplateImageBean bean = new TemplateImageBean();
                // The click point and other properties are loaded from the image's metadata and
                // shown in the dialog before it opens.
                bean.loadImageProperties(file);
                Point p = bean.getClickPoint();
                if (p != null)
                    dlg.getDrawPanel().setClickPoint(p);
                dlg.setVisible(true);
                // A canceled dialog changes nothing on disk.
                if (!dlg.isCanceled()) {
                    Point p1 = dlg.getDrawPanel().getClickPointRelativeToDragRect();
                    // The click point is stored only when the dialog returns a point that differs
                    // from the loaded one or when none was loaded.
                    if (p1 != null && (p == null || p.x != p1.x || p.y != p1.y))
                        bean.setClickPoint(p1);
                    Rectangle r = dlg.getRectangle();
                    if (r != null) {
                        err = "Image Write Error"; //$NON-NLS-1$
                        // The crop rectangle is clamped to the image: the origin is held at 0 or
                        // more, and the width and height are cut to what remains. Example: a
                        // 100x80 image with r = (-5, 10, 120, 90) gives the subimage (0, 10, 100,
                        // 70).
                        img = img.getSubimage(
                            Math.max(r.x, 0), Math.max(0, r.y),
                            Math.min(r.width, img.getWidth() - Math.max(r.x, 0)),
                            Math.min(r.height, img.getHeight() - Math.max(0, r.y)));
                        // The cropped image overwrites the original file in the format named by
                        // its extension, and the stored size is updated to the new dimensions.
                        ImageIO.write(img, Utils.getExtension(file), file);
                        bean.setSize(img.getWidth(), img.getHeight());
                    }
                    // Metadata is saved whenever the dialog was not canceled, even when nothing
                    // was cropped.
                    bean.save();
                }
            } catch (IOException ex) {
                // An IOException from reading, writing or loading properties is shown with the
                // current err title.
                Utils.showErrorDialog(MainFrame.getInstance(),
                    err, ex.getMessage(),
                    ex, true);
            }
        }
    }

}
