package com.draroren.robot.remotecontrol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A command line client of the Remote Control server. It connects to the server and either sends a single command
 * given on the command line or opens an interactive command prompt.
 * <br/><br/>
 * The client is started from the command line as:
 * <ul>
 *   <li><code>java -jar remotecontrol.jar [OPTIONS] [COMMAND]</code></li>
 * </ul>
 * The command line arguments are as follows:
 * <ul>
 *   <li>-h|--host [hostname] - the host name to connect to (optional, defaults to <code>localhost</code>)</li>
 *   <li>-p|--port [port] - the port number to connect to (optional, defaults to <code>5899</code>)</li>
 *   <li>-help|--help - displays the help</li>
 *   <li>[COMMAND] - a single command to be sent to the server (optional); any further arguments are passed
 *       to it in double quotes</li>
 * </ul>
 * When no [COMMAND] is specified the client opens an interactive command prompt with a "&gt;"
 * sign to read the commands. The session is terminated by sending the 'bye' command.
 */
public class RemoteControlClient implements RemoteControlConstants {

    /** 
     * The server host to connect to; 'localhost' is used to communicate with a locally running server.
     */
    String host = "localhost";
    
    /**
     * The port number to connect to.
     */
    int port = DEFAULT_REMOTE_CONTROL_PORT;
    
    /**
     * The single command to send to the server; when null the interactive prompt is started.
     */
    String command = null;
    
    /**
     * This flag is true when no arguments were specified from the command line.
     * In such a case we print the help text when the connection fails.
     */
    boolean noArgs = false;
    
    /**
     * The version displayed in the help text.
     */
    private static final String VERSION = "2";
    
    private static final String NAME = "Remote Controller for Acme Test Studio";

    /**
     * The exit code of a single command: the number the server's result line starts with (2 when
     * there is none). Stays 0 in the interactive mode.
     */
    private int exitCode;

    /**
     * The client constructor which parses command line and calls communication.
     * 
     * @param args command line arguments
     * 
     * @throws IOException when the communication fails
     */
    public RemoteControlClient(String[] args) throws IOException {
        // This flag is recorded before parsing so that a failed connection with no arguments
        // prints the usage text as a hint.
        noArgs = args.length == 0;
        if (parseCLI(args))
            communicate();
    }
    
    /**
     * Parse command line arguments and set member variables that will be used to establish the connection with the server.
     * 
     * @param args commend line string array
     * 
     * @return true on success, false on failure or when the help was requested - in such case the usage text is printed out
     */
    private boolean parseCLI (String[] args) {
        try {

            // When only ony argument is provided, check if it's not --help or -help
            if (args.length == 1) {
                String arg = args[0];
                if ("-help".equalsIgnoreCase(arg) || "--help".equalsIgnoreCase(arg)) {
                    printHelp();
                    return false;
                }
            }
            
            for (int i = 0; i < args.length; i++) {
                // Option names are trimmed before matching, but the host and port values that
                // follow are taken as given.
                String arg = args[i].trim();
                if (arg.equalsIgnoreCase("-h") || arg.equalsIgnoreCase("--host")) {

                    // Get the next argument with the server host name
                    i++;
                    if (i >= args.length)
                        throw new IllegalArgumentException("There must be a valid host name after the " + arg + " option!");
                    
                    // The host is stored without validation. An unresolvable name is reported only
                    // when the connection is attempted.
                    host  = args[i];
                    
                } else if (arg.equalsIgnoreCase("-p") || arg.equalsIgnoreCase("--port")) {

                    // Get the next argument with the port number
                    i++;
                    if (i >= args.length)
                        throw new IllegalArgumentException("There must be a valid port number after the " + arg + " option!");
                    
                    try {
                        port = Integer.parseInt(args[i]);
                        // This IllegalArgumentException is not a NumberFormatException, so it
                        // skips the inner catch below and reaches the outer handler with its own
                        // message.
                        if (port < 1024 || port > 65535)
                            throw new IllegalArgumentException("The port must be a number between 1024 and 65535!");
                    } catch (NumberFormatException ne) {
                        // NumberFormatException is itself an IllegalArgumentException; it is
                        // rethrown to replace the parser message with one naming the rejected
                        // value.
                        throw new IllegalArgumentException("The value of '" + args[i] + "' is not a valid port number!");
                    }
                    
                } else if (command == null && !arg.startsWith("-")) {
                    
                    // When there is an argument not starting with '-' then treat it as a command; all the
                    // remaining arguments are appended to it in double quotes
                    for (int j = i + 1; j < args.length; j++) {
                        // Every later argument is wrapped in double quotes, so the arguments
                        // execute, "a b" and c become the command: execute "a b" "c".
                        arg += " \"" + args[j] + "\"";
                    }
                    command = arg;
                    // Parsing stops here, so any option placed after the command is sent as part
                    // of the command and is not interpreted as an option.
                    return true;
                    
                } else {
                    throw new IllegalArgumentException("Unknown CLI argument '" + arg + "'");
                }
            }
            
        } catch (IllegalArgumentException ile) {
            System.out.println("CLI Error: " + ile.getMessage() + "\n\n");
            printHelp();
            return false;
        }
        return true;
    }

