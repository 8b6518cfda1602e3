/*
 * Builds an undecorated, always-on-top dialog that shows code templates in a JTree with up to
 * three branches. The first holds the templates whose keys the caller passes, the second holds
 * other inline templates that have code for the script type, and the third turns variables from
 * the active editor's compilation context into ad-hoc templates. Pressing Enter on a template
 * leaf, or left-clicking it (a double click when modal), stores it in selectedItem, disposes the
 * dialog and fires PROPERTY_CHANGE_ITEM_SELECTED on the dialog itself. The dialog is its own
 * listener, so propertyChange then hands the template's code to the weakly held listener, or runs
 * the template's own action when that listener is absent or collected. Escape and loss of window
 * activation close the dialog without selecting anything.
 */
package com.draroren.robot.gui.codetemplate;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.gui.editor.FilteredPopupMenu;
import com.draroren.robot.scripting.ScriptingContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.border.LineBorder;
import javax.swing.text.Element;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/** A menu used in the searchable code field.
 * This component is displayed using a tree-based GUI component.
 */
class CodeTemplateTreeMenu extends JDialog implements FilteredPopupMenu, KeyListener, 
                                                   WindowListener, MouseListener, 
                                                   PropertyChangeListener {

    /** The list of items to be displayed in the popup.
     */
    private JTree tree;
    
    /** Identifies the PropertyChangeEvent that gets fired when the user selects 
     * an item in the popup list.
     */
    public static String PROPERTY_CHANGE_ITEM_SELECTED = "ITEM_SELECTED";
    
    /** The content of the item being selected.
     */
    private Object selectedItem;
    
    /** Identifies the script type to format the template code with.
     */
    private Integer scriptType;

    /** Listens for the property change actions.
     */
    private WeakReference<PropertyChangeListener> listener;

    /**
     * Branch nodes carry String labels as user objects while leaves carry CodeTemplate objects,
     * which is how retrieveSelectItem tells a header from a selectable entry; variableBranch stays
     * null when no compilation context exists.
     */
    private DefaultMutableTreeNode root, mcodeBranch, codeBranch, variableBranch;
    
    /**
     * Longer variable values keep their first LEN_LIMIT-3 characters plus "...", so a 40-character
     * value becomes 24 characters and "...", 27 in total.
     */
    private static final int LEN_LIMIT = 27;
    
    /** Creates an instance and builds the template tree.
     */
    CodeTemplateTreeMenu(Window owner, Dialog.ModalityType mType, int scriptType, 
                         int valueType, List<String> keys, 
                         Map<String,CodeTemplate> cts, 
                         PropertyChangeListener listener) {
        super(owner, mType);
        // Held weakly so this dialog does not keep the listener alive; when it is null or
        // collected, a selection runs the template's own action instead.
        if (listener != null)
            this.listener = new WeakReference<PropertyChangeListener>(listener);
        tree = new JTree();
        
        setAlwaysOnTop(true);
        setUndecorated(true);
        addWindowListener(this);
        
        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEtchedBorder());
        setContentPane(content);
        
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new CodeTemplateTreeCellRenderer());
        tree.addMouseListener(this);
        tree.addKeyListener(this);
        tree.putClientProperty("JTree.lineStyle", "None");
        
        root = new DefaultMutableTreeNode("root");
        DefaultTreeModel model = new DefaultTreeModel(root);
        
        // Work on a copy so that removing the matching keys below leaves the caller's map
        // unchanged.
        Map<String, CodeTemplate> m = new HashMap<String, CodeTemplate>();
        m.putAll(cts);
        cts = m;
        
        // Sorts the caller's list in place, so the first branch lists its leaves alphabetically by
        // key.
        Collections.sort(keys);
        // Add the items that match the known property value type
        mcodeBranch = new DefaultMutableTreeNode("Code templates with the matching value type");
        for (String key : keys) {
            // Removing the key keeps each matching template out of the second branch, so it
            // appears only once; unlike the second branch, these entries are not checked for the
            // standalone flag or the script type.
            CodeTemplate ct = cts.remove(key);
            ct = ct.getCopy(scriptType);
            mcodeBranch.add(new DefaultMutableTreeNode(ct));
        }
        
        // Add a branch with inline code templates
        if (mcodeBranch.getChildCount() > 0) {
            root.add(mcodeBranch);
            codeBranch = new DefaultMutableTreeNode("Other inline code templates");
        } else {
            codeBranch = new DefaultMutableTreeNode("Inline code templates");
        }
        List<String> l = new ArrayList<String>();
        l.addAll(cts.keySet());
        Collections.sort(l);
        root.add(codeBranch);
        for (String key : l) {
            CodeTemplate ct = cts.get(key);
            // We don't support standalone templates here
            if (!ct.standalone && ct.code != null && ct.code.containsKey(scriptType)) {
                ct = ct.getCopy(scriptType);
                codeBranch.add(new DefaultMutableTreeNode(ct));
            }
        }
        
        // Add a branch with variables
        EditorPnl ed = MainFrame.getInstance().getActiveEditor();
        // The variables branch exists only when an active editor has a test script with a
        // compilation context; otherwise show() skips it.
        if (ed != null && ed.getTestScript() != null) {
            ScriptingContext ctx = ed.getTestScript().getCompilationContext();
            if (ctx != null) {
                Map<String,Object> vars = ctx.getVariables();
                l.clear();
                l.addAll(vars.keySet());
                Collections.sort(l);
                variableBranch = new DefaultMutableTreeNode("Variables");
                root.add(variableBranch);
                for (String var : l) {
                    // Construct a custom CT
                    CodeTemplate ct = new CodeTemplate();
                    ct.custom = true;
                    ct.shortcut = var;
                    Object o = vars.get(var);
                    String val;
                    if (o == null)
                        val = "<null>";
                    else {
                        val = o.toString();
                        if (val.length() > LEN_LIMIT)
                            val = val.substring(0, LEN_LIMIT-3) + "...";
                    }
                    ct.desc = "(current value: \"" + val + "\")";
                    ct.code = new HashMap<Integer,String>();
                    ct.code.put(1, "{"+var+"}");
                    // Values 1, 2 and 3 pick the int, float and boolean getters, and any other
                    // value, including a negative one, gets the string getter; for example,
                    // variable x with valueType 2 gives getContext().getVariableAsFloat("x").
                    switch (valueType) {
                        case 1:
                            val = "getContext().getVariableAsInt(\""+var+"\")";
                            break;
                        case 2:
                            val = "getContext().getVariableAsFloat(\""+var+"\")";
                            break;
                        case 3:
                            val = "getContext().getVariableAsBoolean(\""+var+"\")";
                            break;
                        default:
                            val = "getContext().getVariableAsString(\""+var+"\")";
                    }
                    ct.code.put(2, val);
                    variableBranch.add(new DefaultMutableTreeNode(ct));
                }
            }
        }
        tree.setModel(model);
        
        // Horizontal scrolling is off, so long rows are clipped to the width computed by pack() in
        // show().
        JScrollPane sp = new JScrollPane(tree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setBorder(new LineBorder(Color.BLACK, 1));
        sp.setHorizontalScrollBar(null);
        sp.getVerticalScrollBar().setFocusable(false);
        sp.setBorder(null);
        sp.setMinimumSize(new Dimension(240, 120));
        content.add(sp, BorderLayout.CENTER);

        String actionKey = "escapeclose";
        // Bound on the root pane for the whole focused window, so Escape closes the dialog
        // whichever component has focus, without firing a selection.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), actionKey);
        getRootPane().getActionMap().put(actionKey, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                CodeTemplateTreeMenu.this.dispose();
            }
        });
        // The dialog listens to its own property changes, which is how firePropertyChange in
        // keyPressed and mouseClicked reaches propertyChange.
        addPropertyChangeListener(this);
        setTitle("Press Enter or double click to select, Esc to close");
    }

    /** Displays the popup at the specified location.
     */
    public void display(Component owner, Element e, Point p, boolean redisplayMode, String cmd) {
        // Opens only when not already showing; the element, redisplay flag and command are not
        // used.
        if (!isShowing()) {
            show(owner, p.x, p.y);
        }
    }
    
    public void show(Component invoker, int x, int y) {
        // Every branch is expanded before pack() so the dialog is sized for all their rows;
        // afterwards only the first attached branch is left open.
        if (mcodeBranch.getChildCount() > 0)
            tree.expandPath(new TreePath(mcodeBranch.getPath()));
        tree.expandPath(new TreePath(codeBranch.getPath()));
        if (variableBranch != null)
            tree.expandPath(new TreePath(variableBranch.getPath()));
        pack();
        if (mcodeBranch.getChildCount() > 0)
            tree.collapsePath(new TreePath(codeBranch.getPath()));
        if (variableBranch != null)
            tree.collapsePath(new TreePath(variableBranch.getPath()));
        
        // x and y are offsets from the invoker's top-left corner on screen, not absolute
        // coordinates.
        Point p = invoker.getLocationOnScreen();
        p.translate(x, y);
        setLocation(p.x, p.y);
        // Clearing the selection stops a pick from an earlier display being reported again; for a
        // modal dialog setVisible blocks until it is disposed.
        selectedItem = null;
        setVisible(true);
    }
    
    public void keyTyped(KeyEvent e) {}

    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            // Enter on a branch header finds no template and leaves the dialog open. The old value
            // (this) and the new value differ, so the event is actually fired and reaches
            // propertyChange after dispose.
            if (retrieveSelectItem()) {
                dispose();
                firePropertyChange(PROPERTY_CHANGE_ITEM_SELECTED, this, selectedItem);
            }
        }
    }
    
    public void keyReleased(KeyEvent e) {}

    public void windowOpened(WindowEvent e) {}
    
    public void windowClosing(WindowEvent e) {}
    
    public void windowClosed(WindowEvent e) {}
    
    public void windowIconified(WindowEvent e) {}
    
    public void windowDeiconified(WindowEvent e) {}
    
    public void windowActivated(WindowEvent e) {}
    
    /**
     * Switching to another window or clicking outside deactivates the popup, which closes it
     * without a selection.
     */
    public void windowDeactivated(WindowEvent e) {
        dispose();
    }
    
    public void mouseClicked(MouseEvent e) {
        // When the popup is modal, ignore single clicks and require a double click
        boolean modal = isModal();
        // Only the left button counts; a modeless popup selects on the first click, while a modal
        // one selects only when the click count is 2.
        if (e.getButton() == e.BUTTON1 && (!modal || e.getClickCount() == 2) && retrieveSelectItem()) {
            dispose();
            firePropertyChange(PROPERTY_CHANGE_ITEM_SELECTED, this, selectedItem);
        }
    }
    
    /** Sets the selected item according to the current user selection.
     * @return true if an item was selected.
     */
    private boolean retrieveSelectItem() {
        // Only a selected leaf whose user object is a CodeTemplate yields true; headers and an
        // empty selection leave selectedItem unchanged.
        TreePath tp = tree.getSelectionPath();
        if (tp != null && tp.getLastPathComponent() instanceof DefaultMutableTreeNode) {
            Object o = ((DefaultMutableTreeNode)tp.getLastPathComponent()).getUserObject();
            if (o instanceof CodeTemplate) {
                selectedItem = o;
                return true;
            }
        }
        return false;
    }
    
    public void propertyChange(PropertyChangeEvent evt) {
        if (PROPERTY_CHANGE_ITEM_SELECTED.equals(evt.getPropertyName())) {
            // The new event's source is the template and its new value is the template's code for
            // the scriptType field, which is set by setScriptType and not by the constructor.
            CodeTemplate ct = (CodeTemplate)selectedItem;
            if (ct != null) {
                if (listener != null && listener.get() != null)
                    listener.get().propertyChange(new PropertyChangeEvent(ct, PROPERTY_CHANGE_ITEM_SELECTED, null, ct.code.get(scriptType)));
                else
                    ct.actionPerformed(null);
            }
        } 
    }
    
    public void mousePressed(MouseEvent e) {}

    public void mouseReleased(MouseEvent e) {}

    public void mouseEntered(MouseEvent e) {}

    public void mouseExited(MouseEvent e) {}
    
    public JTree getTree() {
        return tree;
    }
    
    public Object getSelectedItem() {
        return selectedItem;
    }

    /** Gets the scripting language type used to determine the compilation result
     * in CodeTemplate objects.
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
