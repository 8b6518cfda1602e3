package com.draroren.robot.gui.toolspanel;

import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.project.ProjectBean;

/**
 * Project template folder option: the script looks for its images in the template folder of
 * the current project. It writes no code, and so is the default, unless a global template
 * folder is configured, which the code then overrides.
 */
class ProjectTemplatePathOption implements PathOption {

    ProjectTemplatePathOption() {
    }

    private static boolean isGlobalPathSet() {
        String path = UserConfiguration.getInstance().getString("scripting.defaultTemplatePath");
        return path != null && !path.trim().isEmpty();
    }

    @Override
    public String getToolTipText() {
        ProjectBean pb = ProjectBean.getCurrentProject();
        return "<html><body>The <b>" + toString() + "</b> option makes the script look for images in the template folder<br>"
                + "of the current project at <i>" + (pb == null ? "&lt;projectHome&gt;/templates" : pb.getTemplatePath().getAbsolutePath())
                + "</i>.</body></html>";
    }

    @Override
    public CharSequence getCode(int scriptType) {
        if (isGlobalPathSet()) {
            switch (scriptType) {
                case 1:
                case 2:
                    return "{_PROJECT_TEMPLATE_DIR}";
                default:
                    break;
            }
        }
        return null;
    }

    @Override
    public boolean isCustom() {
        return false;
    }

    @Override
    public boolean isDefault() {
        return !isGlobalPathSet();
    }

    @Override
    public String toString() {
        return "Project";
    }

    @Override
    public CharSequence getCustomPath() {
        throw new UnsupportedOperationException("Not supported by this item.");
    }

    @Override
    public void setCustomPath(CharSequence path) {
        throw new UnsupportedOperationException("Not supported by this item.");
    }

    @Override
    public void optionSelected(PathComponent component) {
    }

    @Override
    public void optionDeselected(PathComponent component) {
    }

    @Override
    public String getHintText() {
        return getToolTipText();
    }
}
