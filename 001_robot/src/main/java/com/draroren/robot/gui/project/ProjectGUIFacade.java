package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.DocumentTabbedPane;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.scripting.interpret.TestScriptInterpretFactory;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.Utils;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.TransferHandler;

/**
 * The project actions of the GUI: creating, opening, reopening, editing, copying, moving,
 * deleting and closing a project, saving the current project's editors before the editors
 * close, and the links between the project tree and other parts of the GUI.
 */
public class ProjectGUIFacade {

    private ProjectGUIFacade() {
    }

    /**
     * Creates the action that creates a new project in a dialog and makes it the current
     * project, after the current project's editors were saved to it and closed.
     * @return the action.
     */
    public static AbstractAction getCreateAction() {
        AbstractAction a = new AbstractAction("Create Project...", ApplicationSupport.getImageIcon("new_project16.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                MainFrame mf = MainFrame.getInstance();
                NewProjectDialog dlg = new NewProjectDialog(mf);
                dlg.setVisible(true);
                ProjectBean pb = dlg.getProject();
                // A null project leaves everything unchanged. The old editors are stored and
                // closed only when a project came back, and if the user cancels closing them, the
                // new project does not become current.
                if (pb != null && saveProjectAndCloseEditors(true)) {
                    ProjectBean.setCurrentProject(pb);
                }
            }
        };
        a.putValue(Action.SHORT_DESCRIPTION, "Create a new project");
        return a;
    }

