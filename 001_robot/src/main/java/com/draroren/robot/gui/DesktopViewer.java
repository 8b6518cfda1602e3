package com.draroren.robot.gui;

import com.draroren.robot.gui.components.Scalable;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.RemoteDesktopServerEvent;
import com.draroren.robot.remoteclient.RemoteDesktopServerListener;
import com.draroren.robot.remoteclient.capabilities.KeyTransferCapable;
import com.draroren.robot.remoteclient.capabilities.LocalAppCapable;
import com.draroren.robot.remoteclient.capabilities.PointerTransferCapable;
import com.draroren.robot.scripting.recorder.ScriptRecorder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The desktop view: it paints the image of the connected desktop client, repaints the parts
 * the server updates and forwards the user's mouse and keys to the desktop. Overlay panels
 * (e.g. of the component capture) can be added with grid bag constraints.
 */
public class DesktopViewer extends JPanel implements RemoteDesktopServerListener, MouseListener, MouseMotionListener,
        MouseWheelListener, KeyListener, Scalable {

    /**
     * Copied to a local before use, since it may change between a check and a call.
     */
    private volatile RemoteDesktopClient client;
    private TopLayer topLayer;
    private DesktopViewerWindow window;
    private JTabbedPane home;
    private int homeIndex;
    private volatile int[] blockedEventTypes;
    private boolean recordingMode;

    /** Creates an empty viewer. */
    DesktopViewer() {
        super(new GridBagLayout());
        setFocusable(true);
        setOpaque(true);
        addMouseListener(this);
        addMouseMotionListener(this);
        addMouseWheelListener(this);
        addKeyListener(this);
        // Tab and Shift+Tab then reach keyPressed and go to the desktop instead of moving the
        // focus.
        setFocusTraversalKeysEnabled(false);
    }

    /**
     * Returns the client whose desktop is shown.
     * @return the client, or null.
     */
    public RemoteDesktopClient getClient() {
        return client;
    }

    /**
     * Sets the client whose desktop is shown.
     * @param c the client, or null.
     */
    void setClient(RemoteDesktopClient c) {
        // The old client stops repainting this view before the new one is set.
        if (client != null) {
            client.removeServerListener(this);
        }
        client = c;
        if (c != null) {
            c.addServerListener(this);
        }
        // The layer is only hidden, not dropped, and can be reused by a later local application
        // client.
        if (!(c instanceof LocalAppCapable) && topLayer != null) {
            topLayer.setVisible(false);
        }
        if (c instanceof LocalAppCapable && topLayer == null) {
            // The layer over a mirrored local application window needs a translucent window
            try {
                // Created once. When it fails, the field stays null and a later setClient tries
                // again.
                topLayer = new TopLayer(this);
            } catch (UnsupportedOperationException ex) {
                System.err.println("The desktop view can not follow the local application window: " + ex.getMessage());
            }
        }
        setOpacity();
        revalidate();
        repaint();
    }

    /**
     * Returns the translucent layer kept over the view of a mirrored local application.
     * @return the layer, or null when the client mirrors no local application.
     */
    TopLayer getTopLayer() {
        // A layer left from an earlier client is not returned while the current client mirrors
        // nothing.
        return client instanceof LocalAppCapable ? topLayer : null;
    }

    /** Brings the top layer to the front and restores the view's translucency. */
    void restoreTopLayer() {
        if (topLayer != null) {
            topLayer.restoreTopLayer();
        }
    }

    /** Returns whether the view is shown in its own window. */
    public boolean isDetached() {
        return window != null;
    }

    /**
     * Moves the view to its own window or back into the main window. Fires the property
     * "desktopDetached" through the window.
     * @param detached true to show the view in its own window.
     * @param windowClosing true when called while the detached window closes itself.
     */
    public void setDetached(boolean detached, boolean windowClosing) {
        if (detached && window == null) {
            home = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, this);
            // The tab index of the enclosing scroll pane, or -1 when the view is not in a tabbed
            // pane. It is kept to put the view back at the same tab.
            homeIndex = home == null ? -1 : home.indexOfComponent(SwingUtilities.getAncestorOfClass(JScrollPane.class, this));
            window = new DesktopViewerWindow(this);
            if (home != null && homeIndex >= 0) {
                // The tab keeps its place and shows a note while the view is in its own window.
                home.setComponentAt(homeIndex, new JLabel("The desktop view is shown in its own window.", JLabel.CENTER));
            }
            window.setVisible(true);
        } else if (!detached && window != null) {
            DesktopViewerWindow w = window;
            // Cleared before dispose, so a call made while the window closes finds it detached no
            // more and does nothing.
            window = null;
            // A window that is closing itself is not disposed here.
            if (!windowClosing) {
                w.dispose();
            }
            if (home != null && homeIndex >= 0) {
                // A new scroll pane is made, because the old one was replaced by the note.
                home.setComponentAt(homeIndex, RightView.createScrollPane(this));
                home.setSelectedIndex(homeIndex);
            }
            revalidate();
            repaint();
        }
    }

    /**
     * Returns whether the viewer shows a desktop: a client is connected and its desktop is not
     * this machine's own display.
     */
    public boolean isClientUsingViewer() {
        RemoteDesktopClient c = client;
        return c != null && c.isConnected() && !c.isLocalDisplay();
    }

    /**
     * Makes the viewer opaque, except for a client that mirrors a local application window,
     * which shows through a transparent viewer.
     */
    public void setOpacity() {
        setOpacity(!(client instanceof LocalAppCapable));
    }

    /**
     * Makes the viewer opaque or transparent.
     * @param opaque true for opaque.
     */
    public void setOpacity(boolean opaque) {
        setOpaque(opaque);
        repaint();
    }

    /** The desktop is shown unscaled: 100 per cent. */
    @Override
    public int getScaleFactor() {
        return 100;
    }

    /** The desktop is shown unscaled: the coordinate itself. */
    @Override
    public int getScaledCoordinate(int coordinate) {
        return coordinate;
    }

    @Override
    public Dimension getPreferredSize() {
        RemoteDesktopClient c = client;
        // Until the desktop reports a width, the panel's own preferred size is used.
        if (c != null && c.isConnected() && c.getDesktopWidth() > 0) {
            return new Dimension(c.getDesktopWidth(), c.getDesktopHeight());
        }
        return super.getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // A transparent view paints no image, so the mirrored local window shows through.
        if (isClientUsingViewer() && isOpaque()) {
            Image img = client.getImage();
            if (img != null) {
                g.drawImage(img, 0, 0, this);
            }
        }
        if (recordingMode) {
            // A red frame tells that the script recorder is on
            Rectangle r = getVisibleRect();
            g.setColor(Color.RED);
            // Two rectangles one pixel apart make a frame two pixels wide. drawRect covers width+1
            // pixels, so a visible area of 800x600 at 0,0 gives 0..799 outside and 1..798 inside.
            g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
            g.drawRect(r.x + 1, r.y + 1, r.width - 3, r.height - 3);
        }
    }

    /**
     * Sets the mouse events that are not sent to the desktop, e.g. the buttons while the
     * interactive recorder holds them back.
     * @param types the event IDs (MouseEvent.MOUSE_PRESSED, ...), or null to send all.
     */
    public void setBlockedEventTypes(int[] types) {
        blockedEventTypes = types;
    }

    /**
     * Marks the view as recorded (a red frame) or not.
     * @param recording true while the script recorder is on.
     */
    public void setRecordingMode(boolean recording) {
        recordingMode = recording;
        repaint();
    }

    /** Returns the script recorder while it records the input of this view, or null. */
    private ScriptRecorder getRecorder() {
        MainFrame mf = MainFrame.getInstance();
        // With a top layer the recorder gets nothing from here; the layer passes it the input.
        ScriptRecorder r = mf == null || getTopLayer() != null ? null : mf.getRecordingModule();
        // The top layer of a mirrored application passes the input to the recorder itself
        return r != null && r.isEnabled() ? r : null;
    }

    /**
     * Repaints the parts of the desktop the server updated and refreshes the size on connect and
     * disconnect.
     */
    @Override
    public void serverMessageReceived(final RemoteDesktopServerEvent evt) {
        final int type = evt.getMessageType();
        // The repaint runs later on the event dispatch thread, whatever thread reports the
        // message.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // A type 100 message with a partial rectangle repaints only that rectangle.
                if (type == 100 && evt.getUpdateRect() != null && !evt.isFullUpdate()) {
                    Rectangle r = evt.getUpdateRect();
                    repaint(r.x, r.y, r.width, r.height);
                } else {
                    // Other types also revalidate, so a changed desktop size reaches the scroll
                    // pane through getPreferredSize.
                    if (type != 100) {
                        revalidate();
                    }
                    repaint();
                }
            }
        });
    }

    /** Sends a mouse event to the desktop when the client accepts pointer input. */
    private void sendPointer(MouseEvent e) {
        RemoteDesktopClient c = client;
        // A blocked event is dropped here only. The recorder has already seen it in the listener
        // method.
        int[] blocked = blockedEventTypes;
        for (int i = 0; blocked != null && i < blocked.length; i++) {
            if (blocked[i] == e.getID()) {
                return;
            }
        }
        if (isClientUsingViewer() && c instanceof PointerTransferCapable && ((PointerTransferCapable) c).isPointerTransferSupported()) {
            try {
                ((PointerTransferCapable) c).sendPointerEvent(e, false);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /** Sends a key event to the desktop when the client accepts key input. */
    private void sendKey(KeyEvent e) {
        RemoteDesktopClient c = client;
        if (isClientUsingViewer() && c instanceof KeyTransferCapable && ((KeyTransferCapable) c).isKeyTransferSupported()) {
            try {
                ((KeyTransferCapable) c).sendKeyEvent(e);
                // Consumed only when sent, so keys that are not sent still reach the other
                // listeners.
                e.consume();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        ScriptRecorder rec = getRecorder();
        if (rec != null) {
            rec.mouseClicked(e);
        }
        // A click is sent as its press and release
    }

    @Override
    public void mousePressed(MouseEvent e) {
        ScriptRecorder rec = getRecorder();
        if (rec != null) {
            rec.mousePressed(e);
        }
        // The focus is taken on any press, blocked or not, so the following keys come to this
        // view.
        requestFocusInWindow();
        sendPointer(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        ScriptRecorder rec = getRecorder();
        if (rec != null) {
            rec.mouseReleased(e);
        }
        sendPointer(e);
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        ScriptRecorder rec = getRecorder();
        if (rec != null) {
            rec.mouseDragged(e);
        }
        sendPointer(e);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        ScriptRecorder rec = getRecorder();
        if (rec != null) {
            rec.mouseMoved(e);
        }
        sendPointer(e);
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        ScriptRecorder rec = getRecorder();
        if (rec != null) {
            rec.mouseWheelMoved(e);
        }
        sendPointer(e);
    }

    @Override
    public void keyTyped(KeyEvent e) {
        ScriptRecorder rec = getRecorder();
        if (rec != null) {
            rec.keyTyped(e);
        }
        // Keys are sent as their press and release
    }

    @Override
    public void keyPressed(KeyEvent e) {
        ScriptRecorder rec = getRecorder();
        if (rec != null) {
            rec.keyPressed(e);
        }
        sendKey(e);
    }

    @Override
    public void keyReleased(KeyEvent e) {
        ScriptRecorder rec = getRecorder();
        if (rec != null) {
            rec.keyReleased(e);
        }
        sendKey(e);
    }
}
