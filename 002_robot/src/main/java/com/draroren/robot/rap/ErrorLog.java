package com.draroren.robot.rap;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.management.MBeanServer;

/**
 * This class copies all messages written to the std. or err. stream
 * into the current log file in the application log folder.
 * During installation, it is redirected to the System.err and System.out streams.
 */
public class ErrorLog extends PrintStream implements Runnable, RAP3Constants {

    /**
     * This field holds the current log file or null if the log is not enabled.
     */
    private static PrintStream log = null;
    /**
     * Temporary log file in APP_LOG_DIR; also read by shutDown() and close() to delete it.
     */
    static private File logFile;

    /**
     * Log file name suffix.
     */
    final static String SUFFIX = ".log";

    /**
     * Millisecond timestamp formatter.
     */
    private static NumberFormat timeFormat = new DecimalFormat("0000000000000");

    /**
     * Number of characters in the timestamp.
     */
    private final static int TIME_STAMP_LEN = 13;

    /**
     * This field indicates that the log file is empty.
     */
    private static boolean isEmpty = true;
    private static PropertyChangeSupport support;

    /**
     * Identifies this log file.
     */
    private String id;
    private boolean enabled = true;
    private final static Object lock = new Object();

    static {
        // Execution tracers
        String t = System.getProperty("debug.dump");
        // A "debug.dump" value such as "5000" dumps threads once after 5 s; a trailing "+" or "*"
        // repeats it every interval.
        if (t != null && !t.isEmpty()) {
            try {
                boolean repeat = false;
                if (t.endsWith("+") || t.endsWith("*")) {
                    repeat = true;
                    t = t.substring(0, t.length() - 1);
                }
                new Dump(Integer.parseInt(t), repeat).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private ErrorLog(PrintStream original, boolean isErr) throws FileNotFoundException {
        super(original);
        id = isErr ? "err" : "out";
    }

    @Override
    public void write(final int b) {
        // Writes go to the wrapped console stream first, then under the shared lock to the log
        // file and to listeners keyed by "err" or "out".
        if (enabled) {
            super.write(b);
            synchronized (lock) {
                if (log != null) {
                    isEmpty = false;
                    log.write(b);
                    log.flush();
                }
                if (support != null && support.hasListeners(id)) {
                    // A single byte is passed on as one character, so multibyte output arrives
                    // split across events.
                    support.firePropertyChange(id, null, Character.toString((char) b));
                }
            }
        }
    }

    @Override
    public void write(final byte[] b) throws IOException {
        if (enabled) {
            super.write(b);
            synchronized (lock) {
                if (log != null) {
                    isEmpty = false;
                    log.write(b);
                    log.flush();
                }
                if (support != null && support.hasListeners(id)) {
                    support.firePropertyChange(id, null, new String(b));
                }
            }
        }
    }

    @Override
    public void write(byte[] b, int off, int len) {
        if (enabled) {
            super.write(b, off, len);
            synchronized (lock) {
                if (log != null) {
                    log.write(b, off, len);
                    log.flush();
                    isEmpty = false;
                }
                if (support != null && support.hasListeners(id)) {
                    support.firePropertyChange(id, null, new String(b, off, len));
                }
            }
        }
    }

    @Override
    public void run() {
        shutDown();
    }

    /**
     * Closes the log and deletes the log file if empty.
     */
    public static void shutDown() {
        synchronized (lock) {
            if (log != null) {
                log.close();
                log = null;
                if (isEmpty) {
                    try {
                        // Brief pause after closing before deleting the empty log file.
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                    }
                    logFile.delete();
                }
            }
        }
    }

    /**
     * Installs the error log redirector to the System.err and System.out streams
     *
     * @throws IOException when the log folder is not writable or the log file
     *                     couldn't be created.
     */
    public static PrintStream install() throws IOException {
        synchronized (lock) {
            // Runs once; later calls return the open log without wrapping System.err and
            // System.out again.
            if (log == null) {

                // The log has not been initialized yet

                // Create a new tmp folder for the pending logs if it doesn't exist
                APP_LOG_DIR.mkdirs();
                if (!APP_LOG_DIR.canWrite()) {
                    throw new IOException("Failed to create a folder for logs in the system temporary directory (" + APP_LOG_DIR.getAbsolutePath() + "). Please check the permissions. Logs will be printed to the terminal only.");
                }
                try {
                    // The name is the folder name, then the 13 digit timestamp, then a random part
                    // from createTempFile, then SUFFIX.
                    logFile = File.createTempFile(
                            APP_LOG_DIR.getName() + timeFormat.format(System.currentTimeMillis()),
                            SUFFIX, APP_LOG_DIR);
                    log = new PrintStream(logFile);
                } catch (IOException ioe) {
                    throw new IOException("Failed to create log file in the system temporary directory (" + (logFile != null ? logFile : APP_LOG_DIR).getAbsolutePath() + "). Please check the permissions. Logs will be printed to the terminal only.\nCause: " + ioe.getClass().getName() + ": " + ioe.getMessage());
                }
                log.println(createHeader());
                // Reset after the header so the header alone still counts as an empty log.
                isEmpty = true;

                // Redirect System.err and System.out to the log file
                System.setErr(new ErrorLog(System.err, true));
                System.setOut(new ErrorLog(System.out, false));
                // Listeners can only be registered after install(); before that the add and remove
                // methods do nothing.
                support = new PropertyChangeSupport(log);
            }
        }
        return log;
    }

    public static void close(boolean deleteLogFile, boolean printHeader) {
        synchronized (lock) {
            if (log != null) {
                log.close();
                log = null;
            }
            if (deleteLogFile && logFile != null && logFile.exists()) {
                logFile.delete();
            }
        }
        // The header goes to System.out, which after install() is an ErrorLog that no longer
        // writes to the closed file.
        if (printHeader) {
            System.out.println(createHeader());
        }
    }

    public static void addOutListener(PropertyChangeListener l) {
        if (support != null) {
            support.addPropertyChangeListener("out", l);
        }
    }

    public static void removeOutListener(PropertyChangeListener l) {
        if (support != null) {
            support.removePropertyChangeListener("out", l);
        }
    }

    public static void addErrListener(PropertyChangeListener l) {
        if (support != null) {
            support.addPropertyChangeListener("err", l);
        }
    }

    public static void removeErrListener(PropertyChangeListener l) {
        if (support != null) {
            support.removePropertyChangeListener("err", l);
        }
    }

    /**
     * Returns a new header StringBuilder that can be printed to the error log.
     */
    private static StringBuilder createHeader() {
        final StringBuilder sb = new StringBuilder();
        sb.append(new Date()).append(", ").append(Tools.getInstance().getProperty("agentNameShort"));
        sb.append(" v").append("3.1.3-20230224.1").append(System.lineSeparator());
        String javaName = System.getProperty("java.runtime.name");
        if (javaName == null || javaName.length() == 0) {
            javaName = "Unknown Java";
        }
        String javaVersion = System.getProperty("java.version");
        if (javaVersion == null || javaVersion.length() == 0) {
            javaVersion = "unknown";
        }
        String javaVendor = System.getProperty("java.vendor");
        if (javaVendor == null || javaVendor.length() == 0) {
            javaVendor = "unknown vendor";
        }
        String osName = System.getProperty("os.name");
        if (osName == null || osName.length() == 0) {
            osName = "Unknown system";
        }
        String osVersion = System.getProperty("os.version");
        if (osVersion == null || osVersion.length() == 0) {
            osVersion = "unknown";
        }
        String osArch = isOS64Bit() ? "64" : "32";
        String jarch = System.getProperty("sun.arch.data.model");
        if (jarch != null && !jarch.isEmpty()) {
            jarch += "-bit";
        } else {
            jarch = System.getProperty("os.arch");
        }

        sb.append(javaName).append(" v").append(javaVersion);
        sb.append(" (").append(jarch).append(")");
        sb.append(" from ").append(javaVendor);
        int cpus = Runtime.getRuntime().availableProcessors();
        sb.append(" on ").append(osName).append(" v").append(osVersion).append(" (").append(osArch).append("-bit, ");
        sb.append(cpus).append((cpus > 1 ? " CPUs)" : " CPU)"));
        sb.append(System.lineSeparator());
        // Maximum heap in whole megabytes, e.g. 2147483648 bytes gives 2048MB.
        sb.append("Memory (heap) size limit: ").append(Math.round(Runtime.getRuntime().maxMemory() / (1024 * 1024))).append("MB");
        sb.append(System.lineSeparator()).append(System.lineSeparator()).append("---------------------------------------------------");
        sb.append(System.lineSeparator()).append("RECORDED APPLICATION LOGS");
        sb.append(System.lineSeparator()).append("---------------------------------------------------");
        return sb;
    }

    /**
     * Returns true if the operating system is 64 bit.
     */
    public static boolean isOS64Bit() {
        // Reports whether the operating system is 64 bit, which can differ from the data model of
        // the running Java shown beside it.
        boolean os64bit = System.getProperty("os.arch").contains("64");
        if (!os64bit && System.getProperty("os.name").contains("Windows")) {

            // A 32-bit Java may run on a 64-bit Windows OS; detect it by
            // the presence of "Program Files (x86)". It assumes
            // that the Windows system drive is C:.
            try {
                os64bit = new File("C:\\Program Files (x86)").exists();
            } catch (SecurityException e) {
            }
        }
        return os64bit;
    }

    /**
     * Returns directories that are expected to contain logs.
     */
    public static File[] getLogDirectories() {
        return new File[]{
                APP_LOG_DIR,
                APP_LEGACY_LOG_DIR
        };
    }

    /**
     * Returns the current log file or null if no log file is currently used.
     */
    public static File getCurrentLogFile() {
        return logFile;
    }

    /**
     * Returns all log files from the log directories, keyed by their timestamps.
     */
    public static LinkedHashMap<Long, File> getLogFiles() {

        // First collect all files and their timestamp numbers
        final HashMap<Long, File> m = new HashMap<Long, File>();
        for (File d : getLogDirectories()) {
            // Only files whose name starts with the folder name and ends with SUFFIX are kept.
            File[] fs = d.listFiles(new LogFileFilter(d));
            if (fs != null) {
                for (File f : fs) {
                    try {
                        // Takes the 13 digits after the folder name prefix; files that are too
                        // short or do not parse are skipped.
                        String s = f.getName().substring(d.getName().length(), d.getName().length() + TIME_STAMP_LEN);
                        // Two files with the same timestamp keep only the last one read.
                        m.put(Long.parseLong(s), f);
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Sort from the latest to the oldest
        final LinkedHashMap<Long, File> lm = new LinkedHashMap<Long, File>();
        if (m.size() > 0) {
            final List<Long> l = new ArrayList<Long>(m.keySet());
            Collections.sort(l);
            for (int i = l.size() - 1; i >= 0; i--) {
                final Long ln = l.get(i);
                lm.put(ln, m.get(ln));
            }
        }
        return lm;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private static class LogFileFilter implements FileFilter {

        final File dir;

        public LogFileFilter(File dir) {
            this.dir = dir;
        }

        @Override
        public boolean accept(File f) {
            try {
                if (!f.isFile()) {
                    return false;
                }
                String s = f.getName();
                return s.startsWith(dir.getName()) && s.endsWith(SUFFIX);
            } catch (SecurityException e) {
                return false;
            }
        }
    }

    /**
     * Schedules a dump of all Java threads state periodically to standard error stream.
     * Starts stand-alone daemon thread that ends when the application terminates.
     * @param time  dump after this many milliseconds.
     * @param repeats if true, the dump is taken at each specified interval.
     */
    public static void scheduleDump(int time, boolean repeats) {
        scheduleDump(time, repeats, null);
    }

    /**
     * Schedules a dump of all Java threads state periodically to standard error stream.
     * Starts stand-alone daemon thread that ends when the application terminates.
     * @param time  dump after this many milliseconds.
     * @param repeats if true, the dump is taken at each specified interval.
     * @param heapDumpFile save also a heap dump
     */
    public static void scheduleDump(int time, boolean repeats, File heapDumpFile) {
        if (time > 0) {
            new Dump(time, repeats, heapDumpFile).start();
        }
    }

    /**
     * Dumps the execution state of the JRE.
     */
    public static void dumpNow() {
        // Runs on the calling thread with no delay and no repeat.
        new Dump(0, false).run();
    }

    private static class Dump extends Thread {

        int sleep = 20000;
        boolean repeat = false;
        File heapDumpFile;

        /**
         * Creates a new dump schedule to print the JRE execution stack.
         *
         * @param sleepTimeMs dump after this many milliseconds
         */
        public Dump(int sleepTimeMs, boolean repeat) {
            this(sleepTimeMs, repeat, null);
        }

        /**
         * @param heapDumpFile dump the heap to this file
         */
        public Dump(int sleepTimeMs, boolean repeat, File heapDumpFile) {
            sleep = sleepTimeMs;
            this.repeat = repeat;
            this.heapDumpFile = heapDumpFile;
            // Daemon so a scheduled dump never keeps the JVM alive.
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                do {
                    Thread.sleep(sleep);
                    System.err.println("\n=====================\n" + "Dump after " + (sleep / 1000) + "s" + "\n=====================\n");
                    List<Thread> l = new ArrayList<Thread>(Thread.getAllStackTraces().keySet());
                    int i = 1;
                    for (Thread t : l) {
                        // The dumping thread is left out of its own listing.
                        if (!t.equals(this)) {
                            System.err.println("Thread #" + i++ + ": " + t);
                            StackTraceElement[] st = t.getStackTrace();
                            for (StackTraceElement e : st) {
                                System.err.println("   " + e);
                            }
                        }
                    }
                    if (heapDumpFile != null) {
                        try {
                            if (heapDumpFile.exists()) {
                                heapDumpFile.delete();
                            }
                            createDump(heapDumpFile, true);
                            System.err.println("\nThe heap dump was saved to " + heapDumpFile.getAbsolutePath() + "\n");
                        } catch (RuntimeException re) {
                            System.err.println("Failed to save the heap dump to " + heapDumpFile.getAbsolutePath() + ":");
                            re.printStackTrace();
                            // After a failed heap dump later repeats only dump thread stacks.
                            heapDumpFile = null;
                        }
                    }
                } while (repeat);
            } catch (InterruptedException e) {
            }
        }

        private void createDump(File f, boolean live) {
            try {
                MBeanServer server = ManagementFactory.getPlatformMBeanServer();
                // Loaded by name so this compiles and runs where the HotSpot diagnostic bean is
                // absent; that case ends as a RuntimeException.
                Class clazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
                Object bean = ManagementFactory.newPlatformMXBeanProxy(server,
                        "com.sun.management:type=HotSpotDiagnostic", clazz);
                Method m = clazz.getMethod("dumpHeap", String.class, boolean.class);
                m.invoke(bean, f.getAbsolutePath(), live);
            } catch (RuntimeException re) {
                throw re;
            } catch (Exception exp) {
                throw new RuntimeException(exp);
            }
        }
    }

}
