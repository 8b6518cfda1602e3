package com.draroren.robot.gui.components;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.scripting.interpret.TestScriptInterpretFactory;

import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileView;

/**
 * The file view of the Robot's file choosers: test scripts, template images and Java libraries
 * get their own icons and type descriptions.
 */
public class TPlanFileView extends FileView {

    /** Creates the view. */
    public TPlanFileView() {
    }

    /**
     * Makes this the view of a file chooser.
     * @param chooser the file chooser.
     */
    public void setChooser(JFileChooser chooser) {
        // The chooser then asks this view for the icon and the description of every file it lists.
        chooser.setFileView(this);
    }

    @Override
    public Icon getIcon(File f) {
        // Folders get null, which leaves their icon to the chooser's look and feel.
        if (f.isFile()) {
            String n = f.getName().toLowerCase();
            // Checked first, so a test script never gets the template or the library icon.
            if (TestScriptInterpretFactory.isTestScript(f)) {
                return ApplicationSupport.getImageIcon("script_close16.png");
            } else if (n.endsWith(".png") || n.endsWith(".bmp") || n.endsWith(".gif")) {
                return ApplicationSupport.getImageIcon("template16.gif");
            } else if (n.endsWith(".jar") || n.endsWith(".zip")) {
                return ApplicationSupport.getImageIcon("import16.gif");
            }
        }
        return null;
    }

    @Override
    public String getTypeDescription(File f) {
        String n = f.getName().toLowerCase();
        if (n.endsWith(".tpr")) {
            return "Test script";
        } else if (n.endsWith(".java")) {
            return "Java test script";
        } else if (n.endsWith(".jar") || n.endsWith(".zip")) {
            return "Java library";
        }
        // Null leaves the description to the chooser's default.
        return null;
    }
}
