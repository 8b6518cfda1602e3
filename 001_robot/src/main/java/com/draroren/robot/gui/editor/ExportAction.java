/*
 * Builds exported script text through a subclass and lets the user send it to the clipboard or a
 * file. `actionPerformed` first has `export` write into an in-memory `StringWriter` and offers
 * targets only if it returns true. For the file target, the chosen path is remembered in the user
 * configuration per subclass. A missing extension is appended from the subclass filter, the text
 * is written as UTF-8, and then `postAction` runs. Any exception along this path ends in an error
 * dialog.
 */
package com.draroren.robot.gui.editor;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.FileExtensionFilter;
import com.draroren.robot.gui.components.MultiScreenSupportingFileChooser;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.Utils;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Subclasses supply `export` and `getFilter`, and may override `postAction` and `getMessageText`.
 */
abstract class ExportAction extends AbstractAction {

    /**
     * The editor this action is about to export a script for.
     */
    WeakReference<Editor> ed;

    /**
     * Creates a new action.
     * @param name The name of the action.
     * @param ed The editor the action should export script for.
     */
    ExportAction(String name, Editor ed) {
        super(name);
        // Weakly referenced so the action does not keep the editor alive; once it is collected,
        // `actionPerformed` does nothing.
        this.ed = new WeakReference<>(ed);
    }

    /**
     * Performs an action after the exported code has been saved.
     * @throws java.lang.Exception
     */
    void postAction(File file) throws Exception {}

    /**
     * Exports the script into the passed Writer.
     * @throws Exception 
     */
    abstract boolean export(Writer writer) throws Exception;
    
    /**
     * Returns the file filter or null if none.
     */
    abstract FileExtensionFilter getFilter();
    
    protected String getMessageText() {
        return "Would you like to save the exported code to a file or\n" +
                                        "to the system clipboard (Ctrl+V to paste)?";
    }
    
    public void actionPerformed(ActionEvent e) {
        Editor ed = this.ed == null ? null : this.ed.get();
        if (ed != null) {
            StringWriter writer = new StringWriter();
            
            try {
                // A false result from `export` skips the target dialog entirely.
                if (export(writer)) {
                    String[] options = {"To Clipboard", "To File", "Cancel"};
                    // The returned index selects from `options`; closing the dialog returns -1,
                    // which matches no case, so nothing is exported.
                    int option = JOptionPane.showOptionDialog(MainFrame.getInstance(), getMessageText(),
                            "Export Target", JOptionPane.YES_NO_CANCEL_OPTION, // Show options
                            JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                    switch (option) {
                        case 0 :
                            {
                                StringSelection stringSelection = new StringSelection(writer.toString());
                                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                                // The editor is passed as the clipboard owner.
                                clipboard.setContents(stringSelection, ed);
                                break;
                            }
                        case 1 :
                            {
                                JFileChooser chooser = new MultiScreenSupportingFileChooser();
                                // The key is per subclass, so a subclass named `HtmlExport` keeps
                                // its own entry `editor.lastExport.HtmlExport`.
                                String cfgKey = "editor.lastExport." + getClass().getSimpleName();
                                String lastExport = UserConfiguration.getInstance().getString(cfgKey);
                                if (lastExport != null) {
                                    File lastExportPath = new File(lastExport);
                                    // A remembered file opens its parent directory with the file
                                    // preselected; a remembered directory opens directly.
                                    chooser.setCurrentDirectory(lastExportPath.isFile() ? lastExportPath.getParentFile() : lastExportPath);
                                    chooser.setSelectedFile(lastExportPath);
                                } else if (ProjectBean.getCurrentProject() != null) {
                                    chooser.setCurrentDirectory(ProjectBean.getCurrentProject().getReportPath());
                                }
                                FileExtensionFilter filter = getFilter();
                                if (filter != null) {
                                    // Hiding the accept-all filter leaves the subclass filter as
                                    // the only choice.
                                    chooser.setAcceptAllFileFilterUsed(false);
                                    chooser.addChoosableFileFilter(filter);
                                }
                                if (chooser.showSaveDialog(MainFrame.getInstance()) == JFileChooser.APPROVE_OPTION) {
                                    File file = chooser.getSelectedFile();
                                    if (filter != null) {
                                        String ext = Utils.getExtension(file);
                                        boolean isExt = false;
                                        // The comparison ignores case, so `out.HTML` matches a
                                        // filter key `html`.
                                        for (String ex : filter.getExtensionMap().keySet()) {
                                            if (ex.equalsIgnoreCase(ext)) {
                                                isExt = true;
                                                break;
                                            }
                                        }
                                        if (!isExt) {
                                            // With no match, the first key of the extension map is
                                            // appended, e.g. `report` becomes `report.html`, and
                                            // `a.txt` becomes `a.txt.html`.
                                            file = new File(file.getParentFile(), file.getName() + "." + filter.getExtensionMap().keySet().iterator().next());
                                        }
                                    }
                                    // The path is stored before writing, so it is remembered even
                                    // if the write then fails.
                                    UserConfiguration.getInstance().setString(cfgKey, Utils.getFullPath(file));
                                    // The text is written as UTF-8 regardless of the platform
                                    // default charset.
                                    Writer fileWriter = new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8"));
                                    fileWriter.write(writer.toString());
                                    fileWriter.flush();
                                    fileWriter.close();
                                    // Called only after the file is flushed and closed, so the
                                    // subclass sees the complete file.
                                    postAction(file);
                                }
                                break;
                            }
                        case 2 :
                            break;
                    }
                }
            } catch (Exception ex) {
                // This catches failures from `export`, file writing and `postAction` alike and
                // reports the exception message.
                Utils.showErrorDialog(MainFrame.getInstance(), "Export Failed", "The export failed: " + ex.getMessage(), ex, true);
            }
        }
    }
}
