package com.draroren.robot.scripting;

import com.draroren.robot.scripting.interpret.java.JavaTestScriptInterpret;

/**
 * The base class of Java test scripts. A script overrides {@link #test()}, which the Java
 * interpret calls, and runs commands of the script language through {@link #run(String)}:
 * <pre>
 * public class MyTest extends DefaultJavaTestScript {
 *     public void test() {
 *         run("Step \"Login\" pass");
 *         run("Report results.htm");
 *     }
 * }
 * </pre>
 */
public class DefaultJavaTestScript {

    /**
     * Null until the Java interpret sets it before test(). run() needs it.
     */
    private ScriptingContext context;

    /**
     * The test; it does nothing unless overridden.
     */
    public void test() {
    }

    /**
     * Returns the scripting context of the run (variables, output objects, log, client).
     */
    public ScriptingContext getContext() {
        return context;
    }

    /**
     * Sets the scripting context; the Java interpret calls it before {@link #test()}.
     */
    public void setContext(ScriptingContext context) {
        this.context = context;
    }

    /**
     * Runs a command line of the script language, e.g. <code>run("Wait 1s")</code>. Variable
     * calls in it are resolved.
     * @param command the command line.
     * @return the exit code of the command.
     * @throws IllegalArgumentException when the command is invalid.
     * @throws StopRequestException when the script is to end (stop or Exit).
     */
    public int run(String command) {
        // Only works when the context's interpret is a JavaTestScriptInterpret; with any other
        // interpret the cast fails.
        return ((JavaTestScriptInterpret) context.getInterpret()).runCommand(command);
    }
}
