package com.draroren.robot.imagecomparison;

import com.draroren.robot.scripting.ScriptingContext;

import java.awt.Image;
import java.awt.Rectangle;

/**
 * An image comparison method: it compares the desktop image (or an area of it) with a template
 * image or looks for something on it. A module is stateful, so every comparison uses its own
 * instance, see {@link ImageComparisonModuleFactory}. The comparison result is 1 when the
 * comparison passed and 0 when it failed.
 */
public interface ImageComparisonModule {

    /**
     * Returns the method name, the value of the <code>method</code> parameter of the commands.
     * @return the method name.
     */
    String getMethodName();

    /**
     * Returns a short description of the method.
     * @return the description.
     */
    String getMethodDescription();

    /**
     * Sets the template image used by {@link #compareToBaseImage}.
     * @param img the template image.
     */
    void setBaseImage(Image img);

    /**
     * Sets the template image and compares it with the desktop.
     * @param desktopImage the desktop image.
     * @param area the area of the desktop to compare, null for the whole desktop.
     * @param image the template image.
     * @param methodParams the method parameters, may be null.
     * @param ctx the context the results (variables) go to.
     * @param passRate the pass rate from 0 to 1.
     * @return 1 when the comparison passed, 0 when it failed.
     */
    float compare(Image desktopImage, Rectangle area, Image image, String methodParams, ScriptingContext ctx, float passRate);

    /**
     * Compares the template set by {@link #setBaseImage(Image)} with the desktop.
     * @param desktopImage the desktop image.
     * @param area the area of the desktop to compare, null for the whole desktop.
     * @param methodParams the method parameters, may be null.
     * @param ctx the context the results (variables) go to.
     * @param passRate the pass rate from 0 to 1.
     * @return 1 when the comparison passed, 0 when it failed.
     */
    float compareToBaseImage(Image desktopImage, Rectangle area, String methodParams, ScriptingContext ctx, float passRate);

    /**
     * Returns whether the method compares the desktop with a template image.
     * @return true when a template is required.
     */
    boolean isSecondImageRequired();

    /**
     * Returns whether the method reads the <code>methodParams</code> string.
     * @return true when method parameters are read.
     */
    boolean isMethodParamsSupported();
}
