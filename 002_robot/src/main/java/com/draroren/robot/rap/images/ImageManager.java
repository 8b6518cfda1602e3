/*
 * Loads Swing icons from classpath resources found relative to this class, returning null rather
 * than failing when a resource is missing.
 */
package com.draroren.robot.rap.images;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * This class manages images for runtime Java applications.
 */
public class ImageManager
{

    private ImageManager() 
    {
        
    }
    
    public static ImageIcon getIcon(String name)
    {
        // A name without a leading slash resolves inside this class's package, while one starting
        // with a slash resolves from the classpath root.
        URL res = ImageManager.class.getResource(name);
        // Checked first because the ImageIcon constructor needs a real location, so callers must
        // handle a null icon.
        if (res == null)
            return null;
        return new ImageIcon(res);
    }
}
