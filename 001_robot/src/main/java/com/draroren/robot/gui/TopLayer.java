/*
 * Keeps a nearly transparent always-on-top window exactly over the visible part of a
 * DesktopViewer, so that mouse and key input lands on it and is passed on to the viewer and, while
 * recording is enabled, to the script recorder. Component, hierarchy, tab-change and owner window
 * events mostly lead to resize, which fits the layer to the viewer. A repeating timer posts run
 * onto the event thread, and run calls fixPosition, which moves a local application's native
 * window so it lines up with the viewer. The owner window is looked up lazily through
 * getDesktopOwner, which moves the window listener to the new owner and refreshes the native robot
 * window handle. The iconified flag, set when the owner is minimised and cleared by
 * restoreTopLayer, suspends both resizing and snapping.
 */
package com.draroren.robot.gui;

import com.draroren.robot.preferences.ConfigurationChangeEvent;
import com.draroren.robot.preferences.ConfigurationChangeListener;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.apple.AppleDeviceClient;
import com.draroren.robot.remoteclient.capabilities.LocalAppCapable;
import com.draroren.robot.remoteclient.nativeutils.NativeUtils;
import com.draroren.robot.remoteclient.nativeutils.NativeWindow;
import com.draroren.robot.scripting.ScriptedExecutable;
import com.draroren.robot.scripting.recorder.ScriptRecorder;
import com.draroren.robot.util.SimpleTimer;
import com.draroren.robot.util.Timer;
import com.draroren.robot.util.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Method;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputListener;

/**
 * A translucent window kept over the desktop viewer. It follows the position and
 * size of the viewer's visible area and forwards the mouse and key events to the
 * viewer and to the script recorder.
 */
class TopLayer extends JWindow implements ComponentListener, WindowListener, HierarchyBoundsListener, MouseInputListener, MouseWheelListener, KeyListener, ActionListener, Runnable, ChangeListener, ConfigurationChangeListener {
    
    private DesktopViewer viewer;
    /**
     * Opacity used while the viewer.debugTopLayer setting is on, so the layer is plainly visible
     * over the viewer.
     */
    private static final float OPACITY_TEST = 0.7f;
    
    /** Opacity of the layer when debug mode is off. */
    static final float OPACITY_REAL = 0.04f;
    /**
     * Background colour of the content pane; at OPACITY_REAL only a faint tint of it shows over
     * the viewer.
     */
    static final Color CAST_COLOR = new Color(224, 224, 224);
    /**
     * Mirrors the viewer.debugTopLayer setting, kept in step by configurationChanged; it picks the
     * opacity and gates all console tracing.
     */
    private boolean debug = false;
    /**
     * Started when the layer is shown and stopped when it is hidden; each tick reaches
     * actionPerformed.
     */
    private Timer timer;
    /**
     * Native handle of the owner frame, looked up by frame title when getDesktopOwner finds a new
     * owner; it stays null while the owner is still the initial main frame.
     */
    private NativeWindow robotWindow;
    /**
     * Window whose events this layer listens to; it begins as the main frame and is switched by
     * getDesktopOwner to whatever window holds the viewer.
     */
    private TranslucentWindow owner;
    /**
     * Set when the owner is minimised and cleared only in restoreTopLayer; while true, resize and
     * fixPosition do nothing.
     */
    private boolean iconified = false;
    /**
     * Time in milliseconds of the last Mac activation handled by sending the robot window back,
     * used to throttle that path.
     */
    private long lastActivatedTime = 0;
    /**
     * Size of the target application's content area as last measured by fixPosition; its origin
     * stays at 0,0, so contains() tests whether a viewer-relative point falls inside that area. It
     * is empty until the first successful snap, so until then no clicks, presses, releases, drags,
     * moves or wheel events reach the recorder.
     */
    private Rectangle view = new Rectangle();
    /**
     * Counts timer ticks that asked for a topmost reset; it is set back to zero each time the
     * layer is shown, so only the first two ticks after showing do it.
     */
    private int setTopmostAttempts = 0;

