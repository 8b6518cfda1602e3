package com.draroren.robot.remotecontrol;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.AutomatedRunnable;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.dialogs.LoginDialog;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.scheduler.Schedule;
import com.draroren.robot.scripting.ExecOrCompileThread;
import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptListener;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.ScriptManagerImpl;
import com.draroren.robot.scripting.ScriptedExecutable;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.util.Utils;

import java.awt.Window;
import java.io.File;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * The class implementing the protocol of the remote control server.
 * <br><br>
 * The application protocol is quite simple in order to facilitate creating clients 
 * in Telnet or similar programs. A typical command is a single line command with 
 * arguments separated by a space character. The response doesn't have to include any EOM or 
 * similar marker; the server ends each response with an empty line. The only "command" causing the server to close the client connection is 'bye', 
 * which also must not include any EOM or marker in order to work with the telnet.
 * <br><br>
 * The protocol <b>automatically</b> takes the response to the "new connection" command. 
 * The <b>response begins with the 'TRC 2.0' line</b>, followed by 
 * the application name and version on 2nd line, followed by a text 
 * informing the remote user how to get the list of commands. 
 * 
 * @see RemoteControlServer
 */
class RemoteServerProtocol implements RemoteControlConstants {
    
    /** The verison of this protocol implementation. */
    private static final String VERSION = "2.0";

    /** The header sent automatically by the server when a client connects. */
    private static final String HEADER = "TRC 2.0" + "\n" +
            ApplicationSupport.APPLICATION_NAME + " " + ApplicationSupport.APPLICATION_VERSION + "\n" +        
                        "Press Enter or type 'help' for available commands\n";
    
    /** The string holding the help reference. */
    private static final String HELP = "Available commands:\n"
            + "bye                  ... close the connection and exit the session\n"
            + "start [FILE] [OPTS]  ... start the specified remote script (do not wait for it to finish)\n"
            + "execute [FILE] [OPTS]... start the specified remote script (wait for it to finish)\n"
            + "pause [NAME]         ... pause the currently executed script\n"
            + "resume [NAME]        ... resume the paused test script\n"
            + "stop [NAME]          ... stop the test script\n"
            + "list                 ... list the currently executing test scripts\n"
            + "kill-server          ... shut down the server\n"
            + "kill-session         ... end the Robot\n"
            + "help          ... display this help\n"
            + " \n"
            + "[FILE] is the full path of the test script or schedule file\n"
            + "       the remote (server) machine\n"
            + "[NAME] is the thread ID (highest priority) or the test script file\n"
            + "       name or full path. It may be omitted if the Robot instance executes\n"
            + "       just one test script. Execute 'list' to get the files/IDs.\n";
    
    /**
     * Processes the specified input.
     * 
     * @param line the input
     * @param clientHostName the connected client host name
     * @param socket the client connection socket
     * @param out the writer of the client connection
     * @return the response string ending with one of new-line character
     */
    String processInput(String line, String clientHostName, Socket socket, PrintWriter out) {
        // A null line marks a new connection, so the client gets the header instead of a command
        // response.
        if (line == null) {
            return HEADER;
        }
        
        // Split the command-line to small pieces
        String[] elements = Utils.splitCli(line);
        // Only the command word is lower-cased, so commands are case-insensitive while file and
        // thread names keep the case they were typed in.
        String cmd = elements.length == 0 ? "" : elements[0].toLowerCase();
        
        // Empty command or asking for help?
        if (cmd.isEmpty() || "help".equals(cmd)) {
            // A bare Enter splits into no elements, and that case answers with the help text as
            // the header promises.
            return HELP;
        }
        
        // Resolves the 'pause' command
        if (cmd.equals("pause")) {
            // Only the element at index 1 is used as the name and any further elements are
            // ignored. A missing name is passed as null, which works only when exactly one script
            // or schedule is executing.
            return pause(true, elements.length == 1 ? null : elements[1], clientHostName);
        }

        // Resolves the 'resume' command
        else if (cmd.equals("resume")) {
            return pause(false, elements.length == 1 ? null : elements[1], clientHostName);
        }

        // Resolves the 'stop' command
        else if (cmd.equals("stop")) {
            return stop(elements.length == 1 ? null : elements[1], clientHostName);
        }
        
        // Resolves the 'list' command
        else if (cmd.equals("list")) {
            return list();
        }
        
        // Resolves the 'start' command
        else if (cmd.equals("start")) {
            return start(elements, out);
        }
        
        // Resolves the 'execute' command
        else if (cmd.equals("execute")) {
            return execute(elements, out);
        }
        
        // The 'kill-session' command: the server ends the Robot after sending this response
        else if (cmd.equals("kill-session")) {
            // The reply is code 0. Ending the Robot is left to the server after it sends this
            // reply.
            return buildResponse(0, "The Robot is ending.");
        }
        
        // The 'kill-server' command is expected to be handled by the server itself
        else if (cmd.equals("kill-server")) {
            // The server is expected to handle 'kill-server' before this method is called, so
            // reaching this line throws.
            throw new IllegalStateException("Internal protocol error: unexpected '" + cmd + "'");
        }
        
        // This reply is built by hand, but it keeps the same "code text\n" shape as buildResponse.
        return "5 Unknown command: '" + cmd + "'\n";
    }

