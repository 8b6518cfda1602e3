package com.draroren.robot.gui;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.preferences.DefaultPreferencePanel;
import com.draroren.robot.imagedoctor.ImageDoctor;
import com.draroren.robot.preferences.Configurable;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.commands.CommandHandler;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * The options dialog: a tree of nodes on the left, the preferences of the selected node on
 * the right. OK saves the changed values to the user configuration and the configuration to disk.
 * Nodes:
 * "Editor", "Language" with "Scripting" (the global paths) and a node "&lt;Name&gt; Command"
 * for each command handler that has preferences, "Image Doctor", "Menu &amp; Tool Bar", "Recorder" and
 * "Update &amp; Upgrade", the names other dialogs open the dialog at.
 */
class OptionsDialog extends JDialog implements TreeSelectionListener, ActionListener {

    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode("Options");
    private final JTree tree = new JTree(root);
    private final JPanel right = new JPanel(new BorderLayout());
    /**
     * Insertion order keeps the nodes in the order buildTree adds them. A node added with no
     * preferences (e.g. "Language") has no entry, so selecting it shows the placeholder label.
     */
    private final Map<DefaultMutableTreeNode, List<Preference>> prefs = new LinkedHashMap<>();
    /**
     * Filled lazily on first selection of a node. OK validates and saves only panels found here,
     * so a node that was never opened is never written.
     */
    private final Map<DefaultMutableTreeNode, DefaultPreferencePanel> panels = new LinkedHashMap<>();
    private final MainFrame mf;

