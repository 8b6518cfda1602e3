/*
 * Builds the "Test Results" branch of the project tree from the report files under the project's
 * report path. createChildren searches that path once per registered report format and sorts the
 * hits by reverse path. It then adds each file as a top-level node, or groups it under a
 * script-name folder and a date folder parsed from its parent directory's name. propertyChange
 * rebuilds or prunes the branch when reports are created or deleted, and routes creation rebuilds
 * onto the event dispatch thread. The tree-or-flat choice is a user configuration flag that each
 * rebuild reads and the context menu's view actions write.
 */
package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.components.HelpAction;
import com.draroren.robot.gui.components.TPlanMenu;
import com.draroren.robot.gui.components.TPlanPopUpMenu;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.commands.impl.ReportCommand;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.scripting.report.ReportProvider;
import com.draroren.robot.util.FileUtils;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * A project tree branch that displays report files.
 */
class ReportBranchNode extends AbstractProjectTreeNode implements Comparator<File>, ChangeListener {
    
    /** The stadard icon. */
    static Icon icon = ApplicationSupport.getImageIcon("results16.png");
    
    /** The date format for report foldes with auto-created names. */
    static DateFormat dateFormat = new SimpleDateFormat("d MMM yyyy HH:mm:ss");
    
    /** The grouping flag */
    private static final String CFG_SORTED_VIEW_FLAG = "project.reportTreeView";
    
    /** The popup menu help action. */
    private static HelpAction helpAction = new HelpAction(
                    null, 
                    "gui.project_view", 
                    "Help on Test Results");

    /**
     * Matches run directory names ending in an underscore and digits, e.g. "login_42"; because the
     * digits may be absent, "login_" also matches, and parseReportFolder then rejects it when the
     * number fails to parse.
     */
    static final Pattern REPORT_PATTERN_SIMPLE = Pattern.compile(".*_[0-9]*");
    /**
     * Same as the simple form plus a dot and a hex suffix, e.g. "login_42.ff"; any name matching
     * the schedule pattern also matches this one.
     */
    static final Pattern REPORT_PATTERN_STANDARD = Pattern.compile(".*_[0-9]*[.][a-fA-F0-9]*");
    /**
     * Tested first in parseReportFolder so the third returned element can flag schedule runs.
     */
    static final Pattern REPORT_PATTERN_SCHEDULE = Pattern.compile(".*_[0-9]*[.]AAAAAA");
    
    /**
     * Create a new instance.
     * @param model the tree model.
     * @param tree the tree.
     * @param project the project.
     */
    ReportBranchNode(DefaultTreeModel model, JTree tree, ProjectBean project) {
        super(model, tree);
        setProject(project);
        ReportTreeUpdater.registerNode(this);
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // A DeleteAction as old value names the removed files, so only their nodes are pruned; any
        // other deletion event forces a full rebuild and selects the branch itself.
        if (ProjectBean.PROPERTY_CHANGE_REPORT_DELETED.equals(evt.getPropertyName())) {
            if (evt.getOldValue() instanceof DeleteAction) {
                File[] files = ((DeleteAction)evt.getOldValue()).files;
                if (files != null) {
                    removeFileOwners(this, files, true);
                }
            } else {
                createChildren(project, null);
                tree.setSelectionPath(new TreePath(getPath()));
            }
            
        } else if (ProjectBean.PROPERTY_CHANGE_REPORT_CREATED.equals(evt.getPropertyName())) {
            // The new value may carry the created report, which the rebuild then selects; without
            // it the branch node is selected.
            final File f = evt.getNewValue() instanceof File ? (File)evt.getNewValue() : null;
            Runnable r = new Runnable() {
                public void run() {
                    createChildren(project, f);
                    if (f == null) {
                        tree.setSelectionPath(new TreePath(getPath()));
                    }
                }
            };
            // Tree changes must happen on the Swing event thread, so the rebuild runs directly
            // when already there and is queued otherwise.
            if (EventQueue.isDispatchThread()) {
                r.run();
            } else {
                EventQueue.invokeLater(r);
            }
        }
    }

    @Override
    Icon getIcon() {
        return icon;
    }

    @Override
    String getName() {
        return "Test Results";
    }

