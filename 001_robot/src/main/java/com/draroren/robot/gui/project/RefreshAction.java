/*
 * Refreshes a project tree node by rebuilding its children from the node's own project.
 */
package com.draroren.robot.gui.project;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;

/** This action refreshes the subtree (recreates all children). */
class RefreshAction extends AbstractAction {

    AbstractProjectTreeNode owner;

    RefreshAction(AbstractProjectTreeNode owner) {
        this.owner = owner;
        putValue(NAME, "Refresh");
        putValue(MNEMONIC_KEY, KeyEvent.VK_R);
        putValue(SMALL_ICON, AbstractProjectTreeNode.refreshIcon);
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // This is the same rebuild call that RefactoringManager makes on the script and schedule
        // branches.
        owner.createChildren(owner.project, null);
    }
}
