package com.draroren.robot.gui.capture;

/**
 * Marks the classes of the component capture wizard and its actions, which share its
 * configuration keys: "actionCode" (the comparison method), "actionNeedsImage", "waitfor",
 * "match", "componentActionCode", "componentMultiMatchActionCode", "componentMultiMatchNumber",
 * "imageKnownMode", "images" (';'-separated paths), "precedingWait" and "screenIndex".
 */
interface CaptureConstants {
}
