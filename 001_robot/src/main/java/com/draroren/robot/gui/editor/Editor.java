package com.draroren.robot.gui.editor;

import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.commands.CommandHandler;
import com.draroren.robot.scripting.commands.EditorFriendlyCommandHandler;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.util.DocumentUtils;
import com.draroren.robot.util.Utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;

import com.draroren.robot.gui.components.TPlanPopUpMenu;

/**
 * The script editor: a text pane over the interpret's document with the collapsible views of the
 * {@link CollapsibleEditorKit}, the editor actions bound to their keys and a context menu built
 * for the line at the caret.
 */
public class Editor extends JTextPane implements ClipboardOwner, CaretListener {

    /** Colour of the line highlighted by {@link #highlight(Element, long)}. */
    private static final Color HIGHLIGHT_COLOR = new Color(255, 240, 150);

    /** Colour of the lines with a compilation error. */
    private static final Color ERROR_COLOR = new Color(255, 210, 210);

    private final EditorPnl pnl;
    private final CompileAction compileAction;
    private final ExecuteOrPauseScriptAction executeAction;
    private final ContextMenuAction contextMenuAction;
    private final CommentAction commentAction;

    private Object highlightTag;
    private Timer highlightTimer;
    private boolean highlightSelection;
    private Element caretLine;
    private final Highlighter.HighlightPainter errorPainter = new DefaultHighlighter.DefaultHighlightPainter(ERROR_COLOR);
    private final Highlighter.HighlightPainter linePainter = new DefaultHighlighter.DefaultHighlightPainter(HIGHLIGHT_COLOR);

