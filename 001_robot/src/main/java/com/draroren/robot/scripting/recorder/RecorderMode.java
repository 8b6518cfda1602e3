package com.draroren.robot.scripting.recorder;

/**
 * The modes of the script recorder, chosen in the mode dialog when the recording starts.
 */
enum RecorderMode {

    /** A click shows the capture panel to adjust the template image before the code is made. */
    INTERACTIVE,

    /** Clicks and drags become image commands at once; the screenshots go to the recorder history. */
    RAPID,

    /** Mouse actions are recorded at their desktop coordinates (<code>Mouse click to=x:..,y:..</code>). */
    LEGACY
}
