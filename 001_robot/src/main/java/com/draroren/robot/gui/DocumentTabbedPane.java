package com.draroren.robot.gui;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.components.FileExtensionFilter;
import com.draroren.robot.gui.components.MultiScreenSupportingFileChooser;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.interpret.TestScriptInterpretFactory;
import com.draroren.robot.scripting.interpret.java.JavaTestScriptInterpret;
import com.draroren.robot.scripting.interpret.tpr.TprTestScriptInterpret;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.Utils;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JTabbedPane;

/**
 * The tabbed pane of the open documents. Each tab is an {@link EditorPnl} of a test script.
 * Selecting another tab fires a change event.
 */
public class DocumentTabbedPane extends JTabbedPane implements PropertyChangeListener {

    /** The configuration key of the recently opened scripts. */
    static final String CFG_RECENT_SCRIPTS = "io.recentScripts";

    /** The number of recent scripts kept. */
    private static final int MAX_RECENT = 10;

    private final MainFrame mf;
    private File lastDir;

    /**
     * Creates an empty pane.
     * @param mf the main window.
     */
    DocumentTabbedPane(MainFrame mf) {
        this.mf = mf;
    }

    /**
     * Returns the editor of the selected tab.
     * @return the editor, or null when no script is open.
     */
    public EditorPnl getActiveEditorPanel() {
        Component c = getSelectedComponent();
        return c instanceof EditorPnl ? (EditorPnl) c : null;
    }

    /**
     * Returns the editor of a script file, opening it when asked.
     * @param file the script file, or null for a script without a file.
     * @param open true to open the file when no editor shows it.
     * @param select true to select the editor's tab.
     * @return the editor, or null when the file is not open and open is false or the file is null.
     * @throws IOException when the file can not be read or is no test script.
     */
    public EditorPnl getEditorForFile(File file, boolean open, boolean select) throws IOException {
        if (file == null) {
            return null;
        }
        // Absolute files are compared, so a relative and an absolute path of the same file match.
        // An editor without a file never matches.
        File f = file.getAbsoluteFile();
        for (int i = 0; i < getTabCount(); i++) {
            Component c = getComponentAt(i);
            if (c instanceof EditorPnl && f.equals(((EditorPnl) c).getFile() == null ? null : ((EditorPnl) c).getFile().getAbsoluteFile())) {
                if (select) {
                    setSelectedIndex(i);
                }
                return (EditorPnl) c;
            }
        }
        if (!open) {
            return null;
        }
        // The interpret is picked by the file extension; an unknown extension gives null.
        TestScriptInterpret ti = TestScriptInterpretFactory.getInstance().createByExtension(f.toURI());
        if (ti == null) {
            throw new IOException("The file " + f.getName() + " is not a supported test script.");
        }
        ti.setScriptManager(mf.getScriptHandler());
        ti.setURI(f.toURI(), true);
        EditorPnl pnl = add(ti, select);
        // Only a newly opened file goes to the recent list. Selecting a file that is already open
        // leaves the list unchanged.
        addRecent(f);
        return pnl;
    }

    /**
     * Returns the editor of a script file, opening the file and selecting its tab.
     * @param file the script file.
     * @return the editor.
     * @throws IOException when the file can not be read or is no test script.
     */
    public EditorPnl getEditorForFile(File file) throws IOException {
        return getEditorForFile(file, true, true);
    }

    /**
     * Returns the editor of an interpret, opening an editor for it when asked.
     * @param ti the interpret.
     * @param open true to open an editor when none shows the interpret.
     * @param select true to select the editor's tab.
     * @return the editor, or null when none shows the interpret and open is false.
     */
    public EditorPnl getEditorForTestScript(TestScriptInterpret ti, boolean open, boolean select) {
        for (int i = 0; i < getTabCount(); i++) {
            Component c = getComponentAt(i);
            // The match is by identity, not by file.
            if (c instanceof EditorPnl && ((EditorPnl) c).getTestScript() == ti) {
                if (select) {
                    setSelectedIndex(i);
                }
                return (EditorPnl) c;
            }
        }
        // Set even when open is false and no editor is made.
        if (ti.getScriptManager() == null) {
            ti.setScriptManager(mf.getScriptHandler());
        }
        return open ? add(ti, select) : null;
    }