    /**
     * Creates an action that opens a project: the current project's editors are saved to it and
     * closed, the project becomes the current one and, when asked, the editors stored with it
     * open again.
     * @param project the project folder or its descriptor file (tprproject.xml).
     * @param reopenEditors true to open the project's stored editors.
     * @return the action.
     */
    public static AbstractAction getReopenAction(final File project, final boolean reopenEditors) {
        // A descriptor file is replaced by its parent folder, e.g. .../demo/tprproject.xml becomes
        // .../demo. The folder name is also the action label.
        final File dir = ProjectBean.PROJECT_FILE_NAME.equals(project.getName()) ? project.getParentFile() : project;
        AbstractAction a = new AbstractAction(dir.getName()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                MainFrame mf = MainFrame.getInstance();
                try {
                    // Editors are stored in the outgoing project before the new one loads. If the
                    // user cancels closing them, nothing changes.
                    if (!saveProjectAndCloseEditors(true)) {
                        return;
                    }
                    ProjectBean pb = new ProjectBean(dir, false);
                    pb.load();
                    ProjectBean.setCurrentProject(pb);
                    // Without a main frame, the project opens without its editors.
                    if (reopenEditors && mf != null) {
                        for (File f : pb.getListOfEditors()) {
                            // Each editor that fails is reported on stderr and skipped, so one
                            // missing file neither stops the others nor undoes the project switch.
                            try {
                                mf.getDocumentTabbedPane().getEditorForFile(f, true, false);
                            } catch (Exception ex) {
                                System.err.println("Failed to open " + f + ": " + ex.getMessage());
                            }
                        }
                    }
                } catch (Exception ex) {
                    Utils.showErrorDialog(mf, "Failed to Open Project", "The project at " + dir.getAbsolutePath()
                            + " could not be opened:\n" + ex.getMessage(), ex, true);
                }
            }
        };
        a.putValue(Action.SHORT_DESCRIPTION, dir.getAbsolutePath());
        return a;
    }

    /**
     * Stores the open editors of the script files in the current project and saves the project;
     * then closes the editors when asked, letting the user save the modified scripts.
     * @param closeEditors true to close the editors.
     * @return false when the user canceled closing the editors.
     */
    public static boolean saveProjectAndCloseEditors(boolean closeEditors) {
        MainFrame mf = MainFrame.getInstance();
        ProjectBean pb = ProjectBean.getCurrentProject();
        if (pb != null && mf != null) {
            DocumentTabbedPane tp = mf.getDocumentTabbedPane();
            List<File> files = new ArrayList<>();
            for (int i = 0; i < tp.getTabCount(); i++) {
                Component c = tp.getComponentAt(i);
                // Only editors backed by a file are stored; unsaved new documents are left out.
                if (c instanceof EditorPnl && ((EditorPnl) c).getFile() != null) {
                    files.add(((EditorPnl) c).getFile());
                }
            }
            pb.setListOfEditors(files);
            try {
                pb.save();
            } catch (Exception ex) {
                Utils.showErrorDialog(mf, "Failed to Save Project", "The project could not be saved:\n" + ex.getMessage(), ex, true);
            }
        }
        if (closeEditors && mf != null) {
            // closeAll returns false when the user cancels, e.g. at a prompt to save a modified
            // script.
            return mf.getDocumentTabbedPane().closeAll();
        }
        // Reached when not closing or when there is no main frame; nothing was canceled.
        return true;
    }
    /**
     * Creates the action that lets the user choose a project folder (or its tprproject.xml)
     * and opens it like {@link #getReopenAction(File, boolean)}.
     * @return the action.
     */
    public static AbstractAction getOpenAction() {
        AbstractAction a = new AbstractAction("Open Project...", ApplicationSupport.getImageIcon("open16.gif")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                ProjectFileChooser fc = new ProjectFileChooser(true);
                ProjectBean pb = ProjectBean.getCurrentProject();
                // The chooser starts in the folder that contains the current project, or the
                // default project path if none is open.
                fc.setCurrentDirectory(pb == null ? ProjectBean.getDefaultProjectPath().getParentFile()
                        : pb.getProjectPath().getParentFile());
                if (fc.showOpenDialog(MainFrame.getInstance()) == JFileChooser.APPROVE_OPTION) {
                    // The selection may be a folder or its descriptor file; the reopen action
                    // accepts both.
                    getReopenAction(fc.getSelectedFile(), true).actionPerformed(e);
                }
            }
        };
        a.putValue(Action.SHORT_DESCRIPTION, "Open an existing project");
        return a;
    }

    /**
     * Creates the actions that reopen the recently opened projects, most recent first. Folders
     * that are no projects any more are left out.
     * @param exclude a project to leave out, e.g. the current one; may be null.
     * @return the actions, possibly empty.
     */
    public static List<AbstractAction> getReopenActions(ProjectBean exclude) {
        List<AbstractAction> l = new ArrayList<>();
        List<String> recent = ProjectBean.getRecentProjectList();
        if (recent != null) {
            for (String s : recent) {
                File f = new File(s);
                // The exclusion uses File.equals, which compares path names. The same folder
                // spelled differently is not excluded.
                if (ProjectBean.isProject(f) && (exclude == null || !f.equals(exclude.getProjectPath()))) {
                    l.add(getReopenAction(f, true));
                }
            }
        }
        return l;
    }

    /**
     * Creates the action that edits the name, location and description of the current project.
     * @return the action, disabled when no project is open.
     */
    public static AbstractAction getEditProjectAction() {
        // The project is captured when the action is created, so the action must be recreated
        // after the current project changes. The same holds for the actions below.
        final ProjectBean pb = ProjectBean.getCurrentProject();
        AbstractAction a = new AbstractAction("Project Properties...", ApplicationSupport.getImageIcon("properties16.gif")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                new ProjectPropertiesDialog(MainFrame.getInstance(), pb).setVisible(true);
            }
        };
        a.setEnabled(pb != null);
        return a;
    }

    /**
     * Creates the action that copies the current project to a folder chosen by the user.
     * @return the action, disabled when no project is open.
     */
    public static AbstractAction getCopyProjectAction() {
        ProjectBean pb = ProjectBean.getCurrentProject();
        AbstractAction a = new ProjectCopyAction("Copy Project...", pb, null, true, null);
        a.setEnabled(pb != null);
        return a;
    }

    /**
     * Creates the action that moves the current project to a folder chosen by the user.
     * @return the action, disabled when no project is open.
     */
    public static AbstractAction getMoveProjectAction() {
        ProjectBean pb = ProjectBean.getCurrentProject();
        AbstractAction a = new ProjectCopyAction("Move Project...", pb, null, false, null);
        a.setEnabled(pb != null);
        return a;
    }

    /**
     * Creates the action that deletes the current project folder with all its files after a
     * confirmation; the editors are closed and the project is closed first.
     * @return the action, disabled when no project is open.
     */
    public static AbstractAction getDeleteProjectAction() {
        final ProjectBean pb = ProjectBean.getCurrentProject();
        AbstractAction a = new AbstractAction("Delete Project...", ApplicationSupport.getImageIcon("delete16.gif")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                MainFrame mf = MainFrame.getInstance();
                File path = pb.getProjectPath();
                // Index 1 is "Yes"; "No" is the default choice.
                String[] opts = {"No", "Yes"};
                Icon[] icons = {ApplicationSupport.getImageIcon("cancel16.png"), ApplicationSupport.getImageIcon("ok15.gif")};
                int option = Utils.showMessageDialog(mf, "Confirm Project Delete", "<html><body><b>Are you sure to delete "
                        + "the project " + pb.getName() + "?</b><br>The folder below will be deleted with all its files:<br>"
                        + path.getAbsolutePath() + "</body></html>", null, opts, icons, opts[0]);
                // Declining, or canceling the closing of editors, returns before anything is
                // deleted. Unlike closing, the editors are not stored in the project first, since
                // it is being removed.
                if (option != 1 || (mf != null && !mf.getDocumentTabbedPane().closeAll())) {
                    return;
                }
                ProjectBean.setCurrentProject(null);
                DeleteAction da = new DeleteAction("Delete Project", new File[] {path}, false, null);
                // The user was already asked above.
                da.setInteractive(false);
                da.actionPerformed(e);
            }
        };
        a.setEnabled(pb != null);
        return a;
    }

    /**
     * Creates the action that closes the current project: its open editors are stored in it
     * and closed.
     * @return the action, disabled when no project is open.
     */
    public static AbstractAction getCloseAction() {
        AbstractAction a = new AbstractAction("Close Project", ApplicationSupport.getImageIcon("script_close16.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (saveProjectAndCloseEditors(true)) {
                    ProjectBean.setCurrentProject(null);
                }
            }
        };
        // The enabled state reflects the project at creation time only.
        a.setEnabled(ProjectBean.getCurrentProject() != null);
        return a;
    }

    /**
     * Tells the project tree that a schedule file was created or changed, so that the schedules
     * branch shows and selects it.
     * @param f the schedule file.
     */
    public static void refreshScheduleBranch(File f) {
        // The old value is null and the new value is the file.
        ProjectBean.firePropertyChangeEvent(ProjectBean.PROPERTY_CHANGE_SCHEDULE_CREATED, null, f);
    }

    /**
     * Returns the test scripts of a drag from the project tree.
     * @param support the transfer.
     * @return the script files, or null if the transfer carries no project tree nodes.
     */
    public static File[] getScripts(TransferHandler.TransferSupport support) {
        List<File> l = null;
        // Flavors that cannot deliver data are skipped. The first flavor carrying an Object[]
        // decides the result, and even with no scripts among its nodes it gives an empty array,
        // not null.
        for (DataFlavor fl : support.getDataFlavors()) {
            Object o;
            try {
                o = support.getTransferable().getTransferData(fl);
            } catch (Exception ex) {
                continue;
            }
            if (o instanceof Object[]) {
                l = new ArrayList<>();
                for (Object n : (Object[]) o) {
                    // Nodes that own no file, and files that are not test scripts, are dropped.
                    if (n instanceof FileOwner && TestScriptInterpretFactory.isTestScript(((FileOwner) n).getFile())) {
                        l.add(((FileOwner) n).getFile());
                    }
                }
                break;
            }
        }
        return l == null ? null : l.toArray(new File[l.size()]);
    }
}
