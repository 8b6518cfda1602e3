package com.draroren.robot.imagecomparison.text;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Takes the desktop image and opens the Character Image Capture wizard on it, which saves images
 * of the characters of a text on the desktop into a character collection of the "text"
 * comparison method.
 */
public class CharsetCaptureAction extends AbstractAction {

    /** Creates the action. */
    public CharsetCaptureAction() {
        super("Character Capture...", CharsetCaptureGuiInstaller.icon);
        putValue(SHORT_DESCRIPTION, "Capture images of the characters of a text for the text recognition");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        CharsetCaptureWizard w = new CharsetCaptureWizard();
        // The desktop image is taken before the wizard is shown, so the wizard's window is not in
        // it.
        w.createScreenImage();
        w.setVisible(true);
    }
}
