package com.draroren.robot.scripting.recorder;

import com.draroren.robot.gui.MainFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A small window at the top right corner of the recorder's capture panel with the name of the
 * image collection the click will be recorded with. It is shown and hidden together with the
 * panel; the user may type another name.
 */
class DetailWindow extends JDialog implements HierarchyListener {

    private final JTextField txtName = new JTextField(16);
    /**
     * Moves the window along whenever its component is moved or resized.
     */
    private final ComponentAdapter follower = new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent e) {
            place();
        }

        @Override
        public void componentMoved(ComponentEvent e) {
            place();
        }
    };
    private Component owner;

    /** Creates the window, owned by the main window. */
    DetailWindow() {
        // The window belongs to the main window rather than to the capture panel.
        super(MainFrame.getInstance());
        setUndecorated(true);
        JPanel pnl = new JPanel(new BorderLayout(5, 5));
        pnl.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
                BorderFactory.createEmptyBorder(4, 4, 4, 4)));
        pnl.add(new JLabel("Collection:"), BorderLayout.WEST);
        pnl.add(txtName, BorderLayout.CENTER);
        txtName.setToolTipText("Name of the folder of the template images; Enter records the action");
        setContentPane(pnl);
        // pack fixes the size here; place relies on getWidth for the right edge.
        pack();
    }

    /** Returns the field of the collection name. */
    JTextField getTextField() {
        return txtName;
    }

    /**
     * Sets the component the window goes with: it is shown while the component is showing.
     * @param c the component.
     */
    void setOwner(Component c) {
        // The listeners leave the previous component, so it no longer shows, hides or moves the
        // window.
        if (owner != null) {
            owner.removeHierarchyListener(this);
            owner.removeComponentListener(follower);
        }
        owner = c;
        // c must not be null.
        c.addHierarchyListener(this);
        c.addComponentListener(follower);
    }

    /** Returns the collection name in the field. */
    String getTemplateName() {
        return txtName.getText();
    }

    /**
     * Puts a collection name into the field.
     * @param name the name.
     */
    void setTemplateName(String name) {
        txtName.setText(name);
    }

    /** Shows or hides the window with its component. */
    @Override
    public void hierarchyChanged(HierarchyEvent e) {
        // Only showing changes matter; other hierarchy events are ignored.
        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
            if (owner.isShowing()) {
                place();
                setVisible(true);
                // The field gets focus, so a name can be typed right away.
                txtName.requestFocusInWindow();
            } else {
                setVisible(false);
            }
        }
    }

    private void place() {
        // getLocationOnScreen throws IllegalComponentStateException for a component that is not
        // showing.
        if (owner != null && owner.isShowing()) {
            // For a JComponent, the visible part is used, so the window sits at the corner the
            // user sees, e.g. inside a scroll pane.
            Rectangle r = owner instanceof JComponent ? ((JComponent) owner).getVisibleRect() : owner.getBounds();
            Point p = owner.getLocationOnScreen();
            // This keeps a 10 pixel inset from the top and right, e.g. at screen x 100, visible
            // width 800 and window width 200, x = 100 + 0 + 800 - 200 - 10 = 690.
            setLocation(p.x + r.x + r.width - getWidth() - 10, p.y + r.y + 10);
        }
    }
}
