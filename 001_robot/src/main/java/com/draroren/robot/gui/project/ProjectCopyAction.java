package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.Utils;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.event.ChangeListener;

/**
 * Action that copies or moves a project in two passes. First it opens a ProjectPathDialog with
 * this action as its callback. The dialog then fires this action again, with itself as the event
 * source, to run the copy or move.
 */
class ProjectCopyAction extends AbstractAction{
    
    /** The change listener passed to the constructor.
     */
    ChangeListener listener;
    
    /** Whether this action is interactive.
     */
    private boolean interactive = true;
    
    /** The project to copy or move.
     */
    ProjectBean project;
    
    /** The target path passed to the constructor (may be null).
     */
    File targetPath;
    
    /** Value returned by {@link #wasCopied()}.
     */
    private boolean performed;

    /** True to copy the project, false to move it.
     */
    private boolean copyMode = false;
    
    /**
     * Loaded once and shared by all instances.
     */
    static Icon icon = ApplicationSupport.getImageIcon("copy16.gif");
    
    /** Constructor for copying of a project to a path selected by the user.
     * @param label the label with which to set the Action.NAME property.
     * @param pb the project to copy.
     * @param listener the change listener.
     */
    ProjectCopyAction(String label, ProjectBean pb, ChangeListener listener){
        // Always copies, with no preset target path.
        this(label, pb, null, true, listener);
    }
    
    /** Constructor for copying or moving of a project.
     * @param label the label with which to set the Action.NAME property.
     * @param pb the project to copy or move.
     * @param targetPath the target path (may be null).
     * @param copyMode for true a copy of the project will be created, for false the project will be moved to a new place. 
     * @param listener the change listener.
     */
    ProjectCopyAction(String label, ProjectBean pb, File targetPath, boolean copyMode, ChangeListener listener){
        this.listener = listener;
        project = pb;
        this.targetPath = targetPath;
        this.copyMode = copyMode;
        putValue(AbstractAction.NAME, label);
        // Only copy actions get an icon; move actions show just the label.
        if(copyMode){
            putValue(AbstractAction.SMALL_ICON, icon);
        }
    }

    /** When the event comes from the Project Path dialog, the project gets copied or moved
     * to the selected path and the dialog is disposed. Otherwise the dialog is displayed
     * to let the user select the target path.
     * @param e the action event.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // A dialog as the source marks the second pass, after the user has chosen a path.
        if (e.getSource() instanceof ProjectPathDialog){
            ProjectPathDialog dlg = (ProjectPathDialog) e.getSource();
            File path=dlg.getProjectPath();
            // A null path, or the project's current path, copies or moves nothing, but the dialog
            // is still disposed.
            if(path != null && !path.equals(project.getProjectPath())){
                try{
                    // The "open the copy" choice counts only when copying; a move ignores it.
                    project.moveOrCopy(path, copyMode, copyMode && dlg.isOpenProjectCopy(), MainFrame.getInstance());
                }catch(Exception ex){
                    // The error is owned by the path dialog so it appears above it. Title and text
                    // switch between copy and move.
                    Utils.showErrorDialog(dlg, "Project " + ((copyMode) ? "Copy" : "Move") + " Error", "Project " + ((copyMode) ? "copy" : "move") + " failed:\n" + ex.getMessage(), ex, true);
                }
            }
            // Disposed after success and after failure alike.
            dlg.dispose();
            
        } 
        else{
            // The dialog receives this action and calls it back on save.
            ProjectPathDialog dlg = new ProjectPathDialog(MainFrame.getInstance(), project, this);
            dlg.setTitle(((copyMode) ? "Copy" : "Move") + " Project " + project.getName());
            dlg.setDescription("<html><body>Select the path to " + ((copyMode) ? "copy" : "move") + " the project to.</body></html>");
            dlg.setCopyMode(copyMode);
            dlg.setSaveButtonLabel(copyMode ? "Copy Project" : "Move Project");
            dlg.pack();
            dlg.setVisible(true);
        }
    }

    /** Returns the performed flag.
     * @return the performed flag.
     */
    public boolean wasCopied(){
        return performed;
    }
    
    /** Returns true if this action is interactive.
     * @return true if this action is interactive.
     */
    public boolean isInteractive(){
        return interactive;
    }
    
    /** Sets whether this action is interactive.
     * @param interactive true if this action is interactive or false if it is a non-interactive action.
     */
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }
    
}
