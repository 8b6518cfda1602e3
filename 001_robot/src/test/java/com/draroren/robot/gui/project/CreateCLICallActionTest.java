package com.draroren.robot.gui.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroren.robot.scripting.project.ProjectBean;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The "Create CLI start command" of a project script, saved as a shell script and run: the exit
 * code comes from a -v variable and the log lands in a new run folder of the project's reports.
 */
class CreateCLICallActionTest {

    @Test
    void theSavedCommandRunsTheScript(@TempDir Path dir) throws Exception {
        // true creates a new project with its folder layout.
        ProjectBean pb = new ProjectBean(dir.resolve("P").toFile(), true);
        File script = new File(pb.getScriptPath(1), "cli.tpr");
        Files.write(script.toPath(), "Var A=1\nExit {CODE}\n".getBytes());

        String cmd = new CreateCLICallAction(script).createCommand(script, 0, false, true, null, null,
                Collections.singletonMap("CODE", "3"), null);
        // The variable map becomes -v CODE=3 after the script path.
        assertTrue(cmd.contains(" -r " + script.getAbsolutePath() + " -n -v CODE=3"), cmd);

        File sh = dir.resolve("cli.sh").toFile();
        Files.write(sh.toPath(), cmd.getBytes());
        ProcessBuilder b = new ProcessBuilder("sh", sh.getAbsolutePath()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("out.txt").toFile());
        // The JVM started by the command gets its own user home and runs headless.
        b.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home=" + dir.resolve("home") + " -Djava.awt.headless=true");
        Process p = b.start();
        // waitFor returns false if the run is still going after 120 s.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        String out = new String(Files.readAllBytes(dir.resolve("out.txt")));
        // Exit {CODE} with CODE=3 gives exit code 3.
        assertEquals(3, p.exitValue(), out);

        File[] runs = pb.getReportPath().listFiles();
        assertEquals(1, runs.length);
        // A run folder is named script name, underscore, digits, dot, hex digits.
        assertTrue(runs[0].getName().matches("cli\\.tpr_[0-9]+\\.[0-9a-f]+"), runs[0].getName());
        assertTrue(new File(runs[0], "log.html").isFile());
    }
}
