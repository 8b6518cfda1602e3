package com.draroren.robot.scripting.recorder;

import com.draroren.robot.gui.DesktopViewer;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.capabilities.PointerTransferCapable;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends held-back mouse input to the desktop of a viewer's client. In the interactive recording
 * mode the mouse buttons do not reach the desktop while the recorder asks the user; once the
 * action is recorded (or skipped) the events are played here.
 */
class InputEventPlayer {

    /** The longest pause kept between two played events, in milliseconds. */
    private static final long MAX_GAP_MS = 200;

    private final DesktopViewer viewer;
    private List<InputEvent> events = new ArrayList<InputEvent>();

    /**
     * Creates a player.
     * @param viewer the viewer whose client gets the events.
     */
    InputEventPlayer(DesktopViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Sets the events to play; the list is copied.
     * @param l the events in their order.
     */
    synchronized void setEvents(List<InputEvent> l) {
        events = new ArrayList<InputEvent>(l);
    }

    /** Returns the number of events to play. */
    synchronized int getSize() {
        return events.size();
    }

    /**
     * Plays the events in a background thread, keeping their timing (pauses are shortened to
     * 200 ms at most). The events are taken, so a later call plays only events set afterwards.
     */
    synchronized void start() {
        // Swapping in a new list under the lock gives the old one to the playing thread alone, so
        // a setEvents during playback does not change what is played.
        final List<InputEvent> l = events;
        events = new ArrayList<InputEvent>();
        if (l.isEmpty()) {
            return;
        }
        new Thread("Recorder event replay") {
            @Override
            public void run() {
                play(l);
            }
        }.start();
    }

    private void play(List<InputEvent> l) {
        // The client is read once; all events go to the client the viewer had when playback began.
        RemoteDesktopClient c = viewer.getClient();
        // The first event is sent at once, since its gap to itself is 0.
        long last = l.get(0).getWhen();
        try {
            for (InputEvent e : l) {
                // Example: events 50 ms and 900 ms apart are sent 50 ms and 200 ms apart; a
                // timestamp older than the one before gives no pause.
                Thread.sleep(Math.max(0, Math.min(MAX_GAP_MS, e.getWhen() - last)));
                last = e.getWhen();
                // Checked before every event, so a disconnect during a pause ends playback.
                if (c == null || !c.isConnected()) {
                    return;
                }
                // A click is sent as its press and release, as the viewer does
                if (e instanceof MouseEvent && c instanceof PointerTransferCapable && e.getID() != MouseEvent.MOUSE_CLICKED) {
                    ((PointerTransferCapable) c).sendPointerEvent((MouseEvent) e, false);
                }
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag; the events not sent yet are dropped.
            Thread.currentThread().interrupt();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