    private EditorPnl add(TestScriptInterpret ti, boolean select) {
        EditorPnl pnl = new EditorPnl(ti);
        // The tab title follows the modified flag, e.g. "test.tpr *".
        pnl.addPropertyChangeListener("modified", this);
        File f = pnl.getFile();
        addTab(getTitle(pnl), (Icon) null, pnl, f == null ? null : f.getAbsolutePath());
        // The only tab is selected even when select is false.
        if (select || getTabCount() == 1) {
            setSelectedComponent(pnl);
        }
        pnl.getEditor().requestFocusInWindow();
        return pnl;
    }

    private static String getTitle(EditorPnl pnl) {
        File f = pnl.getFile();
        return (f == null ? "Untitled" : f.getName()) + (pnl.isModified() ? " *" : "");
    }

    /** Updates the title of an editor's tab. */
    private void updateTitle(EditorPnl pnl) {
        int i = indexOfComponent(pnl);
        if (i >= 0) {
            setTitleAt(i, getTitle(pnl));
            File f = pnl.getFile();
            setToolTipTextAt(i, f == null ? null : f.getAbsolutePath());
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() instanceof EditorPnl) {
            updateTitle((EditorPnl) evt.getSource());
        }
    }

    /**
     * Opens an editor of a new, unsaved script of the Robot's script language.
     * @return the editor.
     */
    EditorPnl newScript() {
        TestScriptInterpret ti = TestScriptInterpretFactory.getInstance().createByType(TprTestScriptInterpret.TYPE);
        return getEditorForTestScript(ti, true, true);
    }

    /** Creates a file chooser of test scripts. */
    private JFileChooser createChooser() {
        JFileChooser fc = new MultiScreenSupportingFileChooser();
        fc.setAcceptAllFileFilterUsed(true);
        FileExtensionFilter filter = new FileExtensionFilter(new String[] {"tpr"}, "Test scripts (*.tpr)");
        fc.addChoosableFileFilter(filter);
        fc.setFileFilter(filter);
        fc.setCurrentDirectory(lastDir != null ? lastDir : ProjectBean.getCurrentScriptPath(1));
        return fc;
    }

    /** Lets the user choose a script file and opens it. */
    void open() {
        JFileChooser fc = createChooser();
        if (fc.showOpenDialog(mf) == JFileChooser.APPROVE_OPTION) {
            lastDir = fc.getCurrentDirectory();
            open(fc.getSelectedFile());
        }
    }

    /** Opens a script file, telling the user when it fails. */
    void open(File f) {
        try {
            getEditorForFile(f, true, true);
        } catch (IOException ex) {
            Utils.showErrorDialog(mf, "Open Failed", "The file could not be opened:\n" + ex.getMessage(), ex, true);
        }
    }