    /**
     * Establish the connection and communicate with the server. The handling of the communication depends 
     * on the variable <code>command</code>: if it's <code>null</code> then the user is prompted to
     * enter individual commands until the 'bye' command.
     * 
     * @throws IOException the communication fails or is lost
     */
    private void communicate() throws IOException {
        
        // Establish a connection
        Socket socket = null;
        try {
            // The socket constructor both resolves the host and connects. Its failures are
            // printed and rethrown, so the caller (and main, with a non-zero exit) sees them.
            socket = new Socket(host, port);

        } catch (UnknownHostException e) {
            System.err.println("Unknown host: " + host);
            if (noArgs) {
                System.out.println();
                printHelp();
            }
            throw e;
        } catch (IOException e) {
            System.err.println("Can't connect to " + host + ":" + port + " - " + e.getClass().getSimpleName() + ": " + e.getMessage());
            if (noArgs) {
                System.out.println();
                printHelp();
            }
            throw e;
        }
        
        // Get input and output streams
        try {
            // Autoflush is on, so each println reaches the server immediately. The following read
            // would otherwise wait for a reply to a line that was never sent.
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            PrintStream log = System.out;
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            
            StringBuilder response = new StringBuilder();
            
            boolean result;
            
            if (command == null) {
            
                // Read and print the initial server response
                result = readResponse(in, log, null, true);
                 
                BufferedReader stdIn = new BufferedReader(new InputStreamReader(System.in));
                
                String fromUser;
     
                do {
                    
                    log.print("\n> ");
                    fromUser = stdIn.readLine();
                    
                    // End of input ends the session like "bye"
                    if (fromUser == null) {
                        out.println(COMMAND_BYE);
                        break;
                    }
                    
                    if (fromUser != null) {
                        
                        // After "bye" no further response is read
                        if (fromUser.toLowerCase().equals(COMMAND_BYE)) {
                            out.println(COMMAND_BYE);
                            break;
                        } else {
                            out.println(fromUser);
                        }
                    }
                    
                } while ((result = readResponse(in, log, null, true)) && socket.isConnected());
                
                if (!result)
                    System.out.println("The server closed connection.");
                
            } else {
            
                // Read the initial server response without printing it
                result = readResponse(in, log, null, false);
                
                // Write the single command 
                out.println(command);
                
                // Read and print the response to the command
                readResponse(in, log, response, true);
                
                exitCode = 2;
                // The exit code is the number the result line starts with, so "0 OK" gives 0. The
                // lines streamed before it ("Starting script ...") start with none; a response
                // without such a number, including an empty one, leaves the default of 2.
                for (String line : response.toString().split("\n")) {
                    try {
                        exitCode = Integer.parseInt(line.split("\\s")[0]);
                        break;
                    } catch (NumberFormatException nfe) {
                    }
                }
                
                out.println(COMMAND_BYE);
            }

        } catch (IOException e) {
            System.err.println("Connection to " + host + ":" + port + " failed for " 
                                + e.getClass().getSimpleName() + ": " + e.getMessage());
            // The error is reported here and then rethrown, so main ends with the exception as
            // well.
            throw e;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    /**
     * Read the response from the server. The response is terminated by an empty line.
     * 
     * @param in the reader to read from
     * @param out the stream to print the response to
     * @param b if not null then the read message will be filled in to the given {@link StringBuilder}
     * @param print if true then the message is printed in the log
     * 
     * @return true if the message has been read, false if the end of the stream was reached (i.e. the connection was closed)
     * @throws IOException on I/O error during reading or response
     */
    private boolean readResponse (BufferedReader in, PrintStream out, StringBuilder b, boolean print) throws IOException {

        // The builder is cleared so it holds only the response read by this call, even when a
        // caller reuses it.
        if (b != null && b.length() > 0) {
            b.replace(0, b.length(), "");
        }
        
        String line;
        do {

            line = in.readLine();
            // A null line means end of stream. Any partial response already collected in b stays
            // there, but the caller gets false.
            if (line == null) {
                
                // The connection has been closed and therefore no response can be read from it
                return false;
            } 
            
            if (b != null) {
                // Lines are joined with newlines. The terminating empty line is appended too,
                // which leaves a trailing newline when the response has content.
                if (b.length() > 0) {
                    b.append('\n');
                }
                b.append(line);
            }

            // Lines made only of whitespace are not printed. Only a truly empty line ends the
            // response, so a line of spaces is skipped in the output but does not stop the
            // reading.
            if (print && !line.trim().isEmpty())
                out.println(line);
            
        } while (line != null && !line.isEmpty());
        
        return true;
   }

    /**
     * Print out the usage text.
     */
    private static void printHelp () {

        int year = new GregorianCalendar().get(Calendar.YEAR);
        String yearString = "2013";
        if (year > 2013)
            yearString += "-" + year;
        
        System.out.println(
"" + NAME + " v" + VERSION + "\n" +
"Documentation: https://docs.acme.example/studio/plugins/remotecontrol\n" +
"Copyright (C) " + yearString + " Acme Corp, http://www.acme.example\n" +
"\n" +
"Usage:\n" +
"  java -jar remotecontrol.jar [OPTIONS] [COMMAND]\n" +
"\n" +
"OPTIONS:\n" +
" -h, --host [hostname]   the host name to connect to (optional, defaults\n" +
"                         to localhost)\n" +
" -p, --port [port]       the port number to connect to (optional, defaults\n" +
"                         to " + DEFAULT_REMOTE_CONTROL_PORT + ")\n" +
" --help                  displays this help\n" +
"\n" +
"The COMMAND is optional. It may be a single command to be executed, for example\n" +
"\"pause\". When no command is specified the tool starts an interactive prompt\n" +
"similar to telnet.\n" +
"\n" +
"EXAMPLES:\n" +
"\n" +
"Connect to the locally running Acme Test Studio on the default port\n" +
"of " + DEFAULT_REMOTE_CONTROL_PORT + ":\n" +
"\n" +
"     java -jar remotecontrol.jar\n" +
"\n" +
"Connect to the locally running Acme Test Studio on the default port\n" +
"of " + DEFAULT_REMOTE_CONTROL_PORT + " and pause the currently executing script:\n" +
"\n" +
"     java -jar remotecontrol.jar pause\n" +
"\n" +
"Connect to Acme Test Studio running at testhost.example:5222 and pause\n" +
"the currently executing script:\n" +
"\n" +
"     java -jar remotecontrol.jar -h testhost.example -p 5222 pause\n");
    }

    /**
     * Start the client from the command line.
     * 
     * @param args the command line
     * 
     * @throws IOException on failure
     */
    public static void main(String[] args) throws IOException {
        // All the work happens in the constructor; the JVM ends with the command's exit code.
        System.exit(new RemoteControlClient(args).exitCode);
    }
}
