/*
 * Wraps a button as an action that clicks it programmatically. It copies the button's icon, text
 * and tooltip once at construction, so later changes to the button are not mirrored. Both its
 * enabled state and its clicks follow the live button.
 */
package com.draroren.robot.rap;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;

public class ButtonClickAction extends AbstractAction implements Runnable {
    
    /**
     * Weak, so the action does not keep the button alive; once the button is collected, the action
     * reports disabled.
     */
    private WeakReference<AbstractButton> button;
    
    public ButtonClickAction(AbstractButton button) {
        if (button == null) {
            throw new IllegalArgumentException("The argument button may not be null.");
        }
        this.button = new WeakReference(button);
        if (button.getIcon() != null) {
            putValue(SMALL_ICON, button.getIcon());
        }
        if (button.getText() != null) {
            putValue(NAME, button.getText());
        }
        if (button.getToolTipText() != null) {
            putValue(SHORT_DESCRIPTION, button.getToolTipText());
        }
    }
    
    public void actionPerformed(ActionEvent e) {
        run();
    }

    @Override
    public boolean isEnabled() {
        AbstractButton b = button.get();
        return b != null && b.isEnabled();
    }
    
    /**
     * Clicks only a button that still exists and is enabled; otherwise it does nothing.
     */
    public void run() {
        AbstractButton b = button.get();
        if (b != null && b.isEnabled()) {
            b.doClick();
        }
    }

}
