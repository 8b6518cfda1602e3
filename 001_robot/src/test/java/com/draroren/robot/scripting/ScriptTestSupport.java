package com.draroren.robot.scripting;

import com.draroren.robot.imagedoctor.ImageDoctor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs scripts from files the way the command line does.
 */
public class ScriptTestSupport {

    static {
        // The execution log and ImageIO write temporary files there.
        new File(System.getProperty("java.io.tmpdir")).mkdirs();
    }

    /** The messages of the last run. */
    public String output;
    /** The script manager of the last run. */
    public ScriptManagerImpl manager;

    /**
     * Writes a script and runs it with the options.
     * @return the exit code.
     */
    public int run(File dir, String name, String text, String... options) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        List<String> args = new ArrayList<>(Arrays.asList(options));
        // The options come first, then -r and the script file.
        args.add("-r");
        args.add(f.getPath());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new manager for each run, so manager holds only the scripts of this run.
        manager = new ScriptManagerImpl(true);
        // A main window left by a GUI test would make the Image Doctor ask about failed comparisons
        ImageDoctor.getInstance().setEnabled(false);
        ExecOrCompileThread t = new ExecOrCompileThread(args.toArray(new String[0]), null, manager, null,
                new PrintStream(out, true, "UTF-8"));
        // run() instead of start(): the script ends on this thread before its output is read.
        t.run();
        output = out.toString("UTF-8");
        return t.getExitCode();
    }

    /** Returns the text of a file. */
    public static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
