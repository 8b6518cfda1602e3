/*
 * A Swing action labelled "Image Doctor..." with a small icon. Each time it is invoked, it builds
 * a new records dialog and shows it.
 */
package com.draroren.robot.imagedoctor;

import com.draroren.robot.ApplicationSupport;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * An action which makes possible to manually launch the Image Doctor window.
 */
public class ImageDoctorAction extends AbstractAction {
    
    /**
     * Loaded once and shared by every instance of the action.
     */
    private static final Icon icon = ApplicationSupport.getImageIcon("imgdoctor16.png");
    public ImageDoctorAction() {
        putValue(AbstractAction.NAME, "Image Doctor...");
        putValue(AbstractAction.SMALL_ICON, icon);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        ImageDoctorRecordsDialog dlg = new ImageDoctorRecordsDialog();
        dlg.setVisible(true);
    }
}