    /**
     * Saves a script, asking for the file of a new script or when saving as.
     * @param pnl the editor.
     * @param saveAs true to ask for the file in any case.
     * @return true when saved, false when canceled or failed.
     */
    boolean save(EditorPnl pnl, boolean saveAs) {
        // old is kept to tell later whether the script now has a different file.
        File f = pnl.getFile(), old = f;
        if (f == null || saveAs) {
            JFileChooser fc = createChooser();
            if (f != null) {
                fc.setSelectedFile(f);
            }
            if (fc.showSaveDialog(mf) != JFileChooser.APPROVE_OPTION) {
                return false;
            }
            lastDir = fc.getCurrentDirectory();
            f = fc.getSelectedFile();
            // A name without an extension gets one from the script type, e.g. "login" becomes
            // "login.tpr".
            if (Utils.getExtension(f) == null) {
                f = new File(f.getParentFile(), f.getName()
                        + (pnl.getTestScript().getType() == JavaTestScriptInterpret.TYPE ? ".java" : ".tpr"));
            }
            // Asked only for an existing file other than the editor's own. Any answer but the
            // first option cancels.
            if (f.exists() && !f.equals(pnl.getFile())) {
                String[] opts = {ApplicationSupport.getString("btnOk"), ApplicationSupport.getString("btnCancel")};
                if (Utils.showMessageDialog(mf, "File Exists", "The file " + f.getAbsolutePath() + " exists. Overwrite it?",
                        null, opts, null, opts[1]) != 0) {
                    return false;
                }
            }
        }
        try {
            pnl.save(f);
            updateTitle(pnl);
            addRecent(f);
            // Fired only for the first save of a new script or a save as to another file.
            if (!f.equals(old)) {
                ProjectBean.firePropertyChangeEvent(ProjectBean.PROPERTY_CHANGE_SCRIPT_CREATED, null, f);
            }
            return true;
        } catch (IOException ex) {
            Utils.showErrorDialog(mf, "Save Failed", "The file could not be saved:\n" + ex.getMessage(), ex, true);
            return false;
        }
    }

    /**
     * Closes an editor, asking to save a modified script first.
     * @param pnl the editor.
     * @return false when the user canceled.
     */
    boolean close(EditorPnl pnl) {
        if (pnl.isModified()) {
            // The tab is selected so the user sees which script the question is about.
            setSelectedComponent(pnl);
            String p = "com.draroren.robot.gui.MainFrame.";
            String[] opts = {ApplicationSupport.getString(p + "msgFileModifiedBtnSave"),
                ApplicationSupport.getString(p + "msgFileModifiedBtnDiscard"), ApplicationSupport.getString(p + "msgFileModifiedBtnCancel")};
            File f = pnl.getFile();
            int o = Utils.showMessageDialog(mf, ApplicationSupport.getString(p + "msgFileModifiedTitle"),
                    "The script " + (f == null ? "Untitled" : f.getName()) + " has been modified. Save the changes?",
                    null, opts, null, opts[0]);
            // 0 saves, 1 discards, and anything else cancels. A failed or canceled save keeps the
            // tab open.
            if (o == 0) {
                if (!save(pnl, false)) {
                    return false;
                }
            } else if (o != 1) {
                return false;
            }
        }
        // The document stops notifying the editor before its tab goes away.
        pnl.getTestScript().getDocument().removeDocumentListener(pnl);
        remove(pnl);
        return true;
    }

    /**
     * Closes all editors, asking to save the modified scripts.
     * @return false when the user canceled.
     */
    public boolean closeAll() {
        // Walks backwards because each close removes a tab and moves the later ones. On cancel,
        // the tabs closed before it stay closed.
        for (int i = getTabCount() - 1; i >= 0; i--) {
            Component c = getComponentAt(i);
            if (c instanceof EditorPnl && !close((EditorPnl) c)) {
                return false;
            }
        }
        return true;
    }

    /** Puts a file first in the recent scripts and rebuilds the reopen menu. */
    private void addRecent(File f) {
        UserConfiguration cfg = UserConfiguration.getInstance();
        List<String> l = cfg.getListOfStrings(CFG_RECENT_SCRIPTS);
        if (l == null) {
            l = new ArrayList<>();
        }
        String path = f.getAbsolutePath();
        // Removes the first equal path, so the file moves to the front instead of appearing twice.
        l.remove(path);
        l.add(0, path);
        // Holds at most MAX_RECENT entries. Adding an eleventh drops the last, oldest one.
        while (l.size() > MAX_RECENT) {
            l.remove(l.size() - 1);
        }
        cfg.setListOfObjects(CFG_RECENT_SCRIPTS, l);
        // The reopen menu is rebuilt from the same list that was saved.
        mf.rebuildScriptMenu("menu.Reopen", l);
    }
}
