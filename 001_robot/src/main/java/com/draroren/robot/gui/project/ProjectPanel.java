package com.draroren.robot.gui.project;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.capture.ComponentCaptureCodeAction;
import com.draroren.robot.gui.components.TPlanPopUpMenu;
import com.draroren.robot.gui.components.TemplateImageBeanUpdateAction;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.scripting.sumreport.SummaryReportAction;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DropMode;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Panel displaying data from a ProjectBean.
 * 
 */
public class ProjectPanel extends JPanel implements ChangeListener, MouseListener, MouseMotionListener, 
ActionListener, PropertyChangeListener {

    /** Current project */
    private ProjectBean project;
    
    /** Tree with project */
    private JTree tree = new ProjectTree();
    
    /** Key of the delete action value holding the property events to fire */
    private static final String DELETE_ACTION_EVENT_KEY = "PROPEVENT";
    
    /** Timer utilized to calculate mouse hovering time over the tree cells */
    private Timer motionTimer;
    
    /** Path currently hovered over */
    private TreePath pathUnderMouse;
    
    /** Path whose tip has been shown and is to be disposed */
    private TreePath pathToDispose;
    
    /**
     * Holds the most recently constructed panel; each new instance replaces it.
     */
    private static ProjectPanel instance;
    
    /**
     * Failures during setup are only printed, so the panel can exist without a full tree
     * configuration.
     */
    public ProjectPanel() {
        try {
            // The timer delays the hover tip by 450 ms and fires once per start, so a tip appears
            // only after the mouse has rested that long over a node.
            motionTimer = new Timer(450, this);
            motionTimer.setRepeats(false);
            init();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Assigned even when init() threw, so getProjectPath() still returns this panel.
        instance = this;
    }
    
    public final static ProjectPanel getProjectPanel() {
        return instance;
    }
    
    private void init() {
        setLayout(new BorderLayout());
        tree.setLargeModel(true);
        tree.addMouseListener(this);
        tree.addMouseMotionListener(this);
        tree.setToolTipText("Project Tree");
        add(new JScrollPane(tree), BorderLayout.CENTER);
        ProjectBean.addProjectChangeListener(this);
        final ProjectTreeModel model = new ProjectTreeModel(tree);
        tree.setModel(model);
        tree.setCellRenderer(new ProjectTreeCellRenderer());
        tree.setExpandsSelectedPaths(true);
        
        // Registering drop support on this tree
        tree.setDragEnabled(true);
        tree.setTransferHandler(DragAndDropHandler.getInstance());
        tree.setDropMode(DropMode.ON);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        
        // Starts with no project so the model has a root before any project is loaded, and row 0
        // gets expanded.
        setProject(null);
    }
    
    /**
     * Retrieves the current project.
     * 
     * @return current project set in this panel
     */
    public ProjectBean getProject() {
        return project;
    }
    
    /**
     * Retrieves the JTree displaying the project contents.
     * 
     * @return the JTree displaying the project contents
     */
    public JTree getTree() {
        return tree;
    }

    /**
     * Returns a project tree root.
     * 
     * @return a project tree root
     */
    ProjectRoot getRoot() {
        return (ProjectRoot) tree.getModel().getRoot();
    }
    
    /**
     * Sets the project to be displayed in the project panel.
     * 
     * @param project the project to set in this panel
     */
    public void setProject(ProjectBean project) {
        this.project = project;
        ((ProjectTreeModel) tree.getModel()).refresh(project);
        // Row 0 is the root; expanding it makes its first level visible after every refresh.
        tree.expandRow(0);
    }

    /**
     * Updating the UI when a new project is selected.
     * 
     * @param e change event with source
     */
    public void stateChanged(ChangeEvent e) {
        // A DeleteAction carries the property events to fire under DELETE_ACTION_EVENT_KEY: a
        // String for one event or a List for several. Any other value fires nothing.
        if (e.getSource() instanceof DeleteAction) {
            DeleteAction da = (DeleteAction) e.getSource();
            Object o = da.getValue(ProjectPanel.DELETE_ACTION_EVENT_KEY);
            if (o instanceof String) {
                ProjectBean.firePropertyChangeEvent(o.toString(), da, null);
            } else if (o instanceof List) {
                List l = (List) o;
                for (Object evt : l) {
                    ProjectBean.firePropertyChangeEvent(evt.toString(), da, null);
                }
            }
        } else {
            // Any source other than a DeleteAction is treated as a project switch and reloads the
            // current project.
            setProject(ProjectBean.getCurrentProject());
        }
    }
    
    /*
     *
     * Mouse events handling.
     *     
     */

    /**
     * Handles the mouse click.
     * 
     * @param e 
     */
    public void mouseClicked(MouseEvent e) {
        // getClosestPathForLocation returns the nearest row even for a click below the last row,
        // so the bounds check keeps clicks on empty space from counting. Only leaf nodes react to
        // a double-click.
        if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
            TreePath tp = ((TreePath) tree.getUI().getClosestPathForLocation(tree, e.getX(), e.getY()));
            if (tp != null && tp.getLastPathComponent() instanceof AbstractProjectTreeNode
                    && tree.getUI().getPathBounds(tree, tp).contains(e.getPoint())) {
                AbstractProjectTreeNode tn = (AbstractProjectTreeNode) tp.getLastPathComponent();
                if (tn.getChildCount() == 0) {
                    tree.setSelectionPath(tp);
                    ((AbstractProjectTreeNode) tp.getLastPathComponent()).doubleClick(this, e.getPoint());
                }
            }
        }
    }

    /**
     * Handles the mouse pressed even in order display the popup menu
     * in case of the right mouse button clicked.
     * 
     * @param e 
     */
    public void mousePressed(MouseEvent e) {
        // Any pending or shown hover tip is closed before a press, so it cannot overlap the popup
        // menu.
        mouseExited(e);
        if (e.getButton() == MouseEvent.BUTTON3) {
            // Finding the tree path closest to e
            final TreePath tp = ((TreePath) tree.getUI().getClosestPathForLocation(tree, e.getX(), e.getY()));
            
            // If there is some path found and the mouse click occured at the path node's or its extent
            if (tp != null && (tp.getLastPathComponent() instanceof AbstractProjectTreeNode)
                    && tree.getUI().getPathBounds(tree, tp).contains(e.getPoint())) {
                TreePath[] sel = tree.getSelectionPaths();
                JPopupMenu menu = null;
                // With several paths selected, a menu appears only if every node is a non-fixed
                // FileOwner. The first call only checks; the second collects files and events,
                // because a failed check may leave the lists partly filled.
                if (sel != null && sel.length > 1) {
                    if (areAllNodesFileOwners(sel, null, null)) {
                        List<File> files = new ArrayList();
                        List<String> events = new ArrayList();
                        areAllNodesFileOwners(sel, files, events);
                        List<File> reports = isSelectionMultiReports(sel);
                        if (reports != null && !reports.isEmpty()) {
                            menu = menu == null ? new TPlanPopUpMenu() : menu;
                            menu.add(new SummaryReportAction(reports, this));
                        }
                        String label = "Delete selected objects";
                        // Holds distinct node classes. For example, two ImageNodes and one
                        // ImageCollectionNode give a size of 2.
                        List<Class> classes = isSelectionHomogenous(sel);
                        if (classes.size() > 0) {
                            boolean canCompare = true;
                            // Comparison and capture actions are offered only when every selected
                            // class is an image or image collection.
                            for (Class cl : classes) {
                                if (!ImageCollectionNode.class.equals(cl) 
                                        && !ImageNode.class.equals(cl)) {
                                    canCompare = false;
                                    break;
                                }
                            }
                            if (canCompare) {
                                AbstractProjectTreeNode[] nodes = new AbstractProjectTreeNode[sel.length];
                                for (int i = 0; i < nodes.length; i++) {
                                    nodes[i] = (AbstractProjectTreeNode) sel[i].getLastPathComponent();
                                }
                                menu = menu == null ? new TPlanPopUpMenu() : menu;
                                File[] fs = files.toArray(new File[files.size()]);
                                menu.add(new ComponentCaptureCodeAction(fs, null));
                                menu.add(new ImageComparisonAction(nodes, false, "search2"));
                                menu.add(new ImageComparisonAction(nodes, true, "search2"));
                                // The template fix action needs the live desktop size, so it is
                                // offered only while a client is connected, and only when it finds
                                // something to fix.
                                RemoteDesktopClient cl = MainFrame.getInstance().getClient();
                                if (cl != null && cl.isConnected()) {
                                    TemplateImageBeanUpdateAction da = new TemplateImageBeanUpdateAction(fs, 
                                            new Dimension(cl.getDesktopWidth(), cl.getDesktopHeight()), true, tree);
                                    if (da.hasSomethingToFix()) {
                                        menu.add(da);
                                    }
                                }
                                menu.addSeparator();
                            } 
                        }
                        // With one class, every node is a FileOwner of that class (checked above),
                        // so the first node's label applies to the whole selection.
                        if (classes.size() == 1) {
                            label = ((FileOwner) sel[0].getLastPathComponent()).getMultipleDeleteLabel();
                        } else if (classes.size() == 2) {
                            Class c1 = classes.get(0);
                            Class c2 = classes.get(1);
                            if ((ImageCollectionNode.class.equals(c1) 
                                    || ImageNode.class.equals(c1))
                                    && (ImageCollectionNode.class.equals(c2) 
                                    || ImageNode.class.equals(c2))) {
                                label = "Delete images and collections";
                            }
                        }
                        // The events list is stored on the action so stateChanged can read it back
                        // and fire each event.
                        if (files.size() > 0) {
                            DeleteAction da = new DeleteAction(label, files.toArray(new File[files.size()]), this, true);
                            da.putValue(DELETE_ACTION_EVENT_KEY, events);
                            menu = menu == null ? new TPlanPopUpMenu() : menu;
                            menu.add(da);
                        }
                    }
                } else {
                    // Creating the context menu for the selected node
                    menu = ((AbstractProjectTreeNode) tp.getLastPathComponent()).createContextMenu();
                    // sel is the selection before the click and may be null, in which case no
                    // summary action is added.
                    List<File> reports = isSelectionMultiReports(sel);
                    if (reports != null && !reports.isEmpty()) {
                        menu = menu == null ? new TPlanPopUpMenu() : menu;
                        menu.add(new SummaryReportAction(reports, this));
                    }
                    // Setting the selection to the clicked node
                    tree.setSelectionPath(tp);
                }
                
                // If the menu is not empty then show it
                if (menu != null) {
                    menu.show(tree, e.getX(), e.getY());
                }
            }
        }
    }

    /**
     * Does nothing here.
     * 
     * @param e 
     */
    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Does nothing here.
     * 
     * @param e 
     */
    public void mouseEntered(MouseEvent e) {
    }

    /**
     * Informs the tree node that the mouse left it and that any ongoing 
     * long text tip should be destroyed.
     * 
     * @param e 
     */
    public void mouseExited(MouseEvent e) {
        // Stops any pending hover tip, then disposes the tip already shown. The field is cleared
        // before timedDispose so the same path is never disposed twice.
        if (motionTimer.isRunning()) {
            motionTimer.stop();
        }
        pathUnderMouse = null;
        TreePath path = pathToDispose;
        if (path != null) {
            pathToDispose = null;
            ((AbstractProjectTreeNode) path.getLastPathComponent()).timedDispose();
        }
    }
    
    /**
     * Checks if all the nodes in the passed paths are file owners which are not fixed
     * and optionally collects their files to delete and events to fire.
     * 
     * @param tp paths to check
     * @param filesToDelete list to collect the files to delete into, may be null
     * @param eventsToFire list to collect the property events to fire into, may be null
     * @return true if all the passed paths lead to file owners which are not fixed
     */
    private boolean areAllNodesFileOwners(TreePath[] tp, List<File> filesToDelete, List<String> eventsToFire) {
        for (int i = 0; i < tp.length; i++) {
            Object o = tp[i].getLastPathComponent();
            // Stops at the first non-owner or fixed owner; earlier nodes may already have added to
            // the lists.
            if (!(o instanceof FileOwner) || ((FileOwner) o).isFixed()) {
                return false;
            }
            FileOwner fo = (FileOwner) o;
            if (filesToDelete != null) {
                File[] f = fo.getFilesToDelete();
                if (f != null) {
                    for (File ff : f) {
                        // Null entries are skipped and duplicates kept out, so a file shared by
                        // two nodes is listed once.
                        if (ff == null) {
                            continue;
                        } else if (!filesToDelete.contains(ff)) {
                            filesToDelete.add(ff);
                        }
                    }
                }
            } // if (filesToDelete != null) { ...
            if (eventsToFire != null) {
                String e = fo.getPropertyEventNameToFireOnDelete();
                if (e != null && !eventsToFire.contains(e)) {
                    eventsToFire.add(e);
                }
            } // if (eventsToFire != null) { ...
        } // for (int i = 0; i < tp.length; i++) {
        return true;
    }

    /**
     * Collects the distinct classes of the objects the passed paths lead to.
     * 
     * @param tp selected paths
     * @return list of distinct node classes
     */
    private List<Class> isSelectionHomogenous(TreePath[] tp) {
        List<Class> l = new ArrayList();
        for (int i = 0; i < tp.length; i++) {
            Class cl = tp[i].getLastPathComponent().getClass();
            if (!l.contains(cl)) {
                l.add(cl);
            }
        }
        return l;
    }

    /**
     * Collects the XML report files of the selected nodes which can be turned to a multi-report.
     * 
     * @param tp selected paths
     * @return list of report files or null if no paths are passed
     */
    private List<File> isSelectionMultiReports(TreePath[] tp) {
        // A null selection yields null rather than an empty list; callers check for both.
        if (tp == null) {
            return null;
        }
        // The initial capacity assumes about ten reports per selected path.
        List<File> l = new ArrayList(tp.length * 10);
        for (int i = 0; i < tp.length; i++) {
            TreeNode node = (TreeNode) tp[i].getLastPathComponent();
            isSelectionMultiReports(l, node);
        }
        return l;
    }

    /**
     * Recursively adds XML report files found under the node.
     * Schedule folders are skipped.
     * 
     * @param files
     * @param node 
     */
    private void isSelectionMultiReports(List<File> files, TreeNode node) {
        // Report folders and non-report nodes are descended into, except schedule folders, whose
        // whole subtree is skipped. For example, a folder holding two XML reports and one other
        // report adds two files.
        if (node instanceof ReportFolderNode || !(node instanceof ReportNode)) {
            if (node instanceof ReportFolderNode && ((ReportFolderNode) node).isSchedule()) {
                return;
            }
            for (int j = 0; j < node.getChildCount(); j++) {
                isSelectionMultiReports(files, node.getChildAt(j));
            }
        } else {
            if (node instanceof ReportNode 
                    && ((ReportNode) node).isXMLReport()) {
                files.add(((ReportNode) node).reportFile);
            }
        }
    }

    /**
     * Does nothing here.
     * 
     * @param e 
     */
    public void mouseDragged(MouseEvent e) {
    }

    /**
     * Starts timer that will be displayed the long box above the tree cell if
     * the mouse will not move for a moment.
     * 
     * @param e 
     */
    public void mouseMoved(MouseEvent e) {
        if (motionTimer.isRunning()) {
            motionTimer.stop();
        }
        pathUnderMouse = null;
        final TreePath path = tree.getUI().getClosestPathForLocation(tree, e.getX(), e.getY());
        // The timer restarts only when the mouse reaches a node different from the one whose tip
        // is shown, so small moves within that node keep the tip open.
        if (path != null && (pathToDispose == null || !path.getLastPathComponent().equals(pathToDispose.getLastPathComponent()))) {
            TreePath previousPath = pathToDispose;
            if (previousPath != null) {
                pathToDispose = null;
                ((AbstractProjectTreeNode) previousPath.getLastPathComponent()).timedDispose();
            }
            motionTimer.start();
            pathUnderMouse = path;
        }
    }

    /**
     * Displays the current long text tip.
     * 
     * @param e 
     */
    public void actionPerformed(ActionEvent e) {
        // The timer fires on the event thread. The popup is deferred so it runs after pending
        // events. Bounds are null when the path is not displayed. The intersection clips the tip
        // anchor to the visible part of the row.
        final TreePath path = pathUnderMouse;
        if (path != null) {
            pathToDispose = path;
            SwingUtilities.invokeLater(new Runnable() {
                 public void run() {
                     Rectangle bounds = tree.getUI().getPathBounds(tree, path);
                     if (bounds != null) {
                         Rectangle r = tree.getVisibleRect().intersection(bounds);
                         ((AbstractProjectTreeNode) path.getLastPathComponent()).timedPopUp(r);
                     }
                 }
             });
        }
    }

    /**
     * Listens for the summary created event and fires it again as
     * a report created event.
     * 
     * @param evt 
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if ("summaryCreated".equals(evt.getPropertyName())) {
            ProjectBean.firePropertyChangeEvent(ProjectBean.PROPERTY_CHANGE_REPORT_CREATED, evt.getOldValue(), evt.getNewValue());
        }
    }
    
    /**
     * Project tree showing the tool tips of its nodes.
     */
    private class ProjectTree extends JTree {
        
        /**
         * Returns the tool tip text of the project node under the mouse.
         * 
         * @param evt event from which the location is obtained
         */
        public String getToolTipText(MouseEvent evt) {
            // A row of -1 means no node under the mouse, so getPathForLocation cannot return null
            // past this check.
            if (getRowForLocation(evt.getX(), evt.getY()) != -1) {
                TreePath curPath = getPathForLocation(evt.getX(), evt.getY());
                Object node = curPath.getLastPathComponent();
                if (node instanceof AbstractProjectTreeNode) {
                    return ((AbstractProjectTreeNode)node).getToolTipText();
                }
            }
            return null;
        }        
    }
    
}
