/*
 * Root node of the project tree. With no project it shows a prompt to create or open one. With a
 * project it shows the project's name and holds four branch nodes for scripts, images, schedules
 * and reports. The branches are built on the first project, and later projects are handed to the
 * same nodes through setProject. A structure-change event rebuilds the children. The context menu
 * and double-click choose between create/open and edit actions depending on whether a project is
 * set.
 */
package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.components.HelpAction;
import com.draroren.robot.gui.components.TPlanMenu;
import com.draroren.robot.gui.components.TPlanPopUpMenu;
import com.draroren.robot.scripting.project.ProjectBean;

import java.awt.Component;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/** Root node of the project view. The root node either displays a message allowing
 * to create or open a project or project structure.
 * 
 */
class ProjectRoot extends AbstractProjectTreeNode
{
    /**
     * Shared by every root instance, as is the help action below.
     */
    static Icon icon = ApplicationSupport.getImageIcon("app_icon.png");

    private ScriptBranchNode scriptBranch;
    private ImageBranchNode imageBranch;
    private ReportBranchNode reportBranch;
    private ScheduleBranchNode schedulerBranch;
    private static HelpAction helpAction = new HelpAction(null, "gui.project", "Help on Project");

    ProjectRoot()
    {
        super(null, null);
    }

    @Override
    Icon getIcon() 
    {
        return icon;
    }

    @Override
    String getName() 
    {
        // With a null project, the prompt text becomes the node label.
        return project == null ? 
                "Right click to create/open a project." :
                    project.getName();
    }

    @Override
    public String getToolTipText() 
    {
        return project == null ?
                "Right click to create or open a project" :
                    project.getProjectPath().getAbsolutePath();
    }

    @Override
    void createChildren(ProjectBean project, Object toSelect) 
    {
        // Children are always cleared first, so a null project leaves the root with no branches.
        removeAllChildren();
        if (project != null) 
        {
            // All four branches are made together, so a null script branch means none exist yet.
            // They take the model and tree fields of this node, so those must be assigned before a
            // project is first shown.
            if (getScriptBranch() == null) 
            {
                scriptBranch = new ScriptBranchNode(model, tree);
                imageBranch = new ImageBranchNode(model, tree, project);
                reportBranch = new ReportBranchNode(model, tree, project);
                schedulerBranch = new ScheduleBranchNode(model, tree, project);
            }
            // The add order fixes the display order: scripts, images, schedules, reports.
            add(scriptBranch);
            add(imageBranch);
            add(schedulerBranch);
            add(reportBranch);
            scriptBranch.setProject(project);
            imageBranch.setProject(project);
            reportBranch.setProject(project);
            schedulerBranch.setProject(project);
        }
    }

    @Override
    JPopupMenu createContextMenu() 
    {
        JPopupMenu menu = new TPlanPopUpMenu();
        if (project == null) 
        {
            menu.add(ProjectGUIFacade.getCreateAction());
            menu.add(ProjectGUIFacade.getOpenAction());
            List<AbstractAction> l = ProjectGUIFacade.getReopenActions(null);
            // The Reopen submenu appears only when there is at least one reopen action; a null
            // list counts as empty.
            if (l != null && l.size() > 0) 
            {
                JMenu mi = new TPlanMenu("Reopen Project");
                menu.add(mi);
                for (AbstractAction aa : l) 
                {
                    mi.add(aa);
                }
            }
        } else 
        {
            menu.add(ProjectGUIFacade.getEditProjectAction());
            menu.add(ProjectGUIFacade.getCopyProjectAction());
            menu.add(ProjectGUIFacade.getMoveProjectAction());
            menu.add(ProjectGUIFacade.getDeleteProjectAction());
            menu.add(ProjectGUIFacade.getCloseAction());
            menu.add(new ViewInBrowserAction(project.getProjectPath()));
        }
        // The help entry is appended whether or not a project is open.
        menu.add(helpAction);
        return menu;
    }

    @Override
    void doubleClick(Component invoker, Point p) 
    {
        if (project == null) 
        {
            // The shared actions are invoked with a null event.
            ProjectGUIFacade.getCreateAction().actionPerformed(null);
        } else 
        {
            ProjectGUIFacade.getEditProjectAction().actionPerformed(null);
        }
    }

    @Override
    Object getOwnedObject(Object toSelect) 
    {
        // Returns this root whatever object is requested.
        return this;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) 
    {
        if (ProjectBean.PROPERTY_PROJECT_STRUCTURE_CHANGED.equals(evt.getPropertyName())) 
        {
            // Rebuilds with the current project and no selection target, then repaints the tree.
            createChildren(project, null);
            tree.repaint();
        }
    }

    public ScriptBranchNode getScriptBranch() 
    {
        return scriptBranch;
    }

    ScheduleBranchNode getScheduleBranch() 
    {
        return schedulerBranch;
    }
}
