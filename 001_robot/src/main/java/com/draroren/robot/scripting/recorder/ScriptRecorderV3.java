package com.draroren.robot.scripting.recorder;

import com.draroren.robot.gui.DesktopViewer;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.TokenParser;
import com.draroren.robot.scripting.TokenParserImpl;
import com.draroren.robot.util.SimpleTimer;
import com.draroren.robot.util.Utils;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The legacy recorder: it turns the user's input in the desktop view into script commands at
 * the caret of the active editor. Mouse actions become commands at desktop coordinates
 * (<code>Mouse click|drag|wheelup|wheeldown</code>), typed text becomes <code>Type "..."</code>,
 * other keys and shortcuts <code>Press [Ctrl+|Alt+|Shift+|Meta+]&lt;key&gt;</code>, and the
 * pauses between the actions <code>Wait &lt;time&gt;</code> (none before the first action).
 * Typed text is written when another action follows or after one second without typing.
 */
class ScriptRecorderV3 extends AbstractScriptRecorder implements ScriptRecorder, ActionListener {

    /** The time without typing after which the typed text is written, in milliseconds. */
    private static final int TYPING_IDLE_MS = 1000;

    /** The desktop view whose input is recorded. */
    protected final DesktopViewer fb;

    /** The mode chosen for the recording, or null for none. */
    protected RecorderMode mode;

    /** Puts the recorded commands into the script in their order. */
    protected final CommandDispatcher dispatcher;

    /** Measures the time since the last recorded action. */
    protected final StopWatch stopWatch = new StopWatch();

    private final SimpleTimer typingTimer;
    private volatile boolean enabled;
    private volatile boolean codeGenerated;
    private int commandCount;
    private PendingCommand lastCreated;
    private MouseEvent lastClick;
    private MouseEvent pressEvent;
    private int pressModifiers;
    private boolean dragged;
    private boolean dragEnded;
    private StringBuilder typedText;
    private PendingCommand typedCommand;

    /**
     * Creates a recorder.
     * @param source the desktop view whose input is recorded.
     * @param m the script manager of the GUI.
     */
    ScriptRecorderV3(DesktopViewer source, ScriptManager m) {
        fb = source;
        dispatcher = new CommandDispatcher(this);
        // Each typed character restarts the timer. It fires once, TYPING_IDLE_MS after the last
        // character.
        typingTimer = new SimpleTimer(this, "Script Recorder's typing time out", TYPING_IDLE_MS, true, true);
        typingTimer.setRepeats(false);
    }

    /** Returns the desktop view whose input is recorded. */
    DesktopViewer getSource() {
        return fb;
    }

