/*
 * Lets the user choose a test script name and a target directory, and shows the full script file
 * path built from the two. Every edit to either field rebuilds that path and re-runs validation
 * without dialogs, putting any error text into the red status field. loadPreferences fills the
 * fields from a UserConfiguration, either from a file to overwrite or from the default directory
 * and name keys. savePreferences validates again with confirmation dialogs and only then writes
 * the name and full path back, so a failed or cancelled check writes nothing.
 */
package com.draroren.robot.gui.components;

import com.draroren.robot.connectors.IntegrationConstants;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.preferences.PreferencePanel;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.Utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.html.HTMLDocument;

/**
 * The panel for configuration of the target TPR test script. Here the user can define the script name and
 * the target path.
 */
public class TprTestScriptPanel extends JPanel implements PreferencePanel, PropertyChangeListener, DocumentListener, HintSource,
        IntegrationConstants {

    /** The project path field. */
    FileComponent projectPath = new FileComponent(true);

    /**
     * Script name without the .tpr extension; its document listener rebuilds the target path on
     * each change.
     */
    JTextField scriptName = new JTextField();

    /**
     * Read-only full target path built by populateScriptFile; this text is what savePreferences
     * stores under CFG_SCRIPT_FILE.
     */
    JTextField txtPath = new JTextField();

    /** The status label. */
    JTextField err = new JTextField();

    /**
     * Only the name and location labels get this panel as their hint source in init.
     */
    JHintLabel lblName = new JHintLabel();
    JHintLabel lblLocation = new JHintLabel();
    JHintLabel lblFile = new JHintLabel();

    /** The script name configuration key. */
    public static final String CFG_SCRIPT_NAME = "ac.scriptName";

    /** The save directory configuration key. */
    public static final String CFG_SAVE_DIR = "ac.saveDir";

    /** The script file configuration key. */
    public static final String CFG_SCRIPT_FILE = "ac.scriptFile";

    /**
     * Set by loadPreferences when "tplan.overwriteScriptFile" is present; it skips the script name
     * check and the existing-file checks in isContentValid.
     */
    private boolean overwriteMode;

    /** Constructor. */
    public TprTestScriptPanel() {
        init();
    }

    /** Initializes the content of this panel. */
    private void init() {
        setLayout(new GridBagLayout());
        int row = 0;
        lblName.setText("Test Script Name");
        // The labels hold the panel only through a weak reference, so they do not keep it
        // reachable on their own.
        WeakReference<HintSource> ref = new WeakReference<HintSource>(this);
        lblName.setHintSource(ref);
        lblLocation.setText("Location");
        lblLocation.setHintSource(ref);
        lblFile.setText("Target Script File");

        // addComment takes row 0 and returns 1, so the fields start on the next grid row.
        row = addComment(row, "<html><body>Provide the script file name without the <i>.tpr</i> extension.</body></html>");

        add(lblName, new GridBagConstraints(0, row, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(1, 1, 1, 5), 0, 0));
        add(scriptName, new GridBagConstraints(1, row, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(1, 1, 1, 1), 0, 0));
        row++;

        add(lblLocation, new GridBagConstraints(0, row, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(1, 1, 1, 5), 0, 0));
        add(projectPath, new GridBagConstraints(1, row, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(1, 1, 1, 1), 0, 0));
        row++;
        add(lblFile, new GridBagConstraints(0, row, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(1, 1, 1, 5), 0, 0));
        add(txtPath, new GridBagConstraints(1, row, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(1, 1, 1, 1), 0, 0));
        row++;
        
        // The path field is styled as plain text; 37 columns sets its preferred width.
        txtPath.setOpaque(false);
        txtPath.setBorder(null);
        txtPath.setEditable(false);
        txtPath.setColumns(37);
        err.setEditable(false);
        err.setOpaque(false);
        err.setBorder(null);
        err.setForeground(Color.red);

        // Both source fields are watched so any typing recomputes the target path; txtPath itself
        // is not watched, so setting it does not loop back here.
        scriptName.getDocument().addDocumentListener(this);
        projectPath.getTextField().getDocument().addDocumentListener(this);
    }

    /**
     * Uses the current project's script path for index 2 when a project is open, otherwise the JVM
     * working directory.
     */
    private String getProjectPath() {
        if (ProjectBean.getCurrentProject() != null) {
            return ProjectBean.getCurrentProject().getScriptPath(2).getAbsolutePath();
        } else {
            return System.getProperty("user.dir");
        }
    }

    /**
     * Adds an HTML note spanning both grid columns; the stylesheet rule copies the Label.font
     * family and size so the note matches the labels.
     */
    private int addComment(int row, String comment) {
        JEditorPane jta = new JEditorPane();
        jta.setContentType("text/html");
        jta.addHyperlinkListener(new CustomHyperlinkListener((MainFrame) SwingUtilities.getAncestorOfClass(MainFrame.class, jta)));
        Font font = UIManager.getFont("Label.font");
        String bodyRule = "body { font-family: " + font.getFamily() + "; " + "font-size: " + font.getSize() + "pt; }";
        ((HTMLDocument) jta.getDocument()).getStyleSheet().addRule(bodyRule);
        jta.setText(comment);
        jta.setEditable(false);
        jta.setOpaque(false);
        add(jta, new GridBagConstraints(0, row, 2, 1, 1.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(1, 1, 1, 1), 0, 0));
        return row + 1;
    }

    /**
     * @see com.draroren.robot.gui.preferences.PreferencePanel#isContentValid()
     */
    public boolean isContentValid() {
        // The quiet form: it validates and sets the status text but never opens a dialog.
        return isContentValid(false);
    }

    /**
     * Throws IllegalArgumentException for bad input and IllegalComponentStateException when the
     * user declines a dialog; only the first is copied into the status field, the second goes
     * straight to the caller.
     */
    private boolean isContentValid(boolean ask) {
        try {
        if (!overwriteMode) {
            try {
                // The name is tested by letting the file system create a temporary file with it;
                // the "aaa" prefix keeps the prefix at least three characters long, so an empty
                // name does not trip createTempFile's own length rule.
                File tmp = File.createTempFile("aaa" + scriptName.getText(), ".tpr");
                // The probe file is removed at once; only whether creation succeeded matters.
                tmp.delete();
            } catch (IOException e) {
                throw new IllegalArgumentException("Unacceptable script name: " + e.getMessage());
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Unacceptable script name: " + e.getMessage());
            }
        }

        String s = projectPath.getText();
        if (s == null || s.isEmpty()) {
            throw new IllegalArgumentException("Select a valid project path.");
        }
        // Check that target path exists or create it
        File f = new File(s);
        // An unreadable path is only questioned when ask is true; closing the dialog returns
        // CLOSED_OPTION, which is not NO_OPTION and so goes on to create the directories like Yes.
        if (!f.canRead() && ask) {
            int option = JOptionPane.showConfirmDialog(this, "The script path " + f.getAbsolutePath() + "\n"
                    + "either doesn't exist or can not be read.\n" + "\n" + "Create?", "Target path not available",
                    JOptionPane.YES_NO_OPTION);
            if (option == JOptionPane.NO_OPTION) {
                throw new IllegalComponentStateException();
            } else {
                // mkdirs returns false when nothing could be created, which becomes a validation
                // error.
                if (!f.mkdirs()) {
                    throw new IllegalArgumentException("Failed to create path " + f.getAbsolutePath());
                }
            }
        }
        // Warn about file overwrite
        f = new File(txtPath.getText());
        // An existing directory at the target is an error even without ask; an existing file is
        // only confirmed when ask is true, and any answer but Yes cancels.
        if (!overwriteMode && f.exists()) {
            if (f.isDirectory()) {
                throw new IllegalArgumentException("The script file " + f.getAbsolutePath() + "\n" + "already exists and it is a directory.");
            } else if (ask) {
                int option = JOptionPane.showConfirmDialog(this,
                        "The target script file " + f.getAbsolutePath() + "\n" + "already exists. Overwrite?", "Java file exists",
                        JOptionPane.YES_NO_OPTION);
                if (option != JOptionPane.YES_OPTION) {
                    throw new IllegalComponentStateException();
                }
            }
        }
        return true;
        } catch (IllegalArgumentException e) {
            // The message lands in the status field before rethrowing, so callers that swallow the
            // exception still show it.
            err.setText(e.getMessage());
            throw e;
        }
    }

    /**
     * @see com.draroren.robot.gui.preferences.PreferencePanel#isChanged()
     */
    public boolean isChanged() {
        // Reported as changed unconditionally, so a save is never skipped.
        return true;
    }

    /**
     * @see com.draroren.robot.gui.preferences.PreferencePanel#loadPreferences(java.lang.Object)
     */
    public void loadPreferences(Object configuration) {
        // The project path is the fallback, replaced at the end when a UserConfiguration is given.
        projectPath.setText(getProjectPath());
        if (configuration instanceof UserConfiguration) {
            UserConfiguration cfg = (UserConfiguration) configuration;
            String file = cfg.getString("tplan.overwriteScriptFile");
            overwriteMode = file != null;
            String path;
            String name;
            if (overwriteMode) {
                File f = new File(file);
                // For "/x/login.tpr" the path becomes "/x" and the name "login"; the i>0 check
                // keeps a name like ".tpr" whole.
                path = f.getParentFile().getAbsolutePath();
                name = f.getName();
                int i = name.lastIndexOf('.');
                if (i>0) {
                    name = name.substring(0, i);
                }
            } else {
                path = cfg.getString("ac.defaultTPRSaveDir");
                name = cfg.getString("tplan.scriptName");
            }
            // With no name from either source key, the last saved CFG_SCRIPT_NAME is used.
            if (name != null) {
                scriptName.setText(name);
            } else {
                scriptName.setText(cfg.getString(CFG_SCRIPT_NAME));
            }
            projectPath.setText(path);
            err.setText(null);
            
            // The window is repacked so it fits the newly loaded texts.
            Window w = SwingUtilities.getWindowAncestor(this);
            if (w != null) {
                w.pack();
            }
        }
    }

    /**
     * @see com.draroren.robot.gui.preferences.PreferencePanel#savePreferences(java.lang.Object)
     */
    public void savePreferences(Object configuration) {
        if (configuration instanceof UserConfiguration) {
            // Validation runs first with dialogs; a thrown exception leaves the configuration
            // untouched.
            isContentValid(true); // ask before overwriting file
            UserConfiguration cfg = (UserConfiguration) configuration;
            cfg.setString(CFG_SCRIPT_NAME, scriptName.getText());
            // The stored file is the derived full path, not the raw directory.
            cfg.setString(CFG_SCRIPT_FILE, txtPath.getText());
        }
    }

    public void resetToDefaults(Object configuration) {
        // nothing to do
    }

    public void destroy() {
        // nothing to do
    }

    /**
     * Listeners are not kept; isChanged returning true makes change events unneeded.
     */
    public void addChangeListener(ChangeListener l) {
        // nothing to do
    }

    /**
     * Handles a file picked elsewhere: it must lie under the project directory (relative path not
     * null and not starting with "..") and end with ".tpr".
     */
    public void propertyChange(PropertyChangeEvent evt) {
        File f = new File(evt.getNewValue().toString());
        String projectDir = projectPath.getText();
        try {
            String relPath = Utils.getRelativePath(f, new File(projectDir));
            if (relPath == null || relPath.startsWith("..")) {
                throw new IllegalArgumentException("The script file you selected is not in the project path.\n"
                        + "Select a file which is in the project path.");
            } else {
                String fname = f.getName();
                if (!fname.endsWith(".tpr")) {
                    throw new IllegalArgumentException("The file you selected is not a TPR one.\n"
                            + "Select a valid TPR script please.");
                } else {
                    // The ".tpr" check guarantees a dot, so for "a.tpr" the name becomes "a";
                    // setting it triggers populateScriptFile.
                    String className = fname.substring(0, fname.lastIndexOf("."));
                    scriptName.setText(className);
                }
            }
        } catch (IllegalArgumentException e) {
            // Rule violations get a plain error message; any other exception is shown as an
            // internal error with its details.
            JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            Utils.showErrorDialog(this, "Internal Error", "Internal error:\n" + e.getMessage(), e, false);
        }
    }

    /**
     * Insert, remove and attribute changes all route to the same path rebuild.
     */
    public void insertUpdate(DocumentEvent e) {
        populateScriptFile();
    }

    public void removeUpdate(DocumentEvent e) {
        insertUpdate(e);
    }

    public void changedUpdate(DocumentEvent e) {
        insertUpdate(e);
    }

    /**
     * For name "login" and path "/p/tpr" on a "/" separator system the result is
     * "/p/tpr/login.tpr"; a path already ending with the separator gets no second one.
     */
    private void populateScriptFile() {
        JTextField txt = txtPath;
        String className = scriptName.getText() + ".tpr";
        String path = projectPath.getText();
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        path = path + className;
        // The field and overwrite warning are only refreshed when the path actually changed; txt
        // is reused to address the status field.
        if (!path.equals(txt.getText())) {
            txt.setText(path);
            txt.setToolTipText(path);
            File f = new File(path);
            txt = err;
            if (f.exists()) {
                txt.setText("Warning: File exists and will be overwritten!");
            } else {
                txt.setText(null);
            }
        }
        // Revalidation runs without dialogs; an error replaces the overwrite warning, while a pass
        // leaves it visible.
        try {
            isContentValid(false);
        } catch (IllegalArgumentException e) {
            // the message is set by the isContentValid()
        }
    }

    /**
     * Hints are chosen by matching the asking component against the three labels; other components
     * get null.
     */
    public String getHintText(HintComponent component) {
        if (lblName.equals(component)) {
            return "<html><body>The <b>" + getHintTitle(component)
                    + "</b> field defines the desired script file name without the .tpr extension."
                    + "</body></html>";
        } else if (lblLocation.equals(component)) {
            return "<html><body>The <b>" + getHintTitle(component)
                    + "</b> field defines the target script path. "
                    + "The script is by default stored to the project script home "
                    + "at <i>&lt;project_home&gt;" + File.separator + "tpr</i>.<br><br> "
                    + "Though you are free to save the script to any path using the \"...\" button it is highly "
                    + "recommended to keep all the TPR scripts in the script home or its subfolders. It allows Robot to "
                    + "recognize & display the scripts in the <b>Project</b> tree."
                    + "</body></html>";
        } else if (lblFile.equals(component)) {
            return "<html><body>The <b>" + getHintTitle(component)
                    + "</b> field shows full path of the target script file."
                    + "</body></html>";
        } else {
            return null;
        }
    }

    /**
     * The title is the text of a checkbox or label; other components have none.
     */
    public String getHintTitle(HintComponent component) {
        if (component instanceof JCheckBox) {
            return ((JCheckBox) component).getText();
        } else if (component instanceof JLabel) {
            return ((JLabel) component).getText();
        } else {
            return null;
        }
    }
}
