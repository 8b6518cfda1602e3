package com.draroren.robot.plugin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The plugin manager. It is passed to {@link Plugin#checkDependencies(PluginManager)}, and it
 * adds libraries (JAR files) to the class path at run time, so that classes of the Robot and its
 * plugins can load classes from them through <code>Class.forName(...)</code>.
 */
public class PluginManager {

    /**
     * Adds a JAR file or a class folder to the class path of the system class loader, which loads
     * the Robot and its plugins. Classes that failed to load before can be loaded after the call.
     * <p>
     * On Java 9 and later the system class loader is extended through its
     * <code>appendToClassPathForInstrumentation</code> method, which requires the JVM option
     * <code>--add-opens java.base/jdk.internal.loader=ALL-UNNAMED</code>.
     *
     * @param url the URL of the JAR file or the class folder (a <code>file:</code> URL).
     * @throws IOException when the URL can't be added.
     */
    public static void addURL(URL url) throws IOException {
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        try {
            // On Java 8 the system class loader is a URLClassLoader, and its protected addURL
            // appends to the search path. Later versions use a loader that is not a
            // URLClassLoader, so the other branch is taken there.
            if (loader instanceof URLClassLoader) {
                // Java 8 and older
                Method m = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
                m.setAccessible(true);
                m.invoke(loader, url);
            } else {
                Method m = null;
                // getDeclaredMethod sees only methods declared by that exact class, so the loop
                // walks up the superclasses until one declares the method.
                for (Class<?> c = loader.getClass(); c != null && m == null; c = c.getSuperclass()) {
                    try {
                        m = c.getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
                    } catch (NoSuchMethodException ex) {
                    }
                }
                if (m == null) {
                    throw new IOException("The system class loader " + loader.getClass().getName()
                            + " can't be extended.");
                }
                m.setAccessible(true);
                // The method takes a file system path, so the URL is turned into a path first. A
                // URL that is not a file: URL makes the File constructor throw, and that is
                // wrapped below.
                m.invoke(loader, new File(url.toURI()).getPath());
            }
        } catch (IOException ex) {
            // Rethrown unchanged so the message built above is not wrapped a second time.
            throw ex;
        } catch (Exception ex) {
            // Reflection failures land here, including a refused setAccessible when the package is
            // not opened. The cause is kept.
            throw new IOException("Failed to add " + url + " to the class path: " + ex, ex);
        }
    }
}
