package com.draroren.robot.remotecontrol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The remote control server started by the <code>--remotecontrol [port]</code> option. It serves
 * each client connection on its own thread with a {@link RemoteServerProtocol}: it sends the
 * header, then reads the commands line by line and writes each response followed by an empty
 * line, which ends the response for the client. It handles 'bye' (closes the connection),
 * 'kill-server' (stops listening) and ends the Robot after answering 'kill-session'.
 */
public class RemoteControlServer extends Thread {

    /**
     * Shared by all connection threads. Closing it ends the accept loop but not the connections
     * already open.
     */
    private final ServerSocket serverSocket;

    /**
     * Opens the server socket.
     * @param port the port to listen on.
     * @throws IOException when the port cannot be listened on, e.g. it is occupied.
     */
    public RemoteControlServer(int port) throws IOException {
        super("Remote Control Server " + port);
        serverSocket = new ServerSocket(port);
    }

    /**
     * Accepts the connections until the server is shut down.
     */
    @Override
    public void run() {
        // Once 'kill-server' closes the socket, accept throws and this check ends the loop.
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                // One thread per connection, so a client that waits does not block the others.
                new Thread(() -> serve(socket), "Remote Control " + socket.getRemoteSocketAddress()).start();
            } catch (IOException ex) {
                // The socket was closed by 'kill-server'
            }
        }
    }

    private void serve(Socket socket) {
        RemoteServerProtocol protocol = new RemoteServerProtocol();
        String host = socket.getInetAddress().getHostAddress();
        // The socket is closed whenever the loop ends: 'bye', 'kill-server', end of input or a
        // lost connection.
        try (Socket s = socket;
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            // A null input makes the protocol return the header.
            send(out, protocol.processInput(null, host, s, out));
            String line;
            while ((line = in.readLine()) != null) {
                // The command is the first word, lower-cased. "BYE now" gives "bye", and an empty
                // line gives "".
                String cmd = line.trim().split("\\s+")[0].toLowerCase();
                if (cmd.equals("bye")) {
                    break;
                }
                if (cmd.equals("kill-server")) {
                    send(out, "0 The server was shut down.\n");
                    serverSocket.close();
                    break;
                }
                String response;
                try {
                    response = protocol.processInput(line, host, s, out);
                } catch (IllegalArgumentException ex) {
                    // An invalid command is answered with code 6 and the connection stays open.
                    response = "6 " + ex.getMessage() + "\n";
                }
                send(out, response);
                // The exit comes after send so the client gets the answer first.
                if (cmd.equals("kill-session")) {
                    System.exit(0);
                }
            }
        } catch (IOException ex) {
            // The connection was lost
        }
    }

    /**
     * println adds the empty line that ends a response. A response ending in "\n", such as "0
     * ...\n", is followed by a blank line.
     */
    private static void send(PrintWriter out, String response) {
        out.print(response);
        out.println();
        out.flush();
    }
}
