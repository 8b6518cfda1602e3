package com.draroren.robot.scripting.recorder;

import com.draroren.robot.scripting.interpret.TestScriptInterpret;

import java.util.Map;

import javax.swing.text.Element;

/**
 * The base of the script recorders: the record of a command put into a script and the
 * formatting of the recorded waits.
 */
abstract class AbstractScriptRecorder {

    /**
     * Formats a time as the argument of the Wait command: milliseconds below one second,
     * otherwise seconds rounded to a tenth, e.g. 800, 2s, 2.5s.
     * @param ms the time in milliseconds.
     * @return the text.
     */
    static String convertTime(long ms) {
        if (ms < 1000) {
            return Long.toString(ms);
        }
        // The time is rounded to tenths of a second, e.g. 2450 ms gives 24.5, rounded to 25,
        // giving "2.5s"; 1960 ms gives 20, giving "2s".
        long tenths = Math.round(ms / 100d);
        // Whole seconds drop the ".0", so 2000 gives "2s", not "2.0s".
        return (tenths % 10 == 0 ? Long.toString(tenths / 10) : (tenths / 10) + "." + (tenths % 10)) + "s";
    }

    /**
     * A command the recorder puts into a script: its name, its parameters and, once it is in
     * the script, the line element and the interpret of the script.
     */
    static class LastRecord {

        private final Integer id;

        /** The command name, e.g. "Click". */
        String command;

        /** The parameters as the editor takes them: "argument" for the positional value. */
        Map<String, Object> params;

        /** The line of the command in the script's document. */
        Element element;

        /** The script that holds the command. */
        TestScriptInterpret interpret;

        /**
         * Creates a record.
         * @param id the number of the record within the recorder.
         */
        LastRecord(Integer id) {
            this.id = id;
        }

        /** Returns the number of the record within the recorder. */
        Integer getID() {
            return id;
        }

        /** Returns the line of the command, or null before it is in the script. */
        Element getElement() {
            return element;
        }

        /** Returns the script that holds the command, or null before it is in the script. */
        TestScriptInterpret getInterpret() {
            return interpret;
        }
    }

    /**
     * Measures the time since the last recorded action. It can be paused ({@link #stop()})
     * and restarted from zero ({@link #reset()}).
     */
    static class StopWatch {

        /**
         * -1 means not started; stopped is -1 while the watch runs.
         */
        private long start = -1;
        private long stopped = -1;

        /** Restarts the measurement from zero. */
        synchronized void reset() {
            start = System.currentTimeMillis();
            stopped = -1;
        }

        /** Pauses the measurement; the elapsed time stays as it is until the next reset. */
        synchronized void stop() {
            // A stop before any reset does nothing, and a second stop keeps the time of the first
            // pause.
            if (start >= 0 && stopped < 0) {
                stopped = System.currentTimeMillis();
            }
        }

        /**
         * Returns the measured time.
         * @return the milliseconds since the last reset (until the pause), or -1 when the
         * watch has not been started.
         */
        synchronized long getElapsedTime() {
            if (start < 0) {
                return -1;
            }
            // While paused, the time stays fixed at the pause; otherwise it keeps growing with the
            // clock.
            return (stopped < 0 ? System.currentTimeMillis() : stopped) - start;
        }
    }
}