    /**
     * Check what view mode is set for this tree branch.
     * @return true means the tree view mode is active, false means flat view mode is active.
     */
    boolean isTreeView() {
        Boolean b = UserConfiguration.getInstance().getBoolean(CFG_SORTED_VIEW_FLAG);
        // An unset flag counts as tree view, so tree view is the default.
        return b == null || b.booleanValue();
    }
    
    @Override
    void createChildren(ProjectBean project, Object toSelect) {
        // Children are cleared first so each rebuild starts empty and never duplicates nodes.
        int n = getChildCount();
        if (n > 0) {
            removeAllChildren();
        }
        if (project != null) {
            Map<String, List<ReportProvider>> formatToProviderMap = ReportCommand.getFormatToProviderMap();
            List<File> reports = new ArrayList<File>();
            File path = project.getReportPath();
            // Each format key is appended to a regex, so one recursive search runs per registered
            // format and all hits collect in one list.
            for (String ext : formatToProviderMap.keySet()) {
                FileUtils.findFile(path, ".*\\." + ext, reports, true, false, null, null);
            }
            AbstractProjectTreeNode sn = null;
            if (reports.size() > 0) {
                // compare orders paths descending, so for one script with equal-length timestamps
                // "login_43" sorts before "login_42" and newer runs come first.
                Collections.sort(reports, this);
                Map<String, ReportFolderNode> folders = new HashMap<String, ReportFolderNode>();
                Map<String, ReportFolderNode> folderNodes = new HashMap<String, ReportFolderNode>();
                boolean treeView = isTreeView();
                for (File report : reports) {
                    AbstractProjectTreeNode nd = null;
                    // HTML renderings of TPR and Java sources are left out of the branch.
                    if (report.getName().endsWith(".tpr.html") ||
                        report.getName().endsWith(".java.html")) {
                        continue;
                    }
                    
                    // In flat view no parsing is done, so every file becomes a top-level node
                    // showing its relative path.
                    Object comps[] = treeView ? parseReportFolder(report, project) : null;
                    if (comps == null) { // The file does not match a directory
                        nd = new ReportNode(model, tree, report, project, true);
                        add(nd);
                    } else { // The file matches a directory - create a directory tree branch for the file
                        String scriptName = comps[0].toString();
                        // One virtual folder is made per script name and reused for later files of
                        // the same script.
                        nd = folders.get(scriptName);
                        if (nd == null) {
                            nd = new ReportFolderNode(model, tree, report, project, scriptName, true);
                            add(nd);
                            folders.put(scriptName, (ReportFolderNode)nd);
                        }
                        Long time = (Long)comps[1];
                        Date date = new Date(time.longValue());
                        scriptName = dateFormat.format(date);
                        // Date folders are keyed by timestamp alone, so a hit is reused only if it
                        // hangs under the current script folder; two scripts with the same
                        // timestamp get separate date folders.
                        AbstractProjectTreeNode temp = folderNodes.get(time.toString());
                        if (temp == null || !temp.getParent().equals(nd)) {
                            temp = new ReportFolderNode(model, tree, report, project, scriptName, false);
                            nd.add(temp);
                            folderNodes.put(time.toString(), (ReportFolderNode)temp);
                        }
                        nd = new ReportNode(model, tree, report, project, false);
                        temp.add(nd);
                    }
                    // Records the node of the requested file so it can be selected once the whole
                    // branch is built.
                    if (toSelect != null && report.equals(toSelect)) {
                        sn = nd;
                    }
                }
            }
            if (sn != null) {
                tree.setSelectionPath(new TreePath(sn.getPath()));
            }
        }
    }

