/*
 * A file chooser with two modes: opening an existing project, or picking a parent folder for a new
 * one. Open mode lists only folders and project descriptor files, and approves only a project or
 * its "tprproject.xml". Location mode accepts directories only. Both modes use ProjectFileView,
 * which shows project folders as single items that cannot be entered.
 */
package com.draroren.robot.gui.project;

import com.draroren.robot.gui.components.MultiScreenSupportingFileChooser;
import com.draroren.robot.scripting.project.ProjectBean;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class ProjectFileChooser extends MultiScreenSupportingFileChooser{
    
    private boolean openMode=false;
    
    public ProjectFileChooser(boolean openMode){
        super();
        this.openMode = openMode;
        setFileView(new ProjectFileView());
        setMultiSelectionEnabled(false);
        if(openMode){
            setAcceptAllFileFilterUsed(false);
            addChoosableFileFilter(new ProjectFileFilter());
            setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            setApproveButtonText("Open Project");
        }
        else{
            setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            setApproveButtonText("Select As Project Location");
        }
    }

    @Override
    public void approveSelection() {
        if(openMode){
            File f = getSelectedFile();
            // Any other selection is ignored and the chooser stays open, so open mode can return
            // only a project folder or its descriptor.
            if(f != null && ("tprproject.xml".equals(f.getName()) || ProjectBean.isProject(f))){
                super.approveSelection();
            }
        }
        else super.approveSelection();
    }
    
    
    
    private class ProjectFileFilter extends FileFilter{ 
        @Override
        public boolean accept(File f) { 
             // Directories must pass the filter so the user can navigate down to a project.
             return f.isDirectory() || "tprproject.xml".equals(f.getName());
         }

         @Override
         public String getDescription() {
             return "T-Plan Robot Project Folder";
         }
     }
    
}
