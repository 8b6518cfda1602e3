package com.draroren.robot.gui.toolspanel;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.components.DirectoryFileFilter;
import com.draroren.robot.gui.components.MultiScreenSupportingFileChooser;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.util.Utils;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * A path option for custom paths.
 */
class CustomPathOption implements PathOption, ActionListener, Runnable {
    
    /** The current path. */
    private CharSequence path;
    
    /** 
     * The default text for the script editor where a customized path can be selected. 
     */
    final static String DEFAULT_SCRIPT = "Custom...";
    
    /*
     * The default text for the script editor where a global path can be selected. 
     */
    final static String DEFAULT_GLOBAL = "Global...";
    
    /** A reference to the parent component. */
    private PathComponent component;
    
    /** The folder open icon to be displayed by the combo button. */
    private final static Icon icon = ApplicationSupport.getImageIcon("folder_open16.png");
    
    /** The preferences icon to be displayed by the combo button. */
    private final static Icon globalIcon = ApplicationSupport.getImageIcon("preferences14.gif");
    
    /** Whether this PathOption stores a global path in the user preferences. */
    final boolean globalPathMode;
    
    /** The preference related with this PathOption. */ 
    private final String preference;
    
    /** The hint text to be displayed next to this option when shown in the popup. */
    String hint;
    
    /** Whether this PathOption is attached to the Template Directory component. */
    final boolean template;
    
    /**
     * Creates a new instance of this component.
     * @param hint the hint text to be displayed next to this option when shown in the popup.
     * @param preference the preference attached to this option.
     * @param template whether this option is attached to the Template Directory combo.
     */
    CustomPathOption(String hint, String preference, boolean template) {
        // A blank or whitespace-only preference name puts the option in script mode, where the
        // path lives only in this object and goes into the generated code.
        this.hint = hint;
        this.preference = preference;
        this.template = template;
        globalPathMode = preference == null || preference.trim().isEmpty() ? false : true;
    }

    @Override
    public String getToolTipText() {
        return path == null ? null : path.toString();
    }
    
    @Override
    public String toString() {
        if (globalPathMode) {
            // In global mode the label comes from the stored preference on every call, so changes
            // made elsewhere show up without this option being told.
            String path = UserConfiguration.getInstance().getString(preference);
            if (path == null || path.trim().isEmpty()) {
                return DEFAULT_GLOBAL;
            } else {
                return path;
            }
        } else {
            return path == null ? DEFAULT_SCRIPT : path.toString();
        }
    }

    @Override
    public CharSequence getCode(int scriptType) {
        // Only script types 1 and 2 get a path; any other type, and global mode for all types,
        // yields null so that no explicit path is written.
        switch (scriptType) {
            case 1:
            case 2:
                return globalPathMode ? null : path;
            default: return null; 
        }
    }

    @Override
    public boolean isCustom() {
        return true;
    }

