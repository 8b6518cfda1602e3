package com.draroren.robot.update;

import com.draroren.robot.rap.components.Measurable;
import com.draroren.robot.util.Stoppable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * Downloads a release file from a URL and checks its CRC32 check sum. It runs in its
 * own thread while a progress dialog measures it; the user may stop it.
 */
public class DownloadAction extends AbstractUpdateAction implements Runnable, Measurable, Stoppable {

    /** The URL to download from. */
    private URL sourceUrl;
    /** The expected CRC32 check sum or <code>null</code> when the file is not checked. */
    private Long checkSum;
    /** The progress between 0 and 1, negative when the size is not known. */
    private volatile float progress = 0;
    /** The flag of a user stop. */
    private volatile boolean stopped = false;
    /** The error of the last run. */
    private Exception error;

    /**
     * Sets the URL to download from.
     *
     * @param sourceUrl The URL.
     */
    public void setSourceUrl(URL sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    /**
     * Sets the expected CRC32 check sum of the file.
     *
     * @param checkSum The check sum.
     */
    public void setCheckSum(long checkSum) {
        this.checkSum = checkSum;
    }

    /**
     * Returns the error of the download.
     *
     * @return The error or <code>null</code> if the download succeeded or was stopped.
     */
    public Exception getError() {
        return error;
    }

    /**
     * Returns the download progress.
     *
     * @return A value between 0 and 1, or a negative value when the size is not known.
     */
    public float getProgress() {
        return progress;
    }

    /**
     * Stops the download. The partly downloaded file is deleted.
     */
    public void stop() {
        stopped = true;
    }

    /**
     * Returns <code>true</code> if the user has stopped the download.
     *
     * @return true or false.
     */
    public boolean isStopped() {
        return stopped;
    }

    /**
     * Downloads the file and records any error (see {@link #getError()}).
     */
    public void run() {
        // Reset so that a second run does not report the state of the first.
        error = null;
        progress = 0;
        try {
            execute(null);
        } catch (Exception ex) {
            error = ex;
        } finally {
            // Progress reaches 1 even after a failure or a stop so that the dialog ends; callers
            // check getError.
            progress = 1F;
        }
    }

    /**
     * Downloads the file. Without a target file the file is saved to a temporary file
     * which is deleted when the JVM exits.
     *
     * @param log The update log or <code>null</code>.
     * @throws IOException If the download fails or the check sum does not match.
     */
    public void execute(PrintStream log) throws IOException {
        // The temporary file is chosen only once; later runs write to the same file.
        if (targetFile == null) {
            String name = new File(sourceUrl.getPath()).getName();
            // The suffix is "-" plus the last URL path segment, so ".../robot.zip" keeps its
            // ".zip" ending; an empty segment gives the default ".tmp".
            targetFile = File.createTempFile("robot", name.isEmpty() ? null : "-" + name, getTempDirectory());
            targetFile.deleteOnExit();
        }
        if (log != null) {
            log.println("Downloading " + sourceUrl + " to " + targetFile);
        }
        // One-element array through which the connection comes back; it may stay null, and then
        // the size counts as unknown.
        URLConnection[] conn = new URLConnection[1];
        InputStream in = UpdateManager.getURLConnection(sourceUrl, conn);
        long length = conn[0] == null ? -1 : conn[0].getContentLengthLong();
        // The check sum is built over the bytes as they are read, so no second pass over the file
        // is needed.
        CheckedInputStream cin = new CheckedInputStream(in, new CRC32());
        try (InputStream is = cin; OutputStream out = new FileOutputStream(targetFile)) {
            byte[] buf = new byte[8192];
            long total = 0;
            int n;
            // The stop flag is checked before every read, so at most one more buffer is written
            // after a stop.
            while (!stopped && (n = is.read(buf)) >= 0) {
                out.write(buf, 0, n);
                total += n;
                // Capped at 0.99 so that only run() reports completion; 4096 of 8192 bytes give
                // 0.5.
                progress = length > 0 ? Math.min(0.99F, (float)total / length) : -1F;
            }
        }
        // A stop is not an error: the partial file is deleted after the streams have closed.
        if (stopped) {
            targetFile.delete();
            return;
        }
        long crc = cin.getChecksum().getValue();
        // Without an expected check sum any content is accepted.
        if (checkSum != null && crc != checkSum) {
            targetFile.delete();
            throw new IOException("The downloaded file " + sourceUrl + " is damaged: its CRC32 check sum is "
                    + crc + " instead of " + checkSum + ". Please try again.");
        }
    }
}
