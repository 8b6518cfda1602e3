package com.draroren.robot.remoteclient.apple;

import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.RemoteDesktopServerEvent;
import com.draroren.robot.remoteclient.RemoteDesktopServerListener;
import com.draroren.robot.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import javax.swing.event.ChangeListener;

/**
 * This class uses the <code>tcprelay.py</code> and <code>usbmux.py</code> scripts to manage USB multiplexing.
 */
class USBMuxManager extends Thread implements RemoteDesktopServerListener {

    /**
     * FILES[0] is the script that gets run; every file has to be present in one directory for the
     * relay to work.
     */
    private static final String FILES[] = new String[] { "tcprelay.py", "usbmux.py", "usbmux.pyc" };
    private static USBMuxManager instance;
    private static final Object lock = new Object();
    private Throwable error = null;
    private File path = null;
    /**
     * At most one forwarding process per client; a new forward for the same client interrupts the
     * previous one.
     */
    private final LinkedHashMap<RemoteDesktopClient, OSProcessThread> processes = new LinkedHashMap<RemoteDesktopClient, OSProcessThread>();
    
    /**
     * The default local port to which the remote port should be forwarded.
     */
    final static int DEFAULT_LOCAL_PORT = TPRProtocolConstants.TPR_PORT;
    
    /**
     * The range of local ports to be used.
     */
    final static int PORT_RANGE = 100;
    
    /**
     * Returns the singleton instance.
     */
    static public USBMuxManager getInstance() {
        synchronized(lock) {
            if (instance == null)
                instance = new USBMuxManager();
            return instance;
        }
    }

    private USBMuxManager() {
        // The instance itself is the shutdown hook, so run() only executes at JVM shutdown and
        // must not be started by hand.
        Runtime.getRuntime().addShutdownHook(this);
    }

    /**
     * Sets up a port forwarding from the given remote port of an Apple device to the given local port.
     *
     * @param client the client that will forwarding the port. Once the clien is disconnected, the forwarding is stopped. This can be null.
     * @param listener a change listener which will be invoked once the forwarding is stopped.
     * @param localPort the local port from which the forwarding should be done.
     * @param remotePort the remote port to which the forwarding should be done.
     * @param serialNumber the serial number of the device. This can be null.
     * @return the forwarding process thread or null if the relay scripts are not available.
     * @throws IOException if forwarding cannot be established.
    */
    public Thread forward(RemoteDesktopClient client, ChangeListener listener, int localPort, int remotePort, String serialNumber) throws IOException {

        File path = null;
        synchronized(lock) {
            // Extraction runs at most until it succeeds; after a failure each call tries again.
            if (this.path == null)
                extractFiles();
            if (this.path == null)
                return null;
            path = this.path;
        }
        
        // The argument is "remote:local", e.g. remote 5900 with local 5909 gives "5900:5909".
        String command[] = new String[]{"python", FILES[0], Integer.toString(remotePort)+":"+Integer.toString(localPort) };
        StringBuffer eb = new StringBuffer();
        StringBuffer sb = new StringBuffer();
        OSProcessThread thread = new OSProcessThread(command, path, sb, eb, listener);
        thread.setDaemon(true);
        thread.start();
        
        if (client != null) {
            synchronized(processes) {
                // Removing first keeps the listener from being registered twice.
                client.removeServerListener(this);
                client.addServerListener(this);
                OSProcessThread old = processes.get(client);
                if (old != null)
                    old.interrupt();
                processes.put(client, thread);
            }
        }
        while(true) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                break;
            }
            // Wait until the port is up. Alos terminate if the
            // thread exits
            try {
                // A successful connect means the relay is now listening on the local port.
                Socket s = new Socket("127.0.0.1", localPort);
                s.close();
                break;
            } catch (Exception e) {
                if (!thread.isAlive())
                    break;
            } 
        }
        // If the relay exits before the port opens, what it wrote to stderr goes into the
        // exception.
        if (!thread.isAlive())
            throw new IOException("Failed to forward remote port "+remotePort+" to the local "+localPort+" one: "+eb.toString());

        return thread;
    }

    /**
     * Finds and returns a free local port for port forwarding. Returns -1 if a suitable port cannot be found.
     * @return A free local port for port forwarding or -1 if a suitable port cannot be found.
     */
    static int findFreePort() {
        int i = DEFAULT_LOCAL_PORT;
        for (; i < DEFAULT_LOCAL_PORT+PORT_RANGE; i++) {
            try {
                // A port counts as free when nothing accepts a connection on it; this does not
                // reserve it, so another process may still take it.
                Socket s = new Socket("127.0.0.1", i);
                s.close();
            } catch (Exception ex) {
                return i;
            }
        }
        return -1;
    }
    
    private void extractFiles() {
        String tmpDir = System.getProperty("java.io.tmpdir");

        File jar = FileUtils.getJarFile();
        if (jar != null) {
            // extract to the temp folder
            try {
                File dir = Files.createTempDirectory(new File(tmpDir).toPath(), "usbmux").toFile();
                for (String file:FILES) {
                    File f = new File(dir, file);
                    // Existing files in the temp directory are passed true to be overwritten.
                    if (FileUtils.extract(jar, file, true, f) == null)
                        throw new IOException("File "+file+" not found in "+jar);
                }
                this.path = dir;
                new File(path, FILES[0]).setExecutable(true);

            } catch (IOException ex) {
                this.error = ex;
                ex.printStackTrace();
            }
        } else {
            try {
                // Used when the class is not loaded from a jar: the scripts must sit next to the
                // class file.
                URL url = USBMuxManager.class.getResource(USBMuxManager.class.getSimpleName()+".class");
                File f = new File(url.toURI());
                f = f.getParentFile();
                for (String file:FILES) {
                    if (!new File(f, file).canRead())
                        throw new IOException("File "+file+" not found in "+f);
                }
                this.path = f;
                new File(path, FILES[0]).setExecutable(true);
            } catch (Exception ex) {
                error = ex;
            }
        }
    }

    /**
     * Stops the forwarding of the client that sent a server message of type 105.
     */
    public void serverMessageReceived(RemoteDesktopServerEvent evt) {
        // Type 105 is the only message acted on; the forwarding is removed before it is stopped,
        // so a repeat event finds nothing to do.
        if (evt.getMessageType() == 105) {
            OSProcessThread proc;
            synchronized(processes) {
                proc = processes.remove(evt.getClient());
            }
            if (proc != null && proc.isAlive()) {
                try {
                    proc.interrupt();
                    proc.join();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Stop all forwarding processes.
     */
    @Override public void run() {
        synchronized(processes) {
            for (OSProcessThread o:processes.values()) {
                if (o.isAlive()) {
                    o.interrupt();
                    try {
                        // Waits just 10 ms per process so shutdown is not held up.
                        o.join(10);
                    } catch (InterruptedException e) {
                    }
                }
            }
            processes.clear();
        }
    }
}
