/*
 * Runs one recorded mouse click through review and into script code. The screen is frozen in a
 * capture panel laid over the desktop viewer, the user adjusts the template's rectangle, click
 * point and drag target, and the result is checked against its image collection and turned into a
 * command. In interactive mode handleClick shows an animated "Analyzing..." panel at once, a
 * background thread analyzes the template, and a CaptureRunnable queued on the event thread then
 * fills the panel with the snapshot. The panel's buttons, the popup menu and the detail window's
 * text field all route through actionPerformed. Most paths end in cancel, which hides the panel,
 * unfreezes the client and may replay the recorded events. set() must supply the candidate before
 * any of this runs.
 */
package com.draroren.robot.scripting.recorder;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.DesktopViewer;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.capture.CapturePanel;
import com.draroren.robot.gui.capture.ComponentCaptureCodeAction;
import com.draroren.robot.gui.components.LocalDesktop;
import com.draroren.robot.gui.components.ScreenImageEditor;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.gui.project.DeleteAction;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.capabilities.ImageFreezeCapable;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.util.Utils;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * This class facilitates mouse click handling during the recording.
 */
class ClickAction extends AbstractAction implements PropertyChangeListener
{

	/**
	 * Held softly so the hidden panel can be reclaimed; getCapturePanel rebuilds and rewires it
	 * when the reference is cleared, so code should always fetch it through that method.
	 */
	private SoftReference<CapturePanel> drawPanel;
	/**
	 * The viewer's cursor, saved when the panel is shown and restored when the panel is removed,
	 * since the viewer's cursor is cleared while the panel covers it.
	 */
	private Cursor cursor;
	/**
	 * Set only when CaptureRunnable froze a freeze-capable client; cancel and the hide branch of
	 * CaptureRunnable read it to unfreeze, then reset it.
	 */
	private boolean frozen = false;
	/**
	 * Dereferenced without null checks when showing, testing, saving and cancelling, so set() must
	 * come first.
	 */
	private MouseActionCandidate template;
	private final DetailWindow detailWindow = new DetailWindow();
	final ScriptRecorderV4 owner;

	/**
	 * Commands dispatched by actionPerformed; the help and preferences menu items use plain
	 * literals instead.
	 */
	static final String ACTION_MENU = "optionMenu";
	static final String ACTION_OK = "doOK";
	static final String ACTION_SKIP = "doSkip";
	static final String ACTION_CANCEL = "doCancel";
	static final String ACTION_COMPONENT_CAPTURE = "capture";
	static final String HELP_KEY = "gui.menu_record";

	

	ClickAction(ScriptRecorderV4 owner) {
		this.owner = owner;
		// Enter in the detail window's field reaches actionPerformed, which treats it as
		// ACTION_OK.
		detailWindow.getTextField().addActionListener(this);
	}

	/**
	 * Gets an instance of the capture panel that displays the screen
	 * snapshot and allows to select the area to capture.
	 * @return an instance of the capture panel.
	 */
	private CapturePanel getCapturePanel() {
		// A rebuilt panel gets this object as its property listener and as the listener of both
		// custom buttons, and becomes the detail window's owner again.
		CapturePanel drawPanel = this.drawPanel == null ? null : this.drawPanel.get();
		if (drawPanel == null) {
			drawPanel = new CapturePanel();
			drawPanel.setEnableClickPoint(true);
			drawPanel.setEnableDragRect(true);
			drawPanel.setStickImageToLeftTopCorner(true);
			drawPanel.addPropertyChangeListener(this);
			drawPanel.setHelpKey(null); // No need to show the help button
			// The panel's own buttons are hidden; the options and OK buttons added below send
			// ACTION_MENU and ACTION_OK to actionPerformed instead.
			drawPanel.setOkBtnVisible(false);
			drawPanel.setExitBtnVisible(false);
			drawPanel.setCancelBtnVisible(false);
			// Keeps the chosen click point when the user drags a new selection rectangle.
			drawPanel.setResetClickPointOnSelectionChange(false);
			JButton btn;
			btn = new JButton();
			btn.setIcon(ApplicationSupport.getImageIcon("preferences16.png"));
			btn.setToolTipText("Show options");
			btn.addActionListener(this);
			btn.setActionCommand(ACTION_MENU);
			drawPanel.addCustomButton(btn);
			btn = new JButton();
			btn.setIcon(ApplicationSupport.getImageIcon("ok15.png"));
			btn.setToolTipText("Continue with the default action settings");
			btn.addActionListener(this);
			btn.setActionCommand(ACTION_OK);
			drawPanel.addCustomButton(btn);
			this.drawPanel = new SoftReference<CapturePanel>(drawPanel);
			detailWindow.setOwner(drawPanel);
		}
		return drawPanel;
	}