    /**
     * Starts the script in parallel.
     * @param args the arguments that need to contain the file name at index #1
     * @return the response
     */
    private String start(String[] args, PrintWriter out) {
        return runScript(args, false, out);
    }

    /**
     * Executes the script and waits for it to finish.
     * @param args the arguments that need to contain the file name at index #1
     * @return the response
     */
    private String execute(String[] args, PrintWriter out) {
        return runScript(args, true, out);
    }
    
    /**
     * Runs the script.
     * @param args the arguments that need to contain the file name at index #1
     * @param out the PrintWriter for subscription with the script hadnler to get the
     * executing script name.
     * @return the report
     */
    private String runScript(String[] args, boolean waitForScriptEnd, PrintWriter out) {
        
        if (args == null || args.length < 2 || args[1] == null || args[1].trim().isEmpty()) {
            return buildResponse(6, 
                    "Usage: " + args[0].toLowerCase() + " <scriptOrScheduleFile> [<options>]");
        }
        
        // Let's check the file
        File f = new File(args[1]);
        // A missing file and an unreadable file are both rejected with code 6 before any script
        // arguments are built.
        if (!f.exists()) {
            return buildResponse(6, 
                    "The '" + f + "' file does not exist!");
        }
        if (!f.canRead()) {
            return buildResponse(6, 
                    "The '" + f + "' file exists but can not be read!");
        }
        
        ApplicationSupport app = ApplicationSupport.getSharedInstance();
        MainFrame mf = MainFrame.getInstance();
        // The client's options come first, then "-r" and the absolute path. For example, "start
        // a.tpr X Y" gives [X, Y, -r, <absolute path of a.tpr>].
        List<String> l = new ArrayList();
        if (args.length > 2) { // We've got also some options
            for (int i = 2; i < args.length; i++) {
                l.add(args[i]);
            }
        }
        l.add("-r");
        l.add(f.getAbsolutePath());
        // The .xml extension, in any case, is the only sign of a schedule. It changes only the
        // wording of the reply.
        boolean schedule = f.getName().toLowerCase().endsWith(".xml");
        Integer exitCode = null;
        StatusListener status = null;
        
        // When the GUI was already initialized, execute within the Robot instance
        if (mf != null) {
            // If the login dialog is still up, it is closed and the method waits up to 10 s for
            // the main frame to show. If the frame is still hidden, the script does not run.
            if (!disposeLoginDialog(10000)) {
                return buildResponse(6, "The GUI is not displayed properly. Check the instance state please.");
            }
            String[] scriptArgs = l.toArray(new String[l.size()]);
            ExecOrCompileThread t = new ExecOrCompileThread(
                scriptArgs, 
                null,
                mf.getScriptHandler(), mf, System.out);
            if (waitForScriptEnd) {
                status = new StatusListener(out, f);
                // The listener is registered before the run so that the STARTED event can write
                // the "Starting ..." line to the client before the final reply.
                mf.getScriptHandler().addScriptListener(status);
                // run() executes on this connection's thread, so the reply is held back until the
                // script ends. start() in the other branch returns at once.
                t.run();
                exitCode = t.getExitCode();
                mf.getScriptHandler().removeScriptListener(status);
            } else {
                t.start();
            }
        }
        
        // Otherwise start a new robot instance
        else {
            
            // Force headless mode if not specified
            if (!l.contains("-n") && !l.contains("--nodisplay")) {
                // Both the short and the long form are checked, so "-n" is not added a second
                // time.
                l.add("-n");
            }
            String[] scriptArgs = l.toArray(new String[l.size()]);
            AutomatedRunnable r = app.createAutomatedRunnable(
                    "RC Server: " + f.getName(), scriptArgs, System.out, false);
            if (waitForScriptEnd) {
                status = new StatusListener(out, f);
                // This branch has no explicit removal; the listener removes itself when it
                // receives the FINISHED event.
                r.getScriptManager().addScriptListener(status);
                r.run();
                exitCode = r.getExitCode();
            } else {
                // The new instance runs on its own thread, so 'start' replies without waiting and
                // no exit code is known.
                Thread t = new Thread(r);
                t.start();
            }
        }
        
        String s = (schedule ? "Schedule" : "Script") + " '" + f.getAbsolutePath() + "'";
        if (waitForScriptEnd) {
            // A stop outranks the exit code in the text. The numeric code of the reply still comes
            // from exitCode.
            if (status != null && status.isStopped()) {
                s += " was STOPPED";
                String r = status.getStopReason();
                if (r != null && !r.isEmpty()) {
                    s += ": \"" + r + "\"";
                }
                s+= ".";
            } else if (exitCode == null) {
                s += " was executed successfully.";
            } else {
                // The exit code also becomes the reply code. For example, exit code 3 gives "3
                // Script '...' was executed successfully with the FAIL result (exit code = 3)."
                s += " was executed successfully with the " + (exitCode == 0 ? "PASS" : "FAIL" ) + " result (exit code = " + exitCode + ").";
            }
        } else {
            s += " was started successfully.";
        }
        
        // A null exit code can come from a non-waiting start or a finished run that reported none;
        // either way the reply code is 0.
        return buildResponse(exitCode == null ? 0 : exitCode, s);
    }
    
