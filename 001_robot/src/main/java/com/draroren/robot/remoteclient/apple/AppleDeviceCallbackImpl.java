/*
 * Receives raw video frames from a native macOS media session through a JNA callback and copies
 * them into the pixel buffer of an AppleDeviceClient. connect starts the session through MacUtils,
 * retrying with growing waits, and stores its id; a non-negative id is what marks the instance as
 * connected and lets callback process frames. Each frame is copied under a try-lock, so frames
 * that arrive while another is still being copied are dropped, and then the client is asked to
 * check the screen size. hasImage tracks whether the first frame since connecting has been
 * handled, and disconnect ends the session on a short-lived thread and resets that state.
 * setClient must be called before frames arrive, since callback reads the client on every
 * processed frame.
 */
package com.draroren.robot.remoteclient.apple;

import com.sun.jna.Callback;
import com.sun.jna.ptr.PointerByReference;
import com.draroren.robot.remoteclient.nativeutils.MacUtils;
import com.draroren.robot.remoteclient.nativeutils.NativeUtils;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings({"CallToThreadYield", "CallToThreadStartDuringObjectConstruction"})
class AppleDeviceCallbackImpl implements Callback, AppleDeviceCallback {

    // Receives the decoded pixels and the screen-size checks; callback dereferences it for every
    // frame while a session is open.
    private AppleDeviceClient client;

    // Held only while a frame is copied into the client buffer. callback takes it with tryLock, so
    // a frame that arrives during another copy is freed and discarded instead of waiting.
    private final ReentrantLock quickTimeLock = new ReentrantLock();
    // Bytes per int, 32 / 8 = 4, used to turn the native byte length into an int count.
    private static final int INT_SIZE_BYTES = Integer.SIZE / Byte.SIZE;
    // Id of the running native session, or -1 when there is none; set by connect, reset by
    // disconnect, and tested by isConnected and callback.
    private long quickTimeSessionID = -1;
    // Guards hasImage, which the frame callback thread changes.
    private final Object initLock = new Object();
    // Has three states: null means no frame since the last connect or disconnect, false means the
    // first frame is being handled, and true means a frame has been fully handled; hasImage()
    // reports only the true state.
    private Boolean hasImage = null;
    private static final boolean fireConnectEventOnFirstUpdate = false;
    // Log level passed to client.canLog for the first-frame and size-change messages.
    private final static int
        LOG_INIT = 1;

    // Set by disconnect and polled by connect's retry and sleep loops, so a pending connection
    // attempt stops early.
    private boolean disconnect = false;

