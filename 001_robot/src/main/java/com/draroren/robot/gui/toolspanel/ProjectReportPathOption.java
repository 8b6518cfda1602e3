/*
 * Represents the project report folder in one of two modes chosen by the constructor flag. In
 * unique mode each run gets a new folder; in shared mode the folder is overwritten. The user
 * preference "scripting.defaultOutputPath" decides whether the unique mode is the default option
 * and whether it emits code. The tooltip shows the real report path when a project can be found,
 * compiling the active script if needed. It is never custom, so its custom-path methods throw.
 */
package com.draroren.robot.gui.toolspanel;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.project.ProjectBean;

class ProjectReportPathOption implements PathOption {
    private boolean unique;
    private final static String TT_FOOTER_UNIQUE
            = "Use this option if you wish to keep results from every single script execution<br>"
                + "and be able to view them under the <b>Test Results</b> node of the <b>Project</b> tree.</body></html>";
    private final static String TT_FOOTER_SHARED
            = "Use this option if you wish to keep results just from the very last script execution.</body></html>";
            
    ProjectReportPathOption(boolean unique) {
        this.unique=unique;
    }
    
    /**
     * With no current project and the main frame visible, the project is read from the active
     * script's compilation context, compiling the script first if it has none. Without a project,
     * placeholder text stands in for the path.
     */
    public String getToolTipText() {
        ProjectBean pb = ProjectBean.getCurrentProject();
        if (pb == null && MainFrame.getInstance().isVisible()) {
            EditorPnl ed = MainFrame.getInstance().getActiveEditor();
            if (ed != null && ed.getTestScript() != null) {
                if (ed.getTestScript().getCompilationContext() == null) {
                    ed.getTestScript().compile(null);
                }
                pb = (ProjectBean)ed.getTestScript().getCompilationContext().get("CONTEXT_PROJECT_BEAN");
            }
        }
        if (pb != null) {
            if (unique) {
                return "<html><body>The <b>" + toString() + "</b> option will make each script execution create a new report folder in the default<br>" 
                    + "project report home at <i>" + pb.getReportPath().getAbsolutePath() + "</i>.<br>"
                    + TT_FOOTER_UNIQUE;
            } else {
                return "<html><body>The <b>" + toString() + "</b> option will make each script execution overwrite contents of the default<br>" 
                    + "project report folder at <i>" + pb.getReportPath().getAbsolutePath() + "</i>.<br>"
                    + TT_FOOTER_SHARED;
            }
        } else {
            if (unique) {
                return "<html><body>The <b>" + toString() + "</b> option will make each script execution create a new report folder<br>" 
                    + "in the default project report home at <i>&lt;projectHome&gt;/reports</i>.<br>"
                    + TT_FOOTER_UNIQUE;
            } else {
                return "<html><body>The <b>" + toString() + "</b> option will make each script execution overwrite contents of the default<br>" 
                    + "project report folder of <i>&lt;projectHome&gt;/reports</i>.<br>"
                    + TT_FOOTER_SHARED;
            }
        }
    }

    /**
     * For example, unique mode with a blank preference returns null. Unique mode with the
     * preference set and script type 1 returns {_PROJECT_REPORT_UNIQUE_DIR}. Shared mode returns
     * {_PROJECT_REPORT_DIR} for types 1 and 2. Any other type gives null.
     */
    public String getCode(int scriptType) {
        boolean code = true;
        if (unique) {
            String path = UserConfiguration.getInstance().getString("scripting.defaultOutputPath");
            if (path == null || path.trim().isEmpty()) {
                code = false;
            }
        }
        if (code) {
            switch (scriptType) {
                case 1:
                case 2:
                    return unique ? "{_PROJECT_REPORT_UNIQUE_DIR}" : "{_PROJECT_REPORT_DIR}"; //NOI18N
            }
        }
        return null;
    }

    public boolean isCustom() {
        return false;
    }

    /**
     * Uses the same preference test as getCode, so the unique mode is the default exactly when it
     * emits no code. The shared mode is never the default.
     */
    public boolean isDefault() {
        if (unique) {
            String path = UserConfiguration.getInstance().getString("scripting.defaultOutputPath");
            if (path == null || path.trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return unique ? "Project (unique)" : "Project (shared)"; //NOI18N
    }

    /**
     * PathComponent and PathEditor check isCustom before calling either custom-path method.
     */
    public String getCustomPath() {
        throw new UnsupportedOperationException("Not supported by this item."); //NOI18N
    }

    public void setCustomPath(CharSequence path) {
        throw new UnsupportedOperationException("Not supported by this item."); //NOI18N
    }

    /**
     * Does nothing, so the editor keeps the field read-only and the button hidden as setItem left
     * them.
     */
    public void optionSelected(PathComponent c) { }

    public void optionDeselected(PathComponent c) { }

    /**
     * The tooltip starts with <html><body> and ends with </body></html>, so createHintFromOptions
     * can strip that wrapper.
     */
    public String getHintText() {
        return getToolTipText();
    }
}
