package com.draroren.robot.gui.capture;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.Scalable;
import com.draroren.robot.gui.components.ScreenImageEditor;
import com.draroren.robot.util.ScreenUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A panel showing a screen image where the user drags a rectangle (the component to capture),
 * moves or resizes it by its handles, clicks to set the click point, or in pinch mode picks the
 * centre and the two finger distances of a pinch/zoom gesture. It is laid over the desktop view
 * or used inside the image dialogs. Its buttons fire the property change events "okPressed",
 * "cancelPressed" and "exitPressed" with the panel as the old value. All coordinates of the
 * public API are in image (desktop) pixels.
 */
public class CapturePanel extends JPanel implements ScreenImageEditor, MouseListener, MouseMotionListener,
        ActionListener {

    /** True paints the selection from drawImage over image; false paints drawImage with the selection from image. */
    protected boolean drawSelectedRectangleDifferent = false;
    /** The unscaled screen image. */
    protected BufferedImage origImage;
    /** The displayed (zoomed) image. */
    protected BufferedImage image;
    /** The second layer: the greyed image, or the selection overlay of a subclass. */
    protected BufferedImage drawImage;
    /** Graphics of drawImage. */
    protected Graphics2D drawImageGraphics;

    /**
     * Half the side of a handle square in view pixels. Handles are hit within 2*HANDLE, and pinch
     * rings within 3*HANDLE of their diameter.
     */
    private static final int HANDLE = 4;
    /**
     * Indexed in the same order as handles(), clockwise from the top left corner. For example, top
     * left is 1|8 = 9 and the right edge is 2.
     */
    private static final int[] HANDLE_EDGES = {9, 1, 3, 2, 6, 4, 12, 8}; // bits: 1 top, 2 right, 4 bottom, 8 left

    private boolean enableGraying;
    private boolean enablePinch, enableDragRect, enableClickPoint, enablePoints = true;
    private boolean stickImageToLeftTopCorner, resetClickPointOnSelectionChange = true, frozen;
    private Rectangle rect;
    private Point clickPoint, dragTarget, center;
    private int min, max, zoomFactor = 100;
    private boolean pinch = true;
    private Scalable scalable;
    private String helpKey, checkClickPointMessage, message;
    private Dimension messageArea;

    private final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
    private final JButton btnOk = new JButton(ApplicationSupport.getImageIcon("ok15.png"));
    private final JButton btnCancel = new JButton(ApplicationSupport.getImageIcon("cancel16.png"));
    private final JButton btnExit = new JButton("Exit");
    private final JButton btnHelp = new JButton(ApplicationSupport.getImageIcon("help16.png"));

    // Mouse drag state
    private int mode, edges;
    private Point pressPoint;
    private Rectangle pressRect;
    private Point pressClickPoint;
    private boolean moved;

    /** Creates a panel to lay over the desktop view, with its own buttons and the image greyed outside the selection. */
    public CapturePanel() {
        this(true);
    }

    /**
     * Creates a panel.
     * @param overlay true for a panel laid over the desktop view: it shows its own button bar and greys
     * the image outside the selected rectangle; false for a panel inside a dialog with its own buttons.
     */
    public CapturePanel(boolean overlay) {
        // Null layout: the only child, the button bar, is placed by positionButtons.
        super(null);
        this.enableGraying = overlay;
        buttons.setVisible(overlay);
        setOpaque(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        addMouseListener(this);
        addMouseMotionListener(this);
        btnOk.setToolTipText("Accept the selection");
        btnOk.setActionCommand("ok");
        btnCancel.setToolTipText("Cancel the selection");
        btnCancel.setActionCommand("cancel");
        btnExit.setToolTipText("Close the capture");
        btnExit.setActionCommand("exit");
        btnExit.setVisible(false);
        btnHelp.setToolTipText("Help");
        btnHelp.setActionCommand("help");
        btnHelp.setVisible(false);
        for (JButton b : new JButton[] {btnOk, btnCancel, btnExit, btnHelp}) {
            b.addActionListener(this);
            b.setMargin(new java.awt.Insets(1, 2, 1, 2));
            buttons.add(b);
        }
        buttons.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
        // Restores the normal cursor over the buttons, since the panel shows a crosshair.
        buttons.setCursor(Cursor.getDefaultCursor());
        add(buttons);
    }

    /*
     * Configuration
     */

    /** @param enable true to let the user pick the pinch centre and distances. */
    public void setEnablePinch(boolean enable) {
        enablePinch = enable;
        repaint();
    }

    /** @param enable true to grey the image outside the selected rectangle. */
    public void setEnableGraying(boolean enable) {
        enableGraying = enable;
        refreshDrawImage();
    }

    /** @param enable true to let the user drag the rectangle. */
    public void setEnableDragRect(boolean enable) {
        enableDragRect = enable;
        repaint();
    }

    /** @param enable true to let a click set the click point. */
    public void setEnableClickPoint(boolean enable) {
        enableClickPoint = enable;
        repaint();
    }

    /** @param enable true to show the resize handles of the rectangle. */
    public void setEnablePoints(boolean enable) {
        enablePoints = enable;
        repaint();
    }

    /** @param visible true to show the OK button. */
    public void setOkBtnVisible(boolean visible) {
        btnOk.setVisible(visible);
        positionButtons();
    }

    /** @param visible true to show the Exit button. */
    public void setExitBtnVisible(boolean visible) {
        btnExit.setVisible(visible);
        positionButtons();
    }

    /** @param visible true to show the Cancel button. */
    public void setCancelBtnVisible(boolean visible) {
        btnCancel.setVisible(visible);
        positionButtons();
    }

    /**
     * Sets the icon and tool tip of the Cancel button.
     * @param icon the icon.
     * @param toolTip the tool tip text.
     */
    public void setCancelIcon(Icon icon, String toolTip) {
        btnCancel.setIcon(icon);
        btnCancel.setToolTipText(toolTip);
    }

    /**
     * Adds a button to the panel's button bar.
     * @param btn the button.
     */
    public void addCustomButton(AbstractButton btn) {
        btn.setMargin(new java.awt.Insets(1, 2, 1, 2));
        buttons.add(btn);
        positionButtons();
    }

    /** @param stick true to paint the image in the top left corner and to cover the whole parent. */
    public void setStickImageToLeftTopCorner(boolean stick) {
        stickImageToLeftTopCorner = stick;
        revalidate();
    }

    /** @param reset true to drop the click point when the user drags a new rectangle. */
    public void setResetClickPointOnSelectionChange(boolean reset) {
        resetClickPointOnSelectionChange = reset;
    }

    /** @param helpKey the help topic of the Help button; null hides the button. */
    public void setHelpKey(String helpKey) {
        this.helpKey = helpKey;
        btnHelp.setVisible(helpKey != null);
        positionButtons();
    }

    /** @param message the warning shown on OK when the click point lies outside the rectangle; null for no check. */
    public void setCheckClickPointMessage(String message) {
        checkClickPointMessage = message;
    }

    /**
     * Sets the scaling of the view the panel lies over.
     * @param scalable the view, or null.
     */
    public void setScalable(Scalable scalable) {
        this.scalable = scalable;
        refreshDrawImage();
    }

    /**
     * Stops or allows the mouse selection. Setting an image ends a freeze.
     * @param freeze true to ignore the mouse.
     */
    public void setFreeze(boolean freeze) {
        frozen = freeze;
    }

    /*
     * Image
     */

    /**
     * Sets a copy of the image to be shown.
     * @param img the image, or null.
     */
    public void setImage(Image img) {
        setImage(img, true);
    }

    /**
     * Sets the image to be shown. It clears the message and ends a freeze.
     * @param img the image, or null.
     * @param copy true to show a copy (for an image that keeps changing), false to show the image itself.
     */
    public void setImage(Image img, boolean copy) {
        message = null;
        frozen = false;
        if (img == null) {
            origImage = null;
        } else if (copy || !(img instanceof BufferedImage)) {
            // A non-BufferedImage is always copied, because origImage must be a BufferedImage.
            origImage = ScreenUtils.createCompatibleCopy(img, true);
        } else {
            origImage = (BufferedImage) img;
        }
        refreshDrawImage();
    }

    @Override
    public BufferedImage getScreenImage() {
        return origImage;
    }

    @Override
    public BufferedImage getComponentImage() {
        if (origImage == null || rect == null) {
            return null;
        }
        // The rectangle is not clipped by setDragRect, so it may extend past the image. With no
        // overlap the result is null.
        Rectangle r = rect.intersection(new Rectangle(origImage.getWidth(), origImage.getHeight()));
        if (r.isEmpty()) {
            return null;
        }
        BufferedImage sub = origImage.getSubimage(r.x, r.y, r.width, r.height);
        // getSubimage shares the pixel data with origImage, so a copy is returned.
        return ScreenUtils.createCompatibleCopy(sub, true);
    }

    @Override
    public void cleanUp() {
        origImage = null;
        image = null;
        drawImage = null;
        if (drawImageGraphics != null) {
            drawImageGraphics.dispose();
            drawImageGraphics = null;
        }
        message = null;
        frozen = false;
        repaint();
    }

    /**
     * Shows a message centred in an area of the image, e.g. while the image is being prepared.
     * @param message the text, or null to remove it.
     * @param area the area size in image pixels.
     */
    public void setMessage(String message, Dimension area) {
        this.message = message;
        this.messageArea = area;
        repaint();
    }

    /** @return the message, or null. */
    public String getMessage() {
        return message;
    }

    /** Rebuilds the displayed image (and the greyed layer) from origImage. */
    protected void refreshDrawImage() {
        // The old layer's graphics must be disposed before the layer is replaced.
        if (drawImageGraphics != null) {
            drawImageGraphics.dispose();
            drawImageGraphics = null;
        }
        drawImage = null;
        if (origImage == null) {
            image = null;
        } else {
            int f = getScale();
            if (f == 100) {
                image = origImage;
            } else {
                // Integer scaling, e.g. 1920 px at 150 % gives 2880. The minimum of 1 avoids a
                // zero size, which BufferedImage rejects.
                int w = Math.max(1, origImage.getWidth() * f / 100);
                int h = Math.max(1, origImage.getHeight() * f / 100);
                image = new BufferedImage(w, h, origImage.getColorModel().hasAlpha()
                        ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(origImage, 0, 0, w, h, null);
                g.dispose();
            }
            if (isEnableGraying()) {
                // The greyed layer is the scaled image covered with black at alpha 100 of 255.
                // paintComponent shows it outside the rectangle.
                drawImage = ScreenUtils.createCompatibleCopy(image, true);
                drawImageGraphics = drawImage.createGraphics();
                drawImageGraphics.setColor(new Color(0, 0, 0, 100));
                drawImageGraphics.fillRect(0, 0, drawImage.getWidth(), drawImage.getHeight());
            }
        }
        revalidate();
        repaint();
    }

    /**
     * Called when the rectangle changes.
     * @param newRect the new rectangle, or null.
     */
    protected void rectangleChanged(Rectangle newRect) {
    }

    /** @return true if the image outside the rectangle is greyed. */
    protected boolean isEnableGraying() {
        // Greying needs a draggable rectangle too, otherwise the whole image would stay grey.
        return enableGraying && enableDragRect;
    }

    /** @return the zoom in per cent. */
    protected int getZoomFactor() {
        return zoomFactor;
    }

    /** @param zoomFactor the zoom in per cent. */
    protected void setZoomFactor(int zoomFactor) {
        this.zoomFactor = zoomFactor;
    }

    /** @return the rectangle in the coordinates of the displayed image, or null. */
    protected Rectangle getUnScaledDragRect() {
        if (rect == null) {
            return null;
        }
        int f = getScale();
        // Despite the name, this gives the rectangle scaled to the displayed image, e.g. x 100 at
        // scale 150 gives 150 (truncated).
        return new Rectangle(rect.x * f / 100, rect.y * f / 100, rect.width * f / 100, rect.height * f / 100);
    }

    /*
     * Selection
     */

    @Override
    public Rectangle getRectangle() {
        return rect == null ? null : new Rectangle(rect);
    }

    /**
     * Sets the selected rectangle.
     * @param r the rectangle in image pixels, or null.
     */
    public void setDragRect(Rectangle r) {
        rect = r == null ? null : new Rectangle(r);
        rectangleChanged(getRectangle());
        positionButtons();
        repaint();
    }

    /**
     * Sets the selected rectangle, like {@link #setDragRect(Rectangle)}.
     * @param r the rectangle in image pixels, or null.
     */
    public void setRectangle(Rectangle r) {
        setDragRect(r);
    }

    /** Removes the selected rectangle. */
    public void resetDragRect() {
        setDragRect(null);
    }

    @Override
    public Point getClickPoint() {
        return clickPoint == null ? null : new Point(clickPoint);
    }

    /**
     * Returns the click point relative to the rectangle's top left corner.
     * @return the point, the click point itself if there is no rectangle, or null.
     */
    public Point getClickPointRelativeToDragRect() {
        Point p = getClickPoint();
        if (p != null && rect != null) {
            p.translate(-rect.x, -rect.y);
        }
        return p;
    }

    /**
     * Sets the click point.
     * @param p the point in image pixels, or null.
     */
    public void setClickPoint(Point p) {
        clickPoint = p == null ? null : new Point(p);
        repaint();
    }

    /** @return the drag (drop) target, or null. */
    public Point getDragTarget() {
        return dragTarget == null ? null : new Point(dragTarget);
    }

    /**
     * Sets the drag target shown as an arrow from the click point; the user may move it.
     * @param p the target in image pixels, or null.
     */
    public void setDragTarget(Point p) {
        dragTarget = p == null ? null : new Point(p);
        repaint();
    }

    /*
     * Pinch
     */

    /**
     * Sets the pinch parameters.
     * @param center the centre.
     * @param min the smaller finger distance.
     * @param max the larger finger distance.
     * @param pinch true for pinch (fingers closing), false for zoom.
     */
    public void setParameters(Point center, int min, int max, boolean pinch) {
        this.center = center == null ? null : new Point(center);
        this.min = min;
        this.max = max;
        this.pinch = pinch;
        repaint();
    }

    /** @return the pinch centre. */
    public Point getCenter() {
        return center == null ? null : new Point(center);
    }

    /** @param p the pinch centre. */
    public void setCenter(Point p) {
        center = p == null ? null : new Point(p);
        repaint();
    }

    /** @return true for pinch, false for zoom. */
    public boolean isPinch() {
        return pinch;
    }

    /** @param pinch true for pinch, false for zoom. */
    public void setPinch(boolean pinch) {
        this.pinch = pinch;
        repaint();
    }

    /** @return the smaller finger distance. */
    public int getMin() {
        return min;
    }

    /** @param min the smaller finger distance. */
    public void setMin(int min) {
        this.min = min;
        repaint();
    }

    /** @return the larger finger distance. */
    public int getMax() {
        return max;
    }

    /** @param max the larger finger distance. */
    public void setMax(int max) {
        this.max = max;
        repaint();
    }

    /*
     * Geometry
     */

    private int getScale() {
        // The combined zoom in per cent, e.g. zoom 200 over a view at 50 gives 100. toImage and
        // mousePressed divide by it, so it must stay above zero.
        return zoomFactor * (scalable == null ? 100 : scalable.getScaleFactor()) / 100;
    }

    private Point getOffset() {
        if (stickImageToLeftTopCorner || image == null) {
            return new Point(0, 0);
        }
        // Centres the image when the panel is larger. The offset is never negative, so a larger
        // image starts at 0,0.
        return new Point(Math.max(0, (getWidth() - image.getWidth()) / 2), Math.max(0, (getHeight() - image.getHeight()) / 2));
    }

    private Point toImage(Point v) {
        Point o = getOffset();
        int f = getScale();
        // The inverse of toView, truncated. For example, with offset 10 and scale 200, view x 50
        // gives image x 20.
        return new Point((v.x - o.x) * 100 / f, (v.y - o.y) * 100 / f);
    }

    private Point toView(Point p) {
        Point o = getOffset();
        int f = getScale();
        return new Point(p.x * f / 100 + o.x, p.y * f / 100 + o.y);
    }

    private Rectangle viewRect() {
        Rectangle r = getUnScaledDragRect();
        if (r != null) {
            Point o = getOffset();
            r.translate(o.x, o.y);
        }
        return r;
    }

    private Point[] handles(Rectangle v) {
        int cx = v.x + v.width / 2, cy = v.y + v.height / 2, r = v.x + v.width, b = v.y + v.height;
        // Clockwise from the top left corner. mousePressed maps each index through HANDLE_EDGES,
        // so the order must match.
        return new Point[] {new Point(v.x, v.y), new Point(cx, v.y), new Point(r, v.y), new Point(r, cy),
            new Point(r, b), new Point(cx, b), new Point(v.x, b), new Point(v.x, cy)};
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        Dimension d = image == null ? new Dimension(0, 0) : new Dimension(image.getWidth(), image.getHeight());
        // In stick mode the panel is at least as large as its parent, so it catches the mouse over
        // the parent's whole area.
        if (stickImageToLeftTopCorner && getParent() != null) {
            d.width = Math.max(d.width, getParent().getWidth());
            d.height = Math.max(d.height, getParent().getHeight());
        }
        return d;
    }

    @Override
    public void doLayout() {
        // The null layout places nothing itself, so the button bar must be positioned here.
        positionButtons();
    }

    /** Places the button bar below the rectangle, or in the top left corner of the visible area. */
    private void positionButtons() {
        Dimension d = buttons.getPreferredSize();
        Rectangle vis = getVisibleRect();
        // Before the panel is shown, the visible rectangle is empty and the whole size is used
        // instead.
        if (vis.isEmpty()) {
            vis = new Rectangle(getSize());
        }
        Rectangle v = viewRect();
        int x = vis.x + 2, y = vis.y + 2;
        if (v != null && enableDragRect) {
            // The bar is right-aligned just below the rectangle, flipped above it if it would
            // leave the visible area, then clamped inside that area.
            x = v.x + v.width - d.width;
            y = v.y + v.height + 4;
            if (y + d.height > vis.y + vis.height) {
                y = v.y - d.height - 4;
            }
            x = Math.max(vis.x, Math.min(x, vis.x + vis.width - d.width));
            y = Math.max(vis.y, Math.min(y, vis.y + vis.height - d.height));
        }
        buttons.setBounds(x, y, d.width, d.height);
        buttons.revalidate();
    }

    /*
     * Painting
     */

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        Point o = getOffset();
        Rectangle v = viewRect();
        if (image != null) {
            if (drawImage == null) {
                g2.drawImage(image, o.x, o.y, this);
            } else {
                // The two layers swap roles: normally the greyed layer goes outside the rectangle
                // and the plain image inside it.
                BufferedImage base = drawSelectedRectangleDifferent ? image : drawImage;
                BufferedImage inner = drawSelectedRectangleDifferent ? drawImage : image;
                Shape clip = g2.getClip();
                if (v == null) {
                    g2.drawImage(base, o.x, o.y, this);
                } else {
                    // A null clip means the whole panel. Without a rectangle the base layer fills
                    // everything.
                    Area outside = new Area(clip == null ? new Rectangle(getSize()) : clip);
                    outside.subtract(new Area(v));
                    g2.setClip(outside);
                    g2.drawImage(base, o.x, o.y, this);
                    // The clip is restored before clip(v), because clip() intersects with the
                    // current clip instead of replacing it.
                    g2.setClip(clip);
                    g2.clip(v);
                    g2.drawImage(inner, o.x, o.y, this);
                    g2.setClip(clip);
                }
            }
        }
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (enableDragRect && v != null) {
            g2.setColor(Color.RED);
            g2.drawRect(v.x, v.y, v.width, v.height);
            if (enablePoints) {
                for (Point h : handles(v)) {
                    g2.setColor(Color.WHITE);
                    g2.fillRect(h.x - HANDLE, h.y - HANDLE, 2 * HANDLE, 2 * HANDLE);
                    g2.setColor(Color.RED);
                    g2.drawRect(h.x - HANDLE, h.y - HANDLE, 2 * HANDLE, 2 * HANDLE);
                }
            }
        }
        if (enableClickPoint && clickPoint != null) {
            Point p = toView(clickPoint);
            g2.setStroke(new BasicStroke(2));
            g2.setColor(Color.BLUE);
            g2.drawLine(p.x - 8, p.y, p.x + 8, p.y);
            g2.drawLine(p.x, p.y - 8, p.x, p.y + 8);
            g2.drawOval(p.x - 4, p.y - 4, 8, 8);
            if (dragTarget != null) {
                Point t = toView(dragTarget);
                g2.setColor(Color.MAGENTA);
                g2.drawLine(p.x, p.y, t.x, t.y);
                g2.drawOval(t.x - 6, t.y - 6, 12, 12);
            }
        }
        if (enablePinch && center != null) {
            Point c = toView(center);
            int f = getScale();
            // min and max are finger distances, i.e. diameters in image pixels. The radius in view
            // pixels is distance*scale/200, e.g. 100 at 150 % gives 75.
            int rmin = min * f / 200, rmax = max * f / 200;
            g2.setStroke(new BasicStroke(2));
            g2.setColor(Color.RED);
            g2.drawOval(c.x - rmin, c.y - rmin, 2 * rmin, 2 * rmin);
            g2.setColor(Color.BLUE);
            g2.drawOval(c.x - rmax, c.y - rmax, 2 * rmax, 2 * rmax);
            g2.drawLine(c.x - 6, c.y, c.x + 6, c.y);
            g2.drawLine(c.x, c.y - 6, c.x, c.y + 6);
            // A pinch closes from max to min, and a zoom opens from min to max.
            String s = (pinch ? "Pinch " + max + " \u2192 " + min : "Zoom " + min + " \u2192 " + max) + " px";
            drawLabel(g2, s, c.x - g2.getFontMetrics().stringWidth(s) / 2, c.y - rmax - 8);
        }
        if (message != null) {
            FontMetrics fm = g2.getFontMetrics();
            Dimension a = messageArea == null ? new Dimension(getWidth(), getHeight()) : messageArea;
            // The centre of the message area is converted from image to view coordinates.
            Point c = toView(new Point(a.width / 2, a.height / 2));
            drawLabel(g2, message, c.x - fm.stringWidth(message) / 2, c.y);
        }
        g2.dispose();
    }

    private void drawLabel(Graphics2D g, String s, int x, int y) {
        FontMetrics fm = g.getFontMetrics();
        g.setColor(new Color(255, 255, 225));
        g.fillRect(x - 3, y - fm.getAscent() - 2, fm.stringWidth(s) + 6, fm.getHeight() + 4);
        g.setColor(Color.BLACK);
        g.drawString(s, x, y);
    }

    /*
     * Buttons
     */

    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if ("ok".equals(cmd)) {
            // OK is refused only when a check message is set and the click point lies outside the
            // rectangle.
            if (enableClickPoint && checkClickPointMessage != null && clickPoint != null && rect != null
                    && !rect.contains(clickPoint)) {
                JOptionPane.showMessageDialog(this, checkClickPointMessage, "Click Point", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // The old value is the panel and the new value is null, so they always differ and the
            // event is never suppressed.
            firePropertyChange("okPressed", this, null);
        } else if ("cancel".equals(cmd)) {
            // The rectangle is cleared before the event, so listeners see no selection.
            if (enableDragRect) {
                resetDragRect();
            }
            firePropertyChange("cancelPressed", this, null);
        } else if ("exit".equals(cmd)) {
            firePropertyChange("exitPressed", this, null);
        } else if ("help".equals(cmd)) {
            MainFrame mf = MainFrame.getInstance();
            if (mf != null && helpKey != null) {
                mf.showHelpDialog(helpKey, SwingUtilities.getWindowAncestor(this));
            }
        }
    }

    /*
     * Mouse
     */

    private static final int NONE = 0, NEW = 1, MOVE = 2, RESIZE = 3, CENTER = 4, MIN = 5, MAX = 6, TARGET = 7;

    @Override
    public void mousePressed(MouseEvent e) {
        // Reset on every press, so a press that returns early makes later drags and releases do
        // nothing.
        mode = NONE;
        moved = false;
        if (frozen || image == null || !SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        requestFocusInWindow();
        pressPoint = toImage(e.getPoint());
        pressRect = getRectangle();
        pressClickPoint = getClickPoint();
        if (enablePinch) {
            if (center != null) {
                Point c = toView(center);
                // The view distance is converted to an image-pixel diameter to compare with min
                // and max. For example, 60 view px at scale 200 gives 60.
                double d = c.distance(e.getPoint()) * 200 / getScale();
                // The min ring is tested first, so it wins when both rings are within reach.
                if (Math.abs(d - min) <= 3 * HANDLE) {
                    mode = MIN;
                    return;
                } else if (Math.abs(d - max) <= 3 * HANDLE) {
                    mode = MAX;
                    return;
                }
            }
            // Any other press moves the centre. While pinch is enabled the rectangle and click
            // point cannot be changed.
            mode = CENTER;
            setCenter(pressPoint);
            return;
        }
        // The drag target is tested before the handles, so it can be grabbed where it overlaps the
        // rectangle.
        if (enableClickPoint && dragTarget != null && toView(dragTarget).distance(e.getPoint()) <= 2 * HANDLE) {
            mode = TARGET;
            return;
        }
        Rectangle v = viewRect();
        if (enableDragRect && v != null) {
            if (enablePoints) {
                Point[] h = handles(v);
                // Handles take precedence over the interior, so a press near an edge resizes
                // instead of moving.
                for (int i = 0; i < h.length; i++) {
                    if (h[i].distance(e.getPoint()) <= 2 * HANDLE) {
                        mode = RESIZE;
                        edges = HANDLE_EDGES[i];
                        return;
                    }
                }
            }
            if (v.contains(e.getPoint())) {
                mode = MOVE;
                return;
            }
        }
        // Every other press may start a new rectangle, or become a click if the mouse is released
        // without moving.
        mode = NEW;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (mode == NONE) {
            return;
        }
        Point p = toImage(e.getPoint());
        int dx = p.x - pressPoint.x, dy = p.y - pressPoint.y;
        // Movement under 3 image pixels is ignored until the drag starts, so a slightly shaky
        // click still counts as a click on release.
        if (!moved && Math.abs(dx) < 3 && Math.abs(dy) < 3) {
            return;
        }
        moved = true;
        Rectangle bounds = origImage == null ? null : new Rectangle(origImage.getWidth(), origImage.getHeight());
        switch (mode) {
            case CENTER:
                setCenter(p);
                break;
            case MIN:
                // The distance from the centre is a radius, so it is doubled to give the finger
                // distance.
                setMin((int) Math.round(2 * p.distance(center)));
                break;
            case MAX:
                setMax((int) Math.round(2 * p.distance(center)));
                break;
            case TARGET:
                setDragTarget(p);
                break;
            case NEW:
                if (enableDragRect) {
                    Rectangle r = new Rectangle(Math.min(p.x, pressPoint.x), Math.min(p.y, pressPoint.y),
                            Math.abs(dx), Math.abs(dy));
                    // A new rectangle is clipped to the image.
                    setDragRect(bounds == null ? r : r.intersection(bounds));
                    if (resetClickPointOnSelectionChange) {
                        setClickPoint(null);
                    }
                }
                break;
            case MOVE: {
                Rectangle r = new Rectangle(pressRect);
                r.translate(dx, dy);
                if (bounds != null) {
                    // Moving keeps the whole rectangle inside the image. A rectangle wider than
                    // the image is pinned to 0.
                    r.x = Math.max(0, Math.min(r.x, bounds.width - r.width));
                    r.y = Math.max(0, Math.min(r.y, bounds.height - r.height));
                }
                setDragRect(r);
                // The click point follows the rectangle only if it lay inside the rectangle at the
                // press.
                if (pressClickPoint != null && pressRect.contains(pressClickPoint)) {
                    setClickPoint(new Point(pressClickPoint.x + r.x - pressRect.x, pressClickPoint.y + r.y - pressRect.y));
                }
                break;
            }
            case RESIZE: {
                // Edges are computed from the rectangle at press time, so drag events do not
                // accumulate. Dragging past the opposite edge is normalised by min and abs.
                int x1 = pressRect.x, y1 = pressRect.y, x2 = x1 + pressRect.width, y2 = y1 + pressRect.height;
                if ((edges & 1) != 0) y1 += dy;
                if ((edges & 2) != 0) x2 += dx;
                if ((edges & 4) != 0) y2 += dy;
                if ((edges & 8) != 0) x1 += dx;
                Rectangle r = new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
                setDragRect(bounds == null ? r : r.intersection(bounds));
                break;
            }
            default:
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // A release without movement sets the click point at the press position. Clicks on a
        // handle, the target or in pinch mode never do.
        if (!moved && (mode == NEW || mode == MOVE) && enableClickPoint) {
            setClickPoint(pressPoint);
        }
        mode = NONE;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }
}
