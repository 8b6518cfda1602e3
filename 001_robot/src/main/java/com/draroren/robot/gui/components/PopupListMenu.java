package com.draroren.robot.gui.components;

import com.draroren.robot.gui.editor.FilteredPopupMenu;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Element;

/**
 * A popup with a filter field and a list, like the open list of a combo box. Typing filters the
 * list by the items' text; Enter or a double click selects an item and fires the property change
 * {@link #PROPERTY_CHANGE_ITEM_SELECTED}; Escape or leaving the popup closes it. Subclasses fill
 * the list before calling {@link #display(Component, Element, Point, boolean, String)}.
 */
public class PopupListMenu extends JDialog implements FilteredPopupMenu {

    /** The property change fired when the user selects an item. */
    public static String PROPERTY_CHANGE_ITEM_SELECTED = "ITEM_SELECTED";

    private final JList<Object> list = new JList<Object>();
    private final JTextField filter = new JTextField(25);
    private final JLabel title = new JLabel();
    /**
     * The full item set captured by display. applyFilter replaces the list's model, so each filter
     * pass starts from this set and not from the previous result.
     */
    private ListModel<Object> all;

    /**
     * Creates the popup.
     * @param owner the owner window.
     * @param modality the modality.
     */
    public PopupListMenu(Window owner, ModalityType modality) {
        super(owner, modality);
        // The popup has no title bar, so the title is shown in the label at the bottom instead.
        setUndecorated(true);
        JPanel p = new JPanel(new BorderLayout(2, 2));
        p.setBorder(BorderFactory.createEtchedBorder());
        p.add(filter, BorderLayout.NORTH);
        JScrollPane sp = new JScrollPane(list);
        sp.setPreferredSize(new java.awt.Dimension(420, 240));
        p.add(sp, BorderLayout.CENTER);
        title.setFont(title.getFont().deriveFont(title.getFont().getSize2D() - 1));
        p.add(title, BorderLayout.SOUTH);
        setContentPane(p);
        filter.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                applyFilter();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                applyFilter();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                applyFilter();
            }
        });
        KeyAdapter keys = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Nothing selected gives -1, so Down then selects index 0 and Up stays at 0.
                int i = list.getSelectedIndex();
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    select();
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    dispose();
                } else if (e.getKeyCode() == KeyEvent.VK_DOWN && e.getSource() == filter) {
                    list.setSelectedIndex(Math.min(i + 1, list.getModel().getSize() - 1));
                    list.ensureIndexIsVisible(list.getSelectedIndex());
                } else if (e.getKeyCode() == KeyEvent.VK_UP && e.getSource() == filter) {
                    list.setSelectedIndex(Math.max(i - 1, 0));
                    list.ensureIndexIsVisible(list.getSelectedIndex());
                }
            }
        };
        filter.addKeyListener(keys);
        list.addKeyListener(keys);
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() > 1) {
                    select();
                }
            }
        });
        // Any loss of activation closes the popup, e.g. a click outside it.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowDeactivated(WindowEvent e) {
                dispose();
            }
        });
    }

    /** @return the list of items. */
    public JList getList() {
        return list;
    }

    @Override
    public void setTitle(String text) {
        super.setTitle(text);
        title.setText(text);
    }

    private void select() {
        // Enter or a double click does nothing while no item is selected.
        if (list.getSelectedValue() != null) {
            dispose();
            // The popup is disposed before the event fires. The old value is null, so any selected
            // item makes the event fire.
            firePropertyChange(PROPERTY_CHANGE_ITEM_SELECTED, null, list.getSelectedValue());
        }
    }

    /** Shows the items of the full list whose text contains the filter text (any case). */
    private void applyFilter() {
        if (all == null) {
            return;
        }
        // The match ignores case and surrounding blanks, and an empty filter keeps every item. For
        // example, " Cl " matches "Click".
        String f = filter.getText().trim().toLowerCase();
        DefaultListModel<Object> m = new DefaultListModel<Object>();
        for (int i = 0; i < all.getSize(); i++) {
            Object o = all.getElementAt(i);
            if (f.isEmpty() || String.valueOf(o).toLowerCase().contains(f)) {
                m.addElement(o);
            }
        }
        list.setModel(m);
        // The first match is selected so that Enter picks it without an arrow key.
        if (m.getSize() > 0) {
            list.setSelectedIndex(0);
        }
    }

    /**
     * Shows the popup with the items currently in the list.
     * @param owner the component the point belongs to.
     * @param e the document element the popup is for, may be null.
     * @param p the point in the owner's coordinates.
     * @param redisplayMode true when the popup is shown again for the same place.
     * @param cmd the initial filter text, may be null.
     */
    @Override
    public void display(Component owner, Element e, Point p, boolean redisplayMode, String cmd) {
        // Whatever model the list holds now becomes the full set, so the list must be refilled
        // before each display.
        all = list.getModel();
        filter.setText(cmd == null ? "" : cmd);
        applyFilter();
        pack();
        Point sp = new Point(p);
        // convertPointToScreen needs the owner on screen. Otherwise the point is used as a screen
        // point.
        if (owner != null && owner.isShowing()) {
            SwingUtilities.convertPointToScreen(sp, owner);
        }
        setLocation(sp);
        setVisible(true);
        // Focus goes to the filter field so that typing filters at once.
        filter.requestFocusInWindow();
    }
}
