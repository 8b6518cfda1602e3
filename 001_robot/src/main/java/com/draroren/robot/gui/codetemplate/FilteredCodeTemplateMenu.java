package com.draroren.robot.gui.codetemplate;

import com.draroren.robot.gui.components.PopupListMenu;
import com.draroren.robot.gui.editor.EditorPnl;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.text.Element;

/** A menu used in the searchable code field.
 * <p>
 * This component is displayed using a list-based GUI, similar to the popped
 * text field of a combo box.
 */
class FilteredCodeTemplateMenu extends PopupListMenu implements PropertyChangeListener {

    /** The template list.
     */
    List<CodeTemplate> templates;
    
    /** Identifies the script type to format the template code with.
     */
    private Integer scriptType;
    
    /** Listens for the property change actions.
     */
    private WeakReference<PropertyChangeListener> listener;

    /** Creates an instance listing all of the given templates.
     */
    FilteredCodeTemplateMenu(Window owner, Dialog.ModalityType mType, Map<String, CodeTemplate> cts) {
        // Lists every template with no listener, so a selection runs the template's own action.
        this(owner, mType, new ArrayList<String>(cts.keySet()), cts, null);
    }

    /** Creates an instance listing the templates with the given keys.
     */
    FilteredCodeTemplateMenu(Window owner, Dialog.ModalityType mType, List<String> keys, Map<String, CodeTemplate> cts, PropertyChangeListener l) {
        super(owner, mType);
        if (l != null)
            this.listener = new WeakReference<PropertyChangeListener>(l);
        // Sorts the caller's list in place. Each key is expected to name a template in cts.
        Collections.sort(keys);
        templates = new ArrayList<CodeTemplate>(keys.size()+2);
        for (String key : keys) {
            CodeTemplate ct = cts.get(key);
            ct = ct.getCopy(1);
            templates.add(ct);
        }
        getList().setCellRenderer(new CodeTemplateRenderer());
        addPropertyChangeListener(this);
        setTitle("Press Enter to select, Esc to close");
    }
    
    /** Displays the popup at the specified location.
     * It also checks whether the current owner of the popup is an editor
     * and updates the filter so that it only displays the items for given
     * script type.
     */
    public void display(Component owner, Element e, Point p, boolean redisplayMode, String cmd) {
        EditorPnl ed = CodeTemplateWizard.getCurrentOwner();
        // The script type comes from the current editor first, then from the scriptType field.
        // With neither, the popup is not shown.
        Integer type = null;
        if (ed != null)
            type = ed.getTestScript().getType();
        else if (scriptType != null)
            type = scriptType;
        if (type != null) {
            filter(type);
            super.display(owner, e, p, redisplayMode, cmd);
        }
    }

    /** Filters the menu by the specified script type.
     */
    private void filter(Integer scriptType) {
        DefaultListModel model = new DefaultListModel();
        model.removeAllElements();
        for (CodeTemplate ct : templates) {
            boolean visible;
            if (scriptType != null) {
                // Each stored copy is switched to the requested type before visibility is checked.
                // Templates without code for that type are hidden.
                ct.setScriptType(scriptType);
                visible = ct.code.containsKey(scriptType);
            } else
                visible = ct.code.containsKey(ct.scriptType);
            if (visible)
                model.add(model.size(), ct);
        }
        getList().setModel(model);
    }
    
    public void propertyChange(PropertyChangeEvent evt) {
        if (PROPERTY_CHANGE_ITEM_SELECTED.equals(evt.getPropertyName())) {
            CodeTemplate ct = (CodeTemplate)getList().getSelectedValue();
            if (ct != null) {
                // The listener is held weakly. When it is absent or collected, the template's own
                // action runs. The event's code is looked up by the type the template was
                // switched to when the menu was displayed.
                if (listener != null && listener.get() != null)
                    listener.get().propertyChange(new PropertyChangeEvent(ct, PROPERTY_CHANGE_ITEM_SELECTED, null, ct.code.get(ct.scriptType)));
                else
                    ct.actionPerformed(null);
            }
        } 
    }
    
    /** Gets the scripting language type used to determine the compilation result
     * in CodeTemplate objects.
     * <p>
     * It may be null when the menu takes the script type from the current editor.
     * @return the script type.
     */
    public Integer getScriptType() {
        return scriptType;
    }
    
    /** Sets the scripting language type used to determine the compilation result
     * in CodeTemplate objects.
     * @param scriptType the script type.
     */
    public void setScriptType(Integer scriptType) {
        this.scriptType = scriptType;
    }

}
