/*
 * Scales a BufferedImage by one of nine numbered methods: indexes 0 to 2 draw with Java2D and
 * bicubic interpolation under different rendering hints, 3 to 7 hand the work to an ImageScaler
 * loaded by reflection from the imgscalr facade class, and 8 runs a Lanczos3 filter. The imgscalr
 * scaler is held in static state and is looked up lazily, guarded by scalrTested. getMethods lists
 * the imgscalr entries only when that lookup succeeded, and scale falls back to method 0 when it
 * did not. Setting the debug.scaling system property prints how long each scale call took.
 */
package com.draroren.robot.gui.components;

import com.draroren.robot.plugin.PluginManager;
import com.draroren.robot.util.Utils;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Utility for scaling images using different methods.
 */
public class ImageScalingUtility {
    
    /**
     * The array position is the method index that scale takes and getMethods returns, and scale
     * and getMethods test those indexes by number, so reordering the entries changes which scaler
     * runs.
     */
    public static final String[] SCALE_METHODS = new String[] {
        "Java (Quality)",
        "Java (Default)",
        "Java (Speed)",
        "Imgscalr (Automatic)",
        "Imgscalr (Speed)",
        "Imgscalr (Balanced)",
        "Imgscalr (Quality)",
        "Imgscalr (Ultra Quality)",
        "Lanczos3"
    };

    /**
     * The highest index that scale draws with Java2D; any higher index except 8 needs the imgscalr
     * scaler.
     */
    static final int LAST_JAVA_METHOD_INDEX = 2;
    
    private static ImageScaler scalr;
    /**
     * Shared by all callers; once set, no further load is attempted, so after a failed lookup
     * scalr stays null for the life of the class.
     */
    private static boolean scalrTested = false;
    
    private static boolean debug = System.getProperty("debug.scaling") != null;
    
    /**
     * Maps each display name to its index in array order, which the LinkedHashMap keeps; for
     * example, without imgscalr the result holds only indexes 0, 1, 2 and 8.
     */
    public static Map<String, Integer> getMethods() {
        Map<String, Integer> methods = new LinkedHashMap<String, Integer>(SCALE_METHODS.length);
        if (!scalrTested) {
            loadScalr();
        }

        for (int i=0; i< SCALE_METHODS.length; i++) {
            // i < 3 keeps the Java2D methods and i > 7 keeps Lanczos3; indexes 3 to 7 appear only
            // when the facade loaded.
            if (i < 3 || i > 7 || scalr != null) {
                methods.put(SCALE_METHODS[i], i);
            }
        }
        return methods;
    }
    
    /**
     * Tries three sources in order: the facade class already on the class path, then the named jar
     * in the install path added through PluginManager, then every jar in the install directory
     * whose name starts with "imgscalr-".
     */
    private static void loadScalr() {
        // Set before any attempt so that a failed lookup is not repeated on later calls.
        scalrTested = true;
        try {
            scalr = (ImageScaler)Class.forName("com.draroren.robot.gui.ScalrFacade").newInstance();
        } catch (Throwable error) {
            String path = Utils.getInstallPath();
            File imgscalrLib = new File(path, "imgscalr-lib-4.2.jar");
            if (imgscalrLib.exists()) {
                try {
                    PluginManager.addURL(imgscalrLib.toURI().toURL());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    scalr = (ImageScaler)Class.forName("com.draroren.robot.gui.ScalrFacade").newInstance();
                } catch (Throwable err) {
                    // In case of ClassNotFoundException, continue the hunt for the
                    // jar file. There may be multiple jars in the lib directory.
                }
            }
            
            if (scalr == null) {
                // listFiles returns null when the path is not a readable directory. The search ends
                // there in that case.
                File[] jars = new File(path).listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return new File(dir, name).isFile() && name.endsWith(".jar");
                    }
                });
                
                if (jars == null) {
                    return;
                }
                // Each candidate jar is added to the plugin class path before the retry; the loop
                // returns on the first jar that yields the facade.
                for (File f: jars) {
                    if (f.getName().startsWith("imgscalr-")) {
                        try {
                            PluginManager.addURL(f.toURI().toURL());
                            scalr = (ImageScaler)Class.forName("com.draroren.robot.gui.ScalrFacade").newInstance();
                            return;
                        } catch (Throwable err) {
                            // In case of ClassNotFoundException, continue the hunt for the
                            // jar file. There may be multiple jars in the lib directory.
                        }
                    }
                }
            }
        }
    }
    
    public static BufferedImage scale(BufferedImage img, int method, int width, int height) {
        // The finally block reads this on every exit, including Lanczos3 and exceptions; when
        // method 5 falls back below, the message names method 0, "Java (Quality)", because method
        // has been reassigned.
        long time = System.currentTimeMillis();
        try {
        
            // Lanczos3 Filter
            if (method == 8) {
                Lanczos3ScalingFilter filter = new Lanczos3ScalingFilter(width, height);
                return filter.filter(img, null);
            }
            
            if (method > LAST_JAVA_METHOD_INDEX) {
                if (!scalrTested) {
                    loadScalr();
                }
                if (scalr == null) {
                    // Without imgscalr, the request degrades to the Java2D quality method instead
                    // of failing.
                    method = 0;
                }
            }

            if (method <= LAST_JAVA_METHOD_INDEX) {
                // Only the device configuration is taken from the source image's graphics, so the
                // output is created compatible with it, and that graphics is disposed at once.
                Graphics2D gin = img.createGraphics();
                GraphicsConfiguration gc = gin.getDeviceConfiguration();
                gin.dispose();

                // TRANSLUCENT keeps an alpha channel, so transparent areas of the source stay
                // transparent.
                BufferedImage out = gc.createCompatibleImage(width, height, Transparency.TRANSLUCENT);
                Graphics2D g = out.createGraphics();
                // Src replaces destination pixels rather than blending, so partly transparent
                // source pixels are copied as they are.
                g.setComposite(AlphaComposite.Src);
                
                Object quality;
                switch (method) {
                    case 1:
                        quality = RenderingHints.VALUE_RENDER_DEFAULT;
                        break;
                    case 2:
                        quality = RenderingHints.VALUE_RENDER_SPEED;
                        break;
                    default:
                        quality = RenderingHints.VALUE_RENDER_QUALITY;
                        break;
                }
                
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, quality);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.drawImage(img, 0, 0, width, height, null);
                g.dispose();
                return out;
            } else {
                return scalr.scale(img, method, width, height);
            }
        } finally {
            if (debug) {
                time = System.currentTimeMillis() - time;
                System.out.println("Scale time (method "+SCALE_METHODS[method]+"): "+time+"ms");
            }
        }
    }
}
