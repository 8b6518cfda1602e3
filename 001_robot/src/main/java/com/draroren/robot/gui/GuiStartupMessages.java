/*
 * Offers to create a project at startup, but only after the owner frame is showing.
 * checkProjectStatus either shows the dialog at once or registers a new instance as a window
 * listener on the owner. When the owner opens, that listener removes itself and queues itself on
 * the event thread, where run shows the dialog. The chosen option then launches the project create
 * action, does nothing for this session, or stores the hint setting so later checks skip the
 * dialog.
 */
package com.draroren.robot.gui;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.project.ProjectGUIFacade;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.Utils;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * The message dialog that suggests to create a project.
 * The interface is tightly coupled with the GUI internals.
 * @see com.draroren.robot.gui.MainFrame
 *
 */
class GuiStartupMessages extends WindowAdapter implements Runnable {

    /**
     * Configuration key whose stored value, once set, suppresses the hint.
     */
    private static final String CFG_SHOW_PROJECT_HINT = "project.showHint";
    
    private final Frame owner;
    
    private GuiStartupMessages(Frame owner) {
        this.owner = owner;
    }
    
    /**
     * Precondition: owner must not be null, since isShowing or addWindowListener is always called
     * on it.
     */
    static void checkProjectStatus(Frame owner) {
        // Get the config setting
        Boolean b = UserConfiguration.getInstance().getBoolean(CFG_SHOW_PROJECT_HINT);
        // Any stored value, true or false, stops the hint; the dialog appears only while the
        // setting is unset and no project is current.
        if (b == null && ProjectBean.getCurrentProject() == null) {
            // The hint hasn't been disabled and no project has been opened yet
            if (owner.isShowing())
                showProjectMessage(owner);
            else 
                owner.addWindowListener(new GuiStartupMessages(owner));
        }
    }
        
    private static void showProjectMessage(final Frame owner) {
        String[] opts = new String[] {"Create a project", "Skip for this session", "Skip & never ask again"};
        Icon[] icon = new Icon[] {
            ApplicationSupport.getImageIcon("new_project16.png"),
            ApplicationSupport.getImageIcon("cancel16.png"),
            ApplicationSupport.getImageIcon("cancel16.png")
        };
        String desc = "<html><body><p>To enable all the features you need to create a project. "+
"It is an organized folder which will store your automation files and data. "+
"The project resources can be easily managed through the <b>Project View</b> component "+
"at the top left. "+
"The project folder is self contained and may be easily backed up and redistributed as long "+
"as it doesn\'t refer to external files. To learn more about projects read the <a "+
"href=\"http://localdoc/gui/project.html\">"+ApplicationSupport.APPLICATION_NAME+" Projects</a> help topic.</p>"+
"<p>Though you may skip this step we discourage you from working "+
"without a project. Part of the functionality will be disabled and your data will be "+
"difficult to manage with the growing volume of automation.</p>"+
"</body></html>";
        // The result is compared with positions in opts: 0 creates a project, 2 disables the hint,
        // and any other value, including 1, does nothing.
        int option = Utils.showMessageDialog(owner, "Project Info", desc, 
                                              null, opts, icon, opts[1]);
        if (option == 0) {
            // The create action is queued to run in a later event-thread pass, after the dialog
            // has returned.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    AbstractAction action = ProjectGUIFacade.getCreateAction();
                    action.actionPerformed(new ActionEvent(owner, ActionEvent.ACTION_PERFORMED, null));
                }
            });                        
        } else if (option == 2)
            UserConfiguration.getInstance().setBoolean(CFG_SHOW_PROJECT_HINT, false);
    }    
            
    /** 
     * Called by event thread in EDT. */
    public void run() {
        showProjectMessage(owner);    
    }    
    
    //----------------------------- WindowListener implementation -----------------------------
    
    public void windowOpened(WindowEvent e) {
        // Removing the listener first means each instance reacts to only one open event; the check
        // guards a null event.
        if (e != null)
            e.getWindow().removeWindowListener(this);
        // The dialog is not shown inside the open event itself but queued, so run displays it once
        // that event has been handled.
        SwingUtilities.invokeLater(this);
    }
}
