/*
 * Runs the pinch and zoom gesture capture behind a toggle button. Selecting the button shows a
 * capture panel prefilled with the client's default center and distances. For a local display the
 * panel is shown through LocalDesktop; otherwise it is laid over the desktop viewer, and the
 * remote image is frozen if the client supports it. When OK is pressed, the center and distances
 * are read back from the panel and sent as a zoom event. The panel's cancel button is reused to
 * switch between pinch and zoom, and exit deselects the button. The frozen flag links the freeze
 * made on selection to the unfreeze done on OK or deselection.
 */
package com.draroren.robot.gui.capture;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.DesktopViewer;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.LocalDesktop;
import com.draroren.robot.gui.components.ScreenImageEditor;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.capabilities.ImageFreezeCapable;
import com.draroren.robot.remoteclient.capabilities.MultiPointerTransferCapable;
import com.draroren.robot.util.Utils;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.SoftReference;

import javax.swing.AbstractButton;

/**
 * Listens for item events from the toggle button, which start or stop the capture, and for
 * property events from the capture panel, which report okPressed, cancelPressed or exitPressed.
 */
class PinchAction implements ItemListener, PropertyChangeListener {

    MainFrame frame;

    /**
     * Last selection state that was handled, so that repeated SELECTED or DESELECTED events are
     * ignored.
     */
    boolean selected = false;

    /**
     * Panel used for non-local displays. It is held softly, so it may be reclaimed and then
     * rebuilt by getCapturePanel.
     */
    private SoftReference<CapturePanel> drawPanel;

    /**
     * Button from the latest item event. propertyChange deselects it, so an item event must arrive
     * before OK or exit.
     */
    private AbstractButton item;

    /**
     * True only while this action has frozen the client image; unFreeze checks it before releasing
     * the freeze.
     */
    boolean frozen = false;

    private static PinchAction instance = null;

    private AbstractButton owner;

    /**
     * Viewer cursor saved when the panel is shown and restored when the panel is removed.
     */
    Cursor cursor;
    
    /**
     * Creates the shared instance on the first call, bound to the main frame as it exists at that
     * moment.
     */
    public static PinchAction getInstance() {
        if (instance == null) {
            instance = new PinchAction(MainFrame.getInstance());
        }
        return instance;
    }

    public PinchAction(MainFrame frame) {
        this.frame = frame;
    }

    /**
     * Returns the cached panel, or builds and configures a new one if none was made yet or the old
     * one was reclaimed. configure runs only at creation.
     */
    private CapturePanel getCapturePanel() {
        CapturePanel cp = drawPanel == null ? null : drawPanel.get();
        if (cp == null) {
            cp = new CapturePanel();
            configure(cp);
            drawPanel = new SoftReference<CapturePanel>(cp);
        }
        return cp;
    }

    /**
     * Turns on the pinch gesture only, with point, rectangle and click picking off, and shows exit
     * and cancel. Cancel acts as the pinch/zoom switch in propertyChange.
     */
    private void configure(CapturePanel cp) {
        cp.setEnablePinch(true);
        cp.setEnableDragRect(false);
        cp.setEnableClickPoint(false);
        cp.setEnablePoints(false);
        cp.setExitBtnVisible(true);
        cp.setCancelBtnVisible(true);
        cp.setStickImageToLeftTopCorner(true);
        cp.setHelpKey("gui.componentCapture");
    }
    
