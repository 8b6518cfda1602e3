package com.draroren.robot.rap.components;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Loads localized message bundles.
 */
public class LocalizationSupport {

    /**
     * Loads a resource bundle that lies beside a class.
     * @param locale the locale, or null for the default one.
     * @param anchor a class in the package that holds the bundle.
     * @param name the simple base name of the bundle, e.g. "AgentMessages".
     * @return the bundle for the locale, falling back to the base bundle.
     */
    public static ResourceBundle getResourceBundle(Locale locale, Class<?> anchor, String name) {
        // The no-fallback control skips the default locale: with no French bundle, "fr" gives the
        // base bundle even when the default locale has one. anchor must belong to a named package.
        return ResourceBundle.getBundle(anchor.getPackage().getName() + "." + name,
                locale == null ? Locale.getDefault() : locale, anchor.getClassLoader(),
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    }
}
