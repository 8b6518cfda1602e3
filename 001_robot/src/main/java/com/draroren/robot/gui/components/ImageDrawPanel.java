package com.draroren.robot.gui.components;

import com.draroren.robot.gui.capture.CapturePanel;
import com.draroren.robot.imagecomparison.histogram.ImageHistogram;
import com.draroren.robot.imagecomparison.search.BgTransparencyFilter;
import com.draroren.robot.util.ScreenUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;

/**
 * An extension of the CapturePanel to support image transparency.
 */
public class ImageDrawPanel extends CapturePanel {

    private boolean enableTransparency = false;
    /**
     * A color to apply the transparency to. If null on the transparency
     * calculation the color is determined as the pixel value of the upper left
     * corner of the selected rectangle or of the image.
     */
    private Color transparentColor = null;
    private Float passRate = null;
    private ImageHistogram imageHistogram;
    private Color defaultTransparencyColor;
    // The alpha limit passed to the transparency filter.
    private int minAlpha = 255;
    BgTransparencyFilter filter;
    private BufferedImage originalImage;

    public ImageDrawPanel() {
        super(false);
        this.setOpaque(false);
        setEnableDragRect(true);
        this.drawSelectedRectangleDifferent = true;
    }

    /**
     * Get the stored BufferedImage.
     * @return
     */
    public BufferedImage getImage() {
        return originalImage;
    }

    /**
     * Converts the given image to a BufferedImage and sets it to be displayed.
     * @param image The image to be displayed. This can be any instance of the
     * Image class including CursorData and its extensions.
     */
    @Override
    public void setImage(Image image) {
        originalImage = getBufferedImage(image);
        resetDisplayImage(true);
    }

