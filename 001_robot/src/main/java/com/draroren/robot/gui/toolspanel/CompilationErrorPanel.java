package com.draroren.robot.gui.toolspanel;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.DocumentTabbedPane;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.SyntaxErrorException;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.text.Element;

/**
 * The Errors tab of the tools panel: the compilation errors of the script in the active
 * editor. A double click shows the line of an error. When a compilation finds errors the tab is
 * selected; its icon tells whether there are errors.
 */
public class CompilationErrorPanel extends JPanel implements PropertyChangeListener {

    private static final Icon ICON_OK = ApplicationSupport.getImageIcon("ok15.gif");
    private static final Icon ICON_ERRORS = ApplicationSupport.getImageIcon("warning16.gif");

    private final DocumentTabbedPane documents;
    private final JTabbedPane tools;
    private final DefaultListModel<Object> model = new DefaultListModel<>();
    private final JList<Object> list = new JList<>(model);
    private EditorPnl editor;

    /**
     * Creates the panel.
     * @param documents the pane of the script editors.
     * @param tools the tabbed pane that holds this panel.
     * @param sm the script manager.
     */
    public CompilationErrorPanel(DocumentTabbedPane documents, JTabbedPane tools, ScriptManager sm) {
        super(new BorderLayout());
        this.documents = documents;
        this.tools = tools;
        add(new JScrollPane(list), BorderLayout.CENTER);
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    showSelected();
                }
            }
        });
        documents.addChangeListener(e -> editorChanged());
        editorChanged();
    }

    /** Follows the compilations of the active editor. */
    private void editorChanged() {
        EditorPnl ed = documents.getActiveEditorPanel();
        if (ed != editor) {
            if (editor != null) {
                editor.removePropertyChangeListener("compilationErrors", this);
            }
            editor = ed;
            if (ed != null) {
                ed.addPropertyChangeListener("compilationErrors", this);
            }
        }
        show(ed == null ? null : ed.getCompilationErrors(), false);
    }

    private void show(List<SyntaxErrorException> errors, boolean select) {
        model.clear();
        if (errors != null) {
            for (SyntaxErrorException ex : errors) {
                model.addElement(new Item(ex));
            }
        }
        int i = tools.indexOfComponent(this);
        if (i >= 0) {
            tools.setIconAt(i, getCurrentIcon());
            if (select && !model.isEmpty()) {
                tools.setSelectedIndex(i);
            }
        }
    }

    /** Moves the caret of the editor to the line of the selected error. */
    private void showSelected() {
        Object o = list.getSelectedValue();
        if (o instanceof Item && editor != null) {
            Element e = editor.getErrorElement(((Item) o).ex);
            if (e != null) {
                editor.getEditor().setCaretPosition(e.getStartOffset());
                editor.getEditor().scrollElementRectToVisible(e);
                editor.getEditor().requestFocusInWindow();
            }
        }
    }

    /**
     * Returns the icon of the tab: a warning while there are errors.
     */
    public Icon getCurrentIcon() {
        return model.isEmpty() ? ICON_OK : ICON_ERRORS;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void propertyChange(PropertyChangeEvent evt) {
        show((List<SyntaxErrorException>) evt.getNewValue(), true);
    }

    /** An error in the list, shown with its line number. */
    private static class Item {
        final SyntaxErrorException ex;

        Item(SyntaxErrorException ex) {
            this.ex = ex;
        }

        @Override
        public String toString() {
            return (ex.getLineIndex() >= 0 ? "Line " + (ex.getLineIndex() + 1) + ": " : "") + ex.getMessage();
        }
    }
}
