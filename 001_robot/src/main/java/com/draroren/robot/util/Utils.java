package com.draroren.robot.util;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.components.CustomHyperlinkListener;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.rap.AppLogViewer;
import com.draroren.robot.rap.ButtonClickAction;
import com.draroren.robot.rap.Tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Static helpers used across the application: platform and installation facts, file and string
 * helpers, image helpers and the message dialogs. Where the agent's {@link Tools} has the same
 * logic, the call is passed on to it.
 */
public final class Utils {

    /** Message panes with a wider preferred width are wrapped at this width. */
    private static final int MESSAGE_WIDTH = 500;

    private Utils() {
    }

    // ----------------------------------------------------------------------------------------
    // Platform, installation and version
    // ----------------------------------------------------------------------------------------

    /**
     * Returns true if the application runs on Windows.
     */
    public static boolean isWindows() {
        return Tools.isWindows();
    }

    /**
     * Returns true if the application runs on Mac OS.
     */
    public static boolean isMac() {
        return Tools.isMac();
    }

    /**
     * Returns the Java specification version as numbers, for example [1, 8] for "1.8" or [17]
     * for "17".
     */
    public static int[] getJavaSpecVersion() {
        // For example, "1.8" gives [1, 8] and "17" gives [17].
        return parseNumbers(System.getProperty("java.specification.version"));
    }

    /**
     * Returns the name of this computer, or null if it cannot be found.
     */
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Returns the folder the application is installed in: the folder of the application JAR file,
     * or the class folder when it does not run from a JAR file.
     */
    public static String getInstallPath() {
        return Tools.getInstallPath();
    }

    /**
     * Returns the application JAR file, or null if the application does not run from a JAR file.
     */
    public static File getJarFile() {
        return Tools.getJarFile();
    }

    /**
     * Returns the help set file (*.hs) in the help folder of the installation, or null if there
     * is none.
     */
    public static File getHelpSetFile() {
        // listFiles gives null when the help folder does not exist. Its order is not defined, so
        // with several .hs files, which one is returned is not defined.
        File[] files = new File(getInstallPath(), "help").listFiles(
                (dir, name) -> name.toLowerCase().endsWith(".hs"));
        return files != null && files.length > 0 ? files[0] : null;
    }

    /**
     * Returns the application version as numbers, for example [4, 1, 4].
     */
    public static int[] getVersion() {
        // The version must contain '-'; without one, indexOf gives -1 and substring throws
        // StringIndexOutOfBoundsException. For "4.1.4-B", the part "4.1.4" gives [4, 1, 4].
        return parseNumbers(ApplicationSupport.APPLICATION_VERSION.substring(0, ApplicationSupport.APPLICATION_VERSION.indexOf('-')));
    }

