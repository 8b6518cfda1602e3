package com.draroren.robot.scripting.commands.impl;

import com.draroren.robot.gui.components.ImportFileChooserManager;
import com.draroren.robot.gui.preferences.PreferencePanel;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.commands.AbstractCommandHandler;
import com.draroren.robot.scripting.commands.EditorFriendlyCommandHandler;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.util.Utils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

/**
 * The Include command makes the procedures and variables of a script available to the including
 * one, or puts a Java archive (.jar, .zip) or a class-path folder of compiled Java test scripts on
 * the class path that the Java code of the run (Java scripts, <code>java { } endjava</code> blocks)
 * is compiled against and loaded from: <code>Include &lt;file&gt;</code>. A relative path is
 * resolved against the folder of the including script. The lines of an included script outside its
 * procedures run when the Include line runs. The editor's properties dialog chooses the file with an
 * {@link ImportFileChooserManager}.
 */
public class IncludeCommand extends AbstractCommandHandler implements EditorFriendlyCommandHandler {

    /** The context entry holding the list of the included archives and folders. */
    public static final String CONTEXT_CLASS_PATH = "CONTEXT_INCLUDED_CLASS_PATH";

    @Override
    public String[] getCommandNames() {
        return new String[]{"include"};
    }

    @Override
    public boolean canRunWithoutConnection() {
        return true;
    }

    @Override
    public void validate(List args, Map values, Map variableContainer, ScriptingContext context) throws SyntaxErrorException {
        // f may be null. Then nothing is checked here and nothing is included at compile time.
        File f = RunCommand.getFile(args, values, context, "Include");
        // The extension test ignores case, so ".JAR" and ".Zip" pass. A folder passes whatever its
        // name.
        if (f != null && !isScript(f) && !f.isDirectory() && !f.getName().toLowerCase().matches(".*\\.(jar|zip)")) {
            throw new SyntaxErrorException("File " + f.getPath() + " is no .tpr script, Java archive (.jar, .zip) or folder.");
        }
        if (variableContainer != null) {
            variableContainer.put("file", f);
        } else if (f != null && context.isCompilationContext()) {
            include(f, context);
        }
    }

    @Override
    public int execute(List args, Map values, ScriptingContext context) throws SyntaxErrorException {
        Map<String, Object> m = new HashMap<>();
        // Validation fills the container with the resolved file, so relative paths are resolved
        // the same way as at compile time.
        validate(args, values, m, context);
        include((File) m.get("file"), context);
        return 0;
    }

    private static boolean isScript(File f) {
        return f.getName().toLowerCase().endsWith(".tpr");
    }

