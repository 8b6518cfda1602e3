package com.draroren.robot.gui.components;

/**
 * A component showing a hint (a tool tip) that may come from a {@link HintSource}.
 */
public interface HintComponent {
}