    public void itemStateChanged(ItemEvent e) {
        boolean state = e.getStateChange() == ItemEvent.SELECTED;
        item = (AbstractButton)e.getSource();

        // Ignore events which do not change the selection state
        if (state == selected) return;

        selected = state;

        RemoteDesktopClient client = frame.getClient();
        // Works only with clients that support multi-pointer transfer; any other client fails this
        // cast.
        MultiPointerTransferCapable mc = (MultiPointerTransferCapable)client;

        // Prepare the default pinch parameters (locate the center, the default min and max distances)
        Point p = new Point(-1, -1);
        // getDefaultParameters fills in both p, which starts at (-1,-1), and this array. Index 0
        // holds the minimum distance and index 1 the maximum.
        int distances[] = new int[2];
        mc.getDefaultParameters(p, distances);

        // Local displays capture through LocalDesktop. Nothing happens here on deselection;
        // LocalDesktop cleanup is done by the exitPressed branch.
        if (client.isLocalDisplay()) {

            if (selected) {
                LocalDesktop desktop = LocalDesktop.getLocalDesktop(frame, client);
                desktop.setPurpose("pinch");
                CapturePanel cp = desktop.getCapturePanel();
                configure(cp);
                // The desktop's panel is reconfigured on every selection. Its cancelPressed event
                // is routed here so the cancel button can switch between pinch and zoom.
                cp.addPropertyChangeListener("cancelPressed", this);
                resetZoomPinchButton(cp);
                desktop.setCachedPinchParameters("default", p, distances[0], distances[1], true);
                desktop.capture(client, this);
            }

        } else {

            CapturePanel pnl = getCapturePanel();
            // Removing before adding keeps exactly one registration, so repeated selections never
            // deliver duplicate events.
            pnl.removePropertyChangeListener(this);
            pnl.addPropertyChangeListener(this);

            // With no client or no image, the code below falls through to the hide and cleanup
            // branch.
            Image img = client == null ? null : client.getImage();

            // The draw panel is shown only if there is an image to draw upon
            if (selected && img != null) {
                // Freeze the screen if possible - unfreeze when the user presses OK or the item gets deselected
                boolean canFreeze = client instanceof ImageFreezeCapable && ((ImageFreezeCapable)client).canFreeze();
                // When the image is frozen, frozen is set so that unFreeze or OK later releases
                // the freeze.
                if (canFreeze) {
                    ((ImageFreezeCapable)client).setFreeze(true);
                    pnl.setImage(img, false);
                    frozen = true;
                } else {
                    pnl.setImage(img);
                }

                setDrawPanelVisible(true);

                // Apply the default pinch parameters to the draw panel
                pnl.setParameters(p, distances[0], distances[1], true);

            // Unselect and do nothing
            } else {
                // Reached both on deselection and when there is no image. It hides the panel,
                // releases any freeze and drops the image reference.
                setDrawPanelVisible(false);
                unFreeze();
                pnl.setImage(null);
            }
            
        }
    }

    /**
     * Unfreezes only if this action froze the image and the current client can still freeze. The
     * flag is cleared in every case.
     */
    private void unFreeze() {
        if (frozen) {
            RemoteDesktopClient client = frame.getClient();
            boolean canFreeze = client instanceof ImageFreezeCapable && ((ImageFreezeCapable)client).canFreeze();
            if (canFreeze) {
                ((ImageFreezeCapable)client).setFreeze(false);
            }
        }
        frozen = false;
    }

    /** Sets the draw panel visibility status if possible. */
    private void setDrawPanelVisible(boolean visible) {
        DesktopViewer viewer = frame.getDesktopPnl();
        if (visible) {
            CapturePanel pnl = getCapturePanel();
            resetZoomPinchButton(pnl);
            // Setting a null cursor makes the viewer inherit its parent's cursor while the panel
            // is shown.
            cursor = viewer.getCursor();
            viewer.setCursor(null);
            pnl.setScalable(viewer);
            // The panel sits in cell 0,0 and fills the viewer in both directions, so it covers the
            // desktop view.
            GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
            viewer.add(pnl, c);
            viewer.revalidate();
            viewer.repaint();
        } else {
            CapturePanel pnl = drawPanel == null ? null : drawPanel.get();
            // Removes the panel only if it exists and is still inside the viewer. Hiding twice, or
            // before it was ever shown, does nothing.
            if (pnl != null && viewer.equals(pnl.getParent())) {
                if (cursor != null) viewer.setCursor(cursor);
                pnl.setScalable(null);
                viewer.remove(pnl);
                viewer.revalidate();
                viewer.repaint();
            }
        }
    }
    