    /**
     * Returns the recording mode.
     * @return the mode, or null when none was chosen.
     */
    public RecorderMode getMode() {
        return mode;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Starts or stops the recording. Stopping waits in the background for the commands still
     * being prepared (see {@link #waitForPendingCode()}) before it finishes the session.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // A call with the current state does nothing, so a session is not started or finished
        // twice.
        if (enabled == this.enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            recorderEnabled();
        } else {
            // The typed text is written before the check, so its command counts as pending.
            flushTypedText();
            if (waitForPendingCode()) {
                new Thread("Script Recorder's pending code") {
                    @Override
                    public void run() {
                        // Polls every 50 ms for at most 30 s. An interrupt ends the wait early;
                        // the session is then finished with the commands already in the script.
                        long end = System.currentTimeMillis() + 30000;
                        while (dispatcher.getPendingCommandCount() > 0 && System.currentTimeMillis() < end) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException ex) {
                                break;
                            }
                        }
                        // The finishing steps run on the AWT event thread.
                        EventQueue.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                recorderDisabled();
                                sessionFinished();
                            }
                        });
                    }
                }.start();
            } else {
                recorderDisabled();
                sessionFinished();
            }
        }
        if (MainFrame.getInstance() != null) {
            MainFrame.getInstance().menuEnabler();
        }
    }

    /** Restarts the measurement of the time since the last action. */
    @Override
    public void resetTime() {
        stopWatch.reset();
    }

    /**
     * Called when the recording starts: a new session without any code yet. Without an open
     * script a new one is created first.
     */
    protected void recorderEnabled() {
        MainFrame mf = MainFrame.getInstance();
        // The "new" command opens a script, so the recorded commands have an editor to go to.
        if (mf != null && mf.getActiveEditor() == null) {
            mf.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "new"));
        }
        // Clears the commands of the previous session before this one starts.
        dispatcher.clear();
        codeGenerated = false;
        lastCreated = null;
        pressEvent = null;
        resetTime();
    }

    /** Called when the recording stops, after the pending commands are in the script. */
    protected void recorderDisabled() {
        typingTimer.stop();
    }

    /** Called last when the recording stops; the legacy recorder has nothing more to finish. */
    protected void sessionFinished() {
    }

    /**
     * Returns whether stopping the recording must wait for commands that are not in the script
     * yet.
     */
    boolean waitForPendingCode() {
        return dispatcher.getPendingCommandCount() > 0;
    }

    /** Returns whether the recording has put code into the script. */
    boolean isAnyCodeGenerated() {
        return codeGenerated;
    }

    /** Notes that the recording has put code into the script. */
    void setCodeGenerated() {
        codeGenerated = true;
    }

    /**
     * Stops the recording because of an error and tells the user.
     * @param message the message.
     */
    void exit(String message) {
        setEnabled(false);
        Utils.showErrorDialog(MainFrame.getInstance(), "Recording Stopped", message, null);
    }

    /**
     * Takes the place of the next command in the order of the recorded commands. Typed text
     * not written yet goes first. The Wait before the command is the time since the last
     * action; the dispatcher leaves it out before the first command of the recording.
     * @param replace true to replace the command dispatched last.
     * @param click true for a mouse click, which a following repeated click may replace.
     * @param noWait true for no Wait before the command.
     * @return the place; its text is set with {@link PendingCommand#setCommand(String)}.
     */
    synchronized PendingCommand insertPendingCommand(boolean replace, boolean click, boolean noWait) {
        // Writing the typed text first gives its Type command a place before this command.
        flushTypedText();
        long time = stopWatch.getElapsedTime();
        // A repeated click passes noWait, since it replaces the previous click and so takes no
        // Wait of its own.
        String wait = noWait || time <= 0 ? null : convertTime(time);
        // Numbers start at 1 and keep growing across sessions; commandCount is never reset.
        PendingCommand c = new PendingCommand(++commandCount, dispatcher, wait, replace, click);
        dispatcher.add(c);
        lastCreated = c;
        return c;
    }

    /** Writes the typed text not written yet as a Type command. */
    private synchronized void flushTypedText() {
        if (typedCommand != null) {
            PendingCommand c = typedCommand;
            // Cleared before the text is set, so the next typed character starts a new Type
            // command.
            typedCommand = null;
            // Example: He said "hi" becomes Type "He said \"hi\"".
            c.setCommand("Type \"" + typedText.toString().replace("\"", "\\\"") + "\"");
            typedText = null;
        }
    }

    /**
     * Records a mouse click as <code>Mouse click to=x:&lt;x&gt;,y:&lt;y&gt;</code>. A repeated
     * click at the same point replaces the previous command with a higher count.
     * @param e the click.
     * @param count the click count.
     */
    protected synchronized void insertMouseClick(MouseEvent e, int count) {
        TokenParser p = TokenParserImpl.getParser();
        // A repeat needs a count above 1, no typing in progress, a click as the last command and
        // the same point and button as the last click. Example: the second click of a double click
        // at 10,20 replaces "Mouse click to=x:10,y:20" with "... count=2".
        boolean repeat = count > 1 && typedCommand == null && lastCreated != null && lastCreated.isClick()
                && lastClick != null && lastClick.getPoint().equals(e.getPoint()) && lastClick.getButton() == e.getButton();
        PendingCommand c = insertPendingCommand(repeat, true, repeat);
        c.setCommand("Mouse click to=" + p.pointToString(e.getPoint()) + mouseParams(e) + (count > 1 ? " count=" + count : ""));
        lastClick = e;
        resetTime();
    }

    /**
     * Records a drag as <code>Mouse drag from=x:&lt;x&gt;,y:&lt;y&gt; to=x:&lt;x&gt;,y:&lt;y&gt;</code>.
     * @param dropEvent the release that ended the drag.
     * @param pressEvent the press that started it.
     */
    protected void insertMouseDrag(MouseEvent dropEvent, MouseEvent pressEvent) {
        TokenParser p = TokenParserImpl.getParser();
        PendingCommand c = insertPendingCommand(false, false, false);
        c.setCommand("Mouse drag from=" + p.pointToString(pressEvent.getPoint()) + " to=" + p.pointToString(dropEvent.getPoint())
                + mouseParams(pressEvent));
        resetTime();
    }

    /**
     * Called for a mouse move. The legacy recorder leaves plain moves out, because the
     * following click or drag carries its own position.
     * @param e the move.
     */
    protected void insertMouseMove(MouseEvent e) {
    }

    private static String mouseParams(MouseEvent e) {
        TokenParser p = TokenParserImpl.getParser();
        // The left button is the default and is left out; other buttons get button=.
        String s = e.getButton() > MouseEvent.BUTTON1 ? " button=" + p.buttonToString(e.getButton()) : "";
        String mods = p.modifiersToString(e.getModifiersEx());
        return mods.isEmpty() ? s : s + " modifiers=" + mods;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (enabled) {
            pressEvent = e;
            // The button masks are removed, so only keyboard modifiers are carried to the click.
            pressModifiers = e.getModifiersEx() & ~(InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK);
            dragged = false;
            dragEnded = false;
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (enabled && pressEvent != null) {
            dragged = true;
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (enabled && dragged && pressEvent != null) {
            // The click AWT may send after a short drag is not recorded again
            dragEnded = true;
            dragged = false;
            insertMouseDrag(e, pressEvent);
        }
        // Cleared on every release, so a later drag without a press is not recorded.
        pressEvent = null;
    }

    /**
     * Records a click with the modifier keys of its press: the release and click of the middle
     * and right buttons report Alt and Meta as down (the old button masks).
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        // dragEnded skips only the one click that follows a drag; any click clears it.
        if (enabled && !dragEnded) {
            // Rebuilt with the press's modifiers; the position, count and button stay those of the
            // click.
            insertMouseClick(new MouseEvent(e.getComponent(), e.getID(), e.getWhen(), pressModifiers, e.getX(), e.getY(),
                    e.getClickCount(), e.isPopupTrigger(), e.getButton()), e.getClickCount());
        }
        dragEnded = false;
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        if (enabled) {
            insertMouseMove(e);
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    /** Records a wheel rotation as <code>Mouse wheelup|wheeldown to=x:..,y:.. [count=n]</code>. */
    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        int n = e.getWheelRotation();
        // A rotation of 0, which fine-grained wheels can report, is ignored. Example: -3 gives
        // "Mouse wheelup to=... count=3".
        if (enabled && n != 0) {
            PendingCommand c = insertPendingCommand(false, false, false);
            c.setCommand("Mouse " + (n < 0 ? "wheelup" : "wheeldown") + " to=" + TokenParserImpl.getParser().pointToString(e.getPoint())
                    + mouseParams(e) + (Math.abs(n) > 1 ? " count=" + Math.abs(n) : ""));
            resetTime();
        }
    }

    /** Adds a typed character (without Ctrl, Alt or Meta) to the text of a Type command. */
    @Override
    public synchronized void keyTyped(KeyEvent e) {
        char ch = e.getKeyChar();
        // Control characters such as Enter, Tab and Backspace are left to keyPressed, which
        // records them as Press.
        if (!enabled || ch == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(ch) || hasShortcutModifier(e)) {
            return;
        }
        // The place is taken at the first character, so the Type command sits where the typing
        // began.
        if (typedCommand == null) {
            PendingCommand c = insertPendingCommand(false, false, false);
            typedText = new StringBuilder();
            typedCommand = c;
        }
        typedText.append(ch);
        resetTime();
        typingTimer.start();
    }

    /** Records a key that types no text, or a key with Ctrl, Alt or Meta, as a Press command. */
    @Override
    public void keyPressed(KeyEvent e) {
        int code = e.getKeyCode();
        char ch = e.getKeyChar();
        // A modifier key alone is not recorded; it shows up in the next Press command.
        if (!enabled || code == KeyEvent.VK_SHIFT || code == KeyEvent.VK_CONTROL || code == KeyEvent.VK_ALT
                || code == KeyEvent.VK_META || code == KeyEvent.VK_ALT_GRAPH || code == KeyEvent.VK_UNDEFINED) {
            return;
        }
        // A printable key without Ctrl, Alt or Meta is skipped here because keyTyped records it.
        if (hasShortcutModifier(e) || ch == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(ch)) {
            String mods = TokenParserImpl.getParser().modifiersToString(e.getModifiersEx());
            PendingCommand c = insertPendingCommand(false, false, false);
            // Each modifier name is capitalised. Example: "ctrl+shift" with S gives "Press
            // Ctrl+Shift+S".
            c.setCommand("Press " + (mods.isEmpty() ? "" : capitalize(mods, "\\+", "+") + "+") + keyName(code));
            resetTime();
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    /**
     * Shift is not a shortcut modifier here, because it only changes the typed character.
     */
    private static boolean hasShortcutModifier(KeyEvent e) {
        return (e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.META_DOWN_MASK)) != 0;
    }

    /** Returns the name of a key as the Press command takes it, e.g. Enter, Page_Down, F5. */
    private static String keyName(int code) {
        // Example: VK_PAGE_DOWN gives "Page_Down". The first matching constant wins; a code
        // without a constant falls back to getKeyText.
        for (Field f : KeyEvent.class.getFields()) {
            try {
                if (f.getName().startsWith("VK_") && Modifier.isStatic(f.getModifiers()) && f.getInt(null) == code) {
                    return capitalize(f.getName().substring(3).toLowerCase(), "_", "_");
                }
            } catch (IllegalAccessException ex) {
                // Public constants are always readable
            }
        }
        return KeyEvent.getKeyText(code);
    }

    private static String capitalize(String s, String regex, String separator) {
        StringBuilder b = new StringBuilder();
        for (String part : s.split(regex)) {
            if (b.length() > 0) {
                b.append(separator);
            }
            // Empty parts are kept as they are, so the separators stay in place.
            b.append(part.isEmpty() ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }
        return b.toString();
    }

    /** Writes the typed text when the typing timer fires. */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the typing timer's events write the text; other and null events are ignored.
        if (e != null && e.getSource() == typingTimer) {
            flushTypedText();
        }
    }
}
