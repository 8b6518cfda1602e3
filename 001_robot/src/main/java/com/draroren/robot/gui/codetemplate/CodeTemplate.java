package com.draroren.robot.gui.codetemplate;

import com.draroren.robot.gui.editor.EditorPnl;

import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;

/**
 * A code template: a named piece of code, one per script type (1 for .tpr scripts, 2 for Java),
 * inserted into the editor by the code template menus. A template file defines a template
 * "name" listed in "templates.&lt;category&gt;" by the keys:
 * <pre>
 * name.desc=&lt;description&gt;
 * name.code.1=&lt;.tpr code&gt;
 * name.code.2=&lt;Java code&gt;
 * name.categories=&lt;further category keys separated by ';'&gt;   (optional)
 * name.valueType=&lt;1 int, 2 float, 3 boolean, 0 text&gt;     (optional, for inline templates)
 * name.standalone=true   (whole lines, not offered for values)
 * name.deleted=true      (hides a template of the program)
 * </pre>
 * Lines of code are separated by "\n".
 */
public class CodeTemplate extends AbstractAction implements Comparable<CodeTemplate> {

    /** The unique name. */
    String shortcut;
    /** The description. */
    String desc;
    /** The code by script type. */
    Map<Integer, String> code;
    /** The keys of the categories. */
    List<String> categories = new ArrayList<String>();
    /** The key of the category the template was listed in. */
    String categoryName;
    /** True for a template of whole lines, not offered for a value. */
    boolean standalone;
    /** True for a template removed by the user. */
    boolean deleted;
    /** True for a template of the user's file. */
    boolean custom;
    /** The script type whose code the actions insert, or null for that of the editor. */
    Integer scriptType;
    /** The value type the code gives (1 int, 2 float, 3 boolean, 0 text). */
    int valueType;

    /** Creates an empty template. */
    CodeTemplate() {
    }

    /**
     * Reads a template from a template file.
     * @param props the file content.
     * @param name the template name.
     * @param categoryKey the key of the category listing it.
     * @param source the file.
     * @throws IllegalArgumentException if the template has no code and is not deleted.
     */
    CodeTemplate(Properties props, String name, String categoryKey, URL source) {
        // The listing category always comes first in categories.
        shortcut = name;
        categoryName = categoryKey;
        categories.add(categoryKey);
        // Any source other than the internal template URL, including null, marks the template as
        // custom.
        custom = !CodeTemplateWizard.INTERNAL_TEMPLATE_URL.equals(source);
        desc = props.getProperty(name + ".desc", "");
        // Only "true" (ignoring case) sets the flag; a missing key gives false.
        deleted = Boolean.parseBoolean(props.getProperty(name + ".deleted"));
        standalone = Boolean.parseBoolean(props.getProperty(name + ".standalone"));
        // A missing key gives 0 (text). A non-numeric value throws NumberFormatException, which is
        // an IllegalArgumentException.
        valueType = Integer.parseInt(props.getProperty(name + ".valueType", "0").trim());
        String more = props.getProperty(name + ".categories");
        if (more != null) {
            // Extra categories are trimmed, and blank or repeated keys are skipped. For key "a",
            // the value "a; b;;a" gives [a, b].
            for (String c : more.split(";")) {
                if (!c.trim().isEmpty() && !categories.contains(c.trim())) {
                    categories.add(c.trim());
                }
            }
        }
        code = new HashMap<Integer, String>();
        String prefix = name + ".code.";
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                // The script type is the key's suffix: "name.code.2" maps to 2. A non-numeric
                // suffix throws NumberFormatException.
                code.put(Integer.valueOf(key.substring(prefix.length()).trim()), props.getProperty(key));
            }
        }
        // A deleted template may have no code.
        if (code.isEmpty() && !deleted) {
            throw new IllegalArgumentException("The code template " + name + " has no code");
        }
        putValue(NAME, shortcut);
        putValue(SHORT_DESCRIPTION, desc);
    }

    /**
     * Returns a copy that inserts the code of a script type.
     * @param scriptType the script type.
     * @return the copy.
     */
    CodeTemplate getCopy(int scriptType) {
        // The copy shares the code map and the categories list with this template, so changes to
        // either show in both.
        CodeTemplate t = new CodeTemplate();
        t.shortcut = shortcut;
        t.desc = desc;
        t.code = code;
        t.categories = categories;
        t.categoryName = categoryName;
        t.standalone = standalone;
        t.deleted = deleted;
        t.custom = custom;
        t.valueType = valueType;
        t.setScriptType(scriptType);
        return t;
    }

    /**
     * Tells whether the code gives a value of a type.
     * @param type 1 int, 2 float, 3 boolean, other text.
     * @return true if it does.
     */
    boolean isOfValueType(int type) {
        // Types outside 1 to 3 count as 0 (text). For example, isOfValueType(7) is true only when
        // valueType is 0.
        return valueType == (type >= 1 && type <= 3 ? type : 0);
    }

    /** @param scriptType the script type whose code is inserted, or null for that of the editor. */
    void setScriptType(Integer scriptType) {
        this.scriptType = scriptType;
        // NAME and SHORT_DESCRIPTION are set again here.
        putValue(NAME, shortcut);
        putValue(SHORT_DESCRIPTION, desc);
    }

    /**
     * Inserts the code at the offset of the editor the menu was opened for (a standalone template
     * as whole lines before the line there). The lines get the indentation of the line at the
     * offset.
     * @param e the event, may be null.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        EditorPnl ed = CodeTemplateWizard.getCurrentOwner();
        if (ed == null) {
            return;
        }
        // A fixed script type overrides the type of the editor's script.
        int type = scriptType != null ? scriptType : ed.getTestScript().getType();
        String text = code.get(type);
        // Nothing is inserted when the template has no code for this type.
        if (text == null) {
            return;
        }
        Document doc = ed.getEditor().getDocument();
        // Clamped so that an offset past the end, left after text was removed, does not cause a
        // BadLocationException.
        int offset = Math.min(CodeTemplateWizard.currentOffset, doc.getLength());
        try {
            Element line = doc.getDefaultRootElement().getElement(doc.getDefaultRootElement().getElementIndex(offset));
            // The line text includes its trailing newline, except for the last line.
            String s = doc.getText(line.getStartOffset(), line.getEndOffset() - line.getStartOffset());
            int i = 0;
            // Only leading spaces and tabs count as indentation.
            while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t')) {
                i++;
            }
            // Every line after the first gets the indentation; the first starts at the offset.
            // With an indentation of four spaces, "a\nb" becomes "a\n    b".
            text = text.replace("\n", "\n" + s.substring(0, i));
            if (standalone) {
                // Whole lines go before the line at the offset, with its indentation
                offset = line.getStartOffset();
                // The leading indentation and the trailing newline push the existing line down
                // below the inserted lines.
                text = s.substring(0, i) + text + "\n";
            }
            doc.insertString(offset, text, null);
            // The caret is placed right after the inserted text.
            ed.getEditor().setCaretPosition(offset + text.length());
            ed.getEditor().requestFocusInWindow();
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }
    }

    /** Orders by the name, ignoring case. */
    @Override
    public int compareTo(CodeTemplate o) {
        // Names that differ only in case compare as equal.
        return shortcut.compareToIgnoreCase(o.shortcut);
    }

    /** @return the name. */
    @Override
    public String toString() {
        return shortcut;
    }
}
