package com.draroren.robot.scripting.interpret.java;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * A class loader of Java sources: a class whose source in the source folder is newer than its
 * class file (or has none) is compiled into the class folder before it is loaded.
 */
public class CompilingURLClassLoader extends URLClassLoader {

    private final File sourceDir, classDir;

    /**
     * Creates a loader that keeps the class files beside the sources.
     * @param sourceDir the root folder of the sources.
     * @throws MalformedURLException when the folder has no URL.
     */
    public CompilingURLClassLoader(File sourceDir) throws MalformedURLException {
        this(sourceDir, sourceDir);
    }

    /**
     * Creates a loader.
     * @param sourceDir the root folder of the sources.
     * @param classDir the root folder of the class files.
     * @throws MalformedURLException when the folder has no URL.
     */
    public CompilingURLClassLoader(File sourceDir, File classDir) throws MalformedURLException {
        // Only the class folder is on the URL path; sources are reached through findClass. The
        // parent is tried first, so a class it can load is never compiled here.
        super(new URL[]{classDir.toURI().toURL()}, CompilingURLClassLoader.class.getClassLoader());
        this.sourceDir = sourceDir;
        this.classDir = classDir;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        String path = name.replace('.', '/');
        File source = new File(sourceDir, path + ".java");
        File cls = new File(classDir, path + ".class");
        // Compiles when the class file is missing or older than the source. A class without a
        // source is loaded as it is, or not found.
        if (source.isFile() && (!cls.isFile() || cls.lastModified() < source.lastModified())) {
            JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
            if (javac == null) {
                throw new ClassNotFoundException(name + ": compiling it needs the Java compiler of a JDK.");
            }
            // Creates the class folder for the -d option; an existing folder is left alone.
            classDir.mkdirs();
            StandardJavaFileManager fm = javac.getStandardFileManager(null, null, null);
            // -sourcepath lets javac also compile the other classes the source uses, and
            // -proc:none skips annotation processing. With no writer or listener, the messages go
            // to standard error.
            boolean ok = javac.getTask(null, fm, null, Arrays.asList("-d", classDir.getPath(), "-sourcepath", sourceDir.getPath(),
                    "-classpath", System.getProperty("java.class.path"), "-proc:none"), null, fm.getJavaFileObjects(source)).call();
            if (!ok) {
                throw new ClassNotFoundException(name + ": the source " + source + " does not compile.");
            }
        }
        // Loads the class file from the class folder, whether it was just compiled or already
        // there.
        return super.findClass(name);
    }
}
