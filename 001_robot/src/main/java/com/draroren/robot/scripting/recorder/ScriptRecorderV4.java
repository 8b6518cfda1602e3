package com.draroren.robot.scripting.recorder;

import com.draroren.robot.gui.DesktopViewer;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.capabilities.LocalRecordingCapable;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.util.SimpleTimer;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * This is an extension of the {@link ScriptRecorderV3} that adds the interactive and rapid modes.
 * <p>
 * The Recorder can work in three modes:<br>
 *    <ul>
 *       <li>{@link RecorderMode#INTERACTIVE}<br>
 *          Mouse click results in a popup with possible actions such as <tt>leftClick()</tt>, 
 *          <tt>rightClick()</tt> etc., which stores the entire code in the editor on pressing an 
 *          action. This mode is remote connections only.</li>
 *       <li>{@link RecorderMode#RAPID}<br>
 *          Recorder reports actions as legacy (popup not shown) but stores the actions in a 
 *          parallel session for further reviewing. This mode works with any connection type.</li>
 *       <li>{@link RecorderMode#LEGACY}<br>
 *          This is V3 Recorder behavior, actions stored in the editor immediately. This mode 
 *          works with any connection type.</li>
 *    </ul>
 */
class ScriptRecorderV4 extends ScriptRecorderV3 
{
   private final static int[] BLOCK_ALL_MOUSE_EVENTS      = new int[]{MouseEvent.MOUSE_PRESSED, 
                                                                      MouseEvent.MOUSE_RELEASED, 
                                                                      MouseEvent.MOUSE_MOVED, 
                                                                      MouseEvent.MOUSE_DRAGGED, 
                                                                      MouseEvent.MOUSE_WHEEL, 
                                                                      MouseEvent.MOUSE_CLICKED};
   private final static int[] BLOCK_MOUSE_BUTTON_EVENTS   = new int[]{MouseEvent.MOUSE_PRESSED, 
                                                                      MouseEvent.MOUSE_RELEASED, 
                                                                      MouseEvent.MOUSE_DRAGGED, 
                                                                      MouseEvent.MOUSE_CLICKED};

   /** Whether input events should be stored. */
   private boolean                         recordingForReplay;
   /** Working queue for recorded events. */
   private final List<InputEvent>          recordedEvents = new ArrayList<InputEvent>(100);
   /** Replays recorded events on the desktop. */
   private final InputEventPlayer          eventReplay;
   private final ClickAction               clickHandler;
   /** Last image that is cached and updated on mouse movement. */
   private final ScreenImageCache          imageCache;
   /** Timer that detects legitimate double or triple clicks. */
   private final SimpleTimer               doubleClickTimer;
   /** Click count of the last mouse click */
   private int                             lastClickCount;
   /** Last mouse event*/
   private MouseEvent                      lastClickEvent;
   /** Whether this is the first click recorded */
   private boolean                         firstAction;
   /** Whether the capture panel for a script fetch is being displayed */
   private boolean                         capturePanelDisplayed = false;
   /** Active recorder session or <code>null</code> if NA. */
   private RecorderHistoryRegistry         rapidModeRegistry;
   /** Whether the RFB was set to read-only before the recorder has been enabled. */
   private boolean                         restoreReadOnlyOnDisable = false;
   /** Recorded command list that represents one event. */
   private PendingCommand                  command;
   
   /**
    * Initialises the Recorder with the event source and script manager.
    * @param   source desktop viewer that must not be null.
    * @param   m script manager, must not be null.
    */
   public ScriptRecorderV4(DesktopViewer source, ScriptManager m)
   {
      super(source, m);
      // This is just a dummy mode which is always available;
      // The real mode is set before the recorder is enabled.
      // The mode cannot be set before the source is set,
      // therefore a dummy mode and switching it on enabling
      // should do the trick.
      setMode(RecorderMode.INTERACTIVE);
      // fb comes from the superclass constructor, so the player is built only after super() has
      // run.
      eventReplay = new InputEventPlayer(fb);
      clickHandler = new ClickAction(this);
      imageCache = new ScreenImageCache(this);
      doubleClickTimer = new SimpleTimer(this, 
                                       "Script Recorder's double click time out", 
                                       400, false, true);
      // One-shot timer: each start gives a single 400 ms window.
      doubleClickTimer.setRepeats(false);
   }
   
   
   /**
    * Adds the given event to the recorded events, if in the INTERACTIVE mode.
    * @param e event, must not be null.
    */
   private void recordForReplay(InputEvent e)
   {
      RecorderMode mode = getMode();
      if (mode == RecorderMode.INTERACTIVE) 
         recordedEvents.add(e);
   }
   
   /**
    * Starts recording events, if in the INTERACTIVE mode.
    */
   private void startRecording()
   {
      RecorderMode mode = getMode();
      // Only the first press of a sequence starts a recording. Later presses are ignored until
      // stopRecording runs, and the previous events are discarded on start.
      if (mode == RecorderMode.INTERACTIVE && !recordingForReplay)
      {
         recordedEvents.clear();
         recordingForReplay = true;
         // All mouse events are blocked while recording. This is wider than the button-only block
         // that recorderEnabled applies in interactive mode.
         fb.setBlockedEventTypes(BLOCK_ALL_MOUSE_EVENTS);
         if (ScriptRecorderFactory.isDebugMode())
            System.out.println(getClass().getSimpleName() + ".startRecording(): Starting event recording...");
      }
   }
   
   /**
    * Relases recording and puts all events in the event replayer.
    */
   private void stopRecording()
   {
      if (recordingForReplay)
      {
         recordingForReplay = false;
         // The events are handed to the player before the working list is emptied. Reversing these
         // two lines would pass an empty list.
         eventReplay.setEvents(recordedEvents);
         recordedEvents.clear();
         if (ScriptRecorderFactory.isDebugMode())
            System.out.println(getClass().getSimpleName() + ".stopRecording(): Event recording stopped.");
      }
   }
   
   /**
    * Returns whether input events are being recorded for replay.
    * @return  <code>true</code> if recording, otherwise <code>false</code>.
    */
   private boolean isRecordingForReplay()
   {
      return recordingForReplay;
   }
   
   /**
    * Replays the events in the replayer, if in the INTERACTIVE mode, and resets the time.
    */
   void replayRecordedEvents()
   {
      RecorderMode mode = getMode();
      if (mode == RecorderMode.INTERACTIVE)
      {
         if (ScriptRecorderFactory.isDebugMode())
            System.out.println(getClass().getSimpleName() + ".replayRecordedEvents(): Replaying "+eventReplay.getSize() + " events.");
         eventReplay.start();
      }
      // The time resets in every mode, even when nothing is replayed.
      resetTime();
   }
   
   @Override
   protected void insertMouseClick(MouseEvent e, int count)
   {
      RecorderMode mode = getMode();
      if (mode == RecorderMode.LEGACY)
         super.insertMouseClick(e, count);
      else
      {
         lastClickCount = count;
         lastClickEvent = e;
         // One pending command is shared by a deferred click and its repeat. It is cleared after
         // being handed to the candidate, so the next action gets a new one.
         if (command == null)
         {
            if (ScriptRecorderFactory.isDebugMode())
               System.out.println(getClass().getSimpleName() + ".insertMouseClick(): Creating a pending command for a mouse click");
            command = insertPendingCommand(false, true, false);
         }
         // A first click is held back rather than committed. The 400 ms timer either fires and
         // re-enters this method through actionPerformed, or a second click arrives while it still
         // runs and is committed at once with its higher count.
         if (!doubleClickTimer.isRunning())
         {
            doubleClickTimer.start();
            return;
         }
         
         // Recording stops before the candidate is built, so the replay player already holds every
         // event up to this click.
         stopRecording();
         doubleClickTimer.stop();
         // Now create the click me candidate
         MouseActionCandidate candidate = new MouseActionCandidate(e, this, imageCache.createCopy(), command, count);
         command = null;
         // The cache is reset to this action's time and point, so later captures start from here.
         imageCache.reset(e.getWhen(), e.getPoint());
         
         clickHandler.set(candidate);
         firstAction = false;
         // Pause the stopwatch as we want to know later how long
         // the user needs to decide - this shall be part of insertWaitIfNeeded()
         stopWatch.stop();
         // Do not record any mouse hover while the capture panel is displayed
         setCapturePanelDisplayed(true);
         clickHandler.handleClick(mode);
      }
   }
   
   @Override
   protected void insertMouseDrag(MouseEvent dropEvent, MouseEvent pressEvent)
   {
      RecorderMode mode = getMode();
      if (mode == RecorderMode.LEGACY)
        super.insertMouseDrag(dropEvent, pressEvent);
      else
      {
         // A drag that ends within 3 pixels of where it started
         // is recorded as a simple click
         double dist = Math.sqrt(Math.pow(pressEvent.getX() - dropEvent.getX(), 2) + Math.pow(pressEvent.getY() - dropEvent.getY(), 2));
         // Example: a press at (10,10) and a drop at (12,12) are about 2.83 pixels apart and count
         // as a single click. A drop at (13,14) is 5 pixels away and stays a drag.
         if (dist <= 3)
         {
            insertMouseClick(pressEvent, 1);
            return;
         }
         stopRecording();

         if (command == null)
         {
            if (ScriptRecorderFactory.isDebugMode())
               System.out.println(getClass().getSimpleName() + ".insertMouseDrag(): Creating a pending command for a mouse drag");
            command = insertPendingCommand(false, false, false);
         }
         doubleClickTimer.stop();
         MouseActionCandidate candidate = new MouseActionCandidate(pressEvent, dropEvent, this, imageCache.createCopy(), command);
         command = null;
         imageCache.reset(pressEvent.getWhen(), pressEvent.getPoint());
         
         clickHandler.set(candidate);
         firstAction = false;
         // Pause the stopwatch as we want to know later how long
         // the user needs to decide - this shall be part of insertWaitIfNeeded()
         stopWatch.stop();
         // Do not record any mouse hover while the capture panel is displayed
         setCapturePanelDisplayed(true);
         clickHandler.handleClick(mode);
      }
   }
   
   @Override
   protected void insertMouseMove(MouseEvent e)
   {
      RecorderMode mode = getMode();
      if (mode == RecorderMode.LEGACY)
         super.insertMouseMove(e);
      else
         stopRecording();
   }
   
   /**
    * Returns whether there are any pending "deferred" code.
    * @return  <code>true</code> if pending, otherwise <code>false</code>.
    */
   @Override
   boolean waitForPendingCode()
   {
      // This reads the mode field directly, not getMode(). With INTERACTIVE stored it never waits,
      // whatever the pending count.
      return dispatcher.getPendingCommandCount() > 0 && mode != RecorderMode.INTERACTIVE;
   }
   
   @Override
   public RecorderMode getMode()
   {
      // On a local display INTERACTIVE is never returned. A null or INTERACTIVE mode becomes RAPID
      // there. Elsewhere a null mode defaults to INTERACTIVE.
      RemoteDesktopClient cl = getSource().getClient();
      if (cl != null && cl.isLocalDisplay())
         return mode != null && mode != RecorderMode.INTERACTIVE ? mode : RecorderMode.RAPID;
      else
         return mode == null ? RecorderMode.INTERACTIVE : mode;
   }
   
   public void setMode(RecorderMode m)
   {
      mode = m;
   }
   
   public List<RecorderMode> getSupportedModes()
   {
      List<RecorderMode> l = new ArrayList<RecorderMode>(3);
      // The list is empty when there is no viewer or the client is not connected.
      if (fb != null)
      {
         RemoteDesktopClient cl = fb.getClient();
         if (cl != null && cl.isConnected())
         {
            l.add(RecorderMode.LEGACY);
            l.add(RecorderMode.RAPID);
            // For local recording the interactive mode is not supported
            if (!cl.isLocalDisplay())
               l.add(RecorderMode.INTERACTIVE);
         }
      }
      return l;
   }
   
   public void mousePressed ( MouseEvent e )
   {
      // The recording starts before the press is stored, so the press is always the first recorded
      // event.
      startRecording();
      recordForReplay(e);
      super.mousePressed(e);
   }
   
   public void mouseReleased ( MouseEvent e )
   {
      recordForReplay(e);
      super.mouseReleased(e);
   }
   
   public void mouseClicked(MouseEvent e)
   {
      recordForReplay(e);
      super.mouseClicked(e);
   }
   
   public void mouseDragged(MouseEvent e)
   {
      recordForReplay(e);
      super.mouseDragged(e);
   }

   public void mouseWheelMoved(MouseWheelEvent e)
   {
      if (!capturePanelDisplayed)
         super.mouseWheelMoved(e);
   }

   public void setEnabled(boolean enabled)
   {
      // If enabling the recording, then check for the recording mode
      // prior taking any other steps
      if (!isEnabled() && enabled)
      {
         // If the mode dialog returns null, enabling is cancelled and nothing below runs.
         if (RecorderModePanel.showDialog(this) == null)
            return;
      }

      boolean postStartCache = false;
      if (enabled)
      {
         // If a local desktop shall be recorded, the image cache must be restarted. 
         // In this case it must be always stopped before the recorder is fully 
         // enabled and starts again after the recorder status is updated.
         RemoteDesktopClient cl = MainFrame.getInstance().getClient();
         // For a connected LocalRecordingCapable client the cache must start after
         // super.setEnabled. For any other client it starts before.
         LocalRecordingCapable lrc = cl instanceof LocalRecordingCapable && cl.isConnected() ? 
                                                (LocalRecordingCapable) cl : null;
         if (lrc == null)
            getImageCache().recorderEnabled();
         else
            postStartCache = true;
      }
      super.setEnabled(enabled);
      if (postStartCache)
         getImageCache().recorderEnabled();
   }
   
   protected void recorderEnabled()
   {
      super.recorderEnabled();
      firstAction = true;
      
      // The RFB filter shall not react on mouse buttons in
      // interactive mode; otherwise if a mouse button is pressed,
      // the filter forwards the click to the RFB server, which 
      // does not make much sens; the click shall be recorded
      // but should not be forwarded to the RFB server.
      // However for the rapid mode and for remote sessions, the click must
      // be forwarded (on RFB) as there is no way to handle this
      // action when re-playing the recording.
      if (mode == RecorderMode.INTERACTIVE) 
         fb.setBlockedEventTypes(BLOCK_MOUSE_BUTTON_EVENTS);
      else
         fb.setBlockedEventTypes(null);     // RAPID or LEGACY or local
      fb.setRecordingMode(true);
      // Check for VNC's read-only mode and disable it
      Boolean b = UserConfiguration.getInstance().getBoolean("rfb.readOnly");
      // The user's read-only setting is remembered here and switched back on in recorderDisabled.
      restoreReadOnlyOnDisable = b != null && b.booleanValue();
      if (restoreReadOnlyOnDisable)
         UserConfiguration.getInstance().setBoolean("rfb.readOnly", false);
      if (getMode() == RecorderMode.RAPID)
      {
         // The registry is fetched once and reused for later sessions.
         if (rapidModeRegistry == null)
            rapidModeRegistry = RecorderHistoryRegistry.getInstance();
         rapidModeRegistry.start();
      }
      MainFrame.getInstance().getDesktopManager().pop(fb);
   }
   
   protected void recorderDisabled()
   {
      if (ScriptRecorderFactory.isDebugMode())
         System.out.println(getClass().getSimpleName() + ".recorderDisabled()");
      super.recorderDisabled();
      // Insert a final wait if any code has been generated
      if (isAnyCodeGenerated())
         clickHandler.insertWaitIfNeeded(true);
      if (clickHandler.isDrawPanelVisible())
         clickHandler.cancel(false);
      fb.setBlockedEventTypes(null);
      fb.setRecordingMode(false);
      if (restoreReadOnlyOnDisable)
         UserConfiguration.getInstance().setBoolean("rfb.readOnly", true);
   }
   
   protected void sessionFinished()
   {
      if (ScriptRecorderFactory.isDebugMode())
         System.out.println(getClass().getSimpleName() + ".sessionFinished()");
      if (getImageCache() != null)
         getImageCache().recorderDisabled();
      if (rapidModeRegistry != null)
      {
         rapidModeRegistry.stop();
         if (getMode() == RecorderMode.RAPID)
         {
            RecorderHistorySession session = rapidModeRegistry.getSession();
            // Only a non-empty session is added to the history panel and shown.
            if (!session.isSessionEmpty())
            {
               RecorderHistoryPanel.getSharedInstance().addSession(session);
               RecorderHistoryAction.getSharedInstance().actionPerformed(null);
            }
         }
      }
      // The candidate is cleared even when no registry exists.
      clickHandler.set(null);
   }
   
   public void mouseMoved(MouseEvent e)
   {
      // Outside the legacy mode, record the move for replay
      // and update the image cache
      RecorderMode mode = getMode();
      if (mode != RecorderMode.LEGACY)
      {
         // Moves are kept only while a recording runs, so hover movement between clicks is not
         // replayed.
         if (isRecordingForReplay())
            recordForReplay(e);
         // The cache follows every move outside legacy mode, even when nothing is recorded.
         getImageCache().process(e);
      }
      super.mouseMoved(e);
   }
   
   /**
    * Returns the embedded cache.
    * @return current instance, never <code>null</code>.
    */
   ScreenImageCache getImageCache()
   {
      return imageCache;
   }
   
   /**
    * Returns the time in milliseconds since the last generated
    * command.
    * 
    * @return elapsed time.
    */
   long getLastWaitTime()
   {
      return stopWatch.getElapsedTime();
   }
   
   public void actionPerformed(ActionEvent e)
   {
      // A null event or any other source is passed to the superclass.
      if (e != null && doubleClickTimer.equals(e.getSource()))
      {
         // Restarting the timer before the call makes isRunning() true, so the deferred click
         // passes the check above and is committed instead of being deferred again. The timer is
         // stopped again inside insertMouseClick.
         doubleClickTimer.stop();
         doubleClickTimer.start();
         insertMouseClick(lastClickEvent, lastClickCount);
      }
      else
         super.actionPerformed(e);
   }
   
   /**
    * Returns whether the capture panel for script fetch is displayed.
    * @return  <code>true</code> if visible, otherwise <code>false</code>.
    */
   boolean isCapturePanelDisplayed()
   {
      return capturePanelDisplayed;
   }
   
   /**
    * Sets the status of the desired script panel.
    * @param   displayed <code>true</code> sets the panel displayed,
    *                <code>false</code> hides the panel.
    */
   void setCapturePanelDisplayed(boolean displayed)
   {
      capturePanelDisplayed = displayed;
   }
   
   /**
    * Returns the registry if one exists or <code>null</code> if not.
    * Note that the registry is stopped in {@link #sessionFinished()} method!
    * @return  active registry or <code>null</code> if none.
    */
   RecorderHistoryRegistry getRapidModeRegistry()
   {
      return rapidModeRegistry;
   }
}