    /**
     * The main frame is both the AWT owner given to JWindow and the initial listened-to owner. The
     * viewer's component and hierarchy-bounds listeners make any move or resize of the viewer or
     * its ancestors reach resize. Calling configurationChanged with null forces the debug flag and
     * opacity to be applied once even though no setting changed.
     */
    TopLayer(DesktopViewer dv) {
        super(MainFrame.getInstance());
        timer = new SimpleTimer(this, "Local Application Snap Daemon", 300, true, true);
        setAlwaysOnTop(true);
        setLocationRelativeTo(null);
        addMouseListener(this);
        addMouseMotionListener(this);
        addMouseWheelListener(this);
        addKeyListener(this);
        dv.addComponentListener(this);
        owner = MainFrame.getInstance();
        owner.addWindowListener(this);
        dv.addHierarchyBoundsListener(this);
        viewer = dv;
        UserConfiguration.getInstance().addConfigurationListener(this);
        configurationChanged(null);
        getContentPane().setBackground(CAST_COLOR);
    }

    /**
     * Calls getDesktopOwner only for its side effect, so robotWindow is refreshed if the viewer
     * now sits in a different window before the handle is returned.
     */
    private NativeWindow getRobotWindow() {
        getDesktopOwner();
        return robotWindow;
    }
    
    // Get the parent window.
    private TranslucentWindow getDesktopOwner() {
        // Returns the viewer's window ancestor, or null when there is no viewer or it is not in a
        // window. When the ancestor differs from the current owner, the listener moves from the
        // old owner to the new one, the native handle is looked up by frame title and translucency
        // is switched on; repeated calls with the same ancestor change nothing. The ancestor is
        // cast to TranslucentWindow and JFrame, so the viewer must sit in a frame implementing
        // that interface.
        DesktopViewer dv = viewer;
        if (dv != null) {
            Window w = SwingUtilities.getWindowAncestor(dv);
            if (w != null && !w.equals(owner)) {
                owner.removeWindowListener(this);
                owner = (TranslucentWindow)w;
                robotWindow = NativeUtils.getInstance().getWindowByTitle(((JFrame)w).getTitle(), false);
                w.addWindowListener(this);
                
                // Turn on translucency of the new owner
                owner.setTranslucent(true);
            }
            return (TranslucentWindow)w;
        } else {
            return null;
        }
    }
    
    @Override
    public void setVisible(boolean visible) {
        if (debug) {
            System.out.println(getClass().getSimpleName()+".setVisible(" + visible + ")");
        }
        
        // Sizing happens before the window is shown and the timer starts, and the attempt counter
        // is cleared so the next two ticks again ask for a topmost reset.
        if (visible) {
            resize();
            timer.start();
            setTopmostAttempts = 0;
        } else {
            timer.stop();       
        }
        super.setVisible(visible);
    }
    
    // Resize the top layer to fill the visible part of the underlying viewer
    private void resize() {
        // Variant that leaves the Mac window stacking alone.
        resize(false);
    }
    
    // Resize the top layer to fill the visible part of the underlying viewer
    void resize(boolean fixOrder) {
        // Runs fixPosition first so the native window is snapped before the layer measures the
        // viewer. The layer takes the screen position of the viewer's visible rectangle and its
        // size: a viewer at 100,50 on screen whose visible rect starts at 0,20 and is 800x600 puts
        // the layer at 100,70, sized 800x600.
        DesktopViewer dv = viewer;
        if (dv != null && !iconified) {
            fixPosition(fixOrder, false);
            Rectangle r = dv.getVisibleRect();
            JTabbedPane tp = getTabbedParent(dv);
            if (tp != null) {
                // Removing before adding keeps at most one registration on the tab pane, even
                // though resize runs very often.
                tp.removeChangeListener(this);
                tp.addChangeListener(this);
            }
            if (dv.isShowing()) {
                Point p = dv.getLocationOnScreen();
                p.translate(r.x, r.y);
                if (getX() != p.x || getY() != p.y) {
                    setLocation(p);
                }
                if (!isAlwaysOnTop()) {
                    setAlwaysOnTop(true);
                }
                // The layer is raised on every call while the viewer is showing, so it regains its
                // place above other windows.
                toFront();
            } else {
                // Viewer not displayed, revert to positioning relative to owner
                boolean useRelative = true;
                if (tp != null) {
                    if (tp.isShowing()) {
                        Component c = tp.getSelectedComponent();
                        if (c != null) {
                            setLocation(tp.getSelectedComponent().getLocationOnScreen());
                        }
                    }
                    // Inside a tab pane the layer is sized to zero instead of following a hidden
                    // viewer, after moving to the selected tab's origin if the pane is showing.
                    useRelative = false;
                    r = new Rectangle();
                }
                if (useRelative) {
                    setLocationRelativeTo(dv);
                }
            }
            // Size, like location, is set only when it differs from the current one.
            if (getWidth() != r.width || getHeight() != r.height) {
                setSize(r.width, r.height);
            }
        }
    }
    
