package com.draroren.robot.gui.project;

import com.draroren.robot.scripting.project.ProjectBean;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

/** Model of the project tree.
 * 
 */
class ProjectTreeModel extends DefaultTreeModel
{
    /**
     * Creates a new project tree model.
     * @param tree 
     */
    public ProjectTreeModel(JTree tree)
    {
        // The root cannot receive this model before super() returns, so model and tree are
        // injected right after.
        super(new ProjectRoot());
        ((ProjectRoot)getRoot()).model = this;
        ((ProjectRoot)getRoot()).tree = tree;
    }

    public void refresh(ProjectBean project)
    {
        AbstractProjectTreeNode root = (AbstractProjectTreeNode)getRoot();
        root.setProject(project);
    }
}
