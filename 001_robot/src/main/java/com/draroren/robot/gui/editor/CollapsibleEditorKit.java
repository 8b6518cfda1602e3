package com.draroren.robot.gui.editor;

import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.util.DocumentUtils;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * The editor kit of the script editor. Its lines are {@link CollapsibleParagraphView}s which can
 * hide the lines of a collapsed {@link CollapsibleBlock}; branch elements nested in the section
 * are {@link CollapsibleView}s. A click on a block's box collapses or expands it; a click on the
 * plus sign of an empty line shows the context menu to insert code there.
 */
public class CollapsibleEditorKit extends StyledEditorKit implements ViewFactory {

    /** The blocks of the script; the list is shared with the views and is their lock. */
    private final List<CollapsibleBlock> blocks = new ArrayList<>();

    private final Editor editor;

    /**
     * Creates the kit of an editor.
     * @param editor the editor.
     */
    CollapsibleEditorKit(Editor editor) {
        this.editor = editor;
        // One adapter serves both clicks and moves. It is registered as a mouse listener and as a
        // motion listener.
        MouseAdapter ma = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only the left button toggles blocks. Other buttons are left to the editor's
                // popup handling.
                if (e.getButton() == MouseEvent.BUTTON1) {
                    click(e.getPoint());
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                CollapsibleParagraphView v = getParagraphView(e.getPoint());
                // mouseOver may store a cursor in this one-element array. Null means the text
                // cursor.
                Cursor[] c = new Cursor[1];
                if (v != null) {
                    v.mouseOver(e.getPoint(), c);
                }
                Cursor cursor = c[0] == null ? Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR) : c[0];
                // Set only on a change, and never over a wait cursor, so running work keeps
                // showing it.
                if (!cursor.equals(editor.getCursor()) && editor.getCursor().getType() != Cursor.WAIT_CURSOR) {
                    editor.setCursor(cursor);
                }
            }
        };
        editor.addMouseListener(ma);
        editor.addMouseMotionListener(ma);
    }

    @Override
    public ViewFactory getViewFactory() {
        return this;
    }

    @Override
    public View create(Element elem) {
        String kind = elem.getName();
        if (AbstractDocument.ContentElementName.equals(kind)) {
            return new LabelView(elem);
        } else if (AbstractDocument.ParagraphElementName.equals(kind)) {
            // Paragraph views share the block list and this kit. Other kinds follow
            // StyledEditorKit's factory, and other branch elements become CollapsibleViews.
            return new CollapsibleParagraphView(elem, blocks, this);
        } else if (AbstractDocument.SectionElementName.equals(kind)) {
            return new BoxView(elem, View.Y_AXIS);
        } else if (StyleConstants.ComponentElementName.equals(kind)) {
            return new ComponentView(elem);
        } else if (StyleConstants.IconElementName.equals(kind)) {
            return new IconView(elem);
        } else if (!elem.isLeaf()) {
            return new CollapsibleView(elem);
        }
        return new LabelView(elem);
    }

    /** Returns the paragraph view under a point, or null. */
    private CollapsibleParagraphView getParagraphView(Point p) {
        int offset = editor.viewToModel2D(p);
        // A negative offset means the point maps to no position.
        if (offset < 0) {
            return null;
        }
        View v = CollapsibleView.getCollapsibleView(editor, offset, CollapsibleParagraphView.class);
        return v instanceof CollapsibleParagraphView ? (CollapsibleParagraphView) v : null;
    }

    /** Handles a click: toggles the block or collapsible view whose box is under the point. */
    private void click(Point p) {
        CollapsibleParagraphView pv = getParagraphView(p);
        if (pv != null) {
            // Called with a null array only for the returned box, not for a cursor.
            Rectangle box = pv.mouseOver(p, null);
            if (box != null && box.contains(p)) {
                pv.click();
                return;
            }
        }
        // Not on a block box, so look for a collapsible branch view instead. Its box lies left of
        // its first character.
        int offset = editor.viewToModel2D(p);
        View v = offset < 0 ? null : CollapsibleView.getCollapsibleView(editor, offset, CollapsibleView.class);
        if (v instanceof CollapsibleView) {
            try {
                Rectangle r = editor.modelToView2D(v.getStartOffset()).getBounds();
                // The box spans BOX_SHIFT + 2 pixels left of the view's start over the first
                // line's height. With start x 40 and a shift of 10, x runs 28..39.
                if (p.x < r.x && p.x >= r.x - CollapsibleView.BOX_SHIFT - 2 && p.y >= r.y && p.y <= r.y + r.height) {
                    CollapsibleView cv = (CollapsibleView) v;
                    cv.setExpanded(!cv.isExpanded());
                    // Hiding or showing children changes both axes. Revalidate and repaint make
                    // the editor take the new size.
                    cv.preferenceChanged(null, true, true);
                    editor.revalidate();
                    editor.repaint();
                }
            } catch (Exception ex) {
                // Not over the box
            }
        }
    }

    /**
     * Returns whether every block of the script is collapsed (false when there is none).
     */
    public boolean areAllBlocksCollapsed() {
        // Locked on the list, which the views share and read.
        synchronized (blocks) {
            if (blocks.isEmpty()) {
                return false;
            }
            for (CollapsibleBlock b : blocks) {
                if (!b.isCollapsed()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Returns the indent of the code inside the blocks: the leading white space of the second
     * line of the first block.
     * @return the indent, empty when there is none.
     */
    public String getIndent() {
        synchronized (blocks) {
            if (!blocks.isEmpty()) {
                Element root = editor.getDocument().getDefaultRootElement();
                CollapsibleBlock b = blocks.get(0);
                // The first line inside the block other than its first line gives the indent. "\t
                // x = 1" gives tab plus two spaces.
                for (int i = 0; i < root.getElementCount(); i++) {
                    Element e = root.getElement(i);
                    if (b.contains(e) && !b.isFirst(e)) {
                        String s = DocumentUtils.getElementText(e);
                        int n = 0;
                        // Only spaces and tabs count. A null line text gives an empty indent.
                        while (s != null && n < s.length() && (s.charAt(n) == ' ' || s.charAt(n) == '\t')) {
                            n++;
                        }
                        return s == null ? "" : s.substring(0, n);
                    }
                }
            }
        }
        return "";
    }

    /**
     * Returns whether the editor can insert code on request, i.e. its interpret supports code
     * insertion.
     */
    public boolean isCodeRequestSupported() {
        TestScriptInterpret ti = editor.getEditorPnl().getTestScript();
        return ti instanceof EditorFriendlyInterpret && ((EditorFriendlyInterpret) ti).isCodeInsertionSupported();
    }

    /**
     * Returns whether code can be requested on the line at an offset: code insertion is
     * supported and the caret is on that line.
     * @param offset the start offset of the line.
     */
    public boolean isCodeRequestSupported(int offset) {
        if (!isCodeRequestSupported()) {
            return false;
        }
        // The caret decides the line; the offset only has to be that line's start.
        Element e = DocumentUtils.getElementForOffset(editor.getDocument(), editor.getCaretPosition());
        return e != null && e.getStartOffset() == offset;
    }

    /**
     * Asks for code on an empty line: moves the caret there and shows the context menu.
     * @param e the line.
     * @param p the point where the menu shows.
     */
    public void codeRequest(Element e, Point p) {
        // The caret moves first because the context menu is built for the caret line.
        editor.setCaretPosition(e.getStartOffset());
        editor.displayContextMenu(p, true);
    }

    /**
     * Lays out again the lines of a block after it was collapsed or expanded.
     * @param block the block.
     * @param parent the view holding the lines.
     */
    public void revalidateCollapsibleViews(CollapsibleBlock block, View parent) {
        if (parent != null) {
            for (int i = 0; i < parent.getViewCount(); i++) {
                View v = parent.getView(i);
                // A null block lays out every child view.
                if (block == null || block.contains(v.getElement())) {
                    v.preferenceChanged(null, true, true);
                }
            }
        }
        editor.revalidate();
        editor.repaint();
    }

    /**
     * Replaces the blocks, keeping a block collapsed when a block of the same first line was.
     * @param newBlocks the new blocks.
     */
    void setBlocks(List<CollapsibleBlock> newBlocks) {
        synchronized (blocks) {
            for (CollapsibleBlock nb : newBlocks) {
                for (CollapsibleBlock ob : blocks) {
                    // Matching is by name. Every new block named like a collapsed old block starts
                    // collapsed, so equal names share the state.
                    if (ob.isCollapsed() && ob.getName().equals(nb.getName())) {
                        nb.setCollapsed(true);
                    }
                }
            }
            // The old flags are read above before the list is cleared.
            blocks.clear();
            blocks.addAll(newBlocks);
        }
        // The root view's first child holds the lines. Without one, nothing is laid out but the
        // editor still repaints.
        View root = editor.getUI().getRootView(editor);
        View section = root.getViewCount() > 0 ? root.getView(0) : null;
        revalidateCollapsibleViews(null, section);
    }
}