    public void propertyChange(PropertyChangeEvent evt) {
        String a = evt.getPropertyName();
        if (a != null) {
            if (a.equals("okPressed")) {

                // The old value carries the editor that was confirmed: a CapturePanel for remote
                // displays or a LocalDesktop. For any other type no event is sent, but the panel
                // is still hidden and the button deselected.
                ScreenImageEditor pnl = (ScreenImageEditor)evt.getOldValue();
                CapturePanel cp = null;
                if (pnl instanceof CapturePanel) {
                    cp = (CapturePanel)pnl;
                } else if (pnl instanceof LocalDesktop) {
                    cp = ((LocalDesktop)pnl).getCapturePanel();
                }

                if (cp != null) {
                    unFreeze();
                    // Get the pinch parameters and send the zoom event
                    try {
                        MultiPointerTransferCapable client = (MultiPointerTransferCapable)MainFrame.getInstance().getClient();
                        Point center = cp.getCenter();
                        // Pinch moves from the larger distance to the smaller one, and zoom does
                        // the reverse. For example, with min 50 and max 200, a pinch sends start
                        // 200 and end 50, while a zoom sends 50 and 200.
                        int start = cp.isPinch() ? cp.getMax() : cp.getMin();
                        int end = cp.isPinch() ? cp.getMin() : cp.getMax();
                        int durationMs = UserConfiguration.getInstance().getInteger("MouseCommand.zoomDuration");
                        int stepMs = UserConfiguration.getInstance().getInteger("MouseCommand.zoomStep");
                        client.sendZoomEvent(center.x, center.y, start, end, durationMs, stepMs);
                    } catch (Exception ex) {
                        String action = cp.isPinch() ? "pinch" : "zoom";
                        Utils.showErrorDialog(frame, "Failed to " + action,
                                "Failed to perform the specified " + action + ":\n" + ex.getMessage(), ex);
                    }
                }
                setDrawPanelVisible(false);
                // Deselecting fires itemStateChanged with DESELECTED. For remote displays that
                // hide is then a no-op, and so is the unfreeze, because frozen was already
                // cleared.
                item.setSelected(false);

            } else if (a.equals("cancelPressed")) {
                CapturePanel pnl;

                // The panel whose mode is switched depends on the event source. When the source is
                // neither type, this action's own panel is used.
                if (evt.getSource() instanceof LocalDesktop) {
                    pnl = ((LocalDesktop)evt.getSource()).getCapturePanel();
                } else if (evt.getSource() instanceof CapturePanel) {
                    pnl = (CapturePanel)evt.getSource();
                } else {
                    pnl = getCapturePanel();
                }
                // Flips between pinch and zoom, then refreshes the button so it offers the other
                // action.
                pnl.setPinch(!pnl.isPinch());
                resetZoomPinchButton(pnl);

            } else if (a.equals("exitPressed")) {
                ScreenImageEditor pnl = (ScreenImageEditor)evt.getOldValue();

                // It's LocalDesktop, just reset the button and clean up components
                if (evt.getOldValue() instanceof LocalDesktop) {
                    item.setSelected(false);
                    pnl.cleanUp();

                // Cancel the capture
                } else {
                    cancel(pnl);
                }
            }
        }
    }

    /** Change the icon and tool tip text on the pinch/zoom button in the capture panel {@code pnl}.
     * The icon depends on whether the panel is in the 'pinch' ({@code CapturePanel.isPinch()}) or not.
     */
    private void resetZoomPinchButton(CapturePanel pnl) {
        // The icon and tooltip name the mode the button would switch to: in pinch mode it offers
        // zoom.
        if (pnl.isPinch()) {
            pnl.setCancelIcon(ApplicationSupport.getImageIcon("zoom16.gif"), "Change the action to zoom");
        } else {
            pnl.setCancelIcon(ApplicationSupport.getImageIcon("pinch16.gif"), "Change the action to pinch");
        }
    }

    /** Cleans up and hides the panel and sets the item unselected (deselected).
     */
    private void cancel(ScreenImageEditor pnl) {
        setDrawPanelVisible(false);
        pnl.cleanUp();
        item.setSelected(false);
        pnl.cleanUp();
    }

    /**
     * Returns the button last passed to setOwner, or null if none was set.
     */
    public AbstractButton getOwner() {
        return owner;
    }

    public void setOwner(AbstractButton btn) {
        this.owner = btn;
    }
}
