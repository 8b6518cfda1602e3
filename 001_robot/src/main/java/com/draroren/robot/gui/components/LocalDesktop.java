package com.draroren.robot.gui.components;

import com.draroren.robot.gui.capture.CapturePanel;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.util.ScreenUtils;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The capture of this computer's own screen (a local display client), where the desktop view
 * cannot be used: the owner window is hidden, the screen is taken and shown in a full screen
 * window with a {@link CapturePanel} for the selection. "okPressed" and "exitPressed" are passed
 * on with this object as the source and old value.
 */
public class LocalDesktop extends JDialog implements ScreenImageEditor, PropertyChangeListener {

    /** The pinch parameters (centre, min, max, pinch) last used, by key. */
    private static final Map<String, Object[]> PINCH_CACHE = new HashMap<String, Object[]>();

    private final CapturePanel pnl = new CapturePanel();
    private String purpose;
    private long delay;
    private Rectangle rect;
    private Point clickPoint;
    private String pinchKey;
    private BufferedImage screen;
    private PropertyChangeListener listener;
    private boolean ownerHidden;

    private LocalDesktop(Window owner) {
        super(owner);
        setUndecorated(true);
        pnl.setStickImageToLeftTopCorner(true);
        pnl.addPropertyChangeListener(this);
        setContentPane(pnl);
    }

    /**
     * Creates the capture window of a local display.
     * @param owner the window to hide while the screen is taken.
     * @param client the local display client.
     * @return the capture.
     */
    public static LocalDesktop getLocalDesktop(Window owner, RemoteDesktopClient client) {
        return new LocalDesktop(owner);
    }

    /**
     * Sets what the capture is for; "template" makes the panel select a rectangle and a click point
     * (the caller of "pinch" configures the panel itself).
     * @param purpose "template" to select a component, "pinch" to pick the pinch parameters.
     */
    public void setPurpose(String purpose) {
        this.purpose = purpose;
        if ("template".equals(purpose)) {
            pnl.setEnableDragRect(true);
            pnl.setEnableClickPoint(true);
            pnl.setExitBtnVisible(true);
        }
    }

    /** @return the panel showing the screen. */
    public CapturePanel getCapturePanel() {
        return pnl;
    }

    /**
     * Sets the pinch parameters used under a key unless the user's last ones are known.
     * @param key the key, e.g. "default".
     * @param center the centre.
     * @param min the smaller distance.
     * @param max the larger distance.
     * @param pinch true for pinch, false for zoom.
     */
    public void setCachedPinchParameters(String key, Point center, int min, int max, boolean pinch) {
        // The key is kept even when an entry already exists. The entry is only seeded here, so the
        // values saved at OK of a pinch selection win over later defaults.
        pinchKey = key;
        // The cache is static and shared by all instances. Every access synchronizes on the map.
        synchronized (PINCH_CACHE) {
            if (!PINCH_CACHE.containsKey(key)) {
                PINCH_CACHE.put(key, new Object[] {center, min, max, pinch});
            }
        }
    }

    /** @param delay the time in milliseconds to wait before the screen is taken. */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    /** @param r the rectangle to preselect, or null. */
    public void setRectangle(Rectangle r) {
        rect = r;
    }

    /** @param p the click point to preselect, or null. */
    public void setClickPoint(Point p) {
        clickPoint = p;
    }

