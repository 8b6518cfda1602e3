package com.draroren.robot.gui.project;

import com.draroren.robot.gui.components.CustomHyperlinkListener;
import com.draroren.robot.gui.editor.Editor;
import com.draroren.robot.scripting.interpret.RefactoringTask;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;

/** Class providing confirmation dialog about a refactoring action.
 */
class RefactoringConfirmDlg extends JDialog implements ActionListener
{
    /**
     * -1 means no button was chosen. Closing the window does nothing, so the dialog ends only
     * through a button or the Escape key bound to the default button.
     */
    private int option = -1;
    final List<JButton> buttons = new ArrayList<>();
    JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    JPanel pnlNorth = new JPanel(new BorderLayout());
    JEditorPane jta = new JEditorPane("text/html", "");

    RefactoringConfirmDlg(Frame frame, String title, boolean modal)
    {
        super(frame, title, modal);
        // Window-close requests are ignored, so the user must pick one of the buttons.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        jta.addHyperlinkListener(new CustomHyperlinkListener(
                null));
        Font font = UIManager.getFont("Label.font");
        String bodyRule = "body { " + 
                "font-family: " + font.getFamily() + "; " +
                "font-size: " + font.getSize() + "pt; " +
        "}";
        ((HTMLDocument)jta.getDocument()).getStyleSheet().addRule(bodyRule);
        jta.setEditable(false);
        jta.setOpaque(false);
        jta.setCaretPosition(0);
        JPanel content = new JPanel(new BorderLayout(0, 0));
        JPanel pnlSouth = new JPanel(new BorderLayout());
        pnlNorth.add(jta, BorderLayout.CENTER);
        content.add(pnlNorth, BorderLayout.CENTER);
        pnlSouth.add(btnPanel, BorderLayout.SOUTH);
        content.add(pnlSouth, BorderLayout.SOUTH);
        content.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
        setContentPane(content);
    }

    /**
     * Resets the buttons to the new options.
     * @param options
     * @param icons
     * @param defaultOption 
     */
    void setButtons(String[] options, Icon[] icons, String defaultOption)
    {
        btnPanel.removeAll();
        buttons.clear();
        // Icons match options by index; a shorter or null icon array leaves the remaining buttons
        // without icons.
        for (int i = 0; i < options.length; i++)
        {
            JButton btn = new JButton(options[i]);
            buttons.add(btn);
            btnPanel.add(btn);
            btn.addActionListener(this);
            if (icons != null && icons.length > i)
            {
                btn.setIcon(icons[i]);
            }
            // The default option is matched by its text and becomes both the Enter button and the
            // Escape target.
            if (defaultOption != null && defaultOption.equals(options[i]))
            {
                getRootPane().setDefaultButton(btn);
                Utils.registerDialogForEscape(this, btn);
            }
        }
    }

    /** Wraps the JEditorPane with a scroll pane and adjusts the size. */
    @Override
    public void pack() 
    {
        // Measures at natural text size first, then wraps the text in a scroll pane so longer
        // content scrolls. For example, 600x200 becomes 500x225; the caps are 500 wide and 380
        // high.
        super.pack(); 
        pnlNorth.remove(jta);
        pnlNorth.add(new JScrollPane(jta), BorderLayout.CENTER);
        Dimension dim = getSize();
        dim.width = Math.min(dim.width + 25, 500);
        dim.height = Math.min(dim.height + 25, 380);
        setSize(dim);
    }          

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The option is the button's index in the options array passed to setButtons().
        option = buttons.indexOf(e.getSource());
        dispose();
    }

    /**
     * Sets the location of this dialog box so it is located above or below
     * the specified mustSeeRect of the given component and centered horizontally. The
     * top is preferred; if it does not fit, the bottom is used when it fits better. The
     * dialog box is then moved up so that it does not reach below the bottom of the parent.
     */
    public Point setLocationRelativeTo(Component component, Rectangle mustSeeRect)
    {
        Dimension size = getSize();
        Rectangle r = SwingUtilities.convertRectangle(component, mustSeeRect, getParent());
        // Centers horizontally on the rectangle, clamped at the left edge. For r.x=100, width 50
        // and dialog width 300, x = max(0, -25) = 0.
        int x = Math.max(0, r.x - (size.width - r.width)/2);
        int y = r.y - size.height - 20;
        // Above leaves no room. Move below only if the bottom overshoot of that position is
        // smaller than the top overshoot -y.
        if (y < 0)
        {
            int y2 = r.y + 20;
            if (Math.abs(y2 + size.height - getParent().getHeight()) < -y)
            {
                y = y2;
            }
        }
        // Converts parent-relative offsets to the parent's coordinate space by adding its
        // location.
        Point p = getParent().getLocation();
        p.x += x;
        p.y += y;
        Rectangle b = getParent().getBounds();
        Rectangle wb = new Rectangle(p, size);

        if (!b.contains(wb))
        {
            int dy = wb.y + wb.height - (b.y + b.height);
            // Only the bottom edge is corrected, by shifting up; other overflows are left as they
            // are.
            if (dy > 0) p.y -= dy;
        }
        setLocation(p);
        return p;
    }

    /**
     * Updates the contents pane text
     * @param text 
     */
    public void setText(String text)
    {
        jta.setText(text);
    }
    
    /**
     * Returns the index of the option chosen by the user.
     * @return the index of the option chosen. 
     */
    public int getOption()
    {
        return option;
    }

    /**
     * Highlights the text section affected by the given refactoring, positions
     * this dialog next to it and displays this dialog.
     * @param rt the refactoring task to display.
     */
    public void setVisible(final Editor editor, final RefactoringTask rt)
    {
        // Reset so a choice from a previous showing is not reported again.
        option = -1;
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                // The range is {start, length}; start 40 and length 12 selects offsets 40 to 52.
                int[] range = rt.getLocation().getRange();
                if (range != null)
                {
                    editor.setHighlightSelection(true);
                    editor.setSelectionStart(range[0]);
                    editor.setSelectionEnd(range[0] + range[1]);
                    editor.repaint();
                    try
                    {
                        Rectangle r1 = editor.getUI().modelToView(editor, range[0]);
                        Rectangle r2 = editor.getUI().modelToView(editor, range[0] + range[1]);
                        if (r1 == null || r2 == null)
                        {
                            // Without view coordinates, the dialog is placed near the editor's
                            // top-left corner.
                            setLocationRelativeTo(editor, new Rectangle(10, 10, 1, 1));
                        } else
                        {
                            r1 = r1.union(r2);
                            // Scrolls the end of the range into view before the dialog is
                            // positioned next to the union of both ends.
                            editor.scrollRectToVisible(r2);
                            setLocationRelativeTo(editor, r1);
                        }
                    } catch (BadLocationException be)
                    {
                        Utils.centerOnScreen(RefactoringConfirmDlg.this);
                    }
                } else
                {
                    // Without a range, only the caret moves, to the element start plus the column
                    // index.
                    editor.setCaretPosition(rt.getLocation().element.getStartOffset() + rt.getLocation().columnIndex);
                }
                // For a modal dialog this blocks until a button disposes it, after which
                // getOption() holds the choice.
                RefactoringConfirmDlg.this.setVisible(true);
            }
        };
        // Off the event thread this returns right away, before the user has chosen anything.
        if (EventQueue.isDispatchThread()) r.run(); else EventQueue.invokeLater(r);
    }
}
