/*
 * A file view that gives project folders the application icon. It also marks them as
 * non-traversable, so the chooser treats them as items to select instead of folders to enter.
 */
package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.scripting.project.ProjectBean;

import java.io.File;

import javax.swing.Icon;
import javax.swing.filechooser.FileView;

class ProjectFileView extends FileView{
    
    private static Icon projectIcon = ApplicationSupport.getImageIcon("app_icon.png");

    @Override
    public Icon getIcon(File f) {
        if(ProjectBean.isProject(f))
            return projectIcon;
        return super.getIcon(f);
    }

    @Override
    public Boolean isTraversable(File f) {
        if(ProjectBean.isProject(f)){
            // Non-project files defer to the default behaviour.
            return false;
        }
        return super.isTraversable(f);
    }
    
}