    public BufferedImage getBufferedImage(Image image) {
        if (image instanceof BufferedImage) {
            return (BufferedImage)(image);
        } else if (image != null) {
            // Passing this panel as observer lets the size be read for images not yet loaded. The
            // sizes can still be -1, which the constructor rejects.
            BufferedImage img = new BufferedImage(image.getWidth(this),   // image.getWidth() returns -1
                    image.getHeight(this), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.drawImage(image, 0, 0, this);
            g.dispose();
            return img;
        }
        return null;
    }

    @Override
    protected void refreshDrawImage() {
        resetDisplayImage();
    }

    /**
     * Identifies the best color to be used to apply transparency onto.
     *
     * @return The best color to apply transparency onto, determined as the
     * value of pixel of the image in the selected rectangle, optionally in the
     * upper left corner or null if there is no image.
     *
     */
    private Color getBestTransparentColor() {
        if (transparentColor != null) {
            return transparentColor;
        } else if (originalImage == null) {
            return null;
        } else {
            Rectangle r = getRectangle();
            // Without a usable selection the top-left pixel of the whole image is the fallback
            // color.
            if (r == null || r.width < 0 || r.height < 0) {
                return new Color(originalImage.getRGB(0, 0));
            } else {
                return new Color(originalImage.getRGB(r.x, r.y));
            }
        }
    }

    public Dimension resetDisplayImage() {
        return resetDisplayImage(false);
    }

    protected Dimension resetDisplayImage(boolean force) {
        Dimension d = null;
        // In graying mode the parent builds the images from origImage, and the swap then leaves
        // the parent's output as the displayed image.
        if (isEnableGraying()) {
            origImage = originalImage;
            super.refreshDrawImage();
            // Swap the images
            BufferedImage swap = image;
            this.image = drawImage;
            drawImage = swap;
            if (image != null) {
                d = new Dimension(image.getWidth(), image.getHeight());
            }
        } else {
            if (originalImage != null) {
                int zoomFactor = getZoomFactor();
                // Integer arithmetic multiplies before dividing so small zoom values keep
                // precision. Example: zoom 50 on a 201-pixel width gives 100, not 0.
                int width = zoomFactor * originalImage.getWidth() / 100;
                int height = zoomFactor * originalImage.getHeight() / 100;
                boolean hasAlpha = originalImage.getColorModel().hasAlpha();

                if (zoomFactor == 100) {
                    image = originalImage;
                } else {
                    // Rescaling runs only when forced or when the cached image's size no longer
                    // matches the zoom, so repeated refreshes at one zoom reuse it. Example: a
                    // 200x100 original at zoom 150 gives a 300x150 image.
                    if (force || image == null || image.getWidth() != width||image.getHeight() != height) {
                        Image img = originalImage.getScaledInstance(width, height, Image.SCALE_FAST);
                        image = getBufferedImage(img);
                    }
                }

                // With transparency off and an image that has no alpha, no filtered overlay is
                // needed, so the draw image is either a darkened copy for graying or dropped
                // entirely.
                if (!this.isEnableTransparency() && !hasAlpha) {
                    if (isEnableGraying()) {
                        drawImage = ScreenUtils.createCompatibleCopy(image, true);
                        drawImageGraphics = drawImage.createGraphics();
                        drawImageGraphics.setColor(new Color(0, 0, 0, 100));
                        drawImageGraphics.fillRect(0, 0, drawImage.getWidth(), drawImage.getHeight());
                    } else {
                        filter = null;
                        drawImage = null;
                        if (drawImageGraphics != null) {
                            drawImageGraphics.dispose();
                            drawImageGraphics = null;
                        }
                    }
                } else {

                    // Instantiate the draw image
                    if (this.drawImage == null || drawImage.getWidth() != width || drawImage.getHeight() != height) {
                        drawImage = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
                        if (drawImageGraphics != null) {
                            drawImageGraphics.dispose();
                        }
                        drawImageGraphics = drawImage.createGraphics();
                    }

                    Rectangle r = getRectangle();
                    // Filtering runs only for a non-empty selection. The filter reads the unscaled
                    // original subimage, so the rectangle must lie inside the original image.
                    if (r != null && r.width > 0 && r.height > 0) {
                        lastColor = getBestTransparentColor();
                        filter = new BgTransparencyFilter(lastColor);
                        filter.setEnableStatistics(true);
                        filter.setEnablePartialTransparency(false);
                        filter.setAlphaLimit(minAlpha);
                        // Images that already carry alpha are only measured, not recolored, so
                        // their own transparency is kept.
                        filter.setStatisticsOnly(hasAlpha);
                        ImageProducer ip = new FilteredImageSource(originalImage.getSubimage(r.x, r.y, r.width, r.height).getSource(), filter);
                        Image img = Toolkit.getDefaultToolkit().createImage(ip);

                        // Draw the image in the unscaled coordinates to the draw image
                        r = this.getUnScaledDragRect();
                        // Src compositing makes the fill clear the previous overlay inside the
                        // rectangle instead of blending over it.
                        drawImageGraphics.setComposite(AlphaComposite.Src);
                        drawImageGraphics.fill(r);
                        drawImageGraphics.drawImage(img.getScaledInstance(r.width, r.height, Image.SCALE_FAST), r.x, r.y, this);
                    }
                }
                width = image.getWidth();
                height = image.getHeight();
                d = new Dimension(width, height);
            }
        }
        if (d == null) {
            d = new Dimension(0, 0);
        }
        // With no image every cached image, filter and graphics context is released, and the panel
        // collapses to 0x0.
        if (originalImage == null) {
            drawImage = null;
            image = null;
            filter = null;
            if (drawImageGraphics != null) {
                drawImageGraphics.dispose();
                drawImageGraphics = null;
            }
        }

        // Size, minimum, maximum and preferred are all set to the same value so layouts keep the
        // panel exactly the image size.
        setSize(d);
        setMinimumSize(d);
        setMaximumSize(d);
        setPreferredSize(d);
        revalidate();
        repaint();
        return d;
    }

    /**
     * This should be on top of setZoomFactor to catch OutOfMemory problem
     * @param zoomFactor
     * @return
     */
    public boolean[] setZoomFactorSafe(int zoomFactor) {
        // The first element reports whether the request was a zoom-in, and the second whether the
        // resize succeeded.
        boolean[] result = new boolean[] {zoomFactor > 100, true};
        if (getZoomFactor() != zoomFactor) {
            int old = getZoomFactor();
            int ratio = zoomFactor/old;
            super.setZoomFactor(zoomFactor);
            try {
                resetDisplayImage();
            } catch (Throwable err) {
                // Return to the original size, perform GC and return the failure (OOM)
                System.gc();
                super.setZoomFactor(old);
                result[1] = false;
                result[0] = zoomFactor > 100;
            }
        }
        return result;
    }

    private Color lastColor = null;

    @Override
    protected void rectangleChanged(Rectangle newRect) {
        boolean hasAlpha = this.getImage() != null && this.getImage().getColorModel().hasAlpha();

        // A selection change only affects the overlay, so a redraw is needed only when
        // transparency or alpha is in play.
        if (isEnableTransparency()|| hasAlpha) {
            resetDisplayImage();
            repaint();
        }

    }

    // Returns the original image
    public BufferedImage getScaledImage() {
        return getImage();
    }
    public void setScaledImage(BufferedImage scaledImage) {
    }
    public boolean isEnableTransparency() {
        return enableTransparency;
    }

    /**
     * Sets the image to be transparent in the areas what match the specified
     * transparency color.
     * @param enableTransparency True to show transparent colors, false otherwise
     */
    public void setEnableTransparency(boolean enableTransparency) {
        this.enableTransparency = enableTransparency;
        resetDisplayImage();
        repaint();
    }

    /**
     * Gets the transparency color.
     *
     * @return The color to apply transparency value onto.
     */
    public Color getTransparentColor() {
        // A color equal to the default is reported as null, meaning no explicit color was chosen.
        if (transparentColor != null && transparentColor.equals(defaultTransparencyColor)) {
            return null;
        }
        return transparentColor;
    }

    /**
     * Sets the transparency color. This color is used to calculate the
     * transparency on the associated source image.
     *
     * @param transparentColor The color to apply the transparency onto.
     *
     */
    public void setTransparentColor(Color transparentColor) {
        this.transparentColor = transparentColor;
        if (isVisible() && enableTransparency) {
            resetDisplayImage();
            repaint();
        }
    }

    /**
     * Gets the passrate.
     * @return The pass rate or null if it has not been set.
     */
    public Float getPassRate() {
        return passRate;
    }

    /**
     * Sets the pass rate.
     * @param passRate
     */
    public void setPassRate(Float passRate) {
        this.passRate = passRate;
    }

    public ImageHistogram getImageHistogram() {
        return imageHistogram;
    }

    public Color getDefaultTransparencyColor() {
        return defaultTransparencyColor;
    }

    public int getMinAlpha() {
        return minAlpha;
    }

    public void setMinAlpha(int minAlpha) {
        this.minAlpha = minAlpha;
        if (isVisible() && enableTransparency) {
            resetDisplayImage();
            repaint();
        }
    }

    /**
     * The new limit comes from the filter's statistics of the last run, so nothing happens before
     * a filter exists.
     */
    public void increaseMinAlpha() {
        if (filter != null) {
            setMinAlpha(filter.getUpperAlpha());
        }
    }

    public void decreaseMinAlpha() {
        if (filter != null) {
            setMinAlpha(filter.getLowerAlpha());
        }
    }

    public CapturePanel getDrawPanel() {
        return this;
    }    
}
