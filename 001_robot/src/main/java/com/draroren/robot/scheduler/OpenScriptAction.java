/*
 * Swing action that opens a given script file in the main frame's editor tabs and shows an error
 * dialog if the file cannot be opened.
 */
package com.draroren.robot.scheduler;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.util.Utils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;

class OpenScriptAction extends AbstractAction {
   
   File script;
   
   public OpenScriptAction(File script) {
       this.script = script;
       putValue(NAME, "Open script in editor...");
       putValue(SMALL_ICON, ApplicationSupport.getImageIcon("open16.gif"));
   }
  
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // The editor returned by getEditorForFile is not used here.
            MainFrame.getInstance().getDocumentTabbedPane().getEditorForFile(script);
        } catch (IOException ex) {
            // The dialog is parented to the source component when there is one, otherwise to the
            // main frame.
            Component owner = e.getSource() instanceof Component ? (Component)e.getSource() : MainFrame.getInstance();
            Utils.showErrorDialog(owner, "Failed to open script", 
                            "Failed to open script " + script.getName() + " for:\n" + 
                            ex.getClass().getName() + ": " + ex.getMessage(), ex, true);
        }
    }
}