    /**
     * Check if the report file matches a main report folder.
     * @param report the report file to be checked.
     * @param project the project.
     * @return the three elements - the script name (String), timestamp (Long) and boolean schedule flag for a directory match, null otherwise.
     */
    static Object[] parseReportFolder(File report, ProjectBean project) {
        File parent = report.getParentFile();
        // Only files directly inside a run directory that is itself directly inside the report
        // path qualify; deeper files return null and show as plain nodes.
        if (parent != null && project.getReportPath().equals(parent.getParentFile())) {
            String name = parent.getName();
            boolean schedule = REPORT_PATTERN_SCHEDULE.matcher(name).matches();
            if (schedule || REPORT_PATTERN_SIMPLE.matcher(name).matches() || REPORT_PATTERN_STANDARD.matcher(name).matches()) {
                Object values[] = new Object[3];
                try {
                    // For "login_42.ff" the script name is "login", the rest "42.ff" is cut at the
                    // dot, and 42 becomes the timestamp in milliseconds.
                    int pos = name.lastIndexOf('_');
                    values[0] = name.substring(0, pos);
                    String s = name.substring(pos + 1);
                    pos = s.indexOf(".");
                    if (pos >= 0) {
                        s = s.substring(0, pos);
                    }
                    // Parse failures, such as empty digits or an overflowing number, fall to the
                    // empty catch and yield null.
                    values[1] = Long.parseLong(s);
                    values[2] = schedule;
                    return values;
                } catch (Exception e) {
                }
            }
        }
        return null;
    }
    
    @Override
    JPopupMenu createContextMenu() {
        JPopupMenu menu = new TPlanPopUpMenu();
        File path =  project == null ? null : project.getReportPath();
        if (path != null) {
            File contents[] = path.listFiles();
            if (contents != null && contents.length > 0) {
                // Offered only when the report directory has entries; it deletes the whole report
                // directory.
                menu.add(new DeleteAction("Delete all results", new File[]{path}, true, this));
            }
        }
        JMenu viewMenu = new TPlanMenu("File view");
        // The constructor flag is inverted: the item built with false stores mode true and is
        // labelled as the tree view.
        JCheckBoxMenuItem treeViewItem = new JCheckBoxMenuItem(new ViewChangeAction(false, this));
        JCheckBoxMenuItem flatViewItem = new JCheckBoxMenuItem(new ViewChangeAction(true, this));
        ButtonGroup viewGroup = new ButtonGroup();
        viewGroup.add(treeViewItem);
        viewGroup.add(flatViewItem);
        if (isTreeView()) {
            treeViewItem.setSelected(true);
        } else {
            flatViewItem.setSelected(true);
        }
        viewMenu.add(treeViewItem);
        viewMenu.add(flatViewItem);
        menu.add(viewMenu);
        menu.add(new RefreshAction(this));
        menu.add(new ViewInBrowserAction(path));
        menu.add(helpAction);
        return menu;
    }
    
    @Override
    public int compare(File o1, File o2) {
        // Operands are swapped to sort in descending path order.
        return o2.getAbsolutePath().compareTo(o1.getAbsolutePath());
    }

    @Override
    void doubleClick(Component invoker, Point p) {
    }

    /**
     * An action that switches between the tree view and flat view.
     */
    private class ViewChangeAction extends AbstractAction {
        ReportBranchNode owner;
        ViewChangeAction(boolean treeView, ReportBranchNode owner) {
            putValue(NAME, treeView ? "Folder/file flat view" : "Script/date tree view");
            putValue("mode", Boolean.valueOf(!treeView));
            this.owner = owner;
        }
        public void actionPerformed(ActionEvent e) {
            // The flag is saved before the rebuild because createChildren reads it through
            // isTreeView.
            UserConfiguration.getInstance().setBoolean(CFG_SORTED_VIEW_FLAG, (Boolean)getValue("mode"));
            TreePath tp = owner.tree.getSelectionPath();
            File f = null;
            // The file of the selected node, when it owns one, is passed on so the same report
            // stays selected in the new layout.
            if (tp != null && tp.getLastPathComponent() instanceof FileOwner) {
                f = ((FileOwner)tp.getLastPathComponent()).getFile();
            }
            owner.createChildren(ReportBranchNode.this.project, f);
        }
    }
    
    @Override
    public void stateChanged(ChangeEvent e) {
        // Fires the project-wide report-deleted event with the change source, which propertyChange
        // then handles.
        ProjectBean.firePropertyChangeEvent(ProjectBean.PROPERTY_CHANGE_REPORT_DELETED, e.getSource(), null);
    }
    
    @Override
    Object getOwnedObject(Object toSelect) {
        // The branch node itself serves as its owned object.
        return this;
    }
}
