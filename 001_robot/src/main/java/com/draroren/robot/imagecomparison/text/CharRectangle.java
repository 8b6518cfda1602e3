package com.draroren.robot.imagecomparison.text;

import com.draroren.robot.util.Utils;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * The location of a character on the desktop: the rectangle, the character, the collection its
 * image comes from and how much the desktop differs from that image there.
 */
public class CharRectangle extends Rectangle {

    /**
     * The image is transient: Rectangle is Serializable and this field is not written. A
     * deserialized instance has a null desktop and is never valid.
     */
    private final transient Image desktop;
    private final Character character;
    /**
     * Package-visible: getText looks up the collection's widths by this field.
     */
    final File collection;
    private final double[] difference;

    /**
     * Creates a character location.
     * @param desktop the desktop image.
     * @param p the top left corner.
     * @param w the width.
     * @param h the height.
     * @param c the character, null when it is not known.
     * @param collection the character image collection, may be null.
     * @param difference the colour difference sum (and further measures), may be null.
     */
    public CharRectangle(Image desktop, Point p, int w, int h, Character c, File collection, double[] difference) {
        // p must not be null. w and h are not checked here, and isValidRectangle judges them.
        super(p.x, p.y, w, h);
        this.desktop = desktop;
        this.character = c;
        this.collection = collection;
        this.difference = difference;
    }

    /**
     * Returns the character.
     * @return the character, or null.
     */
    public Character getCharacter() {
        return character;
    }

    /**
     * Returns how much the desktop differs from the character image.
     * @return the colour difference sum first, or null when not measured.
     */
    public double[] getDifference() {
        return difference;
    }

    /**
     * Returns whether the rectangle is a usable character image: it has a character, a size and
     * lies on the desktop.
     * @return true when it is.
     */
    public boolean isValidRectangle() {
        // The rectangle must lie wholly inside the desktop. Image.getWidth(null) is -1 while the
        // size is unknown, which makes the check fail.
        return character != null && desktop != null && width > 0 && height > 0 && x >= 0 && y >= 0
                && x + width <= desktop.getWidth(null) && y + height <= desktop.getHeight(null);
    }

    /**
     * A character location equals only itself, not another one of the same bounds: the same glyph
     * found twice at one place (e.g. from two images of a repeated character) stays two locations.
     */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    /**
     * Returns the desktop image in the rectangle.
     * @return a copy of that part of the desktop.
     */
    public BufferedImage getImage() {
        return Utils.getBufferedImage(desktop, this, true, null);
    }
}