    /**
     * Walks up at most six ancestors of the viewer and returns the first JTabbedPane, or null. The
     * parent is fetched before the counter is tested, and cnt++ < 6 passes for cnt 0 to 5 and
     * fails at 6, giving exactly six steps. Returns null whenever the main frame is missing or not
     * showing, whatever the hierarchy.
     */
    JTabbedPane getTabbedParent(DesktopViewer dv) {
        MainFrame mf = MainFrame.getInstance();
        if (mf != null && mf.isShowing()) {
            Container parent = (Container)dv;
            int cnt = 0;
            while ((parent = parent.getParent()) != null && cnt++ < 6) {
                if (parent instanceof JTabbedPane) {
                    return (JTabbedPane)parent;
                }
            }
        }
        return null;
    }
    
    /**
     * Snaps a local application's native window so that its content area sits under the viewer on
     * screen, and records that area's size in view. Returns true whenever the client is
     * LocalAppCapable and has a target window, even if the snap was skipped because the owner is
     * hidden, a script is executing or the viewer is not showing; returns false otherwise,
     * including while hidden or iconified.
     */
    boolean fixPosition(boolean fixOrder, boolean resetTopmost) {
        DesktopViewer dv = viewer;
        if (isVisible() && dv != null && dv.isClientUsingViewer() && !iconified) {
            RemoteDesktopClient cl = dv.getClient();
            if (cl instanceof LocalAppCapable) {
                LocalAppCapable lc = (LocalAppCapable)cl;
                NativeWindow w = lc.getTargetApplicationWindow();
                if (w != null) {
                    TranslucentWindow owner = getDesktopOwner();
                    ScriptedExecutable e = MainFrame.getInstance().getScriptHandler().getExecutingObject();
                    if (owner != null && owner.isVisible() && e == null && dv.isShowing()) {
                        Rectangle frameRect = new Rectangle(dv.getLocationOnScreen(), dv.getSize());
                        Insets insets;
                        // With insets, the app window's top-left is shifted up and left by them: a
                        // viewer at 100,50 with insets left 8 and top 30 places the app at 92,20,
                        // and an app of 808x630 gives a view of 800x600.
                        if ((insets = lc.getInsets()) != null) {
                            // The insets occupy parts of the target app window
                            Rectangle appRect = w.getRect();
                            frameRect.x -= insets.left;
                            frameRect.y -= insets.top;
                            view.width = appRect.width - insets.left;
                            view.height = appRect.height - insets.top;
                            // The window is moved only when its origin differs, so a tick with the
                            // app already aligned leaves it in place; the owner's title is updated
                            // alongside each move.
                            if (appRect.x != frameRect.x || appRect.y != frameRect.y) {
                                owner.setTitle(cl);
                                w.move(frameRect.x, frameRect.y);
                            }
                        } else {
                            // Taking clientRect, filled by getRect, as the content area and the
                            // returned rectangle as the outer bounds, the move keeps their offset:
                            // a viewer at 100,50 with content at 210,140 inside bounds at 200,110
                            // moves the window to 90,20.
                            Rectangle clientRect = new Rectangle();
                            Rectangle appRect = w.getRect(clientRect);
                            view.width = clientRect.width;
                            view.height = clientRect.height;
                            if (clientRect.x != frameRect.x || clientRect.y != frameRect.y) {
                                owner.setTitle(cl);
                                w.move(frameRect.x - (clientRect.x - appRect.x), frameRect.y - (clientRect.y - appRect.y));
                            }
                        }
                        // Topmost is set only on Windows and only on ticks that request it; for
                        // that device client it is set only when no mirror app name is known or
                        // the lower-cased name contains the substring tested below.
                        if (Utils.isWindows() && resetTopmost) {
                            boolean set = true;
                            if (cl instanceof AppleDeviceClient) {
                                String app = ((AppleDeviceClient)cl).getMirrorAppName();
                                set = app == null || app.toLowerCase().contains("mirage");
                            }
                            if (set) {
                                w.setTopMost();
                            }
                        }
                        if (fixOrder && Utils.isMac()) {
                            // On Mac OS X bring the robot window to the front
                            NativeUtils.getInstance().getRobotWindow().bringToFront();
                        }
                        // The owner is raised only if it is the main frame or is already active,
                        // so a background secondary frame is not pulled forward on every tick.
                        if (owner instanceof MainFrame || ((JFrame)owner).isActive()) {
                            owner.toFront();
                        }
                        dv.repaint();
                    }
                    return true;
                }
            }
        }
        return false;
    }
    