    /**
     * Hides the owner, takes the screen after the delay and shows it for the selection. The
     * listener then gets "okPressed" or "exitPressed".
     * @param client the local display client.
     * @param l the listener.
     */
    public void capture(final RemoteDesktopClient client, PropertyChangeListener l) {
        listener = l;
        hideOwner();
        // The extra 500 ms is added only when the owner was really hidden. It gives the window
        // system time to remove the owner before the screen is taken.
        final long wait = delay + (ownerHidden ? 500 : 0);
        // Waiting and taking the screen run off the event thread, so the UI stays responsive. The
        // selection window is then shown back on the event thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                sleep(wait);
                final BufferedImage img = takeScreen(client);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        showSelection(img);
                    }
                });
            }
        }, "Local desktop capture").start();
    }

    /**
     * Takes the screen at once, with the owner hidden if asked, tells the listener (source: this
     * object) and shows the owner again afterwards.
     * @param client the local display client.
     * @param hideOwner true to hide the owner window while the screen is taken.
     * @param l the listener, or null.
     * @return the screen image.
     */
    public BufferedImage capture(RemoteDesktopClient client, boolean hideOwner, ChangeListener l) {
        if (hideOwner) {
            hideOwner();
        }
        // This overload sleeps on the calling thread. If called on the event thread, the UI is
        // blocked for the delay.
        sleep(delay + (ownerHidden ? 500 : 0));
        screen = takeScreen(client);
        if (l != null) {
            l.stateChanged(new ChangeEvent(this));
        }
        showOwner();
        return screen;
    }

    private void hideOwner() {
        Window o = getOwner();
        // Records only whether this call hid the owner. showOwner then never shows a window that
        // was not showing before.
        ownerHidden = o != null && o.isShowing();
        if (ownerHidden) {
            o.setVisible(false);
        }
    }

    /** Shows the hidden owner later, so that a modal owner does not block the caller. */
    private void showOwner() {
        final Window o = getOwner();
        if (ownerHidden) {
            // Cleared before scheduling, so a second call (e.g. from propertyChange after capture)
            // shows nothing twice.
            ownerHidden = false;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    o.setVisible(true);
                }
            });
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            // The interrupt flag is restored. The capture still goes on, only earlier.
            Thread.currentThread().interrupt();
        }
    }

    private static BufferedImage takeScreen(RemoteDesktopClient client) {
        // Falls back to the whole local screen when there is no client or the client has no image.
        Image img = client == null ? null : client.getImage();
        if (img == null) {
            img = ScreenUtils.getScreenImage();
        }
        // Images that are not BufferedImages are copied into one, because the panel and callers
        // work with BufferedImage.
        return img instanceof BufferedImage ? (BufferedImage) img : ScreenUtils.createCompatibleCopy(img, true);
    }

    private void showSelection(BufferedImage img) {
        screen = img;
        pnl.setImage(img, false);
        pnl.resetDragRect();
        if ("pinch".equals(purpose)) {
            Object[] p;
            synchronized (PINCH_CACHE) {
                p = pinchKey == null ? null : PINCH_CACHE.get(pinchKey);
            }
            if (p != null) {
                // These casts rely on the layout {Point, Integer, Integer, Boolean} written by
                // setCachedPinchParameters and propertyChange.
                pnl.setParameters((Point) p[0], (Integer) p[1], (Integer) p[2], (Boolean) p[3]);
            }
        } else if (rect != null) {
            pnl.setDragRect(rect);
            pnl.setClickPoint(clickPoint);
        } else {
            pnl.setClickPoint(null);
            // With nothing preselected, a 100 x 100 rectangle at (50, 50) is offered.
            pnl.setDragRect(new Rectangle(50, 50, 100, 100));
        }
        setBounds(ScreenUtils.getScreenRect());
        setVisible(true);
        toFront();
    }

    /** Passes "okPressed" and "exitPressed" of the panel on to the listener. */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String name = evt.getPropertyName();
        if ("okPressed".equals(name) || "exitPressed".equals(name)) {
            // Only OK stores the pinch values. Exit keeps the previous ones for the next capture.
            if ("okPressed".equals(name) && "pinch".equals(purpose) && pinchKey != null) {
                synchronized (PINCH_CACHE) {
                    PINCH_CACHE.put(pinchKey, new Object[] {pnl.getCenter(), pnl.getMin(), pnl.getMax(), pnl.isPinch()});
                }
            }
            setVisible(false);
            showOwner();
            if (listener != null) {
                // The old value is this object and the new value is null, as the class comment
                // states.
                listener.propertyChange(new PropertyChangeEvent(this, name, this, null));
            }
        }
    }

    @Override
    public void cleanUp() {
        pnl.cleanUp();
        // Drops the screen image reference before disposing the window.
        screen = null;
        dispose();
    }

    @Override
    public BufferedImage getComponentImage() {
        return pnl.getComponentImage();
    }

    @Override
    public Rectangle getRectangle() {
        return pnl.getRectangle();
    }

    @Override
    public Point getClickPoint() {
        return pnl.getClickPoint();
    }

    @Override
    public BufferedImage getScreenImage() {
        return screen;
    }
}
