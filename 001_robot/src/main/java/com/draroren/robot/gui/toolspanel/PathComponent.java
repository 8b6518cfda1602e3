/*
 * Offers a combo box of PathOption entries for choosing a script folder, and converts the chosen
 * entry to and from the code text of the script. The combo is editable and uses a PathEditor as
 * both its editor and its renderer. The editor reports "path" changes back to this panel. Those
 * changes and the combo's own action events are passed on as a "path" property only when the
 * selection is usable. getText and setText map between options and code strings for the active
 * editor's script type, or type 1 when no editor is active. The static factories fill the combo
 * with output-folder or template-folder options.
 */
package com.draroren.robot.gui.toolspanel;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.editor.EditorPnl;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.MutableComboBoxModel;

class PathComponent extends JPanel implements ActionListener, PropertyChangeListener { 
    JComboBox combo = new JComboBox();
    LinkedHashMap<Object,Map<Integer,Object>> options = new LinkedHashMap<Object,Map<Integer,Object>>();
    
    PathComponent() {
        setLayout(new GridBagLayout());
        // Grid column 2 with horizontal weight 1.0, so the combo stretches to fill the panel's
        // width below a 2-pixel top inset.
        add(combo, new GridBagConstraints(2,0,1,1,1.0,0.0,GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,new Insets(2,0,0,0),0,0));
        combo.addActionListener(this);
        combo.setEditable(true);
        // The editor registers itself as the combo editor and renderer
        new PathEditor(this);
        // addOption casts the model to MutableComboBoxModel, which this DefaultComboBoxModel
        // satisfies.
        combo.setModel(new DefaultComboBoxModel());   
    }
    
    public JComboBox getCombo() { 
        return combo; 
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        ((PathEditor)combo.getEditor()).setEnabled(enabled);
        combo.setEnabled(enabled);
    }
    
    /**
     * DefaultComboBoxModel selects the first element added to an empty model, so the first option
     * a factory adds starts out selected.
     */
    public void addOption(PathOption option) {
        ((MutableComboBoxModel)combo.getModel()).addElement(option);
    }
    
    /**
     * Blocks "path" events while nothing is selected or while a custom option has no path yet, so
     * listeners never get an incomplete custom entry.
     */
    private boolean canFirePathEvent() {
        PathOption o = (PathOption)combo.getSelectedItem();
        if (o == null || (o.isCustom() && o.getCustomPath() == null)) {
            return false;
        }
        return true;
    }
    
    public void actionPerformed(ActionEvent event) {
        if (canFirePathEvent()) {
            // A null old value makes the change fire even when the same option is chosen again.
            firePropertyChange("path", null, combo.getSelectedItem());
        }
    }
    
    /**
     * Returns null for the default option, meaning no explicit path goes into the script;
     * otherwise the option's code for the current script type.
     */
    public CharSequence getText() {
        int type = 1;
        EditorPnl ed = MainFrame.getInstance().getActiveEditor();
        if (ed != null) {
            type = ed.getTestScript().getType();
        }
        PathOption po = (PathOption)combo.getSelectedItem();
        if (!po.isDefault()) {
            return po.getCode(type);
        }
        return null;
    }
    
    /**
     * An empty or blank value selects the default option; since the loop does not stop, the last
     * default wins. Otherwise the first option whose code matches is selected. If none matches,
     * the last custom option takes the value as its path. Failing both, index 0 is selected.
     */
    public void setText(CharSequence value) {
        String text = value == null ? null : value.toString();
        if (text == null || text.trim().isEmpty()) {
            for (int i=0; i < combo.getItemCount(); i++) {
                PathOption po = (PathOption)combo.getItemAt(i);
                if (po.isDefault()) {
                    combo.setSelectedIndex(i);
                }
            }
        } else {
            int custom = -1;
            int toSelect = -1;
            int type = 1;
            String alternativeText = null;
            // Only String input also gets a quoted form. For example, reports becomes "reports",
            // so it still matches an option whose code is quoted.
            if (value instanceof String) {
                alternativeText = text.trim();
                if (text.charAt(0) != '"') alternativeText = "\"" + alternativeText;
                if (text.charAt(text.length()-1) != '"') alternativeText = alternativeText + "\"";
            }
            EditorPnl ed = MainFrame.getInstance().getActiveEditor();
            if (ed != null) {
                type = ed.getTestScript().getType();
            }
            for (int i=0; i < combo.getItemCount(); i++) {
                PathOption po = (PathOption)combo.getItemAt(i);
                CharSequence code = po.getCode(type);
                // If the option code matches the input code
                if (toSelect < 0 && (text.equals(code) || (alternativeText != null && alternativeText.equals(code)))) {
                    toSelect = i;
                }
                if (po.isCustom()) {
                    custom = i;
                } 
            }
            if (toSelect >= 0) {
                combo.setSelectedIndex(toSelect);
            } else if (custom >= 0) {
                PathOption po = (PathOption)combo.getItemAt(custom);
                // The option may normalise the path, so the field is refreshed from getCustomPath
                // rather than from the raw input.
                po.setCustomPath(value);
                combo.setSelectedIndex(custom);
                CharSequence cs = po.getCustomPath();
                ((PathEditor)combo.getEditor()).getTextField().setText(cs == null ? null : cs.toString());
            } else {
                // Order in the factories matters, because the first option added is the fallback
                // here.
                combo.setSelectedIndex(0);
            }
        }
    }
    
