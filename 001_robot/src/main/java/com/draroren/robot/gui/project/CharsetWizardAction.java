package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.imagecomparison.text.CharsetCaptureWizard;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

/**
 * Opens the character capture wizard on a character collection, to add characters to it.
 */
class CharsetWizardAction extends AbstractAction {

    private final File collection;

    /**
     * Creates the action.
     * @param collection the character collection folder.
     */
    CharsetWizardAction(File collection) {
        super("Character capture...", ApplicationSupport.getImageIcon("charcapture16.gif"));
        this.collection = collection;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        CharsetCaptureWizard w = new CharsetCaptureWizard();
        // The wizard takes the folder as an absolute path string rather than a File.
        w.setCollection(collection.getAbsolutePath());
        // The collection is set before the wizard is shown, so it opens on this folder.
        w.setVisible(true);
    }
}