    // Called from native code for each frame: pointer holds the pixel data, length is its size in
    // bytes and may include row padding, and needsRelease tells whether the native buffer must be
    // freed here. Each early return frees the buffer when needsRelease is set, as does the final
    // step.
    @SuppressWarnings("ManualArrayToCollectionCopy")
    public void callback(PointerByReference pointer, long width, long height, long length, boolean needsRelease) {

        // Frames that arrive while no session id is stored are not decoded; only the release at
        // the end runs.
        if (quickTimeSessionID >= 0) {

            boolean full = false;
            boolean fireConnectEvent = false;

            // Another frame is still being copied, so this one is dropped; its buffer is freed
            // here because the return skips the release at the end.
            if (!quickTimeLock.tryLock()) {
                if (needsRelease) {
                    ((MacUtils) NativeUtils.getInstance()).freeData(pointer.getValue());
                }
                return;
            }

            // The first frame after a connect or disconnect moves hasImage from null to false and
            // forces a full update; later frames leave it unchanged.
            synchronized(initLock) {
                if (hasImage == null) {
                    if (client.canLog(LOG_INIT)) {
                        System.out.println(getClass().getSimpleName() + ": Frame decoder received first " +
                            "frame " + width + "x" + height + ", data length=" + length + 
                            ", connected=" + isConnected());
                    }
                    hasImage = false;
                    fireConnectEvent = true;
                    full = true;
                }
            }

            try {
                boolean imageChanged;
                try {
                    // checkImage reports whether the client's buffer changed for this width and
                    // height. An IllegalStateException from it drops the frame, and the outer
                    // finally still unlocks.
                    imageChanged = client.checkImage((int) width, (int) height);
                } catch (IllegalStateException ile) {
                    if (needsRelease) {
                        ((MacUtils) NativeUtils.getInstance()).freeData(pointer.getValue());
                    }
                    return;
                }
                if (imageChanged) {
                    // A size change also forces a full screen-size check below.
                    full = true;
                    if (client.canLog(LOG_INIT)) {
                        System.out.println(getClass().getSimpleName() + ": Frame decoder detected screen " +
                            "size change to " + width + "x" + height + ", data length=" + length);
                    }
                }
                
                // We'll consider the data length may be padded
                int ilen = (int) (length / INT_SIZE_BYTES);
                // ilen counts the whole ints in the native data; for example, a length of 4320
                // gives 1080. The native buffer is read into a Java array in one call before the
                // copy.
                int[] idata = pointer.getValue().getIntArray(0, ilen);

                BufferedImage image = client.getBuffer();
                // With no client buffer yet, the frame data is read but not stored.
                if (image != null) {
                    Object o = client.getBuffer().getRaster().getDataBuffer();
                    // Only int-backed rasters are supported; this exception is caught below and
                    // logged as a decoder error.
                    if (!(o instanceof DataBufferInt)) {
                        System.err.println("The image is not an int one!");
                        throw new IllegalArgumentException("The image is not int!");
                    }
                    
                    // Take the padding into account
                    int[] px = ((DataBufferInt) o).getData();
                    // When the data holds no more ints than the image, it is copied as one block
                    // from the start.
                    if (ilen <= px.length) { // Simple arraycopy
                        System.arraycopy(idata, 0, px, 0, Math.min(ilen, px.length));
                    } else { // Skip padding at the end of rows
                        // The data is longer than the image because each row carries trailing
                        // padding, and the excess is split evenly over the rows. Example: width
                        // 100, height 10, px.length 1000 and ilen 1080 give pad 80 and padPerRow
                        // 8, so each row copies 100 ints and the source index advances by 108.
                        int pad = ilen - px.length;
                        int padPerRow = (int) (pad / height);
                        int rowLen = (int) width;
                        int dataIndex = 0;
                        int imageIndex = 0;
                        for (int row = 0; row < height; row++) {
                            System.arraycopy(idata, dataIndex, px, imageIndex, rowLen);
                            imageIndex += rowLen;
                            dataIndex += rowLen + padPerRow;
                        }
                    }
                }

            } catch (Throwable t) {
                // Any failure in the copy is logged with the frame and client dimensions and is
                // not rethrown, so the size check below still runs for this frame.
                BufferedImage image = client.getBuffer();
                String msg = getClass().getSimpleName() + ": Error in frame decoder: " + t.getClass().getName() +
                    ": " + t.getMessage() +
                    "\n Frame properties: width=" + width +
                    ", height=" + height + ", data length=" + length +
                    ", release=" + needsRelease +
                    "\n Client properties: width=" + client.getDesktopWidth() +
                    ", height=" + client.getDesktopHeight() +
                    ", image=" + image.getWidth() + "x" + image.getHeight();
                System.err.println(msg);
            } finally {
                // Released before the screen-size check, so the next frame's copy is not held up
                // by that check.
                quickTimeLock.unlock();
            }
            try {
                try {
                    // full is true for the first frame and after a size change, and is passed on
                    // to the client's screen-size check.
                    client.checkScreenSize((int) width, (int) height, false, full);
                } finally {
                    synchronized(initLock) {
                        // Placed in a finally block so the first frame marks hasImage true even
                        // when the size check throws; a reset to null made by disconnect in the
                        // meantime is left alone.
                        if (hasImage != null && !hasImage) hasImage = true;
                    }
                }
            } catch (IllegalStateException e) {
            }
        }
        // Frees the native buffer for frames that were processed, and for frames skipped because
        // no session was open.
        if (needsRelease) {
            MacUtils mu = (MacUtils) NativeUtils.getInstance();
            mu.freeData(pointer.getValue());
        }
    }