    /** ActionListener interface implementation - called by the snap timer. */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Defers the work to run() on the Swing event dispatch thread.
        SwingUtilities.invokeLater(this);
    }

    @Override
    public void run() {
        // Counter values 0 and 1 request a reset and increment; from 2 on resetTopmost stays
        // false. Every tick passes fixOrder true, so on Mac the robot window is raised each time a
        // snap takes place.
        boolean resetTopmost = false;
        if (setTopmostAttempts < 2) {
            resetTopmost = true;
            setTopmostAttempts++;
        }
        fixPosition(true, resetTopmost);
    }
    
    /* ComponentListener interface implementation. */
    @Override
    public void componentResized(ComponentEvent e) {
        // Viewer moves and resizes re-fit the layer only while it is shown.
        if(isVisible()) {
            resize();
        }
    }

    @Override
    public void componentMoved(ComponentEvent e) {
        if(isVisible()) {
            resize();
        }
    }
    
    @Override
    public void componentShown(ComponentEvent e) {
        // Showing and hiding of the viewer are only traced.
        if (debug) {
            System.out.println(getClass().getSimpleName()+".componentShown()");
        }
    }

    @Override
    public void componentHidden(ComponentEvent e) {
        if (debug) {
            System.out.println(getClass().getSimpleName()+".componentHidden()");
        }
    }

    /* WindowListener interface implementation. */
    @Override
    public void windowOpened(WindowEvent e) {
        // Re-fits only when the opening window is the current owner; events from other windows
        // registered in windowDeactivated are ignored here.
        TranslucentWindow mf = getDesktopOwner();
        if (mf != null && mf.equals(e.getWindow()) && isVisible()) {
            resize();
        }
    }

    @Override
    public void windowClosing(WindowEvent e) {
        // When the owner closes, the layer stops listening to it and is kept on top.
        TranslucentWindow mf = getDesktopOwner();
        if (mf != null && mf.equals(e.getWindow())) {
            e.getWindow().removeWindowListener(this);
            setAlwaysOnTop(true);
        }
        
    }

    @Override
    public void windowClosed(WindowEvent e) {
        
    }

    @Override
    public void windowIconified(WindowEvent e) {
        TranslucentWindow mf = getDesktopOwner();
        if (debug) {
            System.out.println("TopLayer.windowIconified(), owner=" + (mf == null ? "null" : owner.getClass().getSimpleName())+", source="+e.getSource().getClass().getSimpleName());
        }
        // Marks the layer iconified so resizing and snapping stop. A secondary owner also hides
        // the layer, which stops the timer, while with the main frame as owner the layer stays
        // visible. The viewer then gets setOpacity(true), unlike the no-argument call in
        // restoreTopLayer.
        if (mf != null && mf.equals(e.getWindow())) {
            iconified = true;
            if (!(mf instanceof MainFrame)) {
                setVisible(false);
            }
            DesktopViewer dv = viewer;
            if (dv != null && dv.isClientUsingViewer()) {
                dv.setOpacity(true);
            }
        }
    }

    /** Brings the top layer to the front and restores the translucency. */
    void restoreTopLayer() {
        TranslucentWindow mf = getDesktopOwner();
        if (debug) {
            System.out.println("TopLayer.restoreTopLayer(), owner=" + (mf == null ? "null" : owner.getClass().getSimpleName()));
        }
        // iconified is cleared first because resize, reached from setVisible(true) and at the end,
        // does nothing while it is set. The target window and then the robot window are sent back
        // before the layer is shown, and both layer and owner are made always on top last. For
        // clients that are not LocalAppCapable the layer is not shown here, only re-fitted if
        // already visible.
        if (mf != null) {
            if (iconified) {
                if (debug) {
                    System.out.println("  TopLayer.restoreTopLayer(): setting iconified=false");
                }
                iconified = false;
            }
            DesktopViewer dv = viewer;
            if (dv != null && dv.isClientUsingViewer()) {
                RemoteDesktopClient cl = dv.getClient();
                dv.setOpacity();
                if (cl instanceof LocalAppCapable) {
                    LocalAppCapable lc = (LocalAppCapable)cl;
                    NativeWindow w = lc.getTargetApplicationWindow();
                    if (w != null) {
                        w.bringToBack(null);
                    } else if (debug) {
                        System.out.println("  TopLayer.restoreTopLayer(): target window is null!!!");
                    }
                    w = getRobotWindow();
                    if (w != null) {
                        w.bringToBack(null);
                    }
                    setVisible(true);
                }
                dv.revalidate();
                dv.repaint();
            }
            
            setAlwaysOnTop(true);
            mf.setAlwaysOnTop(true);
            if (isVisible()) {
                resize();
            }
        }
    }
    
    /**
     * Prints visibility, focus and size details, only in debug mode.
     */
    private void debugState() {
        if (!debug) {
            return;
        }
        System.out.println(getClass().getSimpleName()+".debugState():");
        System.out.println("  isVisible()="+isVisible());
        System.out.println("  isAlwaysOnTop()="+isAlwaysOnTop());
        System.out.println("  isActive()="+isActive());
        System.out.println("  hasFocus()="+hasFocus());
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        Window w = kfm.getActiveWindow();
        System.out.println("  activeWindow="+(w == null ? w : w.getClass().getSimpleName()));
        System.out.println("  focusOwner="+kfm.getFocusOwner());
        System.out.println("  focusedWindow="+kfm.getFocusedWindow());
        System.out.println("  size="+getSize());
    }
    
    @Override
    public void windowDeiconified(WindowEvent e) {
        TranslucentWindow mf = getDesktopOwner();
        if (debug) {
            System.out.println("TopLayer.windowDeiconified(), owner=" + (mf == null ? "null" : owner.getClass().getSimpleName())+", source="+e.getSource().getClass().getSimpleName());
        }
        DesktopViewer dv = viewer;
        // Restores only when the client is using the viewer and the event comes from the current
        // owner.
        if (dv != null && dv.isClientUsingViewer() && (e == null || (mf != null && mf.equals(e.getWindow())))) {
            restoreTopLayer();
        }
    }

    @Override
    public void windowActivated(WindowEvent e) {
        TranslucentWindow mf = getDesktopOwner();
        if (debug) {
            System.out.println("TopLayer.windowActivated(), owner=" + (mf == null ? "null" : owner.getClass().getSimpleName())+", source="+e.getSource().getClass().getSimpleName());
        }
        // Acts only on the owner's activation, and only while the layer is visible and not
        // iconified.
        if (mf != null && mf.equals(e.getWindow()) && isVisible() && !iconified) {
            // On Mac, when more than 200 ms passed since the last handled activation, the robot
            // window is sent back instead, with resize(true) as fallback if no handle is known;
            // quicker activations take the plain resize path. With the last at 1000, one at 1150
            // resizes (1000 < 950 fails) and one at 1250 sends back and stores 1250; the first
            // activation always sends back since the time starts at 0.
            if (Utils.isMac() && lastActivatedTime < System.currentTimeMillis() - 200) {
                // On Mac OS X handle at most one activation per 200 ms this way
                NativeWindow rw = getRobotWindow();
                if (rw != null) {
                    rw.bringToBack(null);
                } else {
                    resize(true);
                }
                lastActivatedTime = System.currentTimeMillis();
            } else {
                resize(true);
            }
        }
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
        TranslucentWindow mf = getDesktopOwner();
        if (debug) {
            System.out.println("TopLayer.windowDeactivated(), owner=" + (mf == null ? "null" : owner.getClass().getSimpleName())+", source="+e.getSource().getClass().getSimpleName());
        }
        // When the owner loses activation, every other visible window except this layer gets this
        // listener; their events reach these handlers, each of which acts only on events from the
        // owner.
        if (mf != null && mf.equals(e.getWindow())) {
            // Listen to the window events of the other visible windows as well
            Window[] ws = JFrame.getWindows();
            for (Window w : ws) {
                if (!w.equals(TopLayer.this) && !w.equals(mf) && w.isVisible()) {
                    w.addWindowListener(TopLayer.this);
                }
            }
        }
    }
    
    /* HierarchyBoundsListener interface implementation */
    @Override
    public void ancestorMoved(HierarchyEvent e) {
        // A move or resize of any ancestor re-fits the layer while it is shown.
        if(isVisible()) {
            resize();
        }
    }

    @Override
    public void ancestorResized(HierarchyEvent e) {
        if(isVisible()) {
            resize();
        }
    }
    
    
    /* Listener interface implementation - transfer the events to DesktopViewer */
    /* ***************************************************************************************/

    private void fixCoordinates(MouseEvent e, DesktopViewer dv) {
        // Mouse coordinates arrive relative to the layer, whose origin is the viewer's visible
        // rectangle; adding that rectangle's origin makes them viewer-relative. With the visible
        // rect at 40,0, a click at 10,10 on the layer becomes 50,10. The event is changed in
        // place, so recorder and viewer both see the shifted point.
        Rectangle r = dv.getVisibleRect();
        if (r.x != 0 || r.y != 0) {
            e.translatePoint(r.x, r.y);
        }
    }
    
    @Override
    public void mouseClicked(MouseEvent e) {
        DesktopViewer dv = viewer;
        if (dv != null) {
            fixCoordinates(e, dv);
            ScriptRecorder rec = MainFrame.getInstance().getRecordingModule();
            // The recorder gets only clicks inside the last measured application area, while the
            // viewer gets every click; the same split holds for press, release, drag, move and
            // wheel.
            if (rec != null && rec.isEnabled() && view.contains(e.getPoint())) {
                rec.mouseClicked(e);
            }
            dv.mouseClicked(e);
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        DesktopViewer dv = viewer;
        if (dv != null) {
            fixCoordinates(e, dv);
            ScriptRecorder rec = MainFrame.getInstance().getRecordingModule();
            if (rec != null && rec.isEnabled() && view.contains(e.getPoint())) {
                rec.mousePressed(e);
            }
            dv.mousePressed(e);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        DesktopViewer dv = viewer;
        if (dv != null) {
            fixCoordinates(e, dv);
            ScriptRecorder rec = MainFrame.getInstance().getRecordingModule();
            if (rec != null && rec.isEnabled() && view.contains(e.getPoint())) {
                rec.mouseReleased(e);
            }
            dv.mouseReleased(e);
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        DesktopViewer dv = viewer;
        if (dv != null) {
            fixCoordinates(e, dv);
            ScriptRecorder rec = MainFrame.getInstance().getRecordingModule();
            // Enter and exit go to the recorder without the area test.
            if (rec != null && rec.isEnabled()) {
                rec.mouseEntered(e);
            }
            dv.mouseEntered(e);
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        DesktopViewer dv = viewer;
        if (dv != null) {
            fixCoordinates(e, dv);
            ScriptRecorder rec = MainFrame.getInstance().getRecordingModule();
            if (rec != null && rec.isEnabled()) {
                rec.mouseExited(e);
            }
            dv.mouseExited(e);
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        DesktopViewer dv = viewer;
        if (dv != null) {
            fixCoordinates(e, dv);
            ScriptRecorder rec = MainFrame.getInstance().getRecordingModule();
            if (rec != null && rec.isEnabled() && view.contains(e.getPoint())) {
                rec.mouseDragged(e);
            }
            dv.mouseDragged(e);
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        DesktopViewer dv = viewer;
        if (dv != null) {
            fixCoordinates(e, dv);
            ScriptRecorder rec = MainFrame.getInstance().getRecordingModule();
            if (rec != null && rec.isEnabled() && view.contains(e.getPoint())) {
                rec.mouseMoved(e);
            }
            dv.mouseMoved(e);
        }
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        DesktopViewer dv = viewer;
        if (dv != null) {
            fixCoordinates(e, dv);
            ScriptRecorder rec = MainFrame.getInstance().getRecordingModule();
            if (rec != null && rec.isEnabled() && view.contains(e.getPoint())) {
                rec.mouseWheelMoved(e);
            }
            dv.mouseWheelMoved(e);
        }
    }
    
    // KeyListener interface implementation
    @Override
    public void keyTyped(KeyEvent e) {
        // Key events carry no position, so they pass unshifted and untested to the recorder, when
        // enabled, and then to the viewer.
        DesktopViewer dv = viewer;
        if (dv != null) {
            ScriptRecorder rec = MainFrame.getInstance().getRecordingModule();
            if (rec != null && rec.isEnabled()) {
                rec.keyTyped(e);
            }
            dv.keyTyped(e);
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
        DesktopViewer dv = viewer;
        if (dv != null) {
            ScriptRecorder rec = MainFrame.getInstance().getRecordingModule();
            if (rec != null && rec.isEnabled()) {
                rec.keyPressed(e);
            }
            dv.keyPressed(e);
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        DesktopViewer dv = viewer;
        if (dv != null) {
            ScriptRecorder rec = MainFrame.getInstance().getRecordingModule();
            if (rec != null && rec.isEnabled()) {
                rec.keyReleased(e);
            }
            dv.keyReleased(e);
        }
    }
    
    /* ChangeListener interface implementation  - repositioning upon tab change **********/
    
    @Override
    public void stateChanged(ChangeEvent e) {
        // A tab switch re-fits the layer without touching stacking order; this listener is
        // registered in resize.
        resize(false);
    }
    
    /* ConfigurationChangeListener implementation */
    
    @Override
    public void configurationChanged(ConfigurationChangeEvent evt) {
        // A null event applies the setting unconditionally, as at construction; otherwise only a
        // change to viewer.debugTopLayer that flips the flag has any effect. A missing value
        // counts as false.
        if (evt == null || "viewer.debugTopLayer".equals(evt.getPropertyName())) {
            Boolean b = UserConfiguration.getInstance().getBoolean("viewer.debugTopLayer");
            boolean b2 = b != null && b.booleanValue();
            if (evt == null || debug != b2) {
                debug = b2;
                float opacity = debug ? OPACITY_TEST : OPACITY_REAL;
                try {
                    // setOpacity is looked up by reflection on the runtime class; any failure in
                    // lookup or in the call is rethrown as UnsupportedOperationException.
                    Method m = getClass().getMethod("setOpacity", float.class);
                    m.invoke(this, opacity);

                } catch (Throwable ex) {
                    throw new UnsupportedOperationException("Can't set window opacity - is this Java version 1.7 or higher?");
                } 
            }
        }
    }
    
    /** Gets whether debug mode is on.
     * @return {@code true} if debug mode is on. */
    boolean isDebug() {
        return debug;
    }
}
