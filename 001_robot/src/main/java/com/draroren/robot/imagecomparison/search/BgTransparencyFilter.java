package com.draroren.robot.imagecomparison.search;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

/**
 * An image filter that makes the background colour of a template transparent. Each pixel gets a
 * similarity level of 255 minus its largest colour channel difference from the background
 * colour; pixels whose level reaches the alpha limit are background. By default (limit 255) only
 * pixels of exactly the background colour are.
 * <p>
 * Background pixels become fully transparent, or with partial transparency get an alpha equal to
 * their channel difference. The filter can also collect the levels it meets (statistics), so that
 * a GUI can move the limit to the next level up or down.
 */
public class BgTransparencyFilter extends RGBImageFilter {

    private final int bg;
    private int alphaLimit = 255;
    private boolean statistics;
    private boolean partialTransparency;
    private boolean statisticsOnly;
    private final boolean[] levels = new boolean[256];

    /**
     * Creates a filter.
     * @param bg the background colour.
     */
    public BgTransparencyFilter(Color bg) {
        this.bg = bg.getRGB();
        // filterRGB never reads x or y, so an IndexColorModel image can be filtered through its
        // palette entries alone.
        canFilterIndexColorModel = true;
    }

    /**
     * Switches collecting of the similarity levels on or off.
     * @param enable true to collect the levels.
     */
    public void setEnableStatistics(boolean enable) {
        statistics = enable;
    }

    /**
     * Switches partial transparency on or off.
     * @param enable true to give background pixels an alpha equal to their channel difference,
     * false to make them fully transparent.
     */
    public void setEnablePartialTransparency(boolean enable) {
        partialTransparency = enable;
    }

    /**
     * Sets the similarity level from which a pixel is background.
     * @param limit the level, 0 to 255.
     */
    public void setAlphaLimit(int limit) {
        // The limit is not checked here. getUpperAlpha and getLowerAlpha index the 256-entry level
        // table from it.
        alphaLimit = limit;
    }

    /**
     * Makes the filter only collect the levels and leave the pixels as they are.
     * @param only true to leave the pixels unchanged.
     */
    public void setStatisticsOnly(boolean only) {
        statisticsOnly = only;
    }

    /**
     * Returns the lowest collected level above the alpha limit, i.e. the limit that makes fewer
     * pixels transparent.
     * @return the level, or 255 when there is none.
     */
    public synchronized int getUpperAlpha() {
        // With the default limit 255 the loop never runs and 255 is returned.
        for (int i = alphaLimit + 1; i < 256; i++) {
            if (levels[i]) {
                return i;
            }
        }
        return 255;
    }

    /**
     * Returns the highest collected level below the alpha limit, i.e. the limit that makes more
     * pixels transparent.
     * @return the level, or the alpha limit when there is none.
     */
    public synchronized int getLowerAlpha() {
        // With a limit of 0 the loop never runs and the limit itself is returned.
        for (int i = alphaLimit - 1; i >= 0; i--) {
            if (levels[i]) {
                return i;
            }
        }
        return alphaLimit;
    }

    @Override
    public int filterRGB(int x, int y, int rgb) {
        // This is the largest RGB channel difference, and alpha is ignored. For example, 0x102030
        // against a 0x10202A background gives differences 0, 0 and 6, so diff 6 and level 249.
        int diff = Math.max(Math.abs((rgb >> 16 & 0xFF) - (bg >> 16 & 0xFF)),
                Math.max(Math.abs((rgb >> 8 & 0xFF) - (bg >> 8 & 0xFF)), Math.abs((rgb & 0xFF) - (bg & 0xFF))));
        int level = 255 - diff;
        if (statistics) {
            // The level getters hold the same lock, so they never read the table while it is
            // written.
            synchronized (this) {
                levels[level] = true;
            }
        }
        // Pixels below the limit keep their colour and their alpha.
        if (statisticsOnly || level < alphaLimit) {
            return rgb;
        }
        // The original alpha is replaced. With partial transparency an exact background pixel
        // (diff 0) gets alpha 0, and the pixel above gets alpha 6.
        return (partialTransparency ? diff << 24 : 0) | (rgb & 0xFFFFFF);
    }
}
