/*
 * Shows an image in a dialog where the user picks a pinch center and minimum and maximum
 * distances, with toggle buttons switching the panel between pinch and zoom modes. The constructor
 * limits the inherited panel to pinch editing and rebuilds the toolbar. The getters and setters
 * read and write the panel directly, so values set before showing the dialog appear in it, and
 * values read after it closes reflect the user's edits. canceled records whether the dialog was
 * left with Exit or the cancel command.
 */
package com.draroren.robot.gui.components;

import com.draroren.robot.ApplicationSupport;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.ButtonGroup;
import javax.swing.JToggleButton;

/**
 * A dialog to select pinch distances graphically. The dialog extends ImageDialog.
 *
 */
public class PinchDialog extends ImageDialog {
    
    JToggleButton btnPinch = new JToggleButton();
    JToggleButton btnZoom = new JToggleButton();

    public PinchDialog(Window parent, String title, boolean modal) {
        super(parent, title, modal, false);
        // The panel is switched to pinch-only editing: rectangle dragging, click points and point
        // lists are turned off.
        pnl.setEnablePinch(true);
        pnl.setEnableDragRect(false);
        pnl.setEnableClickPoint(false);
        pnl.setEnablePoints(false);
        pnl.setCancelBtnVisible(false);
        btnCancelRect.setIcon(ApplicationSupport.getImageIcon("cancel16.png"));
        btnCancelRect.setText("Exit");
        enableSaveForNoUpdates = true;
        // The inherited toolbar is cleared and refilled with only the close/exit, mode, zoom and
        // help buttons.
        toolBar.removeAll();
        toolBar.add(btnClose);
        toolBar.add(btnCancelRect);
        toolBar.addSeparator();
        btnZoom.setIcon(ApplicationSupport.getImageIcon("zoom16.gif"));
        toolBar.add(btnZoom);
        btnPinch.setIcon(ApplicationSupport.getImageIcon("pinch16.gif"));
        toolBar.add(btnPinch);
        toolBar.addSeparator();
        toolBar.add(btnZoomIn);
        toolBar.add(btnZoomOut);
        toolBar.addSeparator();
        toolBar.add(btnHelp);
        // Grouping makes the two toggles mutually exclusive. Only btnPinch gets a listener here,
        // because deselecting it when zoom is picked also fires its item event.
        ButtonGroup bg = new ButtonGroup();
        bg.add(btnZoom);
        bg.add(btnPinch);
        if (pnl.isPinch()) btnPinch.setSelected(true);
        else btnZoom.setSelected(true);
        btnPinch.addItemListener(this);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Both branches dispose the dialog and still pass the event to super, so the inherited
        // handling of other buttons such as zoom in/out and help is kept.
        if (e.getSource().equals(btnClose) || "ok".equals(e.getActionCommand())) {
            canceled = false;
            dispose();
        } else if (e.getSource().equals(btnCancelRect) || "cancel".equals(e.getActionCommand())) {
            canceled = true;
            dispose();
        }
        super.actionPerformed(e);
    }
    
    public Point getCenter() {
        return pnl.getCenter();
    }
    
    public void setCenter(Point p) {
        pnl.setCenter(p);
    }
    
    public int getMinDistance() {
        return pnl.getMin();
    }
    
    public void setMinDistance(int dist) {
        pnl.setMin(dist);
    }
    
    public int getMaxDistance() {
        return pnl.getMax();
    }
    
    public void setMaxDistance(int dist) {
        pnl.setMax(dist);
    }
    
    public boolean isPinch() {
        return pnl.isPinch();
    }
    
    public void setPinch(boolean pinch) {
        pnl.setPinch(pinch);
        // Selecting the button fires itemStateChanged, which sets the same mode again and
        // repaints.
        if (pinch) btnPinch.setSelected(true);
        else btnZoom.setSelected(true);
    }
    
    /**
     * Sets whether the pinch and zoom buttons to toggle pinch/zoom mode
     * should be visible.
     * @param visible true to show the buttons, false to hide them
     */
    public void setPinchZoomButtonsVisible(boolean visible) {
        // Listeners are removed before being re-added so that repeated calls do not register this
        // dialog twice.
        btnPinch.removeItemListener(this);
        btnZoom.removeItemListener(this);
        btnPinch.setVisible(visible);
        btnZoom.setVisible(visible);
        if (visible) {
            btnPinch.addItemListener(this);
            btnZoom.addItemListener(this);
        }
    }
    
    @Override
    public void itemStateChanged(ItemEvent e) {
        if (!btnPinch.equals(e.getSource()) && !btnZoom.equals(e.getSource())) {
            super.itemStateChanged(e);
            return;
        }
        // The mode follows btnPinch alone: selected means pinch, otherwise zoom.
        pnl.setPinch(btnPinch.isSelected());
        pnl.repaint();
    }
}
