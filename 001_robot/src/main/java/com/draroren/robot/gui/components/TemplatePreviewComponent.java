package com.draroren.robot.gui.components;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.scripting.TemplateImageBean;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A thumbnail of a template image (or of a part of a screen image) with a line of text below it.
 * A click opens the image in the image dialog, unless a custom mouse listener has been set.
 */
public class TemplatePreviewComponent extends JPanel {

    /**
     * The thumbnail bounds. Smaller images are never enlarged.
     */
    private static final int MAX_W = 200, MAX_H = 150;

    private final Window owner;
    private ImageDialog dialog;
    private BufferedImage image;
    private File file;
    private Rectangle viewRectangle;
    private String noImageLabel = "No image";
    private String displayText;
    private MouseListener customMouseListener;
    /**
     * Kept in a field so that setCustomMouseListener can remove it.
     */
    private final MouseListener defaultListener = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            showImageDialog();
        }
    };

    /**
     * Creates the component.
     * @param file the template image to show, or null.
     * @param frame the main window, owner of the image dialog when there is no dialog.
     * @param owner the dialog that owns the image dialog, or null.
     */
    public TemplatePreviewComponent(File file, MainFrame frame, JDialog owner) {
        // The image dialog is created on first use with this owner.
        this.owner = owner != null ? owner : frame;
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(defaultListener);
        setImageFile(file);
    }

    /**
     * Returns the image dialog that a click opens; it is created once and reused.
     * @return the dialog.
     */
    public ImageDialog getImageDialog() {
        if (dialog == null) {
            dialog = new ImageDialog(owner, "Image Preview", true);
        }
        return dialog;
    }

    /**
     * Loads and shows a template image.
     * @param file the image file, or null for no image.
     */
    public void setImageFile(File file) {
        this.file = file;
        BufferedImage img = null;
        if (file != null) {
            try {
                // An unreadable file and a format ImageIO cannot decode (null) both end with no
                // image, yet the file name is still shown.
                img = ImageIO.read(file);
            } catch (IOException ex) {
                img = null;
            }
        }
        // A new file drops the view rectangle so the crop of an earlier image is not applied to
        // it.
        viewRectangle = null;
        // Example: "a.png (120x40)" for a readable image, the name alone for an unreadable one,
        // and null for no file.
        displayText = file == null ? null : img == null ? file.getName()
                : file.getName() + " (" + img.getWidth() + "x" + img.getHeight() + ")";
        setImageInternal(img);
    }

    /**
     * Shows an image.
     * @param img the image, or null for no image.
     */
    public void setImage(Image img) {
        BufferedImage bi = null;
        if (img instanceof BufferedImage) {
            bi = (BufferedImage) img;
        } else if (img != null) {
            // Other images are drawn into an ARGB copy, because painting and getSourceRect need a
            // BufferedImage.
            bi = new BufferedImage(img.getWidth(this), img.getHeight(this), BufferedImage.TYPE_INT_ARGB);
            Graphics g = bi.createGraphics();
            g.drawImage(img, 0, 0, this);
            g.dispose();
        }
        // Cleared so that showImageDialog does not load the click point of an unrelated file. The
        // display text is kept.
        file = null;
        setImageInternal(bi);
    }

    private void setImageInternal(BufferedImage img) {
        image = img;
        revalidate();
        repaint();
    }

    /** @param label the text shown when there is no image. */
    public void setNoImageLabel(String label) {
        noImageLabel = label;
        repaint();
    }

    /** @param text the text shown below the image, or null. */
    public void setDisplayText(String text) {
        displayText = text;
        revalidate();
        repaint();
    }

    /**
     * Sets the part of the image to show.
     * @param r the rectangle in image pixels, or null for the whole image.
     */
    public void setViewRectangle(Rectangle r) {
        // Copied so that later changes to the caller's rectangle do not move the view.
        viewRectangle = r == null ? null : new Rectangle(r);
        revalidate();
        repaint();
    }

    /** @return the shown part of the image, or null for the whole image. */
    public Rectangle getViewRectangle() {
        return viewRectangle == null ? null : new Rectangle(viewRectangle);
    }

    /**
     * Replaces the default click action (the image dialog) with a listener of the caller.
     * @param l the listener; it receives the mouse events of this component.
     */
    public void setCustomMouseListener(MouseListener l) {
        // Both earlier listeners are removed before one is added, so exactly one is registered.
        // Null restores the default.
        removeMouseListener(defaultListener);
        if (customMouseListener != null) {
            removeMouseListener(customMouseListener);
        }
        customMouseListener = l;
        addMouseListener(l == null ? defaultListener : l);
    }

    private Rectangle getSourceRect() {
        Rectangle r = new Rectangle(image.getWidth(), image.getHeight());
        if (viewRectangle != null) {
            // The view is clipped to the image, and the whole image is used when nothing overlaps.
            // Example: view (150,0,100,50) on a 200x100 image gives (150,0,50,50).
            Rectangle v = viewRectangle.intersection(r);
            if (!v.isEmpty()) {
                r = v;
            }
        }
        return r;
    }

    private Dimension getThumbnailSize() {
        if (image == null) {
            return new Dimension(0, 0);
        }
        Rectangle r = getSourceRect();
        // Example: a 400x100 source gives s = min(1, 0.5, 1.5) = 0.5, a 200x50 thumbnail. A 50x30
        // source keeps s = 1.
        double s = Math.min(1.0, Math.min((double) MAX_W / r.width, (double) MAX_H / r.height));
        // At least 1 pixel: a 1000x2 source scales to 200x0 and is kept at 200x1.
        return new Dimension(Math.max(1, (int) (r.width * s)), Math.max(1, (int) (r.height * s)));
    }

    @Override
    public Dimension getPreferredSize() {
        // An explicitly set preferred size wins over the computed one.
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        FontMetrics fm = getFontMetrics(getFont());
        Insets in = getInsets();
        Dimension d = getThumbnailSize();
        // With an image the display text is measured; without one the no-image label is measured.
        String text = image == null ? noImageLabel : displayText;
        int tw = text == null ? 0 : fm.stringWidth(text);
        // One text line plus a 2 pixel gap; there is no line for null or empty text.
        int th = text == null || text.isEmpty() ? 0 : fm.getHeight() + 2;
        // At least one line high, so the no-image label fits.
        return new Dimension(Math.max(d.width, tw) + in.left + in.right, Math.max(d.height + th, fm.getHeight())
                + in.top + in.bottom);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        FontMetrics fm = g.getFontMetrics();
        Insets in = getInsets();
        g.setColor(getForeground());
        if (image == null) {
            if (noImageLabel != null) {
                g.drawString(noImageLabel, (getWidth() - fm.stringWidth(noImageLabel)) / 2,
                        (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
            }
            return;
        }
        Dimension d = getThumbnailSize();
        Rectangle r = getSourceRect();
        // Centered horizontally and aligned to the top inset, leaving the text below it.
        int x = (getWidth() - d.width) / 2;
        int y = in.top;
        // A copy, so the interpolation hint and the gray colour do not carry over to g, which
        // draws the text.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Scales the source rectangle of the image into the thumbnail.
        g2.drawImage(image, x, y, x + d.width, y + d.height, r.x, r.y, r.x + r.width, r.y + r.height, this);
        g2.setColor(Color.GRAY);
        g2.drawRect(x, y, d.width - 1, d.height - 1);
        g2.dispose();
        if (displayText != null) {
            // The 2 pixel gap matches the one in getPreferredSize.
            g.drawString(displayText, (getWidth() - fm.stringWidth(displayText)) / 2, y + d.height + 2 + fm.getAscent());
        }
    }

    /** Opens the image (with the template's click point) in the image dialog. */
    private void showImageDialog() {
        // A disabled component ignores clicks.
        if (image == null || !isEnabled()) {
            return;
        }
        ImageDialog dlg = getImageDialog();
        dlg.setImageFile(file);
        dlg.setImage(image);
        // Cleared first so the click point of an earlier template does not stay when this image
        // has none.
        dlg.getDrawPanel().setClickPoint(null);
        if (file != null) {
            TemplateImageBean bean = new TemplateImageBean();
            try {
                // The click point is set only when loading reports success.
                if (bean.loadImageProperties(file)) {
                    dlg.getDrawPanel().setClickPoint(bean.getClickPoint());
                }
            } catch (IOException ex) {
                // No click point to show
            }
        }
        dlg.setVisible(true);
    }
}