    /**
     * Returns the release date of the application, taken from its build number.
     */
    public static Date getReleaseDate() {
        // Everything after the first '-' is the build; its first eight characters must be the date
        // as yyyyMMdd.
        String build = ApplicationSupport.APPLICATION_VERSION.substring(ApplicationSupport.APPLICATION_VERSION.indexOf('-') + 1);
        try {
            // Only a ParseException gives null. A build shorter than eight characters makes
            // substring throw. SimpleDateFormat is lenient by default, so a month of 13 rolls into
            // the next year instead of failing.
            return new SimpleDateFormat("yyyyMMdd").parse(build.substring(0, 8));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Returns the application name followed by its version and build.
     */
    public static String getProductNameAndVersion() {
        return ApplicationSupport.APPLICATION_NAME + " " + ApplicationSupport.APPLICATION_VERSION;
    }

    /**
     * Parses the leading digits of each dot-separated part, for example "4.1.4Beta" gives
     * [4, 1, 4]. A part without leading digits gives 0.
     */
    private static int[] parseNumbers(String s) {
        // The dot is escaped because split takes a regular expression. Trailing empty parts are
        // dropped, so "4.1." gives [4, 1]; an empty string gives [0].
        String[] parts = s.split("\\.");
        int[] n = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            int j = 0;
            while (j < parts[i].length() && Character.isDigit(parts[i].charAt(j))) {
                j++;
            }
            // A digit run beyond the int range, such as "99999999999", makes parseInt throw
            // NumberFormatException.
            n[i] = j == 0 ? 0 : Integer.parseInt(parts[i].substring(0, j));
        }
        return n;
    }

    /**
     * Returns the command that starts the application: the Java executable, the Java options,
     * the class path and the main class. Command-line options of the application may be added to
     * it.
     * @param javaOptions options of the Java executable, or null for none.
     * @param forceAbsolute false to give the Java executable and the class path relative to
     * relativeTo when they lie in that folder; true or null for absolute paths.
     * @param relativeTo the folder the relative paths start from.
     * @return the command as a list of arguments.
     */
    public static Collection<String> getStartCommand(List<String> javaOptions, Boolean forceAbsolute, File relativeTo) {
        // Only Boolean.FALSE selects relative paths; null and TRUE both give absolute paths.
        File dir = Boolean.FALSE.equals(forceAbsolute) ? relativeTo : null;
        List<String> l = new ArrayList<>();
        // The executable of the running Java installation, with ".exe" on Windows.
        File java = new File(System.getProperty("java.home"), "bin" + File.separator + (isWindows() ? "java.exe" : "java"));
        l.add(toPath(java, dir));
        if (javaOptions != null) {
            l.addAll(javaOptions);
        }
        l.add("-classpath");
        File jar = getJarFile();
        // Without a JAR, the class path of this process is used as it is and is never made
        // relative.
        l.add(jar != null ? toPath(jar, dir) : System.getProperty("java.class.path"));
        // The main class of the command is ApplicationSupport.
        l.add(ApplicationSupport.class.getName());
        return l;
    }

    /**
     * Returns the path of the file relative to dir if dir is not null and contains the file,
     * otherwise the absolute path.
     */
    private static String toPath(File f, File dir) {
        // Falls back to the absolute path when the file is outside dir, when getRelativePath gives
        // null, or when it throws.
        if (dir != null && contains(dir, f)) {
            try {
                String s = getRelativePath(f, dir);
                if (s != null) {
                    return s;
                }
            } catch (IOException e) {
                // Use the absolute path
            }
        }
        return f.getAbsolutePath();
    }

    /**
     * Restarts the application. The new instance is started with the given command-line options
     * when this one exits; the window is then closed the way the user would close it, which ends
     * the application.
     * @param frame the main window, or null to exit at once.
     * @param args the command-line options of the new instance.
     */
    public static void restart(Frame frame, List<String> args) {
        // forceAbsolute is true, so relativeTo is not used and may be null.
        final List<String> cmd = new ArrayList<>(getStartCommand(null, true, null));
        if (args != null) {
            cmd.addAll(args);
        }
        // The new instance is started from a shutdown hook, so it starts only once this JVM exits.
        // If the window does not close, the hook stays registered and starts the instance at a
        // later exit.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                // inheritIO makes the new instance write to the same console as this process.
                new ProcessBuilder(cmd).inheritIO().start();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }, "Restart"));
        if (frame != null) {
            // This runs the window's normal closing handling; the JVM exits only if that handling
            // ends the application.
            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
        } else {
            System.exit(0);
        }
    }

    /**
     * Sleeps for the given time. An interruption ends the sleep early.
     * @param ms the time in milliseconds.
     */
    public static void sleep(long ms) {
        try {
            // After an interruption the method returns normally, and the thread's interrupted
            // status stays cleared.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Prints the message and the calling stack to the standard output.
     * @param msg the message.
     * @param depth how many stack frames to print.
     */
    public static void printStack(String msg, int depth) {
        // depth counts callers. For example, a depth of 2 prints the caller and the caller's
        // caller.
        StackTraceElement[] st = new Throwable().getStackTrace();
        System.out.println(msg);
        // Frame 0 is this method
        for (int i = 1; i < st.length && i <= depth; i++) {
            System.out.println("\tat " + st[i]);
        }
    }

    /**
     * Writes a message with the current date and time to a log stream.
     * @param log the stream.
     * @param msg the message.
     */
    public static void writeLog(PrintStream log, String msg) {
        // Date.toString gives the local date, time and time zone.
        log.print(new Date() + ": ");
        log.println(msg);
        log.flush();
    }

    // ----------------------------------------------------------------------------------------
    // Strings
    // ----------------------------------------------------------------------------------------

    /**
     * Returns bytes as hexadecimal numbers separated by spaces, for example "01 a0 ff".
     * @param buf the bytes.
     * @param offset the first byte.
     * @param length the number of bytes.
     */
    public static String toString(byte[] buf, int offset, int length) {
        // Each byte takes two digits and a space, so 3 bytes give "01 a0 ff", 8 characters. A
        // length of 0 gives "". offset + length must not exceed buf.length.
        StringBuilder sb = new StringBuilder(length * 3);
        for (int i = offset; i < offset + length; i++) {
            if (i > offset) {
                sb.append(' ');
            }
            // The mask gives the unsigned value 0 to 255, so the byte -96 prints as "a0".
            sb.append(String.format("%02x", buf[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * Splits a command line into arguments. Arguments are separated by spaces; double quotes
     * enclose an argument with spaces. Outside Windows single quotes work the same way and a
     * backslash escapes the next character.
     * @param s the command line.
     * @return the arguments.
     * @throws IllegalArgumentException if a quote is not closed.
     */
    public static String[] splitCli(String s) {
        List<String> l = Tools.getInstance().splitCli(s);
        return l.toArray(new String[l.size()]);
    }

    /**
     * Replaces each "\n" (a backslash followed by n) with a line break, turning a value stored
     * on one line into several lines.
     */
    public static String convertStringToMultiline(String s) {
        // This is a plain replace, not a regular expression. The two characters '\' and 'n' become
        // one line break.
        return s.replace("\\n", "\n");
    }

    /**
     * Encloses the text in double quotes if it contains white space and is not enclosed yet.
     * @param s the text.
     * @return the text, quoted if needed.
     */
    public static CharSequence encloseInDoubleQuotesIfNeeded(CharSequence s) {
        String t = s.toString();
        // A single '"' is not taken as enclosed. A text with only a leading quote is wrapped
        // again, for example "a b becomes ""a b".
        if (containsWhiteSpace(t) && !(t.length() > 1 && t.startsWith("\"") && t.endsWith("\""))) {
            return "\"" + t + "\"";
        }
        return s;
    }

    /**
     * Removes the double quotes that enclose the text, if any.
     * @param s the text, may be null.
     * @return the text without the enclosing quotes.
     */
    public static String removeEnclosingDoubleQuotesIfNeeded(String s) {
        // The length check keeps a lone '"' as it is, while "" (two quotes) becomes the empty
        // string.
        if (s != null && s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /**
     * Puts a backslash before each double quote that has none.
     */
    public static String escapeUnescapedDoubleQuotes(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 4);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only the character just before the quote is checked, so a quote after an escaped
            // backslash (\\") is also taken as escaped.
            if (c == '"' && (i == 0 || s.charAt(i - 1) != '\\')) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Returns true if the text contains a white space character.
     */
    public static boolean containsWhiteSpace(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the plain text of an HTML text; other text is returned as it is.
     */
    public static String toPlainText(String s) {
        // Only text that starts with "<html" after trimming, in any case, is parsed.
        if (!s.trim().toLowerCase().startsWith("<html")) {
            return s;
        }
        try {
            HTMLDocument doc = new HTMLDocument();
            new HTMLEditorKit().read(new StringReader(s), doc, 0);
            return doc.getText(0, doc.getLength()).trim();
        } catch (IOException | BadLocationException e) {
            // If the text cannot be parsed, the HTML is returned unchanged.
            return s;
        }
    }

    /**
     * Returns a file size in a readable form, for example "12 B", "1.5 kB" or "3.2 MB".
     */
    public static String size2string(long size) {
        return AppLogViewer.size2string(size);
    }

    /**
     * Returns a time period in a readable form, for example "1 minute 5 seconds" (long format)
     * or "1 m 5 s" (short format). Milliseconds are not shown.
     * @param ms the period in milliseconds.
     * @param longFormat true for whole words, false for abbreviations.
     */
    public static String getTimePeriodForDisplay(long ms, boolean longFormat) {
        return getTimePeriodForDisplay(ms, longFormat, false);
    }

    /**
     * Returns a time period in a readable form.
     * @param ms the period in milliseconds.
     * @param longFormat true for whole words, false for abbreviations.
     * @param showMilliseconds true to show milliseconds as well.
     */
    public static String getTimePeriodForDisplay(long ms, boolean longFormat, boolean showMilliseconds) {
        return Tools.getTimePeriodForDisplay(ms, longFormat, showMilliseconds);
    }

    /**
     * Returns the parameters of the query of a URL. A parameter given several times has several
     * values.
     * @throws UnsupportedEncodingException never, UTF-8 is always supported.
     */
    public static Map<String, List<String>> splitQuery(URL url) throws UnsupportedEncodingException {
        return splitQuery(url.getQuery());
    }

    /**
     * Returns the parameters of the query of a URI. A parameter given several times has several
     * values.
     * @throws UnsupportedEncodingException never, UTF-8 is always supported.
     */
    public static Map<String, List<String>> splitQuery(URI uri) throws UnsupportedEncodingException {
        // The raw query is used because splitQuery decodes. URI.getQuery would already have
        // decoded it, and an encoded '&' or '=' in a value would then split the pairs.
        return splitQuery(uri.getRawQuery());
    }

    private static Map<String, List<String>> splitQuery(String query) throws UnsupportedEncodingException {
        Map<String, List<String>> m = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            // split drops trailing empty parts, so a trailing '&' adds nothing. An empty part, as
            // in "a=1&&b", adds the key "" with a null value.
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                // URLDecoder turns '+' into a space. "a" gives a null value, while "a=" gives an
                // empty one.
                String key = URLDecoder.decode(i >= 0 ? pair.substring(0, i) : pair, "UTF-8");
                String value = i >= 0 ? URLDecoder.decode(pair.substring(i + 1), "UTF-8") : null;
                // Keys keep the order of their first appearance, and repeated keys collect their
                // values in order: "a=1&b=2&a=3" gives {a=[1, 3], b=[2]}.
                m.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
        return m;
    }

    /**
     * Returns the recently used servers of a connection protocol, in the form they are stored
     * in ("protocol://host:port").
     * @param protocol the protocol, for example "RFB"; its case does not matter.
     * @return the servers, empty if there are none.
     */
    public static List<String> getRecentServersByProtocol(String protocol) {
        List<String> l = new ArrayList<>();
        List<String> servers = UserConfiguration.getInstance().getListOfStrings("io.recentServers");
        if (servers != null) {
            // Both sides are lower-cased, but the entries are returned as stored.
            String prefix = protocol.toLowerCase() + "://";
            for (String s : servers) {
                if (s != null && s.toLowerCase().startsWith(prefix)) {
                    l.add(s);
                }
            }
        }
        return l;
    }

    /**
     * Returns the key stroke described by a text such as "Ctrl+F" or "Ctrl+Shift+Space".
     * The modifiers are Ctrl, Shift, Alt and Meta; the key is the name of a KeyEvent VK_
     * constant. The Java form, for example "ctrl pressed F", is accepted as well.
     * @param s the text, may be null.
     * @return the key stroke, or null if the text is null or not understood.
     */
    public static KeyStroke getKeyStroke(String s) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        // KeyStroke.getKeyStroke(String) gives null for text it cannot read, such as "Ctrl+F";
        // only then is the '+' form tried.
        KeyStroke ks = KeyStroke.getKeyStroke(s);
        if (ks != null) {
            return ks;
        }
        // The last part is the key and all earlier parts are modifiers. "Ctrl+Shift+Space" gives
        // the modifiers Ctrl and Shift and the key "SPACE".
        String[] parts = s.split("\\+");
        int modifiers = 0;
        for (int i = 0; i < parts.length - 1; i++) {
            String m = parts[i].trim().toLowerCase();
            if (m.equals("ctrl") || m.equals("control")) {
                modifiers |= InputEvent.CTRL_DOWN_MASK;
            } else if (m.equals("shift")) {
                modifiers |= InputEvent.SHIFT_DOWN_MASK;
            } else if (m.equals("alt")) {
                modifiers |= InputEvent.ALT_DOWN_MASK;
            } else if (m.equals("meta") || m.equals("cmd") || m.equals("command")) {
                modifiers |= InputEvent.META_DOWN_MASK;
            } else {
                // One unknown modifier word rejects the whole text.
                return null;
            }
        }
        // Spaces become underscores, so "Page Down" looks up VK_PAGE_DOWN.
        String key = parts[parts.length - 1].trim().toUpperCase().replace(' ', '_');
        try {
            // Reads the static KeyEvent field by name. An unknown name throws
            // NoSuchFieldException, which gives null.
            int code = KeyEvent.class.getField("VK_" + key).getInt(null);
            return KeyStroke.getKeyStroke(code, modifiers);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    // ----------------------------------------------------------------------------------------
    // Files
    // ----------------------------------------------------------------------------------------

    /**
     * Returns the canonical path of a file, or its absolute path if the canonical one cannot be
     * found.
     * @param f the file, may be null.
     * @return the path, or null for a null file.
     */
    public static String getFullPath(File f) {
        return Tools.getFullPath(f);
    }

    /**
     * Returns the path of a file relative to another file or folder, for example "../b/c.txt"
     * for /a/b/c.txt relative to /a/d.
     * @param f the file.
     * @param base the file or folder the path starts from.
     * @return the relative path, or null if the two have no common parent.
     * @throws IOException if a canonical path cannot be found.
     */
    public static String getRelativePath(File f, File base) throws IOException {
        return Tools.getRelativePath(f, base);
    }

    /**
     * Returns true if parent is a folder above f (f itself does not count).
     */
    public static boolean isParent(File f, File parent) {
        return Tools.isParent(f, parent);
    }

    /**
     * Returns true if the folder contains the file anywhere in its tree.
     */
    public static boolean contains(File dir, File f) {
        return Tools.contains(dir, f);
    }

    /**
     * Returns the extension of a file name without the dot, for example "png" for "a.png".
     * @param f the file.
     * @return the extension, or null if the name has none.
     */
    public static String getExtension(File f) {
        return getExtension(f.getName());
    }

    /**
     * Returns the extension of a file name without the dot, for example "png" for "a.png".
     * @param name the file name or path.
     * @return the extension, or null if the name has none.
     */
    public static String getExtension(String name) {
        int i = name.lastIndexOf('.');
        // Gives null with no dot, with a trailing dot, or when the last dot is in a folder name
        // ("a.b/c" on a '/' system). Only the platform separator counts. ".bashrc" gives "bashrc".
        if (i < 0 || i == name.length() - 1 || i < name.lastIndexOf(File.separatorChar)) {
            return null;
        }
        return name.substring(i + 1);
    }

    /**
     * Copies a file.
     * @param in the source file.
     * @param out the target file, overwritten if it exists.
     * @throws IOException if the copy fails.
     */
    public static void copyFile(File in, File out) throws IOException {
        Tools.copyFile(in, out);
    }

    /**
     * Writes the content of a stream to a file and closes the stream.
     * @param in the stream.
     * @param out the target file, overwritten if it exists.
     * @throws IOException if reading or writing fails.
     */
    public static void copy(InputStream in, File out) throws IOException {
        // Both streams are closed, the caller's stream included, also when the copy fails.
        try (InputStream is = in; OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            // read gives -1 only at the end; a read of 0 bytes just loops again.
            while ((n = is.read(buf)) >= 0) {
                os.write(buf, 0, n);
            }
        }
    }

    /**
     * Copies the content of a folder into another folder, with all subfolders. Existing files
     * are overwritten.
     * @param source the folder to copy.
     * @param target the target folder; it is created if it does not exist.
     * @param owner if not null, a failure is reported to the user in a dialog owned by this
     * window and false is returned; if null, the failure is thrown.
     * @param changes if not null, receives every copied file mapped to its copy.
     * @return true if everything was copied.
     * @throws IOException if a file cannot be copied and owner is null.
     */
    public static boolean copyDirectoryContent(File source, File target, Window owner, Map<File, File> changes) throws IOException {
        try {
            copyContent(source, target, changes);
            return true;
        } catch (IOException ex) {
            // Files copied before the failure stay in the target folder and in changes in both
            // cases.
            if (owner == null) {
                throw ex;
            }
            // The stack trace is left out because the message already holds the error text.
            showErrorDialog(owner, "Copy Failed", "Failed to copy " + source.getAbsolutePath() + "\nto "
                    + target.getAbsolutePath() + ":\n" + ex.getMessage(), ex, true);
            return false;
        }
    }

    private static void copyContent(File source, File target, Map<File, File> changes) throws IOException {
        // An existing target folder is reused; mkdirs also creates missing parent folders.
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("Failed to create " + target.getAbsolutePath());
        }
        File[] files = source.listFiles();
        // listFiles gives null when the source is not a folder or cannot be read.
        if (files == null) {
            throw new IOException("Failed to read " + source.getAbsolutePath());
        }
        for (File f : files) {
            File t = new File(target, f.getName());
            if (f.isDirectory()) {
                // The target folder is created at the start of each call, so empty subfolders are
                // copied too.
                copyContent(f, t, changes);
            } else {
                copyFile(f, t);
                if (changes != null) {
                    // Only files are entered in changes, never folders.
                    changes.put(f, t);
                }
            }
        }
    }

    /**
     * Searches a folder and all its subfolders for files of the given name.
     * @param dir the folder.
     * @param name the file name, or a regular expression the whole name must match.
     * @param out the list the found files are added to; if null, a new list is created.
     * @param regex true if name is a regular expression.
     * @param includeDirectories true to report matching folders as well as files.
     * @param filter if not null, only files and folders it accepts are reported.
     * @param stopper if not null, the search ends once it is stopped.
     * @return the list with the found files.
     */
    public static List<File> findFile(File dir, String name, List<File> out, boolean regex, boolean includeDirectories,
            FileFilter filter, Stoppable stopper) {
        if (out == null) {
            out = new ArrayList<>();
        }
        // The pattern is compiled before any folder is read, so an invalid expression throws
        // PatternSyntaxException at once. matches() must match the whole name.
        Pattern p = regex ? Pattern.compile(name) : null;
        find(dir, name, p, out, includeDirectories, filter, stopper);
        return out;
    }

    private static void find(File dir, String name, Pattern p, List<File> out, boolean includeDirectories,
            FileFilter filter, Stoppable stopper) {
        File[] files = dir.listFiles();
        // A folder that cannot be read is passed over without an error.
        if (files == null) {
            return;
        }
        for (File f : files) {
            // The stop is checked before each entry at every depth. The files found so far stay in
            // the list.
            if (stopper != null && stopper.isStopped()) {
                return;
            }
            boolean dir2 = f.isDirectory();
            // A plain name is compared with equals, so case matters.
            if (!dir2 || includeDirectories) {
                boolean match = p != null ? p.matcher(f.getName()).matches() : f.getName().equals(name);
                if (match && (filter == null || filter.accept(f))) {
                    out.add(f);
                }
            }
            // Folders are searched whether or not they match or the filter accepts them; the
            // filter decides only what is reported.
            if (dir2) {
                find(f, name, p, out, includeDirectories, filter, stopper);
            }
        }
    }

    /**
     * Returns the file a "file:" URL points to. The part after '#' is not part of the file.
     * @param url the URL; it may hold a plain path that is not URL-encoded.
     * @param fragment if not null, receives the part after '#'.
     * @return the file, with its canonical path where possible.
     */
    public static File getFileFromURL(String url, StringBuilder fragment) {
        // The fragment is cut off before the URL is parsed and is appended to what the builder
        // already holds.
        int i = url.indexOf('#');
        if (i >= 0) {
            if (fragment != null) {
                fragment.append(url.substring(i + 1));
            }
            url = url.substring(0, i);
        }
        File f;
        try {
            // new File(URI) throws IllegalArgumentException for a URI that is not an absolute
            // "file:" URI, or that has an authority, a query or a fragment. Spaces and backslashes
            // give URISyntaxException.
            f = new File(new URI(url));
        } catch (URISyntaxException | IllegalArgumentException e) {
            // A raw path such as file:///C:\My Scripts\a.tpr
            String s = url.startsWith("file:") ? url.substring("file:".length()) : url;
            while (s.startsWith("//")) {
                s = s.substring(1);
            }
            // A slash before a drive letter is removed, so "/C:\a" becomes "C:\a".
            if (s.length() > 2 && s.charAt(0) == '/' && s.charAt(2) == ':') {
                s = s.substring(1);
            }
            f = new File(s);
        }
        return new File(getFullPath(f));
    }

    /**
     * Returns the lower case extensions of the image formats that can be written, for example
     * "png", "bmp", "gif" and "jpg".
     */
    public static List<String> getSupportedImageExtensions() {
        List<String> l = new ArrayList<>();
        // ImageIO may give the same suffix several times and in different cases. Each one is kept
        // once in lower case, in the order first seen.
        for (String s : ImageIO.getWriterFileSuffixes()) {
            s = s.toLowerCase();
            if (!s.isEmpty() && !l.contains(s)) {
                l.add(s);
            }
        }
        return l;
    }

    /**
     * Parses an XML text into a namespace aware DOM document.
     * @param xml the XML text.
     * @param namespaceAware not used, the document is always namespace aware.
     * @throws ParserConfigurationException if no parser is available.
     * @throws SAXException if the text is not valid XML.
     * @throws IOException if the text cannot be read.
     */
    public static org.w3c.dom.Document toDocument(String xml, boolean namespaceAware)
            throws ParserConfigurationException, SAXException, IOException {
        return Tools.getInstance().toDocument(xml, namespaceAware);
    }

    /**
     * Opens a URL, for example a file URL of a report, in the default web browser.
     * @param url the URL.
     * @throws IOException if no browser can be opened.
     */
    public static void execOpenURL(String url) throws IOException {
        // Any result other than 0 counts as a failure.
        if (Tools.openURLThroughDesktopAPI(url) != 0) {
            throw new IOException("Failed to open " + url + " in the web browser.");
        }
    }

    /**
     * Writes a script document as an HTML page. Each line has an anchor named "line" followed
     * by the line number starting at 1, so that a link such as script.html#line5 shows that
     * line. The colours and the bold and italic styles of a styled document are kept.
     * @param wr the target.
     * @param doc the script document.
     * @param lineNumbers true to print the line numbers.
     * @throws BadLocationException if the document changes while it is written.
     */
    public static void exportScriptToHtml(PrintWriter wr, Document doc, boolean lineNumbers) throws BadLocationException {
        wr.println("<html>");
        wr.println("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head>");
        wr.println("<body>");
        wr.print("<pre>");
        Element root = doc.getDefaultRootElement();
        int count = root.getElementCount();
        int width = Integer.toString(count).length();
        for (int i = 0; i < count; i++) {
            Element line = root.getElement(i);
            wr.print("<a name=\"line" + (i + 1) + "\"></a>");
            if (lineNumbers) {
                wr.print("<span style=\"color:#808080\">" + String.format("%" + width + "d", i + 1) + "  </span>");
            }
            int n = line.getElementCount();
            // A line without child elements, as in a plain document, is written as a single run.
            for (int j = 0; j < Math.max(n, 1); j++) {
                Element run = n > 0 ? line.getElement(j) : line;
                int start = run.getStartOffset();
                // The end offset of the last line is one past the document length, so it is
                // clamped to getLength.
                int end = Math.min(run.getEndOffset(), doc.getLength());
                String text = doc.getText(start, Math.max(0, end - start));
                // The line break is dropped because println ends each line.
                if (text.endsWith("\n")) {
                    text = text.substring(0, text.length() - 1);
                }
                if (text.isEmpty()) {
                    continue;
                }
                // Only a StyledDocument gives styles; other documents are written without spans.
                String style = doc instanceof StyledDocument ? toCss(run.getAttributes()) : "";
                if (style.isEmpty()) {
                    wr.print(escapeHtml(text));
                } else {
                    wr.print("<span style=\"" + style + "\">" + escapeHtml(text) + "</span>");
                }
            }
            wr.println();
        }
        wr.println("</pre>");
        wr.println("</body>");
        wr.println("</html>");
        wr.flush();
    }

    private static String toCss(AttributeSet a) {
        StringBuilder sb = new StringBuilder();
        if (a.isDefined(StyleConstants.Foreground)) {
            Color c = StyleConstants.getForeground(a);
            // The mask drops alpha, so opaque red 0xffff0000 becomes "#ff0000".
            sb.append(String.format("color:#%06x;", c.getRGB() & 0xffffff));
        }
        if (StyleConstants.isBold(a)) {
            sb.append("font-weight:bold;");
        }
        if (StyleConstants.isItalic(a)) {
            sb.append("font-style:italic;");
        }
        return sb.toString();
    }

    private static String escapeHtml(String s) {
        // '&' is replaced first; otherwise the '&' of "&lt;" would be escaped again to "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ----------------------------------------------------------------------------------------
    // Images
    // ----------------------------------------------------------------------------------------

    /**
     * Returns the image as a BufferedImage: the image itself if it is one, otherwise a copy.
     */
    public static BufferedImage getBufferedImage(Image img) {
        return getBufferedImage(img, null, false, null);
    }

    /**
     * Returns an area of an image as a BufferedImage.
     * @param img the image.
     * @param area the area, or null for the whole image.
     * @param copy true to always return a new image; false to return the image itself when it is
     * a BufferedImage and the whole image is asked for.
     * @param observer the observer used to read the size of an image that is not a
     * BufferedImage, may be null.
     * @return the image.
     */
    public static BufferedImage getBufferedImage(Image img, Rectangle area, boolean copy, ImageObserver observer) {
        // Only in this case is the caller's own image returned, so drawing on the result changes
        // it.
        if (img instanceof BufferedImage && area == null && !copy) {
            return (BufferedImage) img;
        }
        if (area == null) {
            // For an image that is still loading, the width and height are -1, and creating the
            // BufferedImage below then throws IllegalArgumentException.
            area = new Rectangle(img.getWidth(observer), img.getHeight(observer));
        }
        // Alpha is kept only for a BufferedImage that has it; any other image becomes opaque RGB.
        int type = img instanceof BufferedImage && ((BufferedImage) img).getColorModel().hasAlpha()
                ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        BufferedImage bi = new BufferedImage(area.width, area.height, type);
        Graphics2D g = bi.createGraphics();
        // Drawing at the negated area origin moves the area's top-left corner to 0,0. An area at
        // (10, 20) draws the image at (-10, -20).
        g.drawImage(img, -area.x, -area.y, observer);
        g.dispose();
        return bi;
    }

    /**
     * Returns the pixels of an area of an image as ARGB values, row by row: the pixel at x, y of
     * the area has the index y * area.width + x.
     * @param img the image.
     * @param area the area.
     * @return the pixels.
     */
    public static int[] getPixels(Image img, Rectangle area) {
        if (img instanceof BufferedImage) {
            // getRGB converts to the default ARGB model. The area must lie inside the image, or an
            // ArrayIndexOutOfBoundsException is thrown.
            return ((BufferedImage) img).getRGB(area.x, area.y, area.width, area.height, null, 0, area.width);
        }
        int[] pixels = new int[area.width * area.height];
        // A scan size of area.width gives the same row layout as getRGB.
        PixelGrabber pg = new PixelGrabber(img, area.x, area.y, area.width, area.height, pixels, 0, area.width);
        try {
            pg.grabPixels();
        } catch (InterruptedException e) {
            // The interrupt is set again, and the array is returned as it is.
            Thread.currentThread().interrupt();
        }
        return pixels;
    }

    /**
     * Returns the points of a straight mouse move from one point to another, a step apart. The
     * start point is not included; the end point is the last one.
     * @param x1 the start x.
     * @param y1 the start y.
     * @param x2 the end x.
     * @param y2 the end y.
     * @param step the distance of two points in pixels.
     * @return the points.
     */
    public static List<Point> createSmoothMoveCoords(int x1, int y1, int x2, int y2, int step) {
        List<Point> l = new ArrayList<>();
        double distance = Math.hypot(x2 - x1, y2 - y1);
        // n = ceil(distance / step), at least 1. From (0,0) to (10,0) with step 3: n = 4, giving x
        // = 3, 5, 8, 10 (2.5 and 7.5 round up). A step of 0 or less, or a zero distance, gives
        // just the end point.
        int n = step > 0 ? Math.max(1, (int) Math.ceil(distance / step)) : 1;
        for (int i = 1; i <= n; i++) {
            double t = (double) i / n;
            // For i = n, t is exactly 1, so the last point is the end point.
            l.add(new Point((int) Math.round(x1 + t * (x2 - x1)), (int) Math.round(y1 + t * (y2 - y1))));
        }
        return l;
    }

    /**
     * Returns the drag target kept within bounds. A target outside the bounds is moved back
     * along the line from the start point to the point where the line leaves the bounds.
     * @param bounds the bounds, for example the desktop.
     * @param start the start point of the drag, inside the bounds.
     * @param target the target point.
     * @return the target point within the bounds.
     */
    public static Point2D getDragTargetWithinBounds(Rectangle bounds, Point start, Point target) {
        double minX = bounds.x, minY = bounds.y;
        // The maximum is inclusive: bounds (0, 0, 1920, 1080) give 1919 and 1079.
        double maxX = bounds.x + bounds.width - 1, maxY = bounds.y + bounds.height - 1;
        if (target.x >= minX && target.x <= maxX && target.y >= minY && target.y <= maxY) {
            return new Point2D.Double(target.x, target.y);
        }
        double dx = target.x - start.x, dy = target.y - start.y;
        // The largest part t of the move that stays within the bounds
        double t = 1;
        // For each axis, t is the fraction of the move that reaches the crossed edge, and the
        // smallest one wins. From (100,100) to (2100,100) in a 1920 wide area, t = 1819 / 2000 =
        // 0.9095, giving x = 1919.
        if (dx > 0 && target.x > maxX) {
            t = Math.min(t, (maxX - start.x) / dx);
        } else if (dx < 0 && target.x < minX) {
            t = Math.min(t, (minX - start.x) / dx);
        }
        if (dy > 0 && target.y > maxY) {
            t = Math.min(t, (maxY - start.y) / dy);
        } else if (dy < 0 && target.y < minY) {
            t = Math.min(t, (minY - start.y) / dy);
        }
        // If start is itself outside the bounds, t can go below 0; it is clamped, and the start
        // point is returned.
        t = Math.max(0, t);
        return new Point2D.Double(start.x + t * dx, start.y + t * dy);
    }

    // ----------------------------------------------------------------------------------------
    // Dialogs and windows
    // ----------------------------------------------------------------------------------------

    /**
     * Shows a message with a choice of buttons and waits for the user.
     * @param owner the owner of the dialog, may be null.
     * @param title the dialog title.
     * @param message a text (HTML if it starts with &lt;html&gt;) or a component.
     * @param ex an error to show with the message, may be null.
     * @param options the button labels, or null for a single OK button.
     * @param icons the button icons by index, may be null.
     * @param defaultOption the label of the default button.
     * @return the index of the chosen button, or -1 if the dialog was closed.
     */
    public static int showMessageDialog(Component owner, String title, Object message, Throwable ex,
            Object[] options, Icon[] icons, Object defaultOption) {
        return showMessageDialog(owner, title, message, ex, options, icons, defaultOption, false);
    }

    /**
     * Shows a message with a choice of buttons and waits for the user.
     * @param owner the owner of the dialog, may be null.
     * @param title the dialog title.
     * @param message a text (HTML if it starts with &lt;html&gt;) or a component.
     * @param ex an error to show with the message, may be null.
     * @param options the button labels, or null for a single OK button.
     * @param icons the button icons by index, may be null.
     * @param defaultOption the label of the default button.
     * @param hideStackTrace true to leave out the stack trace of the error.
     * @return the index of the chosen button, or -1 if the dialog was closed.
     */
    public static int showMessageDialog(Component owner, String title, Object message, Throwable ex,
            Object[] options, Icon[] icons, Object defaultOption, boolean hideStackTrace) {
        // With an error the dialog is an error message, with more than one button a question, and
        // otherwise information.
        int type = ex != null ? JOptionPane.ERROR_MESSAGE
                : options != null && options.length > 1 ? JOptionPane.QUESTION_MESSAGE : JOptionPane.INFORMATION_MESSAGE;
        Object msg = createMessage(message, ex, hideStackTrace);
        return showOptionDialog(owner, title, msg, type, options, icons, defaultOption);
    }

    /**
     * Shows an error message and waits until the user closes it. The stack trace of the error is
     * shown with the message.
     * @param owner the owner of the dialog, may be null.
     * @param title the dialog title.
     * @param message the message.
     * @param ex the error, may be null.
     */
    public static void showErrorDialog(Component owner, String title, String message, Throwable ex) {
        showErrorDialog(owner, title, message, ex, false);
    }

    /**
     * Shows an error message and waits until the user closes it.
     * @param owner the owner of the dialog, may be null.
     * @param title the dialog title.
     * @param message the message.
     * @param ex the error, may be null.
     * @param hideStackTrace true to leave out the stack trace of the error, for errors the message
     * already describes.
     */
    public static void showErrorDialog(Component owner, String title, String message, Throwable ex, boolean hideStackTrace) {
        showOptionDialog(owner, title, createMessage(message, ex, hideStackTrace), JOptionPane.ERROR_MESSAGE, null, null, null);
    }

    /**
     * Shows a message with a choice of buttons and a check box that lets the user keep the
     * choice. When the check box is selected, the index of the chosen button is stored as an
     * integer under the configuration key; callers that find a value there do not show the
     * message again.
     * @param owner the owner of the dialog, may be null.
     * @param title the dialog title.
     * @param message the message (HTML if it starts with &lt;html&gt;).
     * @param checkBoxText the text of the check box.
     * @param configKey the configuration key.
     * @param options the button labels.
     * @param defaultOption the index of the default button.
     * @param save true to also write the configuration to disk at once.
     * @return the index of the chosen button, or -1 if the dialog was closed.
     */
    public static int showConfigurableMessageDialog(Component owner, String title, String message, String checkBoxText,
            String configKey, Object[] options, int defaultOption, boolean save) {
        return showConfigurableMessageDialog(owner, title, message, checkBoxText, configKey, options, null, defaultOption, save);
    }

    /**
     * Shows a message with a choice of buttons with icons and a check box that lets the user keep
     * the choice, see {@link #showConfigurableMessageDialog(Component, String, String, String, String, Object[], int, boolean)}.
     * @param icons the button icons by index, may be null.
     */
    public static int showConfigurableMessageDialog(Component owner, String title, String message, String checkBoxText,
            String configKey, Object[] options, Icon[] icons, int defaultOption, boolean save) {
        JCheckBox check = new JCheckBox(checkBoxText);
        JPanel pnl = new JPanel(new BorderLayout(0, 10));
        pnl.add(createMessageComponent(message), BorderLayout.CENTER);
        pnl.add(check, BorderLayout.SOUTH);
        // An index outside the options gives no default button.
        Object dflt = options != null && defaultOption >= 0 && defaultOption < options.length ? options[defaultOption] : null;
        int option = showOptionDialog(owner, title, pnl, JOptionPane.QUESTION_MESSAGE, options, icons, dflt);
        // Closing the dialog (-1) is never stored, even with the check box selected.
        if (check.isSelected() && option >= 0) {
            // The index is stored, not the label, so reordering the options changes what stored
            // values mean.
            UserConfiguration.getInstance().setInteger(configKey, option);
            if (save) {
                UserConfiguration.saveConfiguration();
            }
        }
        return option;
    }

    /**
     * Returns the message to show: the message component and, for an error, its stack trace
     * below it.
     */
    private static Object createMessage(Object message, Throwable ex, boolean hideStackTrace) {
        Component c = createMessageComponent(message);
        if (ex == null || hideStackTrace) {
            return c;
        }
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        // 8 rows by 50 columns; caret position 0 keeps the view at the top of the trace.
        JTextArea trace = new JTextArea(sw.toString(), 8, 50);
        trace.setEditable(false);
        trace.setCaretPosition(0);
        JPanel pnl = new JPanel(new BorderLayout(0, 10));
        pnl.add(c, BorderLayout.CENTER);
        pnl.add(new JScrollPane(trace), BorderLayout.SOUTH);
        return pnl;
    }

    /**
     * Returns a component showing the message: the component itself, an HTML pane for HTML text
     * or a text area for plain text.
     */
    private static Component createMessageComponent(Object message) {
        if (message instanceof Component) {
            return (Component) message;
        }
        // A null message shows as an empty text.
        String s = message == null ? "" : message.toString();
        JComponent c;
        if (s.trim().toLowerCase().startsWith("<html")) {
            c = createHTMLMessagePane(s);
        } else {
            JTextArea ta = new JTextArea(s);
            ta.setEditable(false);
            // A transparent text area in the label font, so it looks like a label but can wrap.
            ta.setOpaque(false);
            ta.setFont(UIManager.getFont("Label.font"));
            c = ta;
        }
        // Only messages wider than MESSAGE_WIDTH are wrapped. Wrapping is switched on before
        // setFixedWidth so the computed height counts the wrapped lines.
        if (c.getPreferredSize().width > MESSAGE_WIDTH) {
            if (c instanceof JTextArea) {
                ((JTextArea) c).setLineWrap(true);
                ((JTextArea) c).setWrapStyleWord(true);
            }
            setFixedWidth(c, MESSAGE_WIDTH);
        }
        return c;
    }

    /**
     * Shows a modal option pane with buttons made of the option labels and icons, on the event
     * dispatch thread, and returns the index of the chosen button or -1.
     */
    private static int showOptionDialog(final Component owner, final String title, final Object message, final int type,
            final Object[] options, final Icon[] icons, final Object defaultOption) {
        // An array because the lambda cannot assign a local variable. It stays -1 when the dialog
        // is closed or the Runnable fails.
        final int[] result = {-1};
        Runnable r = () -> {
            if (options == null) {
                // Without options this is a single OK button; JOptionPane gives 0 for OK and -1
                // (CLOSED_OPTION) for a closed dialog.
                result[0] = JOptionPane.showOptionDialog(owner, message, title, JOptionPane.DEFAULT_OPTION, type, null, null, null);
                return;
            }
            final JOptionPane pane = new JOptionPane(message, type, JOptionPane.DEFAULT_OPTION);
            JButton[] buttons = new JButton[options.length];
            JButton dflt = null;
            for (int i = 0; i < options.length; i++) {
                final JButton b = new JButton(String.valueOf(options[i]));
                if (icons != null && i < icons.length) {
                    b.setIcon(icons[i]);
                }
                // Setting the pane value closes the dialog made by createDialog and records which
                // button was clicked.
                b.addActionListener(e -> pane.setValue(b));
                buttons[i] = b;
                // The default is matched by equals on the label, so defaultOption must be a label,
                // not an index.
                if (options[i] != null && options[i].equals(defaultOption)) {
                    dflt = b;
                }
            }
            pane.setOptions(buttons);
            pane.setInitialValue(dflt);
            JDialog dlg = pane.createDialog(owner, title);
            if (dflt != null) {
                dlg.getRootPane().setDefaultButton(dflt);
            }
            dlg.setResizable(true);
            // The dialog is modal, so setVisible blocks until it is closed.
            dlg.setVisible(true);
            dlg.dispose();
            Object value = pane.getValue();
            for (int i = 0; i < buttons.length; i++) {
                // Buttons are compared by identity. A dialog closed from its frame leaves a value
                // that matches no button, so the result is -1.
                if (buttons[i] == value) {
                    result[0] = i;
                }
            }
        };
        // Runs directly on the event dispatch thread because invokeAndWait throws an Error when
        // called from it.
        if (EventQueue.isDispatchThread()) {
            r.run();
        } else {
            try {
                EventQueue.invokeAndWait(r);
            } catch (InterruptedException e) {
                // The interrupt is set again and -1 is returned.
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException e) {
                e.getCause().printStackTrace();
            }
        }
        return result[0];
    }

    /**
     * Creates a read-only pane showing HTML text in the label font. Activated links open in the
     * default web browser, except the pseudo-links of the local help and the options dialog
     * (see {@link CustomHyperlinkListener}).
     * @param message the HTML text.
     * @return the pane.
     */
    public static JEditorPane createHTMLMessagePane(String message) {
        JEditorPane pane = Tools.createHTMLMessagePane(message);
        // Removes every hyperlink listener the pane already has, so only CustomHyperlinkListener
        // handles links.
        for (HyperlinkListener l : pane.getHyperlinkListeners()) {
            pane.removeHyperlinkListener(l);
        }
        pane.addHyperlinkListener(new CustomHyperlinkListener(null));
        return pane;
    }

    /**
     * Gives a component, typically a text pane, a fixed preferred width; its preferred height
     * becomes the height its content needs at that width.
     * @param c the component.
     * @param width the width in pixels.
     */
    public static void setFixedWidth(JComponent c, int width) {
        // The very large height leaves only the width fixed, so the preferred height follows the
        // text laid out at that width.
        c.setSize(width, Short.MAX_VALUE);
        Dimension d = c.getPreferredSize();
        c.setPreferredSize(new Dimension(width, d.height));
    }

    /**
     * Makes the Escape key click the given button of a dialog.
     */
    public static void registerDialogForEscape(JDialog dlg, JButton button) {
        Tools.registerDialogForEscape(dlg, button);
    }

    /**
     * Makes the Escape key click the given button of a frame.
     */
    public static void registerDialogForEscape(JFrame frame, JButton button) {
        String actionKey = "escapeclose";
        // WHEN_IN_FOCUSED_WINDOW makes Escape work wherever the focus is inside the frame.
        frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), actionKey);
        frame.getRootPane().getActionMap().put(actionKey, new ButtonClickAction(button));
    }

    /**
     * Places a window in the middle of the usable area of the screen its owner is on, or of the
     * default screen.
     */
    public static void centerOnScreen(Window w) {
        Window owner = w.getOwner();
        Rectangle r = null;
        // The owner's centre picks the screen. An owner that is not showing falls back to the
        // default screen.
        if (owner != null && owner.isShowing()) {
            Rectangle b = owner.getBounds();
            r = getMaximumWindowSizeAt(b.x + b.width / 2, b.y + b.height / 2);
        }
        if (r == null) {
            r = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        }
        Dimension size = w.getSize();
        // A window larger than the area is aligned to the area's top-left corner instead of
        // starting outside it.
        w.setLocation(r.x + Math.max(0, (r.width - size.width) / 2), r.y + Math.max(0, (r.height - size.height) / 2));
    }

    /**
     * Makes a window fit on its screen: a window larger than the usable area of the screen is
     * made smaller, and a window reaching beyond the area is moved into it.
     */
    public static void adjustSizeAndLocation(Window w) {
        Rectangle b = w.getBounds();
        // The centre may be off every screen, so the top-left corner is tried next, then the
        // default screen.
        Rectangle r = getMaximumWindowSizeAt(b.x + b.width / 2, b.y + b.height / 2);
        if (r == null) {
            r = getMaximumWindowSizeAt(b.x, b.y);
        }
        if (r == null) {
            r = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        }
        int width = Math.min(b.width, r.width);
        int height = Math.min(b.height, r.height);
        // The size is limited first, then the position is clamped. In an area at x 0 and 1920
        // wide, a 400 wide window at x 1800 moves to x 1520.
        int x = Math.max(r.x, Math.min(b.x, r.x + r.width - width));
        int y = Math.max(r.y, Math.min(b.y, r.y + r.height - height));
        if (width != b.width || height != b.height) {
            w.setSize(width, height);
        }
        if (x != b.x || y != b.y) {
            w.setLocation(x, y);
        }
    }

    /**
     * Returns the usable area (without task bars and menu bars) of the screen containing a point.
     * @param x the x coordinate.
     * @param y the y coordinate.
     * @return the area, or null if no screen contains the point.
     */
    public static Rectangle getMaximumWindowSizeAt(int x, int y) {
        for (GraphicsDevice gd : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            GraphicsConfiguration gc = gd.getDefaultConfiguration();
            Rectangle r = gc.getBounds();
            // Screen bounds are in desktop coordinates; the first screen containing the point
            // wins.
            if (r.contains(x, y)) {
                Insets i = Toolkit.getDefaultToolkit().getScreenInsets(gc);
                // The insets, for example task bars, are removed from each side.
                return new Rectangle(r.x + i.left, r.y + i.top, r.width - i.left - i.right, r.height - i.top - i.bottom);
            }
        }
        return null;
    }

    /**
     * Returns the application icons for window title bars.
     */
    public static List<Image> getRobotIcons() {
        List<Image> l = new ArrayList<>();
        // A missing icon gives an empty list.
        ImageIcon icon = ApplicationSupport.getImageIcon("app_icon.png");
        if (icon != null) {
            l.add(icon.getImage());
        }
        return l;
    }

    /**
     * Expands all nodes of a tree.
     */
    public static void expandTree(JTree tree) {
        // The row count is read again on each pass because expanding a row adds rows below it, so
        // nested nodes are expanded too.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }
}
