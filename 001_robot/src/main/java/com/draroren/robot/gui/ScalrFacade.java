package com.draroren.robot.gui;

import com.draroren.robot.gui.components.ImageScaler;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.lang.reflect.Method;

/**
 * Image scaling by the Imgscalr library (org.imgscalr:imgscalr-lib, found in the install folder
 * at run time; see ImageScalingUtility). The library is called by reflection, so the class can be
 * built without it; creating an instance fails when the library is not on the class path.
 */
public class ScalrFacade implements ImageScaler {

    /** The Imgscalr methods of the scale methods 3 to 7 of ImageScalingUtility. */
    private static final String[] METHODS = {"AUTOMATIC", "SPEED", "BALANCED", "QUALITY", "ULTRA_QUALITY"};

    private final Method resize;
    private final Class<?> methodClass;
    private final Object fitExact;

    /**
     * Creates the facade.
     * @throws ReflectiveOperationException if Imgscalr is not on the class path.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ScalrFacade() throws ReflectiveOperationException {
        // The library is looked up through the system class loader, so it must be on the system
        // class path.
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        Class<?> scalr = Class.forName("org.imgscalr.Scalr", true, cl);
        methodClass = Class.forName("org.imgscalr.Scalr$Method", true, cl);
        Class modeClass = Class.forName("org.imgscalr.Scalr$Mode", true, cl);
        // FIT_EXACT scales to exactly w by h, ignoring the aspect ratio.
        fitExact = Enum.valueOf(modeClass, "FIT_EXACT");
        // The signature must match Scalr.resize(BufferedImage, Method, Mode, int, int,
        // BufferedImageOp...). The varargs appear as an array.
        resize = scalr.getMethod("resize", BufferedImage.class, methodClass, modeClass, int.class, int.class,
                BufferedImageOp[].class);
    }

    /**
     * Scales an image to the exact size.
     * @param img the image.
     * @param method the scale method, 3 (automatic) to 7 (ultra quality).
     * @param w the width.
     * @param h the height.
     * @return the scaled image.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public BufferedImage scale(BufferedImage img, int method, int w, int h) {
        // The value is clamped to the array. Method 5 maps to index 2, BALANCED. Values below 3
        // give AUTOMATIC and values above 7 give ULTRA_QUALITY.
        Object m = Enum.valueOf((Class) methodClass, METHODS[Math.max(0, Math.min(method - 3, METHODS.length - 1))]);
        try {
            // resize is static, hence the null target. The empty array means no extra image
            // operations.
            return (BufferedImage) resize.invoke(null, img, m, fitExact, w, h, new BufferedImageOp[0]);
        } catch (ReflectiveOperationException ex) {
            // This also covers InvocationTargetException, which wraps errors thrown inside
            // Imgscalr. It is rethrown unchecked because scale declares no exceptions.
            throw new IllegalStateException("Imgscalr failed to scale the image: " + ex, ex);
        }
    }
}
