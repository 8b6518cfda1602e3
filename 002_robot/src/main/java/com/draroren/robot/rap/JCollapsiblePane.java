package com.draroren.robot.rap;

import org.jdesktop.swingx.JXCollapsiblePane;

/**
 * A panel whose content can be collapsed and expanded, from the SwingX library.
 */
class JCollapsiblePane extends JXCollapsiblePane {
}