	/**
	 * Sets the recorder candidate action.
	 * @param candidate the data about the mouse action including its collection.
	 */
	void set(MouseActionCandidate candidate) {
		this.template = candidate;
	}

	/**
	 * Returns true if the capture panel is currently showing.
	 * @return true if the capture panel is currently showing, false otherwise.
	 */
	boolean isDrawPanelVisible() {
		CapturePanel pnl = drawPanel == null ? null : drawPanel.get();
		return pnl != null && pnl.isShowing();
	}

	/**
	 * Shows or hides the image captured from the targeted client.
	 * @param visible true to show the panel, false to hide it.
	 */
	private void setDrawPanelVisible(boolean visible) {
		DesktopViewer viewer = owner.getSource();
		if (visible) {
			CapturePanel pnl = getCapturePanel();
			// The drag target follows the current template each time the panel is shown.
			// It needs set() to have been called first.
			pnl.setDragTarget(template.getDropLocation());
			// Saved before clearing so the hide branch can put the same cursor back.
			cursor = viewer.getCursor();
			viewer.setCursor(null);
			pnl.setScalable(viewer);
			// Places the panel at cell 0,0, stretched in both directions, with no insets or
			// padding.
			GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
			viewer.add(pnl, c);
			viewer.revalidate();
			viewer.repaint();
			// Prefills the collection name; testImageAndSave reads it back and may rename the
			// collection.
			detailWindow.setTemplateName(template.getCollection().getName());
		}
		else {
			CapturePanel pnl = drawPanel == null ? null : drawPanel.get();
			// Removal happens only while the panel is this viewer's child, so hiding an unshown or
			// already hidden panel does nothing.
			if (pnl != null && viewer.equals(pnl.getParent())) {
				if (cursor != null)
					viewer.setCursor(cursor);
				pnl.setScalable(null);
				viewer.remove(pnl);
				viewer.revalidate();
				viewer.repaint();
			}
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only okPressed and exitPressed are handled; okPressed closes with replay.
		String name = evt.getPropertyName();
		if (name != null) {
			if (name.equals("okPressed")) {
				cancel(true);
			}
			else if (name.equals("exitPressed")) {
				ScreenImageEditor pnl = (ScreenImageEditor)evt.getOldValue();
				if (evt.getOldValue() instanceof LocalDesktop) {
					RemoteDesktopClient client = owner.getSource().getClient();
					// A CaptureRunnable with selected false takes its hide branch: the panel is
					// removed, its image cleared, the client unfrozen and the owner told the panel
					// is gone.
					new CaptureRunnable(null, null, client, 0, false).run();
					pnl.cleanUp();
				}
				else {
					// Any other exit source closes without replaying the recorded events.
					cancel(false);
				}
			}
		}
	}

	/**
	 * Copies the user's edits from the panel into the template before testing. The collection is
	 * renamed to the detail window's name when that name is non-blank and differs, e.g.
	 * "dir/button" with the name "ok" becomes "dir/ok". An I/O failure shows an error dialog and
	 * returns false.
	 */
	boolean testImageAndSave(Map<String, Object> params, int ambiguousOption, int containsOption,
			int multipleOption, boolean saveToFile) {
		CapturePanel pnl = getCapturePanel();
		try {
			File coll = template.getCollection();
			String name = detailWindow.getTemplateName();
			if (name != null && !name.trim().isEmpty() && !coll.getName().equals(name))
				coll = new File(coll.getParentFile(), name);
			template.setCollection(coll);
			template.setRectangle(pnl.getRectangle());
			template.setClickPoint(pnl.getClickPoint());
			template.setDropLocation(pnl.getDragTarget());
			return testImageAndSave(template, params, ambiguousOption, containsOption, multipleOption, saveToFile);
		}
		catch (IOException ex) {
			Utils.showErrorDialog(pnl, "I/O error", "Failed to save the image to the collection at\n"
				+ template.getCollection() + "\n\n"
				+ "Error:\n" + ex.getMessage(),
				ex, true);
			return false;
		}
	}

	/**
	 * A negative option argument makes the method ask in a dialog, and a non-negative one answers
	 * directly. For an ambiguous collection, 1 goes back and any other value proceeds. For an
	 * existing image, 0 reuses it, 2 cancels and any other value creates a new one.
	 */
	boolean testImageAndSave(MouseActionCandidate template, Map<String, Object> params, int ambiguousOption, int containsOption,
			int multipleOption, boolean saveToFile) throws IOException {

		boolean askOnMultiMatch = false;
		List<Rectangle> rects = new ArrayList<Rectangle>();
		// One-element arrays serve as out parameters filled by the collection test: the match
		// count and the file of an already stored matching image.
		int[] counts = new int[1];
		File[] files = new File[1];
		try {
			template.testIfCollectionContainsImage(rects, counts, files);
		}
		catch (IllegalStateException ise) {
			// An IllegalStateException from the test marks the collection as ambiguous, and its
			// message is shown in the dialog.
			int option = ambiguousOption;
			if (option < 0) {
				String[] opts = new String[] { "Proceed anyway",
						"Go back"};
				Icon[] icons = new Icon[] { ApplicationSupport.getImageIcon("ok15.png"),
						ApplicationSupport.getImageIcon("cancel16.png") };
				String msg = new StringBuilder().append("<html><body>")
						.append(ise.getMessage())
						.append("<br/><br/>Would you like to proceed or go back and change the target collection name?")
						.append("</body></html>").toString();
				// Returns the chosen option's index; "Go back", index 1, is the default.
				option = Utils.showMessageDialog(detailWindow, "Ambiguous Collection", msg, null, opts, icons, opts[1]);
			}
			switch (option) {
			case 1: return false; // go back
			default: break; // proceeding anyway
			}
		}
		// A non-null file means the collection already holds an image of the selected component.
		File f = files[0];
		if (f != null) {
			int option = containsOption;
			if (option < 0) {
				String[] opts = new String[] { "Don't create",
						"Create",
						"Cancel" };
				Icon[] icons = new Icon[] { ApplicationSupport.getImageIcon("delete16.png"),
						ApplicationSupport.getImageIcon("capture16.png"),
						ApplicationSupport.getImageIcon("cancel16.png") };
				String msg = new StringBuilder()
					.append("<html><body>")
					.append("The collection already contains image of the selected component as '")
					.append(f.getName()).append("'.<br/>")
					.append("It's not necessary to create a new one.</br><br/>")
					.append("Do you want to force create it?")
					.append("</body></html>").toString();
				option = Utils.showMessageDialog(detailWindow, "Component Image Already Exists", msg, null, opts, icons, opts[0]);
			}
			switch (option) {
			case 0: // Don't create
				// Reusing the stored image still records its match count under "number", which the
				// component capture branch turns into a multi-match number.
				params.put("number", Integer.toString(counts[0]));
				return true;
			case 2: // Cancel
				return false;
			default: // Create
				break;
			}
		}
		else {
			// Without an existing image, the rectangle list is reused for a search for repeats on
			// screen; a result of 3 stores "3", while 0 or 1 leaves "number" unset.
			rects.clear();
			int number = template.testIfThereAreMultipleInstances(rects, params);
			if (number > 1) {
				params.put("number", Integer.toString(number));
			}
		}
		// With saveToFile false the caller saves later, as the component capture branch does once
		// capture is not canceled.
		if (saveToFile) saveImageToFile();
		return true;
	}


	/**
	 * Saves the image to file specified in the template class.
	 * @return true if the image was successfully saved, false otherwise.
	 */
	boolean saveImageToFile() {
		try {
			template.save();
			return true;
		}
		catch (IOException ex) {
			CapturePanel pnl = getCapturePanel();
			Utils.showErrorDialog(pnl, "I/O error", "Failed to save the image to the collection at\n"
				+ template.getCollection() + "\n\n"
				+ "Error:\n" + ex.getMessage(),
				ex, true);
			return false;
		}
	}

	/**
	 * Form used for an ordinary, non-final action.
	 */
	void insertWaitIfNeeded() {
		insertWaitIfNeeded(false);
	}

	/**
	 * Inserts a Wait command at the caret of the active editor, but only when its interpret is an
	 * EditorFriendlyInterpret; with no editor or another interpret nothing is inserted.
	 */
	void insertWaitIfNeeded(boolean finalUpdate) {
		String wait = createPrecedingWait(finalUpdate);
		if (wait != null) {
			final EditorPnl editorPanel = MainFrame.getInstance().getDocumentTabbedPane().getActiveEditorPanel();
			final TestScriptInterpret interpret = editorPanel == null ? null : editorPanel.getTestScript();
			if (interpret instanceof EditorFriendlyInterpret) {
				final LinkedHashMap<String, Object> argumentMap = new LinkedHashMap<String, Object>();
				argumentMap.put("argument", wait);
				Runnable r = new Runnable() {
					@Override
					public void run() {
						((EditorFriendlyInterpret)interpret).modifyOrInsert(
								editorPanel.getEditor().getCaretPosition(), false, "Wait", argumentMap, null);
				}};
				// The editor is changed on the event thread; from other threads invokeAndWait
				// blocks until the insert is done, and any failure is only printed.
				if (EventQueue.isDispatchThread())
					r.run();
				else {
					try {
						SwingUtilities.invokeAndWait(r);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Returns the wait argument or null. Non-final updates use the owner's last wait time as is.
	 * For final updates a negative time means no wait, and a positive one is raised to 2000 ms at
	 * least, so 500 becomes 2000 while 3500 stays 3500. Zero or less gives null.
	 */
	private String createPrecedingWait(boolean finalUpdate) {
		// No preceeding wait for the first action in the recording
		if (!owner.isAnyCodeGenerated() && !finalUpdate) return null;
		// A final update goes on past the first-action check even when no code has been generated
		// yet.
		long time;
		if (finalUpdate) {
			if (owner.getLastWaitTime() < 0)
				// Negative time means no wait is to be inserted
				return null;
			time = owner.getLastWaitTime();
			if (time > 0)
				time = Math.max(time, 2000); // 2 seconds at minimum for the final action
		}
		else
			time = owner.getLastWaitTime();
		if (time <= 0) return null;
		return AbstractScriptRecorder.convertTime(time);
	}

	/**
	 * Tears down the session in order: hides the panel and detail window, drops the image, undoes
	 * this class's freeze, cleans the panel, optionally replays, clears the owner's displayed flag
	 * and cancels the template command. Always returns true.
	 */
	boolean cancel(boolean replay) {
		CapturePanel pnl = getCapturePanel();
		RemoteDesktopClient client = owner.getSource().getClient();
		setDrawPanelVisible(false);
		detailWindow.setVisible(false);
		pnl.setImage(null);
		// The frozen flag is reset even when the client can no longer freeze.
		if (frozen) {
			boolean canFreeze = client instanceof ImageFreezeCapable && ((ImageFreezeCapable)client).canFreeze();
			if (canFreeze)
				((ImageFreezeCapable)client).setFreeze(false);
		}
		frozen = false;
		pnl.cleanUp();
		// OK, Skip and a completed component capture pass true here; Cancel and a canceled capture
		// pass false.
		if (replay) owner.replayRecordedEvents();
		owner.setCapturePanelDisplayed(false);
		template.cancelCommand();
		return true;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The text field event is re-sent as ACTION_OK with the detail window as its source.
		if (detailWindow.getTextField().equals(e.getSource())) {
			actionPerformed(new ActionEvent(detailWindow, ActionEvent.ACTION_FIRST, ACTION_OK));
			return;
		}
		String cmd = e == null ? null : e.getActionCommand();
		if (ACTION_MENU.equals(cmd)) {
			JPopupMenu m = createMenu();
			AbstractButton btn = (AbstractButton)e.getSource();
			java.awt.Point p = btn.getLocation();
			// Opens the menu just below the options button: at the button's x, and its y plus the
			// icon height plus 2 pixels.
			m.show(getCapturePanel(), p.x, p.y + btn.getIcon().getIconHeight() + 2);
		}
		else if (ACTION_COMPONENT_CAPTURE.equals(cmd)) {
			final Map<String, Object> params = new HashMap<String, Object>();
			// Tests with dialogs but without saving; the image is saved only after the component
			// capture is confirmed.
			if (testImageAndSave(params, -1, -1, -1, false)) {
				// Image to be used in the component capture
				// represents the collection in the context of the
				// image intended to be created within the search command.
				ComponentCaptureCodeAction captureAction = new ComponentCaptureCodeAction(
						new File[] { template.getCollection() }, "");
				// These keys set up a search command for the component capture action; the click
				// and multi-match codes are added below.
				params.put("actionCode", "search2");
				params.put("actionNeedsImage", true);
				params.put("waitfor", true);
				params.put("match", true);
				if (owner.isAnyCodeGenerated()) {
					String wait = createPrecedingWait(false);
					if (wait != null) params.put("precedingWait", wait);
				}
				String clickAction = "mclick";
				String mclickAction = "click";
				// A click count above 1 picks the double-click codes even for the right button;
				// otherwise BUTTON3 picks the right-click codes, and anything else the plain click
				// codes.
				if (template.getClickCount() > 1) {
					clickAction = "mdoubleclick";
					mclickAction = "doubleclick";
				}
				else if (template.getButton() == MouseEvent.BUTTON3) {
					clickAction = "mrightclick";
					mclickAction = "rightclick";
				}
				params.put("componentActionCode", clickAction);
				// "number" exists only if the test reused an image or found repeats; its text,
				// e.g. "3", is passed on as the integer 3.
				if (params.containsKey("number")) {
					params.put("componentMultiMatchActionCode", mclickAction);
					params.put("componentMultiMatchNumber", Integer.parseInt(params.get("number").toString()));
				}
				captureAction.setParameters(params);
				captureAction.actionPerformed(e);
				// A confirmed capture saves the image, marks code as generated and closes with
				// replay; a canceled one closes without saving or replay.
				if (!captureAction.isCanceled()) {
					saveImageToFile();
					owner.setCodeGenerated();
					cancel(true);
				}
				else
					cancel(false);
			}
			else {
				// The image failed the test and is not needed? Remove it
				File f = template.getCollection();
				// Runs when the checks return false, that is go back or cancel. The collection
				// directory is then deleted without asking, but only when it is empty.
				String[] content = f.isDirectory() ? f.list() : null;
				if (content != null && content.length == 0) {
					DeleteAction a = new DeleteAction("", new File[] { f }, null, false);
					a.setInteractive(false);
					a.actionPerformed(e);
				}
			}
		}
		else if ("help".equals(cmd)) {
			// The help dialog opens only when a help broker exists.
			if (MainFrame.getHelpBroker() != null)
				MainFrame.getInstance().showHelpDialog(HELP_KEY, MainFrame.getInstance());
		}
		else if (ACTION_SKIP.equals(cmd)) {
			cancel(true);
		}
		else if ("preferences".equals(cmd)) {
			// Clicked in the popup menu
			MainFrame.getInstance().showOptionsDialog(ApplicationSupport.getString("options.scriptingCommands.recordingModule"), null);
		}
		else if (ACTION_CANCEL.equals(cmd)) {
			cancel(false);
		}
		else if (ACTION_OK.equals(cmd)) {
			Map<String, Object> params = new HashMap<String, Object>();
			// Tests with dialogs and saves at once, then fills the command and closes with replay;
			// on false the panel stays open so the user can change the settings.
			if (testImageAndSave(params, -1, -1, -1, true)) {
				insertCode(params);
				cancel(true);
			}
		}
	}

	/**
	 * INTERACTIVE shows the panel and starts analysis on a new thread; RAPID only runs the
	 * template's prepared runnable on a new thread, with no panel; other modes do nothing.
	 */
	void handleClick(RecorderMode mode) {
		switch (mode) {
		case INTERACTIVE:
			// Prepares the current click candidate drawing to
			// notify the user that analysis of the click candidate is in progress
			Runnable r;
			r = new Runnable() {
				@Override
				public void run() {
					CapturePanel pnl = getCapturePanel();
					pnl.setDragRect(null);
					pnl.setClickPoint(template.getClickPoint());
					RemoteDesktopClient client = owner.getSource().getClient();
					pnl.setMessage("Analyzing...", new Dimension(client.getDesktopWidth(), client.getDesktopHeight()));
					// The animation runs until CaptureRunnable clears the message.
					new Thread(new LabelRunnable(pnl)).start();
					setDrawPanelVisible(true);
					// The panel stays frozen during analysis; CaptureRunnable unfreezes it once
					// the snapshot is in place.
					pnl.setFreeze(true);
			}};
			if (EventQueue.isDispatchThread())
				r.run();
			else {
				try {
					// invokeLater does not wait, so the analysis thread below may start before the
					// panel is shown.
					EventQueue.invokeLater(r);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			new Thread(new AnalyzeRunnable()).start();
			break;
		case RAPID:
			new Thread(template.prepareRunnable()).start();
			break;
		default:
			break;
		}
	}

	/**
	 * Rebuilt on each press of the options button; every item sends its command back to
	 * actionPerformed.
	 */
	private JPopupMenu createMenu() {
		JPopupMenu menu = new JPopupMenu();
		JMenuItem item;
		item = new JMenuItem("Skip");
		item.setToolTipText("Perform the click but do not record it");
		item.setIcon(ApplicationSupport.getImageIcon("redo16.png"));
		item.setActionCommand(ACTION_SKIP);
		item.addActionListener(this);
		menu.add(item);
		item = new JMenuItem("Cancel");
		item.setToolTipText("Cancel the click");
		item.setIcon(ApplicationSupport.getImageIcon("cancel16.png"));
		item.setActionCommand(ACTION_CANCEL);
		item.addActionListener(this);
		menu.add(item);
		menu.addSeparator();
		item = new JMenuItem("Design code with Component Capture");
		item.setIcon(ComponentCaptureCodeAction.CAPTURE_ICON);
		item.setActionCommand(ACTION_COMPONENT_CAPTURE);
		item.addActionListener(this);
		menu.add(item);
		menu.addSeparator();
		item = new JMenuItem("Recorder preferences");
		item.setIcon(ApplicationSupport.getImageIcon("preferences16.png"));
		item.setActionCommand("preferences");
		item.addActionListener(this);
		menu.add(item);
		item = new JMenuItem("Help on script recording");
		item.setIcon(ApplicationSupport.getImageIcon("help16.png"));
		item.setActionCommand("help");
		item.addActionListener(this);
		menu.add(item);
		return menu;
	}


	/**
	 * Populates the recorded command with the given parameters.
	 * @param params a map of command name, argument(s) and comments and
	 * corresponding values.
	 */
	private void insertCode(Map<String, Object> params) {
		template.populateCommand(params);
	}

	private class AnalyzeRunnable implements Runnable
	{

		@Override
		public void run() {
			// Runs off the event thread; the analyzed rectangle and click point go to a
			// CaptureRunnable with selected true, queued on the event thread.
			template.analyze();
			CaptureRunnable r = new CaptureRunnable(
					template.getRectangle(),
					template.getClickPoint(),
					owner.getSource().getClient(), 0, true);
			SwingUtilities.invokeLater(r);
		}
	}

	private class LabelRunnable implements Runnable
	{

		final CapturePanel pnl;
		int cnt = 0;

		LabelRunnable(CapturePanel pnl) {
			this.pnl = pnl;
		}

		@Override
		public void run() {
			// Each 250 ms pass strips the dots and appends cnt%4 of them, cycling "Analyzing"
			// through "Analyzing..."; the loop ends when the message is null or the thread is
			// interrupted.
			RemoteDesktopClient client = MainFrame.getInstance().getClient();
			String s;
			do {
				s = pnl.getMessage();
				if (s != null) {
					s = s.replace(".", "").trim();
					for (int i=0; i<cnt%4; i++) s = s + ".";
					pnl.setMessage(s, new Dimension(client.getDesktopWidth(), client.getDesktopHeight()));
					try {Thread.sleep(250);
					}
					catch (InterruptedException ex) {
						return;
					}
				}
			cnt++;}
			while (s != null);
		}
	}

	/**
	 * Either fills and shows the panel with a client snapshot or hides it and resets the session
	 * state.
	 */
	private class CaptureRunnable implements Runnable
	{

		Rectangle r;
		Point p;
		RemoteDesktopClient client;
		long delay;
		boolean selected;

		public CaptureRunnable(Rectangle r, Point p, RemoteDesktopClient client, long delay, boolean selected) {
			this.r = r;
			this.p = p;
			this.client = client;
			this.delay = delay;
			this.selected = selected;
		}

		@Override
		public void run() {
			// With a positive delay it sleeps on the calling thread, zeroes the delay and queues
			// itself again, so the second run takes the capture branch.
			long sleep = delay;
			if (sleep > 0) {
				// Wait for the delay and then run again on the event queue
				delay = 0;
				try {
					Thread.sleep(sleep);
				}
				catch (InterruptedException x) {
				}
				SwingUtilities.invokeLater(this);
			}
			else {
				// A disabled recorder turns a capture into a hide.
				selected = selected && owner.isEnabled();

				CapturePanel pnl = getCapturePanel();
				// No image comes from a null or disconnected client, which also leads to the hide
				// branch.
				Image img = client != null && client.isConnected() ? client.getImage() : null;
				if (selected && img != null) {
					boolean canFreeze = client instanceof ImageFreezeCapable
							&& ((ImageFreezeCapable)client).canFreeze();
					// A freeze-capable client is frozen so the snapshot stays put while the user
					// edits, and frozen marks that cancel must undo it.
					if (canFreeze) {
						((ImageFreezeCapable)client).setFreeze(true);
						pnl.setImage(img, false);
						frozen = true;
					}
					else pnl.setImage(img);
					// Without an analyzed rectangle the panel's current selection and click point
					// are kept.
					if (r == null) {
						r = pnl.getRectangle();
						p = pnl.getClickPoint();
					}
					pnl.resetDragRect();
					if (r != null) {
						pnl.setDragRect(r);
						pnl.setClickPoint(p);
					}
					else {
						// When no rectangle exists at all, a 100 by 100 selection at 50,50 with no
						// click point is used.
						pnl.setClickPoint(null);
						pnl.setDragRect(new java.awt.Rectangle(50, 50, 100, 100));
					}
					// Ends the analyzing state; the null message also stops the LabelRunnable
					// loop.
					pnl.setFreeze(false);
					pnl.setMessage(null, null);
					setDrawPanelVisible(true);
				}
				else {
					// Hides much like cancel, but without replaying or cancelling the template
					// command.
					setDrawPanelVisible(false);
					pnl.setImage(null);
					pnl.setRectangle(null);
					if (frozen) {
						boolean canFreeze = client instanceof ImageFreezeCapable && ((ImageFreezeCapable)client).canFreeze();
						if (canFreeze)
							((ImageFreezeCapable)client).setFreeze(false);
					}
					frozen = false;
					detailWindow.setVisible(false);
					owner.setCapturePanelDisplayed(false);
				}
			}
		}
	}

}
