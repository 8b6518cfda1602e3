/*
 * Represents one image collection folder under the component image branch, and lists nested
 * folders and images through the inherited child-building code. A folder that the text-recognition
 * module reports as a character collection is flagged once, at construction. That flag sets the
 * icon, swaps the capture and new-folder menu entries for a charset wizard, and picks "text"
 * instead of "search2" as the comparison method. Deletion arrives as a project event whose old
 * value is the DeleteAction, and the node then removes itself from its parent. With thumbnails
 * enabled, hovering shows the shared ThumbnailWindow beside the row.
 */
package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.capture.ComponentCaptureCodeAction;
import com.draroren.robot.gui.components.TPlanPopUpMenu;
import com.draroren.robot.gui.components.TemplateImageBeanUpdateAction;
import com.draroren.robot.imagecomparison.text.TextRecognitionComparisonModule;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.scripting.project.ProjectBean;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;

class ImageCollectionNode
    extends ImageBranchNode
    implements ChangeListener, Refactorable
{
    
    static final Icon icon1 = ApplicationSupport.getImageIcon("imgcol16.gif"); //$NON-NLS-1$
    static final Icon icon2 = ApplicationSupport.getImageIcon("charcapture16.gif"); //$NON-NLS-1$
    /**
     * Taken from the folder name only in the constructor.
     */
    String name;
    /**
     * Computed once in the constructor, so the icon, the menu and the method choice stay as they
     * were when the node was built.
     */
    boolean isTextCollection;

    /**
     * Thumbnail window opened by timedPopUp and kept so timedDispose can hide it. It is null when
     * nothing is shown.
     */
    ThumbnailWindow w;

    ImageCollectionNode(
        DefaultTreeModel model, JTree tree, ProjectBean project, File path) {
        super(model, tree, project);
        // super sets path to the template root. It is overwritten at once with this collection's
        // folder, so createChildren lists this folder instead.
        this.path = path;
        this.name = path.getName();
        this.project = project;
        this.isTextCollection = TextRecognitionComparisonModule.isCharacterCollection(path);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // A collection node ignores created events. It handles only delete events whose old value
        // is a DeleteAction.
        if (evt.getPropertyName().equals(ProjectBean.PROPERTY_CHANGE_IMAGE_DELETED))
            if (evt.getOldValue() instanceof DeleteAction) {
                // The node removes itself only if isDeleted reports this folder as removed and the
                // node is still attached to a parent.
                if (((DeleteAction) evt.getOldValue()).isDeleted(path) && getParent() != null)
                ((AbstractProjectTreeNode) getParent()).removeAndNotifyTree(this);
            }
    }

    @Override
    Icon getIcon() {
        return isTextCollection ? icon2 : icon1;
    }

    @Override
    String getName() {
        return name;
    }

    @Override
    public String getToolTipText() {
        // The tooltip is suppressed under the same condition in which timedPopUp shows the
        // thumbnail window: thumbnails on and the collection not empty.
        if (ThumbnailViewToggleAction.getInstance().isThumbnailEnabled() && !isLeaf())
            return null;
        return path == null ? null : path.getAbsolutePath();
    }

    public void stateChanged(ChangeEvent e) {
        // A detached node fires nothing. A FolderAction fires a created event with its new folder.
        // Anything else fires a deleted event with the action itself as the old value, which is
        // what each node's propertyChange checks through isDeleted.
        if (getParent() != null)
            if (e.getSource() instanceof FolderAction)
                ProjectBean.firePropertyChangeEvent(
                    ProjectBean.PROPERTY_CHANGE_IMAGE_CREATED, null, ((FolderAction) e.getSource()).target);
            else
                ProjectBean.firePropertyChangeEvent(
                    ProjectBean.PROPERTY_CHANGE_IMAGE_DELETED, e.getSource(), null);
    }

    @Override
    JPopupMenu createContextMenu() {
        JPopupMenu menu = new TPlanPopUpMenu();
        String coll = path.getName();

        if (isTextCollection)
            menu.add(new CharsetWizardAction(path));
        else {
            // Capture actions get the parent folder plus this collection's name, rather than this
            // folder itself.
            menu.add(new CaptureAction(this, path.getParentFile(), coll));
            menu.add(new CaptureAction(this, path.getParentFile(), coll, true));
            FolderAction fa = new FolderAction("New image collection",  //$NON-NLS-1$
                FolderAction.Mode.CREATE_FOLDER, path,
                "Create Image Collection", //$NON-NLS-1$
                "Image Collection Name",  //$NON-NLS-1$
                this);
            fa.putValue(Action.SMALL_ICON,
                ApplicationSupport.getImageIcon("imgcol16.gif")); //$NON-NLS-1$
            menu.add(fa);
        }

        // Code insertion
        String method = isTextCollection ? "text" : "search2"; //$NON-NLS-1$ //$NON-NLS-2$
        menu.addSeparator();
        // These entries take this folder as the template. ImageComparisonAction disables itself
        // when this node has no children.
        menu.add(new ComponentCaptureCodeAction(new File[] {getFile()}, null));
        menu.add(new ImageComparisonAction(this, false, method));
        menu.add(new ImageComparisonAction(this, true, method));
        menu.addSeparator();

        // Update properties whose fixing depends on the current resolution
        RemoteDesktopClient cl = MainFrame.getInstance().getClient();
        // Offered only with a connected client, because the update needs the current desktop width
        // and height. The action is added only if it finds something to fix.
        if (cl != null && cl.isConnected()) {
            TemplateImageBeanUpdateAction da = new TemplateImageBeanUpdateAction(
                new File[] {path}, new Dimension(cl.getDesktopWidth(), cl.getDesktopHeight()), true, tree);
            if (da.hasSomethingToFix())
                menu.add(da);
        }

        menu.add(new RenameAction("Rename collection", //$NON-NLS-1$
            "Rename Collection", this, null));  //$NON-NLS-1$
        menu.add(new DeleteAction("Delete image collection", //$NON-NLS-1$
            path, this));
        menu.add(new RefreshAction(this));
        return menu;
    }

    @Override
    void doubleClick(Component invoker, Point p) {
    }

    @Override
    void createChildren(ProjectBean project, Object toSelect) {
        // A null path leaves the node without children.
        if (path != null)
            super.createChildren(project, toSelect);
    }

    public File getFile() {
        return path;
    }

    /**
     * Deleting a collection removes its whole folder and announces it with the image deleted
     * event.
     */
    public File[] getFilesToDelete() {
        return new File[] {path};
    }

    public String getPropertyEventNameToFireOnDelete() {
        return ProjectBean.PROPERTY_CHANGE_IMAGE_DELETED;
    }

    public String getMultipleDeleteLabel() {
        return "Delete image collections"; //$NON-NLS-1$
    }

    public boolean isFixed() {
        return false;
    }

    public boolean move(File targetPath, boolean copy) {
        // Moves or copies the folder as a single unit through the inherited multi-file move.
        return move(new File[] {path}, targetPath, copy);
    }

    @Override
    public void fileMovedOrCopied(Map<File, File> newToOldMap, Component parent, int mode, boolean copy) {
        // No additional files to move
    }

    @Override
    void timedPopUp(Rectangle r) {
        // Example: for a row at r = (10, 40, 120, 16) in a tree located at screen (200, 100), the
        // window goes to (332, 140), two pixels right of the row's end.
        if (ThumbnailViewToggleAction.getInstance().isThumbnailEnabled() && !isLeaf()) {
            w = ThumbnailWindow.getInstance();
            Point p = tree.getLocationOnScreen();
            p.x += r.x + r.width + 2;
            p.y += r.y;
            w.setLocation(p);
            // The window is given the folder itself, not a list of its images.
            w.setImageFiles(new File[] {path});
            w.setVisible(true);
        }
    }

    @Override
    void timedDispose() {
        // Before hiding, the window bounds are grown by 3 pixels on each side and tested against
        // the pointer. If the pointer is inside, the window stays open and is told to dispose
        // itself when the mouse leaves, so the user can move onto the thumbnails.
        if (w != null && w.isVisible()) {
            boolean dispose = true;
            if (w != null && w.isShowing()) {
                Rectangle r = w.getBounds();
                r.grow(3, 3);
                Point p = MouseInfo.getPointerInfo().getLocation();
                if (r.contains(p))
                    dispose = false;
            }
            if (dispose) {
                w.setVisible(false);
                // Clearing w means later calls do nothing. In the keep-open branch w stays set.
                w = null;
            } else
                w.setDisposeOnMouseExit(true);
        }
    }

}
