package com.draroren.robot.remotecontrol;

import static org.junit.jupiter.api.Assertions.*;

import com.draroren.robot.ApplicationSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests the remote control server and its protocol over a loopback socket.
 */
class RemoteControlServerTest {

    /**
     * A response is a block of lines ended by an empty line; the end of the stream before it fails
     * the test.
     */
    private static String read(BufferedReader in) throws IOException {
        StringBuilder b = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null && !line.isEmpty()) {
            b.append(line).append('\n');
        }
        assertNotNull(line, "response not ended by an empty line");
        return b.toString();
    }

    private static String ask(PrintWriter out, BufferedReader in, String cmd) throws IOException {
        out.println(cmd);
        return read(in);
    }

    private static Process java(Class<?> main, Object... args) throws IOException {
        return command(main, args).start();
    }

    /**
     * Runs the class in a new JVM of the same installation with the test's class path; its output
     * goes to the test's console.
     */
    private static ProcessBuilder command(Class<?> main, Object... args) {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), main.getName()));
        for (Object a : args) {
            cmd.add(a.toString());
        }
        return new ProcessBuilder(cmd).inheritIO();
    }

    @Test
    void executeEndsTheClientWithTheCodeOfTheResultLine(@TempDir File dir) throws Exception {
        int port;
        // The port is free once this socket is closed; the robot process binds it later.
        try (ServerSocket ss = new ServerSocket(0)) {
            port = ss.getLocalPort();
        }
        File script = new File(dir, "e.tpr");
        Files.writeString(script.toPath(), "Exit 3\n");
        Process robot = java(ApplicationSupport.class, "-n", "--remotecontrol", port);
        try {
            // The client ends with 1 while the Robot is not listening yet; the server sends
            // "Starting script ..." before the result line
            int code = 1;
            // Retries every 200 ms for up to 10 s while the client still ends with 1.
            for (int i = 0; i < 50 && code == 1; i++) {
                Thread.sleep(200);
                code = java(RemoteControlClient.class, "-p", port, "execute", script).waitFor();
            }
            assertEquals(3, code);
        } finally {
            robot.destroy();
        }
    }

    @Test
    void commands() throws Exception {
        int port;
        try (ServerSocket ss = new ServerSocket(0)) {
            port = ss.getLocalPort();
        }
        new RemoteControlServer(port).start();
        try (Socket s = new Socket("localhost", port);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            // The server greets with its protocol line before any command.
            assertTrue(read(in).startsWith("TRC 2.0\n"));
            assertTrue(ask(out, in, "").startsWith("Available commands:"));
            assertTrue(ask(out, in, "help").contains("kill-session"));
            // The leading number is the response code: 0 here, 6 for the refused commands below, 5
            // for an unknown one.
            assertEquals("0 No test script is currently running.\n", ask(out, in, "list"));
            assertEquals("6 No test script is currently running.\n", ask(out, in, "pause"));
            assertEquals("6 No test script is currently running.\n", ask(out, in, "resume"));
            assertEquals("6 No test script is currently running.\n", ask(out, in, "stop x.tpr"));
            assertTrue(ask(out, in, "start").startsWith("6 Usage: start"));
            assertTrue(ask(out, in, "execute \"/no/such.tpr\"").contains("does not exist"));
            assertTrue(ask(out, in, "foo \"bar").startsWith("6 "));
            assertEquals("5 Unknown command: 'kill-robot'\n", ask(out, in, "kill-robot"));
            // bye makes the server close the connection, so readLine gives null.
            out.println("bye");
            assertNull(in.readLine());
        }
        // The agent's client gets through and reports nothing as an error
        new RemoteControlClient(new String[] {"-p", String.valueOf(port), "list"});
        // From the command line the client ends with the code of the server's response
        assertEquals(6, java(RemoteControlClient.class, "-p", port, "pause").waitFor());
        // In the interactive mode the end of the input ends the session
        Process p = command(RemoteControlClient.class, "-p", port)
                .redirectInput(ProcessBuilder.Redirect.PIPE).start();
        p.getOutputStream().close();
        boolean ended = p.waitFor(10, TimeUnit.SECONDS);
        // destroyForcibly comes before exitValue, which would throw on a running process; ended
        // tells whether the client stopped by itself.
        p.destroyForcibly();
        assertTrue(ended, "the client still runs after the end of its input");
        assertEquals(0, p.exitValue());
        try (Socket s = new Socket("localhost", port);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            // Skips the greeting.
            read(in);
            // Commands are accepted in upper case as well.
            assertTrue(ask(out, in, "KILL-SERVER").startsWith("0 "));
        }
        // Gives the server time to close its listening socket before the connect must fail.
        Thread.sleep(200);
        assertThrows(IOException.class, () -> new RemoteControlClient(new String[] {"-p", String.valueOf(port), "list"}));
    }
}
