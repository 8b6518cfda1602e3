package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.scripting.sumreport.SummaryReportAction;

import java.io.File;
import java.io.FileFilter;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

/**
 * This node represents a folder with test execution reports.
 */
class ReportFolderNode extends ReportNode implements FileFilter {
    
    /** The standard report folder icon. */
    static Icon folderIcon = ApplicationSupport.getImageIcon("reportfolder16.gif");
    
    /** The summary report folder icon. */
    static Icon folderIconSummary = SummaryReportAction.SUMMARY_ICON;

    /** The schedule icon. */
    static Icon folderIconSchedule = ScheduleNode.scheduleIcon;

    /** The visualised TPR/HTML query icon. */
    static Icon folderIconTPR = ScriptNode.icon;
    
    /** The Java visualisation icon */
    static Icon folderIconJava = ScriptNode.icon;
    
    /** The passed report folder icon. */
    static Icon folderIconPass = ApplicationSupport.getImageIcon("reportfolderpass16.png");
    
    /** The failed report folder icon. */
    static Icon folderIconFail = ApplicationSupport.getImageIcon("reportfolderfail16.png");
    
    /** The running report folder icon. */
    static Icon folderIconRunning = ApplicationSupport.getImageIcon("reportfolderrunning16.png");

    /** The malformed report folder icon. */
    static Icon folderIconBroken = ApplicationSupport.getImageIcon("reportfolderbroken16.gif");

    /** The source type. */
    final int sourceType;

    /** The physical report folder. */
    static final int TYPE_REAL = 0;
    /** The virtual summary folder. */
    static final int TYPE_VIRTUAL_SUMMARY = 1;
    /** The virtual TPR results folder. */
    static final int TYPE_VIRTUAL_TPR = 2;
    /** The virtual Java results folder. */
    static final int TYPE_VIRTUAL_JAVA = 3;
    /** The virtual schedule results folder. */
    static final int TYPE_VIRTUAL_SCHEDULE = 4;    

    /**
     * Create a new instance.
     * @param model the tree model.
     * @param tree the tree.
     * @param file the physical folder represented by this node.
     * @param project the configuration. Must not be null.
     * @param name if virtual, then the name of the virtual folder. This is usually set here from the contents of 'file'.
     * @param virtual if true, then the folder is virtual; if false then it is physical.
     */
    ReportFolderNode(DefaultTreeModel model, JTree tree, File file, ProjectBean project, String name, boolean virtual) {
        // Passing false as standalone keeps the node name from being replaced by the relative
        // path; it is set explicitly on the next line.
        super(model, tree, file, project, false);
        this.name = name;
        if (virtual) {

            // Only virtual folders are classified, by name suffix, checked case-insensitively; the
            // dated subfolders are always TYPE_REAL.
            if ("summary".equals(name)) {
                sourceType = TYPE_VIRTUAL_SUMMARY;

            } else if ((name.toLowerCase()).endsWith(".xml")) {
                sourceType = TYPE_VIRTUAL_SCHEDULE;               // .XML files 

            } else if (name.toLowerCase().endsWith(".tpr")) {
                sourceType = TYPE_VIRTUAL_TPR;                    // TPR HTML queries

            } else if (name.toLowerCase().endsWith(".java")) {
                sourceType = TYPE_VIRTUAL_JAVA;                   // Java HTML queries
                
            } else {
                // A virtual script-name folder with no recognised suffix is still TYPE_REAL, so it
                // can be viewed and shows a status icon.
                sourceType = TYPE_REAL;
            }
        } else {
            sourceType = TYPE_REAL;
        }
    }

    @Override
    public void add(MutableTreeNode newChild) {
        super.add(newChild);
        // If a child is added, resolve the report file (will be used for icon retrieval via getStatus())
        if (newChild instanceof ReportNode) {
            File f = ((ReportNode)newChild).reportFile;
            if (f != null && f.getName().toLowerCase().endsWith(".xml")) {
                // The folder takes over the latest .xml child as its reportFile, so getStatus and
                // the icon reflect that XML result.
                reportFile = f;
            }
        }
    }
    
    @Override
    Icon getIcon() {
        if (canView()) {
            switch (getStatus()) {
                case STOPPED  :
                // STOPPED falls through, so stopped runs show the fail icon.
                case FAILED   : return folderIconFail;
                case PASSED   : return folderIconPass;
                case MALFORMED: return folderIconBroken;
                case RUNNING  : return folderIconRunning;
            }
        } else {
            switch (sourceType) {
                case TYPE_VIRTUAL_SUMMARY : return folderIconSummary;
                case TYPE_VIRTUAL_TPR : return folderIconTPR;
                case TYPE_VIRTUAL_JAVA : return folderIconJava;
                case TYPE_VIRTUAL_SCHEDULE : return folderIconSchedule;
                default: return folderIcon;
            }
        }
        // Reached when the status is UNKNOWN or not matched by any case.
        return folderIcon;
    }

    @Override
    public File[] getFilesToDelete () {
        if (sourceType != TYPE_REAL) {
            // A virtual folder deletes every directory in the report root whose script name,
            // the part before the last '_', is this folder's name.
            return reportFile.getParentFile().getParentFile().listFiles(this);
        }
        return hasOwnFolder ?
            new File[]{reportFile.getParentFile()} :
            new File[]{reportFile};
    }

    @Override
    public boolean accept(File f) {
        // This is the filter used by getFilesToDelete; it matches the script name of the folder.
        return f.isDirectory() && f.getName().startsWith(getName())
                && f.getName().lastIndexOf('_') == getName().length();
    }
    
    @Override
    protected String getDeleteMenuItemLabel() {
        return sourceType != TYPE_REAL ? "Delete all " + getName() + " reports" : super.getDeleteMenuItemLabel();
    }

    @Override
    protected boolean canView() {
        return sourceType == TYPE_REAL;
    }

    @Override
    public boolean isVirtual() {
        return sourceType != TYPE_REAL;
    }
}
