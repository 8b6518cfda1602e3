/*
 * Stand-in for com.android.chimpchat.ChimpManager of the Android SDK "chimpchat" library, which
 * is not served by the Maven repositories used here. Written from its callers in the Robot
 * (remoteclient.adb.ChimpDevice); it is not the SDK's code. Where the SDK talks to the monkey
 * server on the device, this sends "input" shell commands through ddmlib.
 */
package com.android.chimpchat;

import com.android.ddmlib.CollectingOutputReceiver;
import com.android.ddmlib.IDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends touches, key presses and text to a device with the device's "input" command
 * ("input motionevent", "input tap", "input keyevent", "input keycombination", "input text").
 * <p>The "input" command cannot hold a key down, so {@link #keyDown(String)} only remembers the
 * key: a {@link #press(String)} while keys are held sends them together as one key combination,
 * and a key released without a press in between is sent on its own.</p>
 */
public class ChimpManager {

    private static final Logger LOG = Logger.getLogger(ChimpManager.class.getCanonicalName());

    private final IDevice device;

    /** The keys held down by keyDown(), in the order they went down. */
    private final List<String> heldKeys = new ArrayList<String>();

    /** Whether a key was pressed together with the held keys. */
    private boolean combined;

    /**
     * Creates a manager for a device.
     * @param device the device.
     */
    public ChimpManager(IDevice device) {
        this.device = device;
    }

    /**
     * Puts a finger down ("input motionevent DOWN x y").
     * @param x the X coordinate.
     * @param y the Y coordinate.
     * @return true if the device accepted the command.
     * @throws IOException if the command could not be sent.
     */
    public boolean touchDown(int x, int y) throws IOException {
        return shell("input motionevent DOWN " + x + " " + y);
    }

    /**
     * Moves a finger that is down ("input motionevent MOVE x y").
     * @param x the X coordinate.
     * @param y the Y coordinate.
     * @return true if the device accepted the command.
     * @throws IOException if the command could not be sent.
     */
    public boolean touchMove(int x, int y) throws IOException {
        return shell("input motionevent MOVE " + x + " " + y);
    }

    /**
     * Lifts a finger ("input motionevent UP x y").
     * @param x the X coordinate.
     * @param y the Y coordinate.
     * @return true if the device accepted the command.
     * @throws IOException if the command could not be sent.
     */
    public boolean touchUp(int x, int y) throws IOException {
        return shell("input motionevent UP " + x + " " + y);
    }

    /**
     * Taps a point ("input tap x y").
     * @param x the X coordinate.
     * @param y the Y coordinate.
     * @return true if the device accepted the command.
     * @throws IOException if the command could not be sent.
     */
    public boolean tap(int x, int y) throws IOException {
        return shell("input tap " + x + " " + y);
    }

    /**
     * Types text ("input text"); spaces are sent as "%s", which the command types as spaces.
     * @param text the text.
     * @return true if the device accepted the command.
     * @throws IOException if the command could not be sent.
     */
    public boolean type(String text) throws IOException {
        return shell("input text " + quote(text.replace(" ", "%s")));
    }

    /**
     * Holds a key down until {@link #keyUp(String)}; nothing is sent yet.
     * @param name the Android key code name, e.g. "KEYCODE_SHIFT_LEFT".
     * @return true.
     * @throws IOException never; declared like the other commands.
     */
    public synchronized boolean keyDown(String name) throws IOException {
        // Only remembered here, unlike the SDK's ChimpManager, which sends a key-down to the
        // monkey server at once so the key stays down on the device.
        if (!heldKeys.contains(name)) {
            heldKeys.add(name);
        }
        return true;
    }

    /**
     * Releases a key held by {@link #keyDown(String)}. A key that was not pressed together with
     * another one is sent on its own ("input keyevent").
     * @param name the Android key code name.
     * @return true if the device accepted the command or nothing had to be sent.
     * @throws IOException if the command could not be sent.
     */
    public synchronized boolean keyUp(String name) throws IOException {
        boolean send = heldKeys.remove(name) && !combined;
        if (heldKeys.isEmpty()) {
            combined = false;
        }
        return !send || shell("input keyevent " + name);
    }

    /**
     * Presses and releases a key ("input keyevent"), together with the held keys if there are
     * any ("input keycombination").
     * @param name the Android key code name, e.g. "KEYCODE_ENTER".
     * @return true if the device accepted the command.
     * @throws IOException if the command could not be sent.
     */
    public synchronized boolean press(String name) throws IOException {
        if (heldKeys.isEmpty()) {
            return shell("input keyevent " + name);
        }
        combined = true;
        return shell("input keycombination " + String.join(" ", heldKeys) + " " + name);
    }

    /** Quotes an argument for the device's shell. */
    private static String quote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Runs a shell command on the device. The "input" command prints nothing when it succeeds.
     * @return true if the command printed nothing.
     */
    private boolean shell(String cmd) throws IOException {
        CollectingOutputReceiver r = new CollectingOutputReceiver();
        try {
            // Each command is a shell call of its own, unlike the SDK's ChimpManager, which writes
            // to an open monkey connection; here any printed output, not a monkey reply, makes the
            // result false.
            device.executeShellCommand(cmd, r);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException(ex);
        }
        String out = r.getOutput().trim();
        if (!out.isEmpty()) {
            LOG.log(Level.WARNING, "\"{0}\": {1}", new Object[] {cmd, out});
        }
        return out.isEmpty();
    }
}
