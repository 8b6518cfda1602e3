/*
 * Represents the project tree's top branch for component images, rooted at the project's template
 * folder. Its children come from createFileChildren over that folder, using the shared image
 * filter and this node as the comparator, so folders sort before files and each group sorts by
 * name with case ignored. createFileChild turns regular files into ImageNode and everything else
 * into ImageCollectionNode. Menu actions report back through stateChanged, which fires image
 * created or deleted project events, and propertyChange answers those events by rebuilding the
 * children. ImageCollectionNode reuses this child-building logic through the shared path field.
 */
package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.components.HelpAction;
import com.draroren.robot.gui.components.SupportedImageFileNameFilter;
import com.draroren.robot.gui.components.TPlanPopUpMenu;
import com.draroren.robot.scripting.project.ProjectBean;

import java.awt.Component;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.Comparator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * A node for the component images.
 */
class ImageBranchNode
    extends AbstractProjectTreeNode
    implements Comparator<File>, ChangeListener, FileOwner
{

    static final Icon icon = ApplicationSupport.getImageIcon("images16.gif"); //$NON-NLS-1$
    /**
     * Static, so every instance shares one filter, ImageCollectionNode included, and each tree
     * level is listed through the same rules.
     */
    static final SupportedImageFileNameFilter imageFileFilter = new SupportedImageFileNameFilter(true);

    static final AbstractAction helpAction = new HelpAction(null,
        "scripting.commref_compare",  //$NON-NLS-1$
        "Help on Component Images"); //$NON-NLS-1$
        
    /**
     * Folder whose contents become this node's children. It holds the template root here, and
     * ImageCollectionNode overwrites it with its own folder.
     */
    File path;

    ImageBranchNode(DefaultTreeModel model, JTree tree, ProjectBean project) {
        super(model, tree);
        // The template path is cached at construction, and createChildren reads only this cached
        // field, so setProject must run when the project changes.
        this.path = project.getTemplatePath();
        this.project = project;
    }

    @Override
    public void setProject(ProjectBean project) {
        // path is refreshed before delegating, so path and project already agree by the time
        // super.setProject runs.
        this.path = project.getTemplatePath();
        super.setProject(project);
    }

    @Override
    Icon getIcon() {
        return icon;
    }

    @Override
    String getName() {
        return "Component Images"; //$NON-NLS-1$
    }

    @Override
    public String getToolTipText() {
        // Reads the project's current template path instead of the cached path field.
        return project == null ? null : project.getTemplatePath().getAbsolutePath();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only image created and deleted events are handled. A File as the new value is handed on
        // as the object to select after the rebuild.
        if (ProjectBean.PROPERTY_CHANGE_IMAGE_CREATED.equals(evt.getPropertyName()) ||
            ProjectBean.PROPERTY_CHANGE_IMAGE_DELETED.equals(evt.getPropertyName())) {
            if (evt.getNewValue() instanceof File)
                createChildren(project, evt.getNewValue());
            else {
                // With no File to select, as with the delete events stateChanged fires with a null
                // new value, the whole branch is rebuilt, then selected and scrolled into view.
                createChildren(project, null);
                TreePath path = new TreePath(getPath());
                tree.setSelectionPath(path);
                tree.scrollPathToVisible(path);
            }
        }
    }

    @Override
    protected AbstractProjectTreeNode createFileChild(File f) {
        // Anything that is not a regular file, which here means the folders the filter lets
        // through, becomes a collection node, so collections can nest.
        if (f.isFile())
            return new ImageNode(model, tree, project, f);
            
        return new ImageCollectionNode(model, tree, project, f);
    }

    @Override
    void createChildren(ProjectBean project, Object toSelect) {
        // The final argument passes this node as the Comparator<File>, so compare sets the order
        // of the children.
        createFileChildren(project, this, path, imageFileFilter, toSelect, this);
    }

    @Override
    JPopupMenu createContextMenu() {
        JPopupMenu menu = new TPlanPopUpMenu();
        menu.add(new CaptureAction(this, project.getTemplatePath(), null));
        menu.add(new CaptureAction(this, project.getTemplatePath(), null, true));
        if (project != null) {
            File path = project.getTemplatePath();
            FolderAction fa = new FolderAction("New image collection",  //$NON-NLS-1$
                FolderAction.Mode.CREATE_FOLDER, path,
                "Create Image Collection",  //$NON-NLS-1$
                "Image collection name",  //$NON-NLS-1$
                this);
            fa.putValue(Action.SMALL_ICON,
                ApplicationSupport.getImageIcon("imgcol16.gif")); //$NON-NLS-1$
            menu.add(fa);

            // listFiles returns null when path is not a readable directory, so the delete-all
            // entry appears only for an existing folder with at least one entry.
            File[] contents = path.listFiles();
            if (contents != null && contents.length > 0)
                menu.add(new DeleteAction(
                    "Delete all images and collections", //$NON-NLS-1$
                    new File[] {path}, true, this));
        }

        menu.add(new RefreshAction(this));
        menu.add(new ViewInBrowserAction(this.path));
        menu.add(helpAction);

        return menu;
    }

    void doubleClick(Component invoker, Point p) {
    }

    /** Compare the arguments to order folders before the files and sort folders
     * and files alphabetically.*/
    public int compare(java.io.File o1, java.io.File o2) {
        // Example: folder "zeta" against file "Alpha.png" gives -1, because the directory test
        // decides before names are compared. "alpha.png" against "Beta.png" gives a negative
        // value, because case is ignored.
        boolean dir1 = o1.isDirectory();
        boolean dir2 = o2.isDirectory();
        // put directories first
        if (dir1 && !dir2)
            return -1;
        if (!dir1 && dir2)
            return 1;
        return o1.getName().compareToIgnoreCase(o2.getName());
    }

    /**
     * Callback from this node's FolderAction and DeleteAction. A FolderAction source fires a
     * created event with the new folder as the new value. Any other source is treated as a delete
     * and fires with a null new value, which makes propertyChange rebuild the whole branch.
     */
    public void stateChanged(ChangeEvent e) {
        if (e.getSource() instanceof FolderAction)
            ProjectBean.firePropertyChangeEvent(
                ProjectBean.PROPERTY_CHANGE_IMAGE_CREATED, null, ((FolderAction) e.getSource()).target);
        else
            ProjectBean.firePropertyChangeEvent(
                ProjectBean.PROPERTY_CHANGE_IMAGE_DELETED, project.getTemplatePath(), null);
    }

    @Override
    Object getOwnedObject(Object toSelect) {
        // The branch node itself is the owner whatever toSelect holds.
        return this;
    }

    public File getFile() {
        return path;
    }

    /**
     * As a fixed node the branch offers nothing to delete, no delete event and no label for
     * deleting several at once, and move refuses with false.
     */
    public File[] getFilesToDelete() {
        return null;
    }

    public String getPropertyEventNameToFireOnDelete() {
        return null;
    }

    public String getMultipleDeleteLabel() {
        return null;
    }

    public boolean move(File targetPath, boolean copy) {
        return false;
    }

    public boolean isFixed() {
        return true;
    }
    
}
