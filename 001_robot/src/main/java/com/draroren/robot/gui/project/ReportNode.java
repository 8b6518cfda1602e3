package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.connectors.OutputXMLProvider;
import com.draroren.robot.connectors.OutputXMLProvider.Status;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.TPlanPopUpMenu;
import com.draroren.robot.gui.connector.ExportResultsDialog;
import com.draroren.robot.gui.dialogs.ResultManagerDialog;
import com.draroren.robot.scripting.commands.ScriptLogger;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.FileUtils;
import com.draroren.robot.util.Utils;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.w3c.dom.Document;

/**
 * This node represents a test execution report file.
 */
class ReportNode extends AbstractProjectTreeNode implements ActionListener, ChangeListener, FileOwner {

    /** The default report file icon. */
    static Icon iconDefault = ApplicationSupport.getImageIcon("resDefault16.png");
    
    /** The execution log icon. */
    static Icon iconLog = ApplicationSupport.getImageIcon("execlog16.png");

    /** The passed execution process icon. */
    static Icon iconPass = ApplicationSupport.getImageIcon("resPass16.png");

    /** The failed execution process icon. */
    static Icon iconFail = ApplicationSupport.getImageIcon("resFail16.png");

    /** The malformed report icon. */
    static Icon iconBroken = ApplicationSupport.getImageIcon("resBroken16.png");

    /** The running execution process icon. */
    static Icon iconRunning = ApplicationSupport.getImageIcon("resRunning16.png");

    /** The icon. */
    Icon icon = iconDefault;
    
    /** Contains the flags indicating what XML reports have been last modified and with what status. */
    static Map<File,FileEntry> reportModificationStamps = new HashMap<File,FileEntry>();
    
    /** The report file represented by this node. */
    File reportFile;
    
    /** The node name. Denotes the file name. */
    String name;
    
    /** True means the reportFile smarks a directory, false means it marks a file. It defaults to false. */
    boolean hasOwnFolder = false;
    
    /** A flag that indicates whether this node is a stand-alone node (true) or a virtual node (false). A virtual node is
     *  a node that is within a hierarchy that is not on file system. the actual file system file in such case denotes the
     *  structure hierarchy. */
    boolean standalone = true;
    
    int result;
        
    /**
     * Create a new instance.
     * @param model the tree model.
     * @param tree the tree.
     * @param reportFile the file represented by this node - may be either a report or log (and it may be a virtual too).
     * @param project the configuration. Must not be null
     * @param standalone flag that determines if this node is a stand-alone node or a virtual one.
     */
    ReportNode(DefaultTreeModel model, JTree tree, File reportFile, final ProjectBean project, boolean standalone) {
        super(model, tree);
        this.project = project;
        this.reportFile = reportFile;
        name = reportFile.getName();
        File path = project.getReportPath();
        // Files directly in the report root keep their plain name and count as having no folder of
        // their own.
        if (!path.equals(reportFile.getParentFile())) {
            try {
                String relpath = FileUtils.getRelativePath(reportFile, path);
                if (relpath != null) {
                    if (standalone) {
                        // Only standalone nodes show the relative path, e.g.
                        // "login_123/report.xml"; nested nodes keep the bare file name.
                        name = relpath;
                    }
                    hasOwnFolder = true;
                }
            } catch (Exception e) {}
        }
    }
    
    /**
     * Get the delete menu item label.
     * @return the delete menu item label.
     */
    protected String getDeleteMenuItemLabel() {
        return "Delete report";
    }
    
    /**
     * Check if the generated file represented by this node can be viewed in a web browser.
     * @return true to enable View on web, false to disable the option.
     */
    protected boolean canView() {
        if (reportFile == null) {
            return false;
        }
        String lname = reportFile.getName().toLowerCase();
        if (!lname.endsWith(".htm") && !lname.endsWith(".html") && !lname.endsWith(".xml")) {
            return false;
        }
        return true;
    }
    
    @Override
    public void remove(int childIndex) {
        AbstractProjectTreeNode child = (AbstractProjectTreeNode)getChildAt(childIndex);
        if (child instanceof FileOwner) {
            File f = ((FileOwner)child).getFile();
            // The cached status is dropped only when the file no longer exists, so a node that is
            // merely rebuilt keeps its cache.
            if (!f.exists()) {
                reportModificationStamps.remove(f);
            }
        }
        super.remove(childIndex);
    }
        
    boolean isReport() {
        if (reportFile != null) {
            String n = reportFile.getName();
            // The execution log is never treated as a report, even though it may be an HTML file.
            if (ScriptLogger.LOG_FILE_NAME.equals(n)) {
                return false;
            }
            n = n.toLowerCase();
            // The check is against "html" without a dot, so any name ending in html matches.
            return n.endsWith(".xml") || n.endsWith(".htm") || n.endsWith("html");
        }
        return false;
    }
    
    boolean isXMLReport() {
        return isReport() && reportFile.getName().toLowerCase().endsWith(".xml");
    }
    
    @Override
    Icon getIcon() {
        if (canView()) {
            switch (getStatus()) {
                // STOPPED falls through, so it shows the fail icon.
                case STOPPED  :
                case FAILED   : return iconFail;
                case PASSED   : return iconPass;
                case MALFORMED: return iconBroken;
                case RUNNING  : return iconRunning;
            }
        }
        return isReport() ? iconDefault : iconLog;
    }
    
    protected Icon getFailIcon() {
        return iconFail;
    }
    
    protected Icon getPassIcon() {
        return iconPass;
    }
    
    protected Icon getDefaultIcon() {
        return iconDefault;
    }

    @Override
    String getName() {
        return name;
    }

    @Override
    void createChildren(ProjectBean project, Object toSelect) {
        // stand-alone file does not create children
    }
    
