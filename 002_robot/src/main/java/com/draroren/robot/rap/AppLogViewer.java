/*
 * Shows the application's log files in a panel: a list of log entries on top and the selected
 * log's text below. Selecting an entry reads that file on a background thread and then fills the
 * viewer on the event thread. The panel also deletes selected logs other than the current one, and
 * edits the debug flag and the log age limit. It writes those settings to the client parameters
 * and to CleanupThread. The list model of FileEntry objects is shared state: the delete action and
 * the cleanup notifications both remove entries from it.
 */
package com.draroren.robot.rap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.html.HTMLDocument;

public class AppLogViewer extends JPanel implements ActionListener, ListSelectionListener, WindowListener, Runnable, 
                                                            HyperlinkListener, ItemListener, ChangeListener {

    /** A formatter of Long to date */
    private static final DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
    
    /** The list of logs */
    private JList list = new JList();
    
    /** The log viewer */
    private JTextPane viewer = new JTextPane();
    
    /** The delete button */
    private JButton btnDelete = new JButton(Tools.getInstance().getString("btnDelete"),
                    Tools.getInstance().getIcon("delete16.png"));

    /** The index of the current log */
    private int currentLogIndex = 0;
    
    /** True if the viewer should scroll to the end of the log when the window opens */
    private boolean scrollToBottom = false;
    
    /**
     * Starts from RAP3Client's debug flag; toggling it stores "rap.agent.debug" and switches the
     * client's debug mode.
     */
    private JCheckBox chbDebug = new JCheckBox();
    /**
     * Checked means the cleanup deletes logs older than the spinner's day count; unchecked stores
     * an age of 0.
     */
    private final JCheckBox chbEnableDelete = new JCheckBox();
    /**
     * Day count for the log age limit, limited by its model to 1 through 999.
     */
    private final JSpinner spnDays = new JSpinner();
    
    /** Constructor */
    public AppLogViewer() {
        init();
    }
    
    /**
     * Builds a modal dialog that is disposed on close and registers the panel as its window
     * listener so windowOpened runs. After packing, the size is capped at 800 by 600, so a packed
     * 900 by 500 dialog becomes 800 by 500.
     */
    public static JDialog createDialog(JFrame frame) {
        AppLogViewer content = new AppLogViewer();
        JDialog dlg = new JDialog(frame, Tools.getInstance().getString("logViewer.logBorder"), true);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dlg.addWindowListener(content);
        dlg.setContentPane(content);
        dlg.pack();
        
        Dimension d = dlg.getSize();
        d.width = Math.min(d.width, 800);
        d.height = Math.min(d.height, 600);
        dlg.setSize(d);
        
        dlg.setLocationRelativeTo(frame);
        return dlg;
    }
    
    private void init() {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), 
                                    Tools.getInstance().getString("logViewer.logBorder")));

        // Requires at least one log directory. The legend links the first one as a file URL; if
        // URL conversion fails, the plain path is shown without a link.
        File[] fs = ErrorLog.getLogDirectories();
        String url = fs[0].getAbsolutePath();
        try {
            url = "<a href=\"" + fs[0].toURI().toURL() + "\">" + url + "</a>";
        } catch (MalformedURLException e) {
        }
        JEditorPane textPane = createHTMLMessagePane(Tools.getInstance().getString("logViewer.legend", url));
        textPane.addHyperlinkListener(this);
        add(textPane, BorderLayout.NORTH);
        
        chbDebug.setText(Tools.getInstance().getString("email.prefDebugMode"));
        chbDebug.setSelected(RAP3Client.isDebug());
        chbDebug.addItemListener(this);
        
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        JPanel pnlCenter = new JPanel(new BorderLayout());
        pnlCenter.add(split, BorderLayout.CENTER);
        add(pnlCenter, BorderLayout.CENTER);

        JPanel pnlSouth = new JPanel(new GridBagLayout());
        
        // Age limit defaults to 30 days when the parameter is absent or not an integer. A stored
        // "0" leaves the checkbox unchecked and the spinner showing 30, while "14" checks it and
        // shows 14.
        int days = 30;
        String s = (String) RAP3Client.getInstance().getParameters().get("rap.maxAge.log");
        if (s != null) {
            try {
                days = Integer.parseInt(s);
            } catch (Exception ex) {
            }
        }
        
        // The checkbox state and spinner model are set before their listeners are attached, so
        // building the panel does not write any parameters back.
        chbEnableDelete.setSelected(days > 0);
        spnDays.setModel(new SpinnerNumberModel(days > 0 ? days : 30, 1, 999, 1));
        spnDays.addChangeListener(this);
        
        chbEnableDelete.setText(Tools.getInstance().getString("agent.logs.deletePrefix"));
        chbEnableDelete.addItemListener(this);

        // Registers this panel so stateChanged receives the cleanup thread's notifications.
        CleanupThread.getInstance().setListener(this);
        
        pnlSouth.add(chbEnableDelete, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        pnlSouth.add(spnDays, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 
                        GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));
        pnlSouth.add(new JLabel(Tools.getInstance().getString("agent.items.deletePostfix")), 
                        new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.WEST, 
                        GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
        
        pnlSouth.add(chbDebug, new GridBagConstraints(0, 1, 3, 1, 0, 0, GridBagConstraints.WEST, 
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        pnlCenter.add(pnlSouth, BorderLayout.SOUTH);
        
        // Entries follow the map's iteration order; the entry equal to ErrorLog's current file is
        // flagged, and its index is recorded.
        LinkedHashMap<Long, File> m = ErrorLog.getLogFiles();
        DefaultListModel model = new DefaultListModel();
        File current = ErrorLog.getCurrentLogFile();
        for (Long l : m.keySet()) {
            File f = m.get(l);
            boolean cur = false;
            if (f.equals(current)) {
                currentLogIndex = model.size();
                cur = true;
            }
            model.add(model.size(), new FileEntry(f, l, cur));
        }
        
        list.addListSelectionListener(this);
        list.setModel(model);
        // Single-interval mode allows a contiguous multi-selection, which the delete action
        // handles as a batch.
        list.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        JScrollPane scroll = new JScrollPane(list);
        scroll.setMinimumSize(new Dimension(200, 60));
        scroll.setPreferredSize(new Dimension(200, 100));
        split.setTopComponent(scroll);
        
        Font font = UIManager.getFont("Label.font");
        viewer.setEditable(false);
        viewer.setFont(new Font(font.getName(), Font.PLAIN, font.getSize()));
        scroll = new JScrollPane(viewer);
        scroll.setMinimumSize(new Dimension(200, 100));
        scroll.setPreferredSize(new Dimension(200, 200));
        split.setBottomComponent(scroll);
        split.resetToPreferredSizes();

        JButton btnClose = new JButton(Tools.getInstance().getString("agent.controls.btnClose"),
                        Tools.getInstance().getIcon("cancel16.png"));
        btnClose.setActionCommand("close");
        btnClose.addActionListener(this);
        pnlSouth = new JPanel(new FlowLayout(FlowLayout.CENTER));
        btnDelete.addActionListener(this);
        btnDelete.setActionCommand("delete");
        pnlSouth.add(btnDelete);
        pnlSouth.add(btnClose);
        add(pnlSouth, BorderLayout.SOUTH);
    }
    
    /**
     * Reads with the platform default charset and rebuilds the text line by line, so every line,
     * including the last, ends with a single '\n'. Closing the reader in finally also closes the
     * underlying file stream.
     */
    private StringBuilder readFile(File file) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        InputStreamReader in = null;
        try {
            in = new InputStreamReader(new FileInputStream(file));
            BufferedReader reader = new BufferedReader(in);
            String line = null;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append('\n');
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return stringBuilder;
    }
    
    /**
     * "close" disposes the enclosing dialog; "delete" removes the selected files from disk and
     * their entries from the list.
     */
    public void actionPerformed(ActionEvent e) {
        if ("close".equals(e.getActionCommand())) {
            JDialog dlg = (JDialog) SwingUtilities.getWindowAncestor(this);
            if (dlg != null) {
                dlg.dispose();
            }
        }
        else if ("delete".equals(e.getActionCommand())) {
            int[] indices = list.getSelectedIndices();
            if (indices != null && indices.length > 0) {
                
                // Sort indices descending
                List<Integer> l = new ArrayList(indices.length);
                for (int i : indices) {
                    l.add(i);
                }
                Collections.sort(l);
                Collections.reverse(l);
                
                Cursor c = getCursor();
                Cursor cw = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
                setCursor(cw);
                
                try {
                    DefaultListModel model = (DefaultListModel) list.getModel();
                    List<FileEntry> le = new ArrayList(indices.length);
                    for (int i : l) {
                        // The current log is never deleted, even when it is part of the selection.
                        if (((FileEntry) model.get(i)).current) {
                            continue;
                        }
                        try {
                            FileEntry fe = (FileEntry) model.get(i);
                            File f = fe.file;
                            // A file that cannot be deleted is reported on standard output, and
                            // its entry stays in the list.
                            if (!f.delete()) {
                                System.out.println("Failed to delete " + f.getAbsolutePath());
                            }
                            else {
                                le.add(fe);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    
                    // Some files may not have been deleted - check which ones
                    for (FileEntry td : le) {
                        if (!td.file.exists()) {
                            model.removeElement(td);
                        }
                    }
                } finally {
                    // The saved cursor is restored unless it was itself a wait cursor, in which
                    // case the wait cursor remains.
                    if (c == null || c.getType() != Cursor.WAIT_CURSOR) {
                        setCursor(c);
                    }
                }
            }
        }
    }
    
    /**
     * Only the first selected index is loaded into the viewer. Loading runs on a new daemon thread
     * so a large file does not block the event thread and does not keep the JVM alive.
     */
    public void valueChanged(ListSelectionEvent lse) {
        int[] index = list.getSelectedIndices();
        boolean hasSelection = index != null && index.length > 0;
        boolean hasSingleSelection = hasSelection && index.length == 1;
        if (hasSelection && index[0] >= 0 && index[0] < list.getModel().getSize()) {
            Cursor c = getCursor();
            Cursor cw = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
            setCursor(cw);
            File f = ((FileEntry) list.getModel().getElementAt(index[0])).file;
            // Placeholder text stays visible until LoadRunnable's second pass replaces it.
            viewer.setText("...");
            Runnable r = new LoadRunnable(f, c);
            Thread t = new Thread(r);
            t.setDaemon(true);
            t.start();
        }
        
        // Delete is enabled for multiple selections or if the selected file
        // is not the current log file
        btnDelete.setEnabled(hasSelection && (!hasSingleSelection || !((FileEntry) list.getModel().getElementAt(index[0])).current));
    }
    
    /**
     * Selecting the current log fires valueChanged, which starts loading it; the scroll request is
     * queued for a later turn of the event thread.
     */
    public void windowOpened(WindowEvent e) {
        if (list.getModel().getSize() > 0) {
            list.setSelectedIndex(currentLogIndex);
            if (scrollToBottom) {
                SwingUtilities.invokeLater(this);
            }
        }
    }
    
    public void windowClosing(WindowEvent e) {
    }
    
    public void windowClosed(WindowEvent e) {
    }
    
    public void windowIconified(WindowEvent e) {
    }
    
    public void windowDeiconified(WindowEvent e) {
    }
    
    public void windowActivated(WindowEvent e) {
    }
    
    public void windowDeactivated(WindowEvent e) {
    }

    public void setScrollToBottom(boolean scrollToBottom) {
        this.scrollToBottom = scrollToBottom;
    }

    /**
     * Moves the caret to the end of the viewer's document; it runs when windowOpened queues this
     * object on the event thread.
     */
    public void run() {
        viewer.setCaretPosition(viewer.getDocument().getLength());
    }
    
    private static NumberFormat format = new DecimalFormat("0.#");
    /**
     * Thresholds are strict and the format keeps at most one decimal. For example, 1536 gives "1.5
     * kB", 1024 gives "1024 B", and 1048576 gives "1024 kB".
     */
    public static String size2string(long fileSize) {
        if(fileSize > 1048576) {  // 1 MB limit
            double d = fileSize;
            d /= 1048576;
            return format.format(d) + " MB";
        }
        else if (fileSize > 1024) { // 1 kB limit
            double d = fileSize;
            d /= 1024;
            return format.format(d) + " kB";
        }
        else {
            return fileSize + " B";
        }
    }
    
    /** Converts the specified Color to a HTML RGB string, e.g. FF0000 for red */
    public static String colorToString(Color c) {
        // Pads each component to two lowercase hex digits; Color(255, 8, 0) gives "ff0800".
        String s = "";
        String component = Integer.toHexString(c.getRed());
        if(component.length() < 2) {
            component = "0" + component;
        }
        s += component;
        component = Integer.toHexString(c.getGreen());
        if(component.length() < 2) {
            component = "0" + component;
        }
        s += component;
        component = Integer.toHexString(c.getBlue());
        if(component.length() < 2) {
            component = "0" + component;
        }
        s += component;
        return s;
    }    

    /** Creates a HTML screen message pane with foreground and font from Label. */
    public static JEditorPane createHTMLMessagePane(String message) {
        JEditorPane jta = new JEditorPane("text/html", message);
        Font font = UIManager.getFont("Label.font");
        // The stylesheet rule makes the HTML body use the pane's foreground color and the label
        // font. setOpaque(false) then lets the parent's background show through.
        String bodyRule = "body { " + "color:#" + colorToString(jta.getForeground()) + "; "
            + "font-family: " + font.getFamily() + "; " + "font-size: " + font.getSize() + "pt; }";
        ((HTMLDocument) jta.getDocument()).getStyleSheet().addRule(bodyRule);
        jta.setEditable(false);
        jta.setOpaque(false);
        return jta;
    }
    
    /**
     * Only ACTIVATED events are handled. The URL is turned into a File and opened with the
     * desktop's default application; if the file does not exist or Desktop is unsupported, nothing
     * happens.
     */
    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            URL url = e.getURL();
            String s = url.toExternalForm();
            if (s.toLowerCase().startsWith("file://")) {
                s = s.substring("file://".length());
            }
            else if (s.toLowerCase().startsWith("file:/")) {
                s = s.substring("file:/".length());
            }
            File f = new File(s);
            if (!f.exists()) {
                // Absolute Unix paths and escaped characters are lost by the stripping above
                try {
                    f = new File(url.toURI());
                } catch (Exception ex) {
                }
            }
            if (f.exists()) {
                try {
                    if (Desktop.isDesktopSupported()) {
                        Desktop.getDesktop().open(f);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }    
    
    /**
     * Is run twice. The first run, on the worker thread, finds b null and f set, so it reads the
     * file and queues this same object. The second run, on the event thread, finds b set and f
     * cleared, so it shows the text.
     */
    class LoadRunnable implements Runnable {
        File f;
        StringBuilder b;
        Cursor c;
        public LoadRunnable(File f, Cursor c) {
            this.f = f;
        }
        public void run() {
            // A null buffer marks the reading pass; a set buffer marks the display pass.
            if (b == null) {
                if (f != null) {
                    try {
                        if (f.canRead()) {
                            b = readFile(f);
                        }
                        else {
                            // An unreadable file yields an empty buffer, so only the header is
                            // shown.
                            b = new StringBuilder();
                        }
                        
                        // Prepends a header formatted with the file's absolute path. The header is
                        // skipped only when the content has at least 10 characters and already
                        // begins with the header's leading text.
                        String msg = Tools.getInstance().getString("logViewer.injectedLogHeader");
                        int i = msg.indexOf("{0}");
                        String s = i > 1 ? msg.substring(0, i - 1) : null;
                        if (s == null || b.length() < 10 || !b.substring(0, Math.min(b.length(), i)).startsWith(s)) {
                            b.insert(0, MessageFormat.format(msg, f.getAbsolutePath()));
                        }
                        
                        // Clearing f before the next run is queued on the EDT makes that run take
                        // the display branch.
                        f = null;
                        SwingUtilities.invokeLater(this);
                    } catch (Exception ex) {
                        
                    } finally {
                        // A failed read also leaves f cleared.
                        f = null;
                    }
                }
            }
            else if (f == null) {
                // Puts the caret at the start so the view opens at the top of the log.
                viewer.setText(b.toString());
                viewer.setCaretPosition(0);
                if (c == null || c.getType() != Cursor.WAIT_CURSOR) {
                    setCursor(c);
                }
            }
        }
    }

    /** A class encapsulating a File with associated textual representation. */
    private class FileEntry {
        File file;
        boolean current;
        String s;
        /**
         * Timestamp in milliseconds, taken from the key of ErrorLog's log file map.
         */
        Long date;
        /**
         * File length snapshot used by isUpdated to detect growth or shrinking.
         */
        long length;

        FileEntry(File file, Long date, boolean current) {
            this.file = file;
            this.current = current;
            this.date = date;
            this.length = file.length();
        }
        
        /**
         * Returns true once per change in length, because it stores the new length before
         * returning.
         */
        boolean isUpdated() {
            long len = file.length();
            if (len != length) {
                length = len;
                return true;
            }
            return false;
        }
        
        /**
         * The label is built on first call and cached, so the date and size shown are those at
         * first rendering.
         */
        public String toString() {
            if (s == null) {
                String d = dateFormat.format(new Date(date));
                String l = size2string(file.length());
                String msg = current ? "logViewer.currentLogDateAndFileSize" : "logViewer.logDateAndFileSize";
                s = Tools.getInstance().getString(msg, d, l);
            }
            return s;
        }
    }

    /**
     * The debug checkbox updates both the stored parameter and the live client flag; the delete
     * checkbox defers to updateDeleteParams.
     */
    public void itemStateChanged(ItemEvent e) {
        if (chbDebug.equals(e.getSource())) {
            ParameterMap params = RAP3Client.getInstance().getParameters();
            params.put("rap.agent.debug", Boolean.toString(chbDebug.isSelected()));
            RAP3Client.getInstance().setDebug(chbDebug.isSelected());
        }
        else if (chbEnableDelete.equals(e.getSource())) {
            updateDeleteParams();
        }
    }
    
    /**
     * Disables the spinner while deletion is off and stores 0 days. With the box checked and the
     * spinner at 14, "14" is stored and passed to CleanupThread.
     */
    private void updateDeleteParams() {
        spnDays.setEnabled(chbEnableDelete.isSelected());
        int days = chbEnableDelete.isSelected()? ((Number) spnDays.getValue()).intValue() : 0;
        RAP3Client.getInstance().getParameters().put("rap.maxAge.log", Integer.toString(days));
        CleanupThread.getInstance().setMaxLogAgeDays(days);
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Spinner edits update the age limit. Cleanup notifications prune entries only while the
        // panel is visible.
        if (spnDays.equals(e.getSource())) {
            updateDeleteParams();
        }
        else if (isVisible() && CleanupThread.getInstance().equals(e.getSource())) {
            // Delete unavailable logs from the list
            Runnable r = new Runnable() {
                public void run() {
                    DefaultListModel model = (DefaultListModel) list.getModel();
                    // Iterates from the end so that removing an entry does not shift the indices
                    // still to be visited.
                    for (int i = model.size() - 1; i >= 0; i--) {
                        FileEntry fe = (FileEntry) model.get(i);
                        if (!fe.file.canRead()) {
                            model.remove(i);
                        }
                    }
                }
            };
            // Runs the pruning directly on the event thread, or queues it there when the
            // notification comes from another thread.
            if (EventQueue.isDispatchThread()) {
                r.run();
            }
            else {
                EventQueue.invokeLater(r);
            }
        }
    }
}