    /**
     * Options in order: project unique, project shared, Custom, and Global, which is a custom
     * option bound to the preference key.
     */
    public static PathComponent createOutputPathComponent() {
        PathComponent pc = new PathComponent();
        String preference = "scripting.defaultOutputPath";
        pc.addOption(new ProjectReportPathOption(true));
        pc.addOption(new ProjectReportPathOption(false));
        String hint = "The <b>Custom</b> option makes the script store all the outputs to the selected folder."; //NOI18N
        pc.addOption(new CustomPathOption(hint,null,false));
        hint = "The <b>Global</b> option makes the script store all results to a fixed global path saved "
                + "in the user configuration. It affects instantly all scripts located on this machine "
                + "which do not set the _REPORT_DIR variable explicitly.";
        pc.addOption(new CustomPathOption(hint,preference,false));    
        return pc;
        
    }
    
    /**
     * Options in order: project template, Custom, and Global bound to the template preference key.
     */
    public static PathComponent createTemplatePathComponent() {
        PathComponent pc = new PathComponent();
        String preference = "scripting.defaultTemplatePath";
        pc.addOption(new ProjectTemplatePathOption());
        String hint = "The <b>Custom</b> option makes the script look for images in the selected folder."; //NOI18N
        pc.addOption(new CustomPathOption(hint,null,true));
        hint = "The <b>Global</b> option makes the script look for images in the fixed path stored in "
                + "the user configuration. It affects instantly all scripts located on this machine "
                + "which do not set the _TEMPLATE_DIR variable explicitly.";
        pc.addOption(new CustomPathOption(hint,preference,true));    
        return pc;
    }
    
    /**
     * Passes on the editor's "path" events under this panel as source, keeping their old and new
     * values, and only while the selection is usable.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if ("path".equals(evt.getPropertyName())) {
            if (canFirePathEvent()) {
                firePropertyChange("path", evt.getOldValue(), evt.getNewValue());
            }
        }
    }    
    
    /**
     * Joins every option's hint into one HTML list. Each hint loses its own html/body wrapper and
     * its line breaks so it fits inside a single list item. For example,
     * <html><body>A<br>B</body></html> becomes <li>A B</li>. A wrapper is stripped only when it is
     * an exact prefix or suffix.
     */
    public String createHintFromOptions(String headerText, boolean startAndEndHtml) {
        final String HEADER = "<html><body>";
        final String FOOTER = "</body></html>";        
        StringBuilder s = new StringBuilder();
        if (startAndEndHtml) {
            s.append(HEADER);
        }
        s.append(headerText).append("\n<ul>");
        for (int i=0; i < combo.getItemCount(); i++) {
            PathOption o = (PathOption)combo.getItemAt(i);
            String t = o.getHintText();
            if (t != null) {
                int start = 0, end = t.length();
                if (t.startsWith(HEADER)) start=HEADER.length();
                if (t.endsWith(FOOTER)) end=t.length()-FOOTER.length();
                t = t.substring(start, end);
                t = t.replace("<br>", " ").replace("<br/>", " ");
                s.append("\n<li>").append(t).append("</li>");
            }
        }
        s.append("\n</ul>\n");
        if (startAndEndHtml) {
            s.append(FOOTER);
        }
        return s.toString();
    }
}
