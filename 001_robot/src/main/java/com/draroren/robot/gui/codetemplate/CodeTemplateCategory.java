package com.draroren.robot.gui.codetemplate;

import java.net.URL;

/**
 * A category of code templates, e.g. "Mouse and keyboard", defined by the key "categories" and
 * "category.&lt;key&gt;" of a template file.
 */
class CodeTemplateCategory {

    /** The unique key. */
    final String key;
    /** The text shown in the menus. */
    final String desc;
    /** The file that defines the category. */
    final URL source;

    CodeTemplateCategory(String key, String desc, URL source) {
        this.key = key;
        this.desc = desc;
        this.source = source;
    }

    /** @return true if the category comes with the program (the internal template file). */
    boolean isInternal() {
        // Only a category read from the program's own template file counts as internal; one with
        // the same key from the user's file does not.
        return CodeTemplateWizard.INTERNAL_TEMPLATE_URL.equals(source);
    }

    /** @return the description. */
    @Override
    public String toString() {
        return desc;
    }
}
