package com.draroren.robot.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Provides named locks shared by all processes of the user on this machine. A lock is an
 * exclusive lock of a file of that name in the system temporary directory.
 */
public class FileLockFactory {

    /** How often a held lock is tried again, in milliseconds. */
    private static final int RETRY_MS = 100;

    private static FileLockFactory instance;

    private FileLockFactory() {
    }

    /**
     * Returns the shared instance.
     */
    public static synchronized FileLockFactory getInstance() {
        if (instance == null) {
            instance = new FileLockFactory();
        }
        return instance;
    }

    /**
     * Obtains the lock of the given name, waiting while another process or thread holds it.
     * The caller frees it with {@link FileLock#release()}.
     * @param name the lock name, used as the file name.
     * @param timeoutMs how long to wait for the lock in milliseconds.
     * @return the lock, or null if it could not be obtained within the timeout.
     */
    public FileLock getLock(String name, int timeoutMs) {
        File f = new File(System.getProperty("java.io.tmpdir"), name);
        long end = System.currentTimeMillis() + timeoutMs;
        FileChannel channel = null;
        try {
            channel = new RandomAccessFile(f, "rw").getChannel();
            while (true) {
                try {
                    FileLock lock = channel.tryLock();
                    if (lock != null) {
                        // The lock handed out closes the file with its release
                        FileChannel c = channel;
                        return new FileLock(c, lock.position(), lock.size(), lock.isShared()) {
                            @Override
                            public boolean isValid() {
                                return lock.isValid();
                            }

                            @Override
                            public void release() throws IOException {
                                c.close();
                            }
                        };
                    }
                } catch (OverlappingFileLockException e) {
                    // Held by another thread of this process
                }
                if (System.currentTimeMillis() >= end) {
                    break;
                }
                Thread.sleep(RETRY_MS);
            }
        } catch (IOException | InterruptedException ex) {
            ex.printStackTrace();
        }
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
            }
        }
        return null;
    }
}
