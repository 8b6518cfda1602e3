package com.draroren.robot.images;

/**
 * Anchor class of the package that holds the Robot's images. The images are loaded by name
 * relative to this class, e.g. <code>ImageLoader.class.getResource("header_left.png")</code>.
 */
public class ImageLoader {
}