    /**
     * Adds an archive or folder to the class path of the context, or runs (validates in a
     * compilation context) a script and adds its procedures to those of the context that have
     * other names (to a new procedure map when the context has none, as in a Java script).
     */
    @SuppressWarnings("unchecked")
    private static void include(File f, ScriptingContext ctx) throws SyntaxErrorException {
        // Archives and folders are only recorded. They take effect when getClassPath or
        // getClassLoader builds from the list.
        if (!isScript(f)) {
            List<File> l = (List<File>) ctx.get(CONTEXT_CLASS_PATH);
            if (l == null) {
                l = new ArrayList<>();
                ctx.put(CONTEXT_CLASS_PATH, l);
            }
            // Including the same archive twice adds it once. Entries keep the order of their first
            // Include.
            if (!l.contains(f)) {
                l.add(f);
            }
            return;
        }
        Map<String, Object> own = (Map<String, Object>) ctx.get(ScriptingContext.CONTEXT_PROCEDURE_MAP);
        // In a compilation context the included script is only validated. Its top-level lines run
        // for real only when the Include line is executed.
        Object included = RunCommand.run(RunCommand.load(f, ctx), ctx, ctx.isCompilationContext());
        // A result that is not a map adds no procedures. Only the script's side effects on the
        // context remain.
        if (own == null && included instanceof Map) {
            // A Java script has no procedures of its own
            own = new HashMap<>();
            ctx.put(ScriptingContext.CONTEXT_PROCEDURE_MAP, own);
        }
        if (own != null && included instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) included).entrySet()) {
                // putIfAbsent keeps procedures already known, the including script's own and those
                // of earlier includes, over same-named ones from this file.
                own.putIfAbsent(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Returns the class path that the Java code of a run is compiled against: the Robot's class
     * path and the archives and folders included in the context.
     */
    @SuppressWarnings("unchecked")
    public static String getClassPath(ScriptingContext ctx) {
        // Included entries follow the Robot's own class path, so a class found on both is taken
        // from the Robot's.
        StringBuilder sb = new StringBuilder(System.getProperty("java.class.path"));
        List<File> l = (List<File>) ctx.get(CONTEXT_CLASS_PATH);
        // With nothing included, the result is just the Robot's class path.
        for (File f : l == null ? new ArrayList<File>() : l) {
            sb.append(File.pathSeparator).append(f.getAbsolutePath());
        }
        return sb.toString();
    }

    /**
     * Returns the class loader of the archives and folders included in the context.
     * @param ctx the context.
     * @param parent the parent loader.
     * @return the loader, or the parent when nothing is included.
     */
    @SuppressWarnings("unchecked")
    public static ClassLoader getClassLoader(ScriptingContext ctx, ClassLoader parent) {
        List<File> l = (List<File>) ctx.get(CONTEXT_CLASS_PATH);
        if (l == null) {
            // With no Include, no loader is created and classes come from the parent alone.
            return parent;
        }
        List<URL> urls = new ArrayList<>();
        for (File f : l) {
            try {
                // For an existing folder, File.toURI ends the URL with a slash. URLClassLoader
                // needs that slash to read it as a class folder rather than a jar.
                urls.add(f.toURI().toURL());
            } catch (MalformedURLException ex) {
                // A file always has a URL
            }
        }
        // A new loader is made on each call. URLClassLoader asks the parent first, so the parent's
        // classes win over included ones.
        return new URLClassLoader(urls.toArray(new URL[0]), parent);
    }

    // **************** Editor ****************

    @Override
    public String getShortDescription(Map<String, String> parameters, TestScriptInterpret interpret) {
        return "Include a script or Java classes";
    }

    /**
     * The file, with the chooser of {@link ImportFileChooserManager}, and whether it is written
     * relative to the script's folder.
     */
    @Override
    public List<Preference> getVisualParameters(LinkedHashMap<String, Object> parameters, TestScriptInterpret interpret) {
        ImportFileChooserManager m = new ImportFileChooserManager();
        m.setParameters(parameters, interpret);
        List<Preference> l = new ArrayList<>();
        String container = "Include Parameters";
        Preference p = new Preference("argument", 8, "Script, Java archive or class path",
                PreferenceHelper.createHTMLHeader(this, false, "Include the procedures and variables of a script or Java classes."));
        p.setPreferredContainerName(container);
        p.setAcceptEmptyValue(false);
        p.setFileChooserManager(m);
        l.add(p);
        p = new Preference("dummy.relative", 3, "Relative to the script's folder", null);
        p.setPreferredContainerName(container);
        l.add(p);
        return l;
    }

    @Override
    public boolean hasFixedArgument(List<String> arguments) {
        return false;
    }

    @Override
    public int getCategory(StringBuilder description) {
        return 3;
    }

    /**
     * Checks the file and writes it relative to the script's folder when asked to.
     */
    @Override
    public void checkVisualParameters(Map<String, CharSequence> parameters, TestScriptInterpret interpret) throws IllegalArgumentException {
        // The check box must be read before removeDummies drops it from the map.
        boolean relative = Boolean.parseBoolean(String.valueOf(parameters.get("dummy.relative")));
        PreferenceHelper.removeDummies(parameters);
        compileParameters(parameters, interpret);
        CharSequence arg = parameters.get("argument");
        // A script not yet saved has no URI, so the path stays as chosen.
        if (relative && arg != null && interpret != null && interpret.getURI() != null) {
            try {
                // The path is made relative to the script's folder, the folder that Include
                // resolves relative paths against.
                parameters.put("argument", Utils.getRelativePath(new File(arg.toString()), new File(interpret.getURI()).getParentFile()));
            } catch (IOException ex) {
                // The path stays absolute
            }
        }
    }

    @Override
    public boolean hasCustomParameterComponent(LinkedHashMap<String, Object> parameters, TestScriptInterpret interpret, PreferencePanel[] panel) {
        return false;
    }

    @Override
    public boolean hasCustomPropertyDialog(LinkedHashMap<String, Object> parameters, TestScriptInterpret interpret, int offset, Action[] action) {
        return false;
    }
}