    @Override
    public boolean isDefault() {
        // An option counts as the default only in global mode and only while the preference holds
        // a non-blank value; the local path field is never consulted here.
        if (globalPathMode) {
            String path = UserConfiguration.getInstance().getString(preference);
            if (path != null && !path.trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public CharSequence getCustomPath() {
        return path;
    }

    @Override
    public void setCustomPath(CharSequence path) {
        // Null or the placeholder label of the current mode clears the path, so a combo editor
        // that hands back "Custom..." or "Global..." does not store the label as a path.
        if (path == null || globalPathMode && DEFAULT_GLOBAL.equals(path) || !globalPathMode && DEFAULT_SCRIPT.equals(path)) {
            this.path = null;
        } else if (this.path == null || this.path instanceof String) {
            // Non-empty string paths get enclosed in double quotes where needed.
            if ((path instanceof String && !((String) path).isEmpty())) {
                // Only a non-empty String is quoted; a StringBuilder or StringBuffer argument is
                // stored as given when the current path is null or a String.
                path = Utils.encloseInDoubleQuotesIfNeeded(path);
            }
            this.path = path;
        } else if (this.path instanceof java.lang.StringBuilder) {
            // An existing builder-type path keeps its class: the new value is copied into a fresh
            // object of the same type rather than kept by reference.
            this.path = new StringBuilder(path);
        } else if (this.path instanceof java.lang.StringBuffer) {
            this.path = new StringBuffer(path);
        }
    }

    @Override
    public void optionSelected(PathComponent component) {
        this.component = component;
        PathEditor ed = (PathEditor)component.getCombo().getEditor();
        // The text field is read-only in global mode because the value is taken from the
        // preference and only changes through the chooser.
        ed.getTextField().setEditable(!globalPathMode);
        ed.getButton().setIcon(globalPathMode ? globalIcon : icon);
        ed.getButton().setVisible(true);
        // Removing before adding keeps exactly one registration when the option is selected more
        // than once.
        ed.getButton().removeActionListener(this);
        ed.getButton().addActionListener(this);
        if (globalPathMode) {
            // Global mode always starts the info dialog after the current event, even while a path
            // is already stored, so the user can set or clear it.
            SwingUtilities.invokeLater(this);
        } else if (component.isShowing() && path == null && !equals(ed.getItem())) {
            // If there is no path set yet, immediately open the path
            // select dialog.
            SwingUtilities.invokeLater(this);
        }
    }
    
    /**
     * Displays the dialog with global path details and returns
     * true if the user confirmed to proceed.
     * @return true if the user chose to set the path, false otherwise.
     */
    private boolean displayGlobalPathMessage() {
        if (globalPathMode) {
            // The template flag selects both the wording and the script variable named in the
            // dialog.
            String subj = template ? "template" : "output";
            String var = template ? "_TEMPLATE_DIR" : "_REPORT_DIR";
            String path = UserConfiguration.getInstance().getString(preference);
            String status;
            String[] opts;
            Icon[] icons;
            if (path != null && !path.trim().isEmpty()) {
                status = "The global path is currently set to <code>" + path + "</code>. ";
                opts = new String[] { "Set the path", "Reset (clear) the path", "Cancel" };
                icons = new Icon[] { icon, ApplicationSupport.getImageIcon("delete16.png"), ApplicationSupport.getImageIcon("cancel16.png") };
            } else {
                status = "The global path is currently not set. ";
                opts = new String[] { "Set the path", "Cancel" };
                icons = new Icon[] { icon, ApplicationSupport.getImageIcon("cancel16.png") };
            }
            String msg = "<html><body><p>The <b>Global</b> path option sets the default " + subj + " path to a global one within the local file system. "
                    + "This path will be saved to the local user configuration file and it will be shared by all Robot processes running "
                    + "on this machine and user account. As a consequence this path will be applied to all your scripts "
                    + "across all projects unless they set the path explicitly through the <code>" + var + "</code> variable.</p>"
                    + "<p>"
                    + status
                    + "To set the path choose <b>" + opts[0] + "</b>. "
                    + (opts.length == 3 ? "To reset the path use <b>" + opts[1] + "</b> option. " : "")
                    + "</p></body></html>";
            int option = Utils.showMessageDialog(component, "Global Path Info", msg, null, opts, icons, opts[0]);
            // Cancel is always the last option, index 1 with two options or 2 with three; a closed
            // dialog returns whatever Utils.showMessageDialog returns and is handled the same way
            // only when that value matches.
            if (option == opts.length - 1) {
                // Cancel
                component.setText(null);
                return false;
            } else if (opts.length == 3 && option == 1) {
                // Clear the path
                UserConfiguration.getInstance().remove(preference);
                component.setText(null);
                return false;
            }
        }
        // Script mode skips the dialog and always continues.
        return true;
    }

    @Override
    public void optionDeselected(PathComponent component) {
        PathEditor ed = (PathEditor)component.getCombo().getEditor();
        ed.getButton().removeActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The component is known only after optionSelected, so a click before that does nothing.
        if (component == null || !displayGlobalPathMessage()) {
            return;
        }
        PathEditor ed = (PathEditor)component.getCombo().getEditor();
        JFileChooser chooser = new MultiScreenSupportingFileChooser();
        chooser.setMultiSelectionEnabled(false);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.addChoosableFileFilter(new DirectoryFileFilter());
        String t = ed.getTextField().getText();
        File f = null;
        // With the placeholder shown, global mode starts from the stored preference and script
        // mode from the install directory.
        if (globalPathMode && DEFAULT_GLOBAL.equals(t)) {
            t = UserConfiguration.getInstance().getString(preference);
            if (t != null && !t.trim().isEmpty()) {
                f = new File(t);
            }
        } else if (!globalPathMode && DEFAULT_SCRIPT.equals(t)) {
            f = new File(Utils.getInstallPath());
        } else if (t != null && t.length() > 0) {
            f = new File(t);
        }
        if (f != null) {
            if (!f.isAbsolute()) {
                // Relative paths resolve against the install path, e.g. "out" under an install at
                // /opt/robot becomes /opt/robot/out.
                f = new File(Utils.getInstallPath(), f.getPath());
            }
            if (!f.exists()) {
                // If the file doesn't exist, select the closest directory.
                File p = f.getParentFile();
                // Walks up until an existing ancestor is found; if none exists the chooser keeps
                // its own default directory.
                while (p != null) {
                    if (p.exists()) {
                        chooser.setCurrentDirectory(p);
                        break;
                    } else {
                        p = p.getParentFile();
                    }
                }
            } else if (f.isDirectory()) {
                chooser.setCurrentDirectory(f);
            } else {
                chooser.setCurrentDirectory(f.getParentFile());
            }
        }
        Window win = SwingUtilities.getWindowAncestor(component);
        int option = chooser.showOpenDialog(win);
        switch (option) {
            case JFileChooser.APPROVE_OPTION:
                File ff = chooser.getSelectedFile();
                // The stored path is unquoted while the text field gets quotes, so a path with
                // spaces stays one token in the editor.
                path = ff.toString();
                if (globalPathMode) {
                    // The preference gets the absolute form so it works regardless of the process
                    // working directory.
                    UserConfiguration.getInstance().setString(preference, ff.getAbsolutePath());
                }
                ed.getTextField().setText('"' + ff.toString() + '"');
        }
    }

    @Override
    public void run() {
        // Runs later through invokeLater, so the component may have been hidden in between;
        // clicking then would open a dialog with no visible owner.
        if (component != null && component.isShowing()) {
            ((PathEditor)component.getCombo().getEditor()).getButton().doClick();
        }
    }

    @Override
    public String getHintText() {
        return hint;
    }
}