    public boolean isConnected() {
        // Connection depends only on a stored session id, not on whether any frame has arrived.
        return quickTimeSessionID >= 0;
    }

    /**
     * Starts a QuickTime media session for the device identified by the
     * {@code deviceName} argument and returns whether the session was started.
     * @param deviceName the media device name
     * @return {@code true} if the connection was successful
     */
    public boolean connect(String deviceName) {

        // Cleared first, so a disconnect from an earlier session does not stop this attempt.
        this.disconnect = false;
        MacUtils mu = (MacUtils) NativeUtils.getInstance();
        long id = -1;

        // Retry until a session is started or disconnect is requested
        for (int i = 0; i < 8 && !disconnect; i++) {
            // Up to 8 attempts are made; a non-negative id means the session started.
            id = mu.startQTSession(this, deviceName);
            if (id >= 0) {
                break;
            }

            // Device names are queried again between failed attempts.
            mu.getMediaDeviceNames();

            // The wait grows with each attempt: 50 ms for attempts 0 and 1, then 100 and 150, up
            // to 350 ms for attempt 7. It is slept in 1 ms steps so a disconnect is noticed within
            // about a millisecond.
            int millis = Math.max(50, i * 50);
            try {
                for (int j = 0; j < millis; j++) {
                    Thread.sleep(1);
                    if (disconnect) {
                        // A disconnect during the wait abandons the attempt and leaves
                        // quickTimeSessionID unchanged.
                        return false;
                    }
                }
            } catch (InterruptedException ex) {
                // An interruption also ends the attempt without storing an id.
                return false;
            }
        }
        // After eight failures, or a disconnect seen at the loop check, id is still -1 and the
        // instance stays disconnected.
        quickTimeSessionID = id;

        return quickTimeSessionID >= 0;
    }

    /**
     * Sets the client that receives the decoded frames.
     * @param client the client
     */
    public void setClient(AppleDeviceClient client) {
        this.client = client;
    }

    public void disconnect() {

        // Set first, so a connect still retrying in another thread stops at its next check.
        this.disconnect = true;
        if (isConnected()) {
            // The native session is killed on a daemon thread and waited for at most 250 ms. A
            // slow kill therefore does not hold the caller longer, and the thread cannot keep the
            // JVM alive.
            Thread t = new Thread(new KillRunnable(quickTimeSessionID));
            t.setDaemon(true);
            t.start();
            try {
                t.join(250);
            } catch (InterruptedException ex) {
                // Discard
            }
        }
        // State is reset whether or not the kill finished, so callback stops decoding frames and
        // hasImage starts over at null.
        quickTimeSessionID = -1;
        hasImage = null;
    }

    /**
     * Returns whether the device is currently connected and
     * the initial frame decoded.
     * @return {@code true} if connected and an image is available
     */
    public boolean hasImage() {
        // callback sets hasImage true only after a frame's copy and size check.
        return isConnected() && hasImage != null && hasImage;
    }

    /** Runnable used to kill the QuickTime session asynchronously. */
    private class KillRunnable implements Runnable {
        private final long id;
        /** Creates a new runnable that will terminate the QuickTime session
         *  with the given id.*/
        public KillRunnable(long id) {
            this.id = id;
        }

        public void run() {
            MacUtils mu = (MacUtils) NativeUtils.getInstance();
            // Runs on the thread started by disconnect, with the id captured before it was reset.
            mu.killQTSession(id);
        }
    }
}
