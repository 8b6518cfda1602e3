package com.draroren.robot.scripting.converter;

import java.io.File;

import javax.lang.model.SourceVersion;

/**
 * Java names for the converter: class names made from script file names and the checks of the
 * class and package names the user enters.
 */
public class JavaUtils {

    /**
     * Creates a Java class name from the name of a script file: the parts of the name without its
     * extension, split at characters other than letters and digits, each starting with a capital
     * letter, e.g. "login-test.tpr" gives "LoginTest".
     * @param f the script file, may be null.
     * @return the class name, "Script" when the file gives none.
     */
    public static String createDefaultClassName(File f) {
        // Only the last extension goes: "a.b.tpr" gives "a.b", which then splits into "A" and "B"
        // for "AB".
        String name = f == null ? "" : f.getName().replaceFirst("\\.[^.]*$", "");
        StringBuilder sb = new StringBuilder();
        // Any character other than a letter or digit splits the name, including "_" and "$".
        for (String part : name.split("[^\\p{L}\\p{N}]+")) {
            if (!part.isEmpty()) {
                sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        // A name starting with a digit gets the prefix, e.g. "1st.tpr" gives "Script1st", and an
        // empty name gives "Script".
        if (sb.length() == 0 || !Character.isJavaIdentifierStart(sb.charAt(0))) {
            sb.insert(0, "Script");
        }
        return sb.toString();
    }

    /**
     * Checks a simple Java class name.
     * @param name the name.
     * @throws IllegalArgumentException with the message for the user when the name is no valid
     * class name.
     */
    public static void checkJavaClassName(String name) {
        // Keywords such as "class" are rejected even though they have the form of identifiers.
        if (name == null || !SourceVersion.isIdentifier(name) || SourceVersion.isKeyword(name)) {
            throw new IllegalArgumentException("\"" + (name == null ? "" : name) + "\" is not a valid Java class name.\n"
                    + "The class name may contain only letters and digits and it may not start with a digit.");
        }
    }

    /**
     * Checks a Java package name, one or more names separated by dots.
     * @param pkg the package.
     * @throws IllegalArgumentException with the message for the user when the package is no valid
     * package name.
     */
    public static void checkJavaPackage(String pkg) {
        // isName checks each dot separated part as an identifier that is no keyword; an empty
        // string or a trailing dot fails.
        if (pkg == null || !SourceVersion.isName(pkg)) {
            throw new IllegalArgumentException("\"" + (pkg == null ? "" : pkg) + "\" is not a valid Java package name.\n"
                    + "The package consists of one or more dot separated names containing letters and digits.");
        }
    }
}