    /**
     * Creates the dialog.
     * @param mf the main window.
     */
    OptionsDialog(MainFrame mf) {
        super(mf, "Options", true);
        this.mf = mf;
        buildTree();
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        // Runs after buildTree so every branch starts expanded. The hidden root is skipped.
        Enumeration<?> nodes = root.breadthFirstEnumeration();
        while (nodes.hasMoreElements()) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) nodes.nextElement();
            if (n != root && !n.isLeaf()) {
                tree.expandPath(new TreePath(n.getPath()));
            }
        }
        tree.addTreeSelectionListener(this);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), right);
        split.setDividerLocation(180);
        JPanel content = new JPanel(new BorderLayout());
        content.add(split, BorderLayout.CENTER);
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = button("btnOk", "ok15.gif", "ok");
        JButton cancel = button("btnCancel", "cancel16.png", "cancel");
        south.add(ok);
        south.add(cancel);
        south.add(button("btnHelp", "help16.gif", "help"));
        content.add(south, BorderLayout.SOUTH);
        setContentPane(content);
        // Enter triggers OK; Escape (next line) triggers Cancel.
        getRootPane().setDefaultButton(ok);
        Utils.registerDialogForEscape(this, cancel);
        setSize(new Dimension(720, 480));
        setLocationRelativeTo(mf);
    }

    private JButton button(String key, String icon, String cmd) {
        JButton b = new JButton(ApplicationSupport.getString(key), ApplicationSupport.getImageIcon(icon));
        b.setActionCommand(cmd);
        b.addActionListener(this);
        return b;
    }

    private void buildTree() {
        DefaultMutableTreeNode editor = new DefaultMutableTreeNode("Editor");
        Preference p = new Preference("ui.editor.contextMenuShortCut", 0, "Context menu shortcut",
                "The key that shows the context menu of the script editor, e.g. Ctrl+Space.");
        p.setHint("Context menu shortcut", "The key that shows the context menu of the script editor, e.g. Ctrl+Space. "
                + "It applies to editors opened after the change.");
        add(root, editor, p);

        DefaultMutableTreeNode language = new DefaultMutableTreeNode("Language");
        root.add(language);
        DefaultMutableTreeNode scripting = new DefaultMutableTreeNode("Scripting");
        p = new Preference("scripting.defaultOutputPath", 9, "Global output path",
                "The folder where scripts with the Global output option save their results.");
        p.setPreferredContainerName("Global paths");
        Preference p2 = new Preference("scripting.defaultTemplatePath", 9, "Global template path",
                "The folder where scripts with the Global template option look for images.");
        p2.setPreferredContainerName("Global paths");
        add(language, scripting, p, p2);

        // A TreeMap lists the command nodes alphabetically, whatever the order of the handler map.
        Map<String, Configurable> commands = new TreeMap<>();
        Map<String, CommandHandler> handlers = mf.getScriptHandler().getCommandHandlers();
        if (handlers != null) {
            for (Map.Entry<String, CommandHandler> e : handlers.entrySet()) {
                if (e.getValue() instanceof Configurable) {
                    List<Preference> l = ((Configurable) e.getValue()).getPreferences();
                    if (l != null && !l.isEmpty()) {
                        String name = e.getKey();
                        // "log" becomes "Log Command". Keys differing only in case map to the same
                        // name, and the later one replaces the earlier. An empty key throws here,
                        // since substring(0, 1) needs at least one character.
                        name = name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
                        commands.put(name + " Command", (Configurable) e.getValue());
                    }
                }
            }
        }
        for (Map.Entry<String, Configurable> e : commands.entrySet()) {
            // Each handler is given the user configuration before its preferences go into the
            // tree.
            e.getValue().setConfiguration(UserConfiguration.getInstance());
            add(language, new DefaultMutableTreeNode(e.getKey()), e.getValue().getPreferences().toArray(new Preference[0]));
        }

        add(root, node("imageDoctor.name"), ImageDoctor.getInstance().getPreferences().toArray(new Preference[0]));
        add(root, node("options.menuToolbarNode.name"), new Preference("ComponentCapture.useLegacyDialog", 3,
                "Component Capture opens the Component Capture v3 dialog", null));
        add(root, node("options.scriptingCommands.recordingModule"), new Preference("recorder.interactiveSaveBestTemplateOnly",
                3, "Save only the best template image of a recorded click", null));
        p = new Preference("update.autoCheckPeriodInDays", 1, "Check for updates every (days; 0 on each start, -1 never)", null);
        // The minimum is -1 so that "never" can be entered. The default of -1 means no automatic
        // check until the user sets a period.
        p.setMinValue(-1);
        p.setDefaultValue(-1);
        p2 = new Preference("update.filterBeta", 3, "Hide beta releases", null);
        Preference os = new Preference("update.filterByOS", 3, "Show only the releases for this operating system", null);
        os.setDefaultValue(Boolean.TRUE);
        Preference proxy = new Preference("update.useProxy", 3, "Connect through a proxy", null);
        Preference type = new Preference("update.proxyType", 0, "Proxy type", null);
        type.setValues(Arrays.asList("HTTP", "SOCKS"));
        type.setSelectOnly(true);
        type.setDefaultValue("HTTP");
        Preference address = new Preference("update.proxyAddress", 0, "Proxy address (host:port)", null);
        Preference temp = new Preference("update.useCustomTempDir", 3, "Save downloads to a custom folder", null);
        Preference dir = new Preference("update.customTempDir", 9, "Download folder", null);
        // Dependencies are given by configuration key, so these must match the keys of the proxy
        // and temp preferences above.
        type.setDependentOption(proxy.getConfigurationKey());
        address.setDependentOption(proxy.getConfigurationKey());
        dir.setDependentOption(temp.getConfigurationKey());
        add(root, node("options.update.node"), p, p2, os, proxy, type, address, temp, dir);
    }

    private static DefaultMutableTreeNode node(String key) {
        return new DefaultMutableTreeNode(ApplicationSupport.getString(key));
    }

    /**
     * Attaches the node to the parent and records its preferences. The varargs array is copied
     * into a new list.
     */
    private void add(DefaultMutableTreeNode parent, DefaultMutableTreeNode node, Preference... list) {
        parent.add(node);
        List<Preference> l = new ArrayList<>();
        for (Preference p : list) {
            l.add(p);
        }
        prefs.put(node, l);
    }

    /**
     * Selects a node by its name.
     * @param node the node name, e.g. "Language" or "Log Command"; null selects the first one.
     * @param subNode the name of a child of that node to select, or null.
     */
    void select(String node, String subNode) {
        // Lookup is case-insensitive and breadth-first, so the first matching name wins. A subNode
        // is searched only below the node found, and the node itself is kept when no child
        // matches.
        DefaultMutableTreeNode n = find(root, node);
        if (n != null && subNode != null) {
            DefaultMutableTreeNode s = find(n, subNode);
            n = s == null ? n : s;
        }
        // A null or unknown name falls back to the first child, "Editor". buildTree always adds
        // it, so the root never lacks a first child.
        if (n == null) {
            n = (DefaultMutableTreeNode) root.getFirstChild();
        }
        TreePath path = new TreePath(n.getPath());
        // Setting the selection fires valueChanged, which builds and shows the panel.
        tree.setSelectionPath(path);
        tree.scrollPathToVisible(path);
    }

    private static DefaultMutableTreeNode find(DefaultMutableTreeNode from, String name) {
        if (name == null) {
            return null;
        }
        Enumeration<?> en = from.breadthFirstEnumeration();
        while (en.hasMoreElements()) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) en.nextElement();
            // The start node is excluded so that a child is never matched against its own parent's
            // name. Every node here holds a String user object.
            if (n != from && name.equalsIgnoreCase(n.getUserObject().toString())) {
                return n;
            }
        }
        return null;
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        right.removeAll();
        DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
        List<Preference> l = prefs.get(n);
        // Nodes without preferences show a placeholder instead of an empty panel.
        if (l == null || l.isEmpty()) {
            right.add(new JLabel("Select an item on the left.", JLabel.CENTER), BorderLayout.CENTER);
        } else {
            DefaultPreferencePanel pnl = panels.get(n);
            // The cached panel is reused, so edits made before switching nodes survive. Values are
            // loaded from the configuration only once, when the panel is created.
            if (pnl == null) {
                pnl = new DefaultPreferencePanel();
                for (Preference p : l) {
                    pnl.addPreference(p);
                }
                pnl.init();
                pnl.loadPreferences(UserConfiguration.getInstance());
                panels.put(n, pnl);
            }
            right.add(new JScrollPane(pnl), BorderLayout.CENTER);
        }
        // Both calls are needed after the children of a visible container change, or the old panel
        // stays on screen.
        right.revalidate();
        right.repaint();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if ("ok".equals(e.getActionCommand())) {
            // Every panel is checked before any is saved, so one invalid value means nothing is
            // saved.
            for (DefaultPreferencePanel pnl : panels.values()) {
                if (!pnl.isContentValid()) {
                    Utils.showErrorDialog(this, "Invalid Value", "Please correct the values marked as required.", null);
                    return;
                }
            }
            for (DefaultPreferencePanel pnl : panels.values()) {
                if (pnl.isChanged()) {
                    pnl.savePreferences(UserConfiguration.getInstance());
                }
            }
            // The configuration is written to disk even when no panel changed.
            UserConfiguration.saveConfiguration();
            dispose();
        } else if ("cancel".equals(e.getActionCommand())) {
            // The cached panels and their unsaved edits are discarded with the dialog.
            dispose();
        } else if ("help".equals(e.getActionCommand())) {
            mf.showHelpDialog("gui.options", this);
        }
    }
}
