package com.draroren.robot.scripting.interpret;

import com.draroren.robot.scripting.interpret.java.JavaTestScriptInterpret;
import com.draroren.robot.scripting.interpret.tpr.TprTestScriptInterpret;

import java.io.File;
import java.net.URI;

/**
 * Creates the interprets of the supported script types: 1 for the Robot's script language
 * (<code>.tpr</code>) and 2 for Java (<code>.java</code>).
 */
public class TestScriptInterpretFactory {

    /**
     * Created eagerly. The private constructor keeps this the only instance.
     */
    private static final TestScriptInterpretFactory INSTANCE = new TestScriptInterpretFactory();

    private TestScriptInterpretFactory() {
    }

    /**
     * Returns the factory.
     */
    public static TestScriptInterpretFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Creates an interpret of a script type.
     * @param type the type, 1 or 2.
     * @return the new interpret.
     * @throws IllegalArgumentException for an unsupported type.
     */
    public TestScriptInterpret createByType(int type) {
        // The cases are the TYPE constants of the two interprets. A new script type needs a case
        // here and an entry in getSupportedInterpretTypes.
        switch (type) {
            case TprTestScriptInterpret.TYPE:
                return new TprTestScriptInterpret();
            case JavaTestScriptInterpret.TYPE:
                return new JavaTestScriptInterpret();
            default:
                throw new IllegalArgumentException("Unsupported script type: " + type);
        }
    }

    /**
     * Returns the supported script types.
     * @return the types, 1 (.tpr) and 2 (Java).
     */
    public int[] getSupportedInterpretTypes() {
        // This order is the order of getSupportedInterprets. Each call returns a new array, so
        // callers may change it.
        return new int[] {TprTestScriptInterpret.TYPE, JavaTestScriptInterpret.TYPE};
    }

    /**
     * Creates one interpret of each supported script type.
     * @return the new interprets.
     */
    public java.util.List<TestScriptInterpret> getSupportedInterprets() {
        java.util.List<TestScriptInterpret> l = new java.util.ArrayList<>();
        // Each call creates new interprets; none are cached.
        for (int type : getSupportedInterpretTypes()) {
            l.add(createByType(type));
        }
        return l;
    }

    /**
     * Creates an interpret for a script file by its extension.
     * @param uri the script URI.
     * @return the new interpret, or null when the extension is not one of a script.
     */
    public TestScriptInterpret createByExtension(URI uri) {
        // Only the extension is judged, and the file need not exist. An opaque URI has a null
        // path, which getType turns into no type, so null is returned.
        int type = getType(uri.getPath());
        return type < 0 ? null : createByType(type);
    }

    /**
     * Returns whether a file is a test script, judged by its extension.
     * @param f the file.
     */
    public static boolean isTestScript(File f) {
        return f != null && getType(f.getName()) > 0;
    }

    private static int getType(String name) {
        // The match ignores case, so "Login.TPR" is a .tpr script; a null name gives -1.
        String n = name == null ? "" : name.toLowerCase();
        return n.endsWith(".tpr") ? TprTestScriptInterpret.TYPE : n.endsWith(".java") ? JavaTestScriptInterpret.TYPE : -1;
    }
}