    /**
     * Disposes the Robot Login dialog.
     * @param timeoutMs the maximum amount of time to wait for the main frame to
     * be displayed
     * @return true if the main frame is displayed
     */
    private boolean disposeLoginDialog(int timeoutMs) {
        MainFrame mf = MainFrame.getInstance();
        if (mf != null && !mf.isShowing()) {
            Window[] ws = Window.getWindows();
            if (ws != null && ws.length > 0) {
                for (Window w : ws) {
                    if (w instanceof LoginDialog) {
                        final Window ld = ((LoginDialog)w).getWindow();
                        if (ld != null && ld.isShowing()) {
                            // The dialog is disposed on the event dispatch thread, and the loop
                            // below does not block on it.
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    ld.dispose();
                                }
                            });
                        }
                    }
                }
            }

            long maxTime = System.currentTimeMillis() + timeoutMs;
            // The loop polls every 100 ms until the frame shows or the timeout passes. An
            // interrupt does not end the wait.
            while (!mf.isShowing() && System.currentTimeMillis() < maxTime) {
                try {
                    Thread.sleep(100l);
                } catch (InterruptedException ex) {
                    // no-op
                }
            }
        }
        // This is also true without any waiting when the frame was already showing.
        return (mf != null && mf.isShowing());
    }
    
    /**
     * A podium for the future implementation returning the information to let
     * another application (e.g. a watch dog) to kill the robot instance.
     * @return the string identifying the robot process to kill
     */
    private String killRobot() {
        return "Not yet supported\n";
    }
    
    /**
     * Gets the file of the specified script or schedule.
     * @param se the object to determine the file name for
     * @return the file or null if it cannot be determined
     */
    private File getFile(ScriptedExecutable se) {
        File f = null;
        if (se instanceof TestScriptInterpret) {
            // File(URI) throws IllegalArgumentException for a URI that is not a file URI. Callers
            // catch exceptions from this method.
            f = new File(((TestScriptInterpret)se).getURI());
        } else if (se instanceof Schedule) {
            f = ((Schedule)se).getFile();
        }
        return f;
    }
    
    /**
     * Pauses or resumes the script. This method given the specified name, it tries resolve the
     * test script in a hierarchy:
     * - it is a thread name of a running test script / schedule
     * - it is an absolute path of a running test script / schedule
     * - it is a file name of a running test script / schedule
     * <br>If the name is not provided, then it expects one test script to be running.
     * @param pause true to pause, false to resume
     * @param name the name to identify the test script
     * @param clientHostName the client host name or IP address used to report pause in the
     * stop reason / log messages
     * @return the response
     */
    private String pause(boolean pause, String name, String clientHostName) {
        StringBuilder err = new StringBuilder();
        ScriptedExecutable ti = getExecutingObject(name, err);
        if (ti == null) {
            return err.toString();
        }
        String tname = "";
        try {
            // A null or unresolvable file makes this throw. The name part is then left empty, and
            // the messages still read correctly.
            tname = getFile(ti).getName() + " ";
        } catch (Exception e) {}
        
        // The script is not executing?
        if (!ti.isExecuting()) {
            return buildResponse(6, 
                    "The " + tname + "test script is not executing.");
        }
        
        String verb = pause ? "Paused" : "Resumed";
        String from = (clientHostName == null) ? "" : " from " + clientHostName;
        
        // If the caller wants to pause...
        if (pause) {
            
            // The script is already paused?
            if (ti.isPause()) {
                return buildResponse(6, 
                        "The " + tname + "test script is already paused.");
            }

            // Pause
            ti.setPause(this, true, verb + " through Remote Control" + from);
        }
        
        // If the caller wants to resume
        else {
            
            // The script is not paused?
            if (!ti.isPause()) {
                return buildResponse(6, 
                        "The " + tname + "test script is not paused.");
            }

            // Resume
            ti.setPause(this, false, verb + " through Remote Control" + from);
        }

        // Wait a while and check that the script is not already finished
        try { Thread.sleep(500l); } catch (InterruptedException e) {}
        if (!ti.isExecuting()) {
            return buildResponse(6, 
                    "The " + tname + "test script is not executing any more.");
        }

        // OK, done
        return buildResponse(0, verb + " the " + tname + "test script.");
    }
    
    /**
     * Stops the script. This method given the specified name, it tries resolve the
     * test script in a hierarchy:
     * - it is a thread name of a running test script / schedule
     * - it is an absolute path of a running test script / schedule
     * - it is a file name of a running test script / schedule
     * <br>If the name is not provided, then it expects one test script to be running.
     * @param name the name to identify the test script
     * @param clientHostName the client host name or IP address used to report pause in the
     * stop reason / log messages
     * @return the response
     */
    private String stop(String name, String clientHostName) {
        StringBuilder err = new StringBuilder();
        ScriptedExecutable ti = getExecutingObject(name, err);
        if (ti == null) {
            return err.toString();
        }
        String tname = "";
        try {
            tname = getFile(ti).getName() + " ";
        } catch (Exception e) {}
        
        // The script is not executing?
        if (!ti.isExecuting()) {
            return buildResponse(6, 
                    "The " + tname + "test script is not executing.");
        }
        
        String s = "Stopped through Remote Control";
        if (clientHostName != null) {
            s += " from " + clientHostName;
        }
        ti.setStop(this, true, true, s);
        // The reply is sent right after the stop is requested; it does not wait for the script to
        // end.
        return buildResponse(0, "Stopped the " + tname + "test script.");
    }
    
    /**
     * Lists the scripts that are currently running.
     * @return the response
     */
    private String list() {
        StringBuilder b = new StringBuilder();
        List<Schedule> ls = getExecutingSchedules();
        String s;
        if (ls != null && !ls.isEmpty()) {
            b.append("Number of executing schedules: ").append(ls.size());
            b.append("\n<Schedule File>, <Thread ID>");
            for (Schedule sc : ls) {
                s = "<unknown>";
                try {
                    File f = sc.getFile();
                    s = f.getAbsolutePath();
                } catch (Exception e) {}
                b.append("\n").append(s).append(", ");
                Thread t = sc.getExecThread();
                s = (t == null ? null : t.getName());
                b.append(s == null ? "<unknown>" : s);
            }
            // The separator line holds a space so it is not empty; per the protocol, an empty line
            // marks the end of a response.
            b.append("\n \n");
        }
        List<TestScriptInterpret> l = getExecutingTestScripts();
        if (l != null && !l.isEmpty()) {
            b.append("Number of executing scripts: ").append(l.size());
            b.append("\n<Script File>, <Thread ID>, <SUT>");
            for (TestScriptInterpret t: l) {
                s = "<unknown>";
                try {
                    File f = new File(t.getURI());
                    s = f.getAbsolutePath();
                } catch (Exception e) {}
                b.append("\n").append(s).append(", ");
                s = t.getExecutionContext().
                        getVariableAsString("_THREAD_NAME");
                b.append(s == null ? "<unknown>" : s).append(", ");
                RemoteDesktopClient client = t.getExecutionContext().getClient();
                if (client != null && client.isConnected()) {
                    b.append(client.getConnectString());
                } else {
                    b.append("<noConnection>");
                }
            }
        } 
        // The builder is empty only when neither list had entries.
        if (b.length() > 0) { // Something found?
            return buildResponse(0, b.toString());
        } else { // nothing found - inform the user
            return buildResponse(0, "No test script is currently running.");
        }
    }
    
    /**
     * Gets the test script given its file name, absolute path or thread name.
     * @param  name the file name, absolute path or thread name of the test script to return
     * @param  err the StringBuilder to return the error presentable to the user
     * @return the Test Script or null if the caller should return the 'err' to the caller
     */
    private ScriptedExecutable getExecutingObject(String name, StringBuilder err) {

        // Gets the list of the scripts
        List<TestScriptInterpret> lt = getExecutingTestScripts();
        List<Schedule> ls = getExecutingSchedules();
        // Test scripts are added before schedules, and that order decides which entry wins when
        // several match by file name.
        List<ScriptedExecutable> l = new ArrayList();
        l.addAll(lt);
        l.addAll(ls);
        
        // Is there any script executing?
        if (l.isEmpty()) {
            err.append(buildResponse(6, 
                    "No test script is currently running."));
            return null;
        }
        

        // Do we have a name / file to locate the TS?
        if (name == null) {
            // Without a name, the single executing object is chosen, whether it is a script or a
            // schedule.
            if (l.size() == 1) {
                return l.get(0);
            } else {
                err.append(buildResponse(6, 
                        "There are " + l.size() + " executing test scripts. Type 'list' to list "
                                + "them and provide the test script file name to pause."
                        ));
                return null;
            }
        }
        
        // Look by thread ID
        String threadID;
        // ...through test scripts...
        for (ScriptedExecutable t: l) {
            threadID = null;
            try {
                if (t instanceof TestScriptInterpret) {
                    threadID = ((TestScriptInterpret)t).getExecutionContext().
                            getVariableAsString("_THREAD_NAME");
                } else if (t instanceof Schedule) {
                    // A schedule without an exec thread throws here. The exception is caught and
                    // the entry is skipped for this pass.
                    threadID = ((Schedule)t).getExecThread().getName();
                }
                if (name.equals(threadID)) {
                    return t;
                }
            } catch (Exception e) {}
        }

        // Look by the file name / absolute path
        for (ScriptedExecutable t: l) {
            File f;
            try {
                f = getFile(t);
                // The name is compared exactly, with case, against both the bare file name and the
                // absolute path. The first match in list order is returned.
                if (name.equals(f.getName()) || name.equals(f.getAbsolutePath())) {
                    return t;
                }
            } catch (Exception e) {}
        }

        // Nothing found? -> report
        err.append(buildResponse(6, 
                "Failed to identify executing script with the file or thread name of '" + name + "'"));
        return null;
    }
    
    /**
     * Lists and returns all executing test scripts.
     * @return the list of test scripts
     */
    private List<TestScriptInterpret> getExecutingTestScripts() {

        List<TestScriptInterpret> l = new ArrayList<>();
        // Results are collected from every active script manager. That covers the GUI instance and
        // the headless runs started by this server.
        List<ScriptManager>lm = ScriptManagerImpl.getActiveScriptManagers();
        if (lm != null && !lm.isEmpty()) {
            for (ScriptManager sm : lm) {
                List<TestScriptInterpret> lt = sm.getExecutingTestScripts();
                if (lt != null && !lt.isEmpty()) {
                    l.addAll(lt);
                }
            }
        }
        return l;
    }
    
    /**
     * Lists and returns all executing schedules.
     * @return the list of schedules
     */
    private List<Schedule> getExecutingSchedules() {
        List<Schedule> l = new ArrayList<>();
        List<ScriptManager>lm = ScriptManagerImpl.getActiveScriptManagers();
        if (lm != null && !lm.isEmpty()) {
            for (ScriptManager sm : lm) {
                List<Schedule> lt = sm.getExecutingSchedules();
                if (lt != null && !lt.isEmpty()) {
                    l.addAll(lt);
                }
            }
        }
        return l;
    }
    
    /**
     * Adds the error code to the start of the response and ends it with a new line character.
     * @param errCode the error code according to the {@link RemoteControlConstants}
     * @param desc the string to report, embedded in the new line characters
     * @return the built response
     */
    private String buildResponse(int errCode, String desc) {
        // For example, buildResponse(6, "x") gives "6 x\n".
        return errCode + " " + desc + "\n";
    }

    /**
     * The ScriptListener observing the progress of the executed scripts / schedules and reporting
     * the start of execution in a notifier (PrintWriter) object.
     */
    private class StatusListener implements ScriptListener {
        
        /**
         * These fields are written in scriptEvent, possibly on a script thread, and read by
         * runScript after the run. Volatile makes those writes visible to the reader.
         */
        private volatile Object stopReason;
        private volatile boolean stopped = false;
        /**
         * The weak reference keeps this listener from holding the client writer reachable. If the
         * writer has been collected, the start line is simply skipped.
         */
        private final WeakReference<PrintWriter> out;
        private final File script;
        
        /**
         * Creates a new instance of the ScriptListener.
         * @param out the PrintWriter to release the progress info to
         * @param script the file name of the script being executed.
         */
        public StatusListener(PrintWriter out, File script) {
            this.out = new WeakReference<>(out);
            this.script = script;
        }

        /**
         * Observes progress of the script execution.
         */
        @Override
        public void scriptEvent(ScriptEvent event) {
            switch (event.getType()) {
                case ScriptEvent.SCRIPT_EXECUTION_STARTED : // Execution started
                    PrintWriter out = this.out.get();
                    if (out != null) {
                        boolean schedule = script.getName().toLowerCase().endsWith(".xml");
                        String s = event.getContext().
                            getVariableAsString("_THREAD_NAME");
                        String msg = "Starting " + (schedule ? "schedule" : "script") + " '" + script.getAbsolutePath() + "'";
                        if (s != null) {
                            msg += ", thread ID '" + s + "'";
                        }
                        out.println(msg);
                    }
                    break;
                    
                case ScriptEvent.SCRIPT_EXECUTION_STOPPED: // Stopped
                    // A stop is recorded either by this event or by a non-null stop reason at
                    // finish, so both paths report STOPPED.
                    stopped = true;
                    break;
                case ScriptEvent.SCRIPT_EXECUTION_FINISHED: // Execution finished
                    // The listener removes itself, so a waiting run in a new instance needs no
                    // explicit removal.
                    event.getScriptManager().removeScriptListener(this);
                    stopReason = event.getContext().get("CONTEXT_STOP_REASON");
                    if (stopReason != null) {
                        stopped = true;
                    }
                    break;
            }
        }

        /**
         * Returns true when the script or schedule was stopped.
         * @return true when stopped.
         */
        public boolean isStopped() {
            return stopped;
        }

        /**
         * Gets the stop reason string or null when the script was not stopped.
         * @return the stop reason or null.
         */
        public String getStopReason() {
            return (stopReason == null) ? null : stopReason.toString();
        }
    }
}
