package com.draroren.robot.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Copies everything written to the standard and error output streams into a log file, one file
 * per application start, in a folder of the system temporary directory. A log file that stays
 * empty is deleted when the application exits. Listeners may follow the two streams; the
 * property name of their events is "out" or "err" and the new value is the written text.
 */
public class ErrorLog extends PrintStream {

    /** The folder of the log files. */
    private static final File LOG_DIR = new File(System.getProperty("java.io.tmpdir"), "robotlogs");

    /** Log file name suffix. */
    private static final String SUFFIX = ".log";

    /** Formats the millisecond time stamp in the log file name. */
    private static final NumberFormat TIME_FORMAT = new DecimalFormat("0000000000000");

    /** Number of characters of the time stamp. */
    private static final int TIME_STAMP_LEN = 13;

    private static final Object lock = new Object();

    private static final PropertyChangeSupport support = new PropertyChangeSupport(ErrorLog.class);

    private static PrintStream log;

    private static File logFile;

    private static boolean isEmpty = true;

    /** "out" or "err". */
    private final String id;

    private ErrorLog(PrintStream original, String id) {
        super(original);
        this.id = id;
    }

    @Override
    public void write(int b) {
        super.write(b);
        synchronized (lock) {
            if (log != null) {
                isEmpty = false;
                log.write(b);
                log.flush();
            }
        }
        if (support.hasListeners(id)) {
            support.firePropertyChange(id, null, Character.toString((char) b));
        }
    }

    @Override
    public void write(byte[] b, int off, int len) {
        super.write(b, off, len);
        synchronized (lock) {
            if (log != null) {
                isEmpty = false;
                log.write(b, off, len);
                log.flush();
            }
        }
        if (support.hasListeners(id)) {
            support.firePropertyChange(id, null, new String(b, off, len));
        }
    }

    /**
     * Creates the log file and redirects the standard and error output streams to it. They still
     * print to where they printed before. Later calls do nothing.
     * @throws IOException if the log folder or file cannot be created.
     */
    public static void install() throws IOException {
        synchronized (lock) {
            if (log != null) {
                return;
            }
            LOG_DIR.mkdirs();
            if (!LOG_DIR.canWrite()) {
                throw new IOException("Failed to create the log folder " + LOG_DIR.getAbsolutePath() + ".");
            }
            logFile = File.createTempFile(LOG_DIR.getName() + TIME_FORMAT.format(System.currentTimeMillis()), SUFFIX, LOG_DIR);
            log = new PrintStream(logFile);
            System.setErr(new ErrorLog(System.err, "err"));
            System.setOut(new ErrorLog(System.out, "out"));
            Runtime.getRuntime().addShutdownHook(new Thread(ErrorLog::shutDown, "ErrorLog shutdown"));
        }
    }

    /**
     * Closes the log file and deletes it if nothing was written to it.
     */
    private static void shutDown() {
        synchronized (lock) {
            if (log != null) {
                log.close();
                log = null;
                if (isEmpty) {
                    logFile.delete();
                }
            }
        }
    }

    /**
     * Returns the folder of the log files.
     */
    public static File getLogDirectory() {
        return LOG_DIR;
    }

    /**
     * Returns the log file of this application run, or null if the log is not installed.
     */
    public static File getCurrentLogFile() {
        return logFile;
    }

    /**
     * Returns the log files of the log folder keyed by the time they were created, the latest
     * first.
     */
    public static LinkedHashMap<Long, File> getLogFiles() {
        Map<Long, File> m = new HashMap<>();
        String prefix = LOG_DIR.getName();
        File[] files = LOG_DIR.listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                if (f.isFile() && name.startsWith(prefix) && name.endsWith(SUFFIX)) {
                    try {
                        m.put(Long.parseLong(name.substring(prefix.length(), prefix.length() + TIME_STAMP_LEN)), f);
                    } catch (RuntimeException e) {
                        // Not a log file name
                    }
                }
            }
        }
        List<Long> times = new ArrayList<>(m.keySet());
        Collections.sort(times, Collections.reverseOrder());
        LinkedHashMap<Long, File> lm = new LinkedHashMap<>();
        for (Long t : times) {
            lm.put(t, m.get(t));
        }
        return lm;
    }

    /**
     * Adds a listener of the standard output stream.
     */
    public static void addOutListener(PropertyChangeListener l) {
        support.addPropertyChangeListener("out", l);
    }

    /**
     * Removes a listener of the standard output stream.
     */
    public static void removeOutListener(PropertyChangeListener l) {
        support.removePropertyChangeListener("out", l);
    }

    /**
     * Adds a listener of the error output stream.
     */
    public static void addErrListener(PropertyChangeListener l) {
        support.addPropertyChangeListener("err", l);
    }

    /**
     * Removes a listener of the error output stream.
     */
    public static void removeErrListener(PropertyChangeListener l) {
        support.removePropertyChangeListener("err", l);
    }
}