    @Override
    JPopupMenu createContextMenu() {
        JPopupMenu menu = new TPlanPopUpMenu();
        boolean canView = canView();
        if (canView) {
            JMenuItem viewItem = new JMenuItem("View in web browser...", KeyEvent.VK_V);
            viewItem.addActionListener(this);
            viewItem.setActionCommand("view");
            menu.add(viewItem);
        }
        if (Desktop.isDesktopSupported()) {
            menu.add(new ViewInBrowserAction(reportFile));
        }
        if (canView) {
            // This check is case-sensitive, unlike canView, so ".XML" files get no result-manager
            // or export items.
            boolean isXML = reportFile.getName().endsWith(".xml");
            if (isXML) {
                menu.add(ResultManagerDialog.createFileAction(new File[]{reportFile}));
                boolean canExport = !isSchedule();
                if (canExport) {
                    JMenuItem exportItem = new JMenuItem("Export to T-Plan...", KeyEvent.VK_E);
                    exportItem.addActionListener(this);
                    exportItem.setActionCommand("export");
                    exportItem.setIcon(ApplicationSupport.getImageIcon("tpp_export.png"));
                    menu.add(exportItem);
                }
            }
            menu.add(new OpenReportSourceAction(reportFile));
        } else {
            menu.add(new OpenReportSourceAction(reportFile));
        }
        menu.add(new DeleteAction(getDeleteMenuItemLabel(), getFilesToDelete(), this));
        return menu;
    }

    @Override
    void doubleClick(Component invoker, Point p) {
        // A double-click acts as the "view" command; a null event is mapped to "view".
        actionPerformed(null);
    }

    public void actionPerformed(ActionEvent e) {
        String cmd = e == null ? "view" : e.getActionCommand();
        if ("view".equals(cmd)) {
            try {
                Utils.execOpenURL(reportFile.toURI().toURL().toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if ("export".equals(cmd)) {
            List<File> l = new ArrayList<File>();
            l.add(reportFile);
            ExportResultsDialog.createInstance(MainFrame.getInstance()).setFiles(l);
            ExportResultsDialog.getInstance().setVisible(true);
        } else if ("viewfile".equals(cmd)) {
            try {
                File f = reportFile.isFile() ? reportFile.getParentFile() : reportFile;
                Desktop.getDesktop().browse(f.toURI());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    @Override
    public void stateChanged(ChangeEvent e) {
        ProjectBean.firePropertyChangeEvent(getPropertyEventNameToFireOnDelete(), e.getSource(), null);
    }
    
    @Override
    public File getFile() {
        return reportFile;
    }

    @Override
    public File[] getFilesToDelete() {
        return hasOwnFolder ?
            new File[]{reportFile.getParentFile()} :
            new File[]{reportFile};
    }

    @Override
    public String getPropertyEventNameToFireOnDelete() {
        return ProjectBean.PROPERTY_CHANGE_REPORT_DELETED;
    }

    @Override
    public String getMultipleDeleteLabel() {
        return "Delete reports";
    }

    @Override
    Object getOwnedObject(Object toSelect) {
        return reportFile;
    }
    
    /**
     * Get the status of the report file represented by this node. This method will parse the .XML
     * file and cache the value until the file is modifed.
     * @return one of the values defined as constants in the {@code OutputXMLProvider} or UNKNOWN
     * if the status cannot be determined.
     */
    protected Status getStatus() {
        if (reportFile.getName().endsWith(".xml")) { // If the file is a results .XML file
            FileEntry entry = reportModificationStamps.get(reportFile);
            long lastModified = reportFile.lastModified();
            // The XML is parsed again only when the file's modification time changes. The cache is
            // a static map shared by all nodes and keyed by file.
            if (entry == null || lastModified != entry.lastModified.longValue()) {
                if (entry == null) {
                    entry = new FileEntry();
                    reportModificationStamps.put(reportFile, entry);
                }
                entry.lastModified = lastModified;
                // UNKNOWN is stored before parsing, so a failed parse never leaves an old status
                // behind.
                entry.status = Status.UNKNOWN;
                try {
                    Document doc = OutputXMLProvider.toDocument(reportFile, true);
                    entry.status = OutputXMLProvider.getStatus(doc, null);
                    String src = null;
                    if (this instanceof ReportFolderNode) {
                        ReportFolderNode rfn = (ReportFolderNode)this;
                        // The source lookup uses the name of the top-level report folder, which is
                        // the script name in tree view.
                        while (rfn.getParent() instanceof ReportFolderNode) {
                            rfn = (ReportFolderNode)rfn.getParent();
                        }
                        src = rfn.getName();
                    }
                    entry.source = OutputXMLProvider.getSource(doc, src);
                } catch (Throwable t) {
                    // Any parse failure, including an Error, marks the report MALFORMED until the
                    // file changes again.
                    entry.status = Status.MALFORMED;
                }
            }
            return entry.status;
        }
        return Status.UNKNOWN;
    }
    
    @Override
    public boolean move(File targetPath, boolean copy) {
        return false;
    }

    @Override
    public boolean isFixed() {
        return false;
    }

    boolean isSchedule() {
        boolean schedule = false;
        TreeNode parent = this;
        while (parent != null) {
            if (parent instanceof ReportFolderNode) {
                // Any schedule folder among the ancestors marks the node as a schedule; schedule
                // reports are not offered for export.
                schedule = schedule || ((ReportFolderNode)parent).sourceType == ReportFolderNode.TYPE_VIRTUAL_SCHEDULE;
            }
            parent = parent.getParent();
        }
        return schedule;
    }

    private class FileEntry {
        Long lastModified;
        Status status;
        File source;
    }
}