    /**
     * Creates the editor of a panel. The document is the one of the panel's interpret.
     * @param pnl the editor panel.
     */
    Editor(EditorPnl pnl) {
        this.pnl = pnl;
        // The kit goes in first so the document's views come from CollapsibleEditorKit. Setting a
        // kit installs its own default document, which the interpret's document then replaces.
        setEditorKit(new CollapsibleEditorKit(this));
        setDocument(pnl.getTestScript().getDocument());
        // Monospaced keeps indents aligned; the look and feel's font size is kept.
        setFont(new Font(Font.MONOSPACED, Font.PLAIN, getFont().getSize()));
        setMargin(new java.awt.Insets(2, 2, 2, 2));

        compileAction = new CompileAction(pnl);
        executeAction = new ExecuteOrPauseScriptAction(pnl);
        contextMenuAction = new ContextMenuAction(this);
        commentAction = new CommentAction(this);
        // The key comes from the action's accelerator. A null key leaves it unbound.
        bind(compileAction, (KeyStroke) compileAction.getValue(Action.ACCELERATOR_KEY));
        bind(executeAction, executeAction.ks);
        // The context menu key comes from the user configuration. A null keystroke leaves the
        // action unbound.
        KeyStroke ks = Utils.getKeyStroke(UserConfiguration.getInstance().getString("ui.editor.contextMenuShortCut"));
        bind(contextMenuAction, ks);
        bind(commentAction, KeyStroke.getKeyStroke("ctrl SLASH"));

        addCaretListener(this);
        // Popups are triggered on press on some platforms and on release on others, so both are
        // checked.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                popup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                popup(e);
            }
        });
    }

    private void bind(Action a, KeyStroke ks) {
        if (ks != null) {
            // The key is the action's simple class name, so a second action of the same class
            // replaces the first binding.
            Object key = a.getClass().getSimpleName();
            getInputMap().put(ks, key);
            getActionMap().put(key, a);
        }
    }

    private void popup(MouseEvent e) {
        if (e.isPopupTrigger()) {
            int pos = viewToModel2D(e.getPoint());
            // A popup click outside the selection moves the caret there. Inside, including its
            // ends, the selection stays for the menu's actions.
            if (pos >= 0 && (pos < getSelectionStart() || pos > getSelectionEnd())) {
                setCaretPosition(pos);
            }
            displayContextMenu(e.getPoint(), true);
        }
    }

    /**
     * Returns the editor panel that owns this editor.
     * @return the panel.
     */
    public EditorPnl getEditorPnl() {
        return pnl;
    }

    /**
     * Shows the context menu for the line at the caret: the command properties, the procedure
     * the line calls, the interpret's own actions, partial execution, compile, comment.
     * @param p the point where the menu shows, in editor coordinates.
     * @param mouse true when asked for by a mouse click, false from the keyboard.
     */
    public void displayContextMenu(Point p, boolean mouse) {
        JPopupMenu menu = new TPlanPopUpMenu();
        TestScriptInterpret ti = pnl.getTestScript();
        int offset = getCaretPosition();
        Element e = DocumentUtils.getElementForOffset(getDocument(), offset);

        // The line's start offset is used, so the properties are those of the caret line's command
        // wherever the caret sits in it.
        AbstractAction props = getPropertyActionForOffset(e.getStartOffset(), null);
        if (props != null) {
            menu.add(props);
        }
        ScriptingContext ctx = ti.getCompilationContext();
        // Without a compilation context the go-to-procedure item is left out.
        if (ctx != null) {
            GoToProcedureAction gta = GoToProcedureAction.isProcedureCall(DocumentUtils.getElementText(e), ctx);
            if (gta != null) {
                menu.add(gta);
            }
        }
        if (ti instanceof EditorFriendlyInterpret) {
            java.util.List<Action> extra = ((EditorFriendlyInterpret) ti).getPopUpMenuActions(p, offset);
            if (extra != null) {
                for (Action a : extra) {
                    // The interpret's actions find the editor through this value (e.g. Format code)
                    a.putValue("sourceEditor", this);
                    menu.add(a);
                }
            }
        }
        // The separator is added only when items precede it.
        if (menu.getComponentCount() > 0) {
            menu.addSeparator();
        }
        // Refreshes the execute action for this panel before it goes into the menu.
        executeAction.setEditor(pnl);
        menu.add(executeAction);
        ExecuteFromOrToAction from = new ExecuteFromOrToAction(pnl, false);
        from.configure();
        menu.add(from);
        ExecuteFromOrToAction to = new ExecuteFromOrToAction(pnl, true);
        to.configure();
        menu.add(to);
        menu.add(compileAction);
        menu.addSeparator();
        // isEnabled() also refreshes the label, so it is asked before the item copies the label
        boolean commentEnabled = commentAction.isEnabled();
        JMenuItem mi = menu.add(commentAction);
        mi.setEnabled(commentEnabled);
        menu.add(com.draroren.robot.gui.codetemplate.CodeTemplateWizard.getInstance().getCodeTemplateMenu(offset, pnl));
        menu.show(this, p.x, p.y);
    }

    /**
     * Returns the action that edits the parameters of the command at an offset.
     * @param offset the offset of the command.
     * @param params extra parameters handed to the command's own dialog, or null.
     * @return the action, or null when the line holds no command with editable parameters.
     */
    public AbstractAction getPropertyActionForOffset(int offset, LinkedHashMap<String, Object> params) {
        TestScriptInterpret ti = pnl.getTestScript();
        if (ti instanceof EditorFriendlyInterpret) {
            EditorFriendlyInterpret efi = (EditorFriendlyInterpret) ti;
            try {
                // The lookup gets a fresh map; params go only to the action. Any exception leaves
                // the item out.
                CommandHandler h = efi.getCommandHandlerForElement(offset, new LinkedHashMap<String, Object>());
                if (h instanceof EditorFriendlyCommandHandler) {
                    PropertiesAction a = new PropertiesAction((EditorFriendlyCommandHandler) h, efi, offset);
                    a.setExtraParams(params);
                    return a;
                }
            } catch (Exception ex) {
                // No command at the offset
            }
        }
        return null;
    }

    /**
     * Sets whether the selection stays visible while the editor has no focus, e.g. while a
     * dialog asks about the selected text.
     * @param highlight true to keep it visible.
     */
    public void setHighlightSelection(boolean highlight) {
        this.highlightSelection = highlight;
        // Visible when asked for or while focused, so turning the flag off never hides a focused
        // editor's selection.
        getCaret().setSelectionVisible(highlight || hasFocus());
    }

    /**
     * Scrolls the editor so that a line (element) is visible.
     * @param e the element.
     */
    public void scrollElementRectToVisible(Element e) {
        try {
            java.awt.geom.Rectangle2D start = modelToView2D(e.getStartOffset());
            if (start == null) {
                // The editor has no layout yet (e.g. it has just been opened)
                return;
            }
            Rectangle r = start.getBounds();
            r.add(modelToView2D(Math.max(e.getStartOffset(), e.getEndOffset() - 1)).getBounds());
            // A caret rectangle can be 0 wide; width 1 keeps it a real area to scroll to.
            r.width = Math.max(r.width, 1);
            scrollRectToVisible(r);
        } catch (BadLocationException ex) {
            // The element is out of the document
        }
    }

    /**
     * Highlights a line for a while.
     * @param e the line element, or null to remove the highlight.
     * @param ms how long the highlight stays in milliseconds.
     */
    public void highlight(Element e, long ms) {
        // The old timer and highlight go first, so one line at most is highlighted and an old
        // timer cannot clear the new one.
        if (highlightTimer != null) {
            highlightTimer.stop();
        }
        if (highlightTag != null) {
            getHighlighter().removeHighlight(highlightTag);
            highlightTag = null;
        }
        if (e != null) {
            try {
                highlightTag = getHighlighter().addHighlight(e.getStartOffset(), e.getEndOffset(), linePainter);
                scrollElementRectToVisible(e);
                // Swing timers take an int delay, so longer times are capped at Integer.MAX_VALUE
                // ms, about 24.8 days. The timer runs on the event thread.
                highlightTimer = new Timer((int) Math.min(ms, Integer.MAX_VALUE), new java.awt.event.ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        highlight(null, 0);
                    }
                });
                // One shot: it fires once and removes the highlight.
                highlightTimer.setRepeats(false);
                highlightTimer.start();
            } catch (BadLocationException ex) {
                // The element is out of the document
            }
        }
    }

    /**
     * Marks the lines with compilation errors.
     * @param lines the line elements, empty to remove the marks.
     */
    void setErrorLines(java.util.List<Element> lines) {
        Highlighter h = getHighlighter();
        for (Highlighter.Highlight hl : h.getHighlights()) {
            // Only error highlights are removed, by painter identity. The timed line highlight
            // stays.
            if (hl.getPainter() == errorPainter) {
                h.removeHighlight(hl);
            }
        }
        for (Element e : lines) {
            try {
                h.addHighlight(e.getStartOffset(), e.getEndOffset(), errorPainter);
            } catch (BadLocationException ex) {
                // The element is out of the document
            }
        }
    }

    /**
     * Replaces the whole text of the script, e.g. with reformatted code, and moves the caret.
     * @param text the new text.
     * @param caret the caret position; it is limited to the new text.
     */
    public void reload(String text, int caret) {
        javax.swing.text.Document doc = getDocument();
        try {
            // Remove then insert are two edits, so listeners see an empty document in between.
            doc.remove(0, doc.getLength());
            doc.insertString(0, text, null);
            // Clamped to the new text. Caret 500 in 300 characters goes to 300, and -5 goes to 0.
            setCaretPosition(Math.max(0, Math.min(caret, doc.getLength())));
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }
    }

    /** Refreshes the state of the execute action, e.g. when a script starts or ends. */
    void updateActions() {
        executeAction.setEditor(pnl);
    }

    @Override
    public void caretUpdate(CaretEvent e) {
        if (highlightSelection) {
            getCaret().setSelectionVisible(true);
        }
        // The plus sign of an empty line follows the caret line
        Element line = DocumentUtils.getElementForOffset(getDocument(), e.getDot());
        // Repaints only when the caret changes line; moves within a line need no repaint.
        if (line != caretLine) {
            caretLine = line;
            repaint();
        }
    }

    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        // Nothing to release
    }
}
