package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.DocumentTabbedPane;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.Utils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * The project actions of the GUI: creating a project, opening a project with its editors, and
 * saving the current project's editors before the editors close.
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
        final File dir = ProjectBean.PROJECT_FILE_NAME.equals(project.getName()) ? project.getParentFile() : project;
        AbstractAction a = new AbstractAction(dir.getName()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                MainFrame mf = MainFrame.getInstance();
                try {
                    if (!saveProjectAndCloseEditors(true)) {
                        return;
                    }
                    ProjectBean pb = new ProjectBean(dir, false);
                    ProjectBean.setCurrentProject(pb);
                    if (reopenEditors && mf != null) {
                        for (File f : pb.getListOfEditors()) {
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
            return mf.getDocumentTabbedPane().closeAll();
        }
        return true;
    }
}
