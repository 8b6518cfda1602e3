/*
 * Provides the Swing editor for a schedule: a SchedulerDiagram table sits above a details area in
 * a vertical split, with a toolbar on top. Selecting a diagram cell decides which detail editor
 * fills the lower area and which of the Add and Remove buttons are enabled. The detail editors
 * report edits back as property change events, which repaint the diagram, reset the schedule model
 * or mark the schedule changed. The panel also listens to the current schedule, whose events
 * refresh the Save and CLI buttons. Replacing or closing a schedule first goes through the
 * unsaved-changes prompt, and validation runs on a new schedule, postponed until the main window
 * opens if the panel is not yet showing.
 */
package com.draroren.robot.scheduler;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.HelpAction;
import com.draroren.robot.gui.components.MultiScreenSupportingFileChooser;
import com.draroren.robot.gui.components.TPlanPopUpMenu;
import com.draroren.robot.gui.project.CreateCLICallAction;
import com.draroren.robot.gui.project.SelectFileAction;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The panel is its own listener for diagram mouse and selection events, toolbar commands, detail
 * editor edits, schedule events and the main window opening; it is also the Runnable posted after
 * a mouse release.
 */
public class SchedulerPanel extends JPanel 
implements MouseListener, ActionListener, ListSelectionListener, Runnable, 
PropertyChangeListener, ScheduleListener, WindowListener {
	
	/**
	 * pnlDetails holds at most one detail editor at a time, swapped in and out by setBottomPanel.
	 */
	JPanel pnlCenter, pnlDetails;
	SchedulerDiagram diagram;
    JButton btnNew,btnAdd, btnOpen, btnRemove, btnSave, btnSaveAs, btnCli, btnClose, btnHelp;
    /**
     * Both detail editors are created once and reused, which lets setBottomPanel skip re-adding
     * the panel that is already shown.
     */
    TaskPanel taskDetails = new TaskPanel();
    StartPanel startDetails = new StartPanel();
 
    /** Creates a new instance of SchedulerPanel */
    public SchedulerPanel() {
    	init();
    }
    
    private void init() {
    	setLayout(new BorderLayout());
    	this.diagram = new SchedulerDiagram();
    	diagram.addMouseListener(this);
    	// Selection changes go to valueChanged, which switches the detail editor and the Add and
    	// Remove button state.
    	diagram.getSelectionModel().addListSelectionListener(this);
    	// Bottom
		pnlDetails = new JPanel(new GridBagLayout());
		
		// Edits made in either detail editor come back through propertyChange.
		taskDetails.addPropertyChangeListener(this);
		startDetails.addPropertyChangeListener(this);
		
		// Center panel with diagram and details
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		JPanel diagramPanel = new JPanel(new BorderLayout());
		// A 10 pixel border in the diagram's own background colour gives a margin that blends with
		// the diagram.
		diagramPanel.setBorder(BorderFactory.createLineBorder(diagram.getBackground(), 10));
		diagramPanel.setBackground(diagram.getBackground());
		diagramPanel.add(diagram, BorderLayout.CENTER);
		split.setTopComponent(new JScrollPane(diagramPanel));
		split.setBottomComponent(new JScrollPane(pnlDetails));
		// The diagram gets 35% of any extra height when the split is resized, and the details get
		// the rest.
		split.setResizeWeight(0.35);
		pnlCenter = new JPanel(new BorderLayout());
		pnlCenter.setBackground(diagram.getBackground());
		pnlCenter.add(split, BorderLayout.CENTER);
		add(pnlCenter, BorderLayout.CENTER);
		// Toolbar
		btnAdd = createButton("new16.png", "add", null);
		btnRemove = createButton("script_remove16.png", "delete", null);
		btnNew = createButton("schedule_new16.png", "new", "Create a new schedule");
		btnNew.setEnabled(true);
		btnOpen = createButton("schedule_edit16.png","open", "Open schedule");
		btnOpen.setEnabled(true);
		btnSave = createButton("save16.png", "save", "Save the schedule");
		btnSave.setEnabled(true);		
		btnSaveAs = createButton("saveAs16.png", "saveas", "Save the schedule as");
		btnSaveAs.setEnabled(true);		
		btnClose = createButton("no16.png", "exit", "Exit the Schedule Editor");
		btnClose.setEnabled(true);
		btnCli = createButton("cli16.png", "cli", "Create CLI start command");
		// CLI stays off until enableButtons finds a schedule that has a file.
		btnCli.setEnabled(false);
		btnHelp = createButton("help16.png", "help", "Display the Schedule Editor help");
		// Help is enabled only when a main frame exists and reports help as available, because the
		// help command calls the main frame directly.
		btnHelp.setEnabled(MainFrame.getInstance() != null && MainFrame.getInstance().isHelpAvailable());
		JToolBar toolbar = new JToolBar();
		toolbar.add(btnNew);
		toolbar.add(btnOpen);
		toolbar.add(btnSave);
		toolbar.add(btnSaveAs);
		toolbar.addSeparator();
		toolbar.add(btnAdd);
		toolbar.add(btnRemove);
		toolbar.addSeparator();
		toolbar.add(btnCli);
		toolbar.add(btnHelp);
		toolbar.addSeparator();
		toolbar.add(btnClose);
		add(toolbar, BorderLayout.NORTH);
    }
    
    public void setSchedule(Schedule schedule) {
    	setSchedule(schedule, false, true);
    }
    
    /**
     * When a different non-null schedule replaces the current one, the user is asked to save
     * unless ignoreChanges is set; choosing Cancel returns early and keeps the current schedule
     * and listener in place.
     */
    private void setSchedule(Schedule schedule, boolean ignoreChanges, boolean checkTasks) {
    	Schedule s = getSchedule();
    	if (s != null && ! s.equals(schedule) && schedule != null) {
    		if (ignoreChanges == false && checkIfNotSaved() == false)
    			return;
    		s.removeScheduleListener(this);
    	}
    	diagram.setSchedule(schedule);
    	if (schedule != null) 
    		schedule.addScheduleListener(this);
    	enableButtons();
    	// Validation needs a visible parent for its dialog; if the panel is not showing, the panel
    	// registers with the main window so windowOpened can run the check later.
    	if (checkTasks) {
    		if (this.isShowing()) { 
    			checkSchedule(schedule, false);
    		}
    		else {
    			// Postpone the check until the main window gets opened
    			Window w = MainFrame.getInstance();
    			if (w != null)
    				w.addWindowListener(this);
    		}
    	}
    }
    
    public Schedule getSchedule() {
    	return diagram.getSchedule();
    }
    
    /**
     * Every button shares this panel as its listener, and actionPerformed tells them apart by the
     * action command.
     */
    private JButton createButton(String iconName, String actionCommand, String tt) {
    	JButton button = new JButton(ApplicationSupport.getImageIcon(iconName));
    	button.setBorderPainted(false);
    	button.setMargin(new Insets(1,1,1,1));
    	button.setEnabled(false);
		button.addActionListener(this);
		button.setActionCommand(actionCommand);
		button.setToolTipText(tt);
		return button; 
    }

	/**
	 * The schedule is set on the diagram directly, bypassing setSchedule, so no save prompt,
	 * schedule listener registration, button refresh or validation happens here.
	 */
	public static JDialog getDlg(Window owner, Schedule schedule) {
		JDialog dlg = new JDialog(owner);
		dlg.setTitle("Schedule Builder");
		SchedulerPanel pnl = new SchedulerPanel();
		pnl.diagram.setSchedule(schedule);
		dlg.setContentPane(pnl);
		dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		return dlg;
	}
	
	/**
	 * A left double click on a task cell opens that task's script by running OpenScriptAction with
	 * a synthetic event.
	 */
	public void mouseClicked(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
    		JTable source = (JTable)e.getSource();
    		int row = source.rowAtPoint(e.getPoint());
    		int column = source.columnAtPoint(e.getPoint());
    		// rowAtPoint and columnAtPoint return -1 outside the table's cells, so clicks on empty
    		// space are ignored.
    		if (row >= 0 && column >= 0) {
	    		Object o = diagram.getValueAt(row, column);
	    		if (o instanceof Task) {
	    			OpenScriptAction action = new OpenScriptAction(new File(((Task)o).getFullScriptPath()));
	    			action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
	    		}
    		}
		}
	}

	/**
	 * A right press builds a context menu for the cell under the pointer; createMenuForCell
	 * returns null for empty or unsupported cells and nothing is shown.
	 */
	public void mousePressed(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON3) {
    		JTable source = (JTable)e.getSource();
    		int row = source.rowAtPoint(e.getPoint());
    		int column = source.columnAtPoint(e.getPoint());
    		JPopupMenu m = createMenuForCell(row, column);
    		if (m != null)
    			m.show(e.getComponent(), e.getX(), e.getY());
		}		
	}

	public void mouseReleased(MouseEvent e) {
		// Posting run() defers valueChanged until the table has processed the click, so the
		// details and buttons follow the final selection.
		SwingUtilities.invokeLater(this);
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Only Task and TestSuite cells get a menu: a task offers add, Remove, its last report, open
	 * script and select file, while the test suite offers add, its last report and selecting the
	 * schedule file.
	 */
	private JPopupMenu createMenuForCell(int row, int column) {
		if (row < 0 || column < 0)
			return null;
		Object o = diagram.getValueAt(row, column); 
		if (o instanceof Task || o instanceof TestSuite) {
			// Clearing first and then calling changeSelection with both flags false makes the
			// clicked cell the only selection, so the menu actions and the detail editor refer to
			// it.
			diagram.getSelectionModel().clearSelection();
			diagram.changeSelection(row, column, false, false);
			boolean isTask = o instanceof Task;
			JPopupMenu m = new TPlanPopUpMenu();
			m.add(new AddTaskAction(diagram, (AbstractScheduleElement)o));
			if (isTask) {
				Task t = (Task)o;
				DeleteTaskAction da = new DeleteTaskAction(diagram, t, this);
				da.putValue(Action.NAME, "Remove");
				m.add(da);
				ScriptResult sr = t.getLastResult();
				// The report item appears only when the task has a last result with a report file;
				// a MalformedURLException just leaves the item out.
				if (sr != null && sr.getReport() != null) {
					try {
						File rf = sr.getReport();
						HelpAction ha = new HelpAction(this, rf.toURI().toURL().toString(), "Open the last report");
						ha.putValue(AbstractAction.SMALL_ICON, ApplicationSupport.getImageIcon("resDefault16.png"));
						m.add(ha);
					}
					catch (MalformedURLException ex) {}
				}
				
				File script = new File(t.getFullScriptPath());
				// Script actions are offered only for a readable script file, and the select
				// action only when setFile accepts the file.
				if (script.canRead()) {
					m.addSeparator();
					m.add(new OpenScriptAction(script));
					SelectFileAction sa = new SelectFileAction();
					if (sa.setFile(script)) {
						m.add(sa);
					}
				}
			}
			else {
				TestSuite ts = (TestSuite)o;
				File rf = ts.getLastReport();
				if (rf != null) {
					try {
						HelpAction ha = new HelpAction(this, rf.toURI().toURL().toString(), "Open the last report");
						ha.putValue(AbstractAction.SMALL_ICON, ApplicationSupport.getImageIcon("resDefault16.png"));
						m.add(ha);
					}
					catch (MalformedURLException ex) {}
				}
				// An unsaved schedule has no file, so no select item is added for it.
				Schedule s = getSchedule();
				File f = s == null ? null : s.getFile();
				if (f != null) {
					SelectFileAction sa = new SelectFileAction();
					if (sa.setFile(f)) {
						sa.putValue(Action.NAME, "Select schedule in Project View");
						m.add(sa);
					}
				}
			}
			return m;
		}
		return null;
	}
	
	private void addMenuItem(JPopupMenu m, Icon icon, String text, String action) {
		JMenuItem mi = new JMenuItem(text, icon);
		mi.addActionListener(this);
		mi.setActionCommand(action);
		m.add(mi);
	}

	/**
	 * The commands are dispatched by their string; delete and add build their actions with a null
	 * element and hand them this event, and any exception from a branch ends in an error dialog.
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		try {
			if ("delete".equals(cmd)) {
				DeleteTaskAction da = new DeleteTaskAction(diagram, null, this);
				da.actionPerformed(e);
			}
			else if("add".equals(cmd)) {
				AddTaskAction aa = new AddTaskAction(diagram, null);
				aa.actionPerformed(e);
			}
			else if ("new".equals(cmd)) 
				setSchedule(new Schedule(), false, false);
			else if ("open".equals(cmd)) 
				open();
			else if ("save".equals(cmd)) 
				save();
			else if ("saveas".equals(cmd)) 
				saveAs();
			else if ("execute".equals(cmd)) 
				execute();
			else if ("exit".equals(cmd)) 
				close();
			else if ("cli".equals(cmd)) {
				// The CLI command needs the schedule saved to a file; without one nothing happens.
				Schedule s = getSchedule();
				File f = s == null ? null : s.getFile();
				if (f != null) {
					CreateCLICallAction action = new CreateCLICallAction(f);
					action.actionPerformed(e);
				}
			}
			else if ("help".equals(cmd)) {
				MainFrame.getInstance().showHelpDialog("scripting.scheduler", this);
			}
		}
		catch (Exception ex) {
			Utils.showErrorDialog(this, "Error", "Action \"" + ((JButton)e.getSource()).getText() + "\" produced an error:", ex);
		}
	}
	
	public boolean close() {
		return close(false);
	}
	
	/**
	 * Returns true when the editor closed; the exit request fires and the main frame menus refresh
	 * before the schedule is cleared, and clearing passes ignoreChanges because the prompt has
	 * already run or the changes are discarded.
	 */
	public boolean close(boolean discardChanges) {
		if (discardChanges == true || checkIfNotSaved()) {
			firePropertyChange("exitRequested", null, this);
			MainFrame.getInstance().menuEnabler();
			setSchedule(null, true, true);
			return true;
		}
		return false;
	}

	/**
	 * The event argument is never read, so run() can call this with null; when no cell is selected
	 * nothing changes.
	 */
	public void valueChanged(ListSelectionEvent e) {
		int row = diagram.getSelectedRow();
		int column = diagram.getSelectedColumn();
		if (row >= 0 && column >= 0) {
			Object o = diagram.getValueAt(row, column);
			if (o instanceof Task) {
				Task t = (Task)o;
				btnAdd.setEnabled(true);
				btnAdd.setToolTipText("Add a script after \"" + t.getDisplayName() + "\"");
				btnRemove.setEnabled(true);
				btnRemove.setToolTipText("Remove " + t.getDisplayName());
				taskDetails.setTask(t);
				setBottomPanel(taskDetails);
			}
			else if (o instanceof TestSuite) {
				TestSuite t = (TestSuite)o;
				btnAdd.setEnabled(true);
				btnAdd.setToolTipText("Add a script to the schedule");
				btnRemove.setEnabled(false);
				btnRemove.setToolTipText(null);
				startDetails.setTestSuite((TestSuite)o);
				setBottomPanel(startDetails);
			}
			else {
				btnAdd.setEnabled(true);
				btnAdd.setToolTipText("Add a script");
				btnRemove.setEnabled(true);
				btnRemove.setToolTipText("Remove script");
				setBottomPanel(null);
			}
		}
	}
	
	/**
	 * Keeps at most one component in pnlDetails; passing the panel already shown returns without a
	 * relayout, and null clears the area.
	 */
	private void setBottomPanel(JPanel panel) {
		if (panel != null) {
			if (pnlDetails.getComponentCount() > 0) {
				if (panel.equals(pnlDetails.getComponent(0)))
					return;
				// Else the panels differ
				pnlDetails.removeAll();
			}
			// Weights of 1.0 with BOTH fill make the editor fill the whole details area.
			pnlDetails.add(panel, new GridBagConstraints(0,0,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
			pnlDetails.revalidate();
			pnlDetails.repaint();
		}
		else if (pnlDetails.getComponentCount() > 0) {
			pnlDetails.removeAll();
			pnlDetails.revalidate();
			pnlDetails.repaint();
		}
	}

	public void run() {
		this.valueChanged(null);
	}

	/**
	 * Name and dependency type changes only need a repaint, a dependency change needs the schedule
	 * model rebuilt, and a deletion disables Add and Remove, clears the details and marks the
	 * schedule changed.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if ("taskName".equals(evt.getPropertyName()) || 
			"dependencyType".equals(evt.getPropertyName())) {
			diagram.repaint();
		}
		else if ("dependency".equals(evt.getPropertyName())) {
			getSchedule().resetModel();
		}
		else if ("elementDeleted".equals(evt.getPropertyName())) {
			btnAdd.setEnabled(false);
			btnRemove.setEnabled(false);
			setBottomPanel(null);
			getSchedule().setChanged();
		}
	}
	
	/**
	 * Validates with a Continue/Cancel choice first; a schedule without a file goes through
	 * ScheduleAction "saveto" and counts as saved only if a file was chosen, and having no
	 * schedule counts as success.
	 */
	private boolean save() throws IOException {
		Schedule s = getSchedule();
		if (s != null) { 
			if (checkSchedule(s, true) == false)
				return false;
			File target = s.getFile();
			if (target == null) {
				ScheduleAction action = new ScheduleAction(s, null);
				action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "saveto"));
				return action.getFile() != null;
			}
			else
				s.saveAs(target);
		}
		return true;
	}
	
	/**
	 * Unlike save, always asks for a target through ScheduleAction, even when the schedule already
	 * has a file.
	 */
	private boolean saveAs() throws IOException {
		Schedule s = getSchedule();
		if (s != null) { 
			if (checkSchedule(s, true)) {
				ScheduleAction action = new ScheduleAction(s, null);
				action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "saveto"));
				return action.getFile() != null;
			}
			else
				return false;
		}
		return true;
	}

	/**
	 * Returns true when it is fine to go on: no changes, a successful save, or Discard; Cancel,
	 * any other dialog result or a failed save return false.
	 */
	private boolean checkIfNotSaved() {
		Schedule s = getSchedule();
		if (s != null && s.isChanged()) {
			String[] options = new String[] {ApplicationSupport.getString("com.draroren.robot.gui.MainFrame.msgFileModifiedBtnSave"),
					ApplicationSupport.getString("com.draroren.robot.gui.MainFrame.msgFileModifiedBtnDiscard"),
					ApplicationSupport.getString("com.draroren.robot.gui.MainFrame.msgFileModifiedBtnCancel")};
			Icon[] icons = new Icon[] {
				ApplicationSupport.getImageIcon("save16.png"), 
				ApplicationSupport.getImageIcon("no16.png"), 
				ApplicationSupport.getImageIcon("cancel16.png"),};
			String name = s.getFile() == null ? "Unnamed" : s.getFile().getName();
			String text = "The " + name + " schedule has been modified. \n\nWould you like to save the changes?"; 
			int option = Utils.showMessageDialog(this,
				ApplicationSupport.getString("com.draroren.robot.gui.MainFrame.msgFileModifiedTitle"), 
				text + "\n", null, options, icons, options[0]);
			// Option index 0 saves, 1 discards and any other index cancels, matching the order of
			// the options array.
			switch(option) {
				case 0: {
					try {
						return save();
					}
					catch (java.io.IOException ex) 	{
						String err = "Failed to save the schedule to file "  + s.getFile().getName() + " for:\n" + 
							ex.getClass().getSimpleName() + ": " + ex.getMessage();
						Utils.showErrorDialog(this, "Failed to save schedule", err, ex, true);
						return false;
					}
				}
				case 1: return true;
				default: return false;
			}
		}
		return true;
	}

	/**
	 * Only reached by the "execute" command; with no schedule it does nothing.
	 */
	private void execute() {
		Schedule s = getSchedule();
		if (s != null)
			s.execute();
	}
	
	/**
	 * Event types 2 and 3 refresh the buttons, and type 3 also updates the file name shown in the
	 * start editor; all other types are ignored.
	 */
	public void scheduleEvent(ScheduleEvent e) {
		switch (e.getType()) { 
			case 2:
				enableButtons();
				break;
			case 3:
				startDetails.updateFileName(getSchedule());
				enableButtons();
				break;
		}
	}
	
	/**
	 * Save is enabled only for a schedule with unsaved changes, and CLI only for one that has a
	 * file.
	 */
	private void enableButtons() {
		Schedule s = getSchedule();
		btnSave.setEnabled(s != null && s.isChanged()); 
		btnCli.setEnabled(s != null && s.getFile() != null); 
	}
	
	/**
	 * The chooser accepts only .xml files; the file is read into a fresh Schedule so a read
	 * failure leaves the current schedule untouched.
	 */
	private void open() {
		File path = Schedule.getDefaultScheduleDir();
		JFileChooser fc = new MultiScreenSupportingFileChooser(path);
		fc.setAcceptAllFileFilterUsed(false);
		fc.addChoosableFileFilter(new FileNameExtensionFilter("Schedules (*.xml)", "xml"));
		switch(fc.showOpenDialog(this)) {
			case JFileChooser.APPROVE_OPTION: {
				Schedule s = new Schedule();
				String err = null;
				Exception exc = null;
				try {
					s.read(fc.getSelectedFile());
				}
				catch (ParserConfigurationException ex) {
					err = "Failed to open the schedule: " + ex.getMessage();
					exc = ex;
				}
				catch (SAXException ex) {
					err = "Failed to open the schedule because the file is not a valid XML file.";
					exc = ex;
				}
				catch (IOException ex) {
					err = "Failed to open the schedule for an I/O error.\nCheck if you have sufficient file permissions.\nCause:\n" + ex.getMessage();
					exc = ex;
				}
				catch (IllegalArgumentException ex) {
					err = ex.getMessage();
					exc = ex;
				}
				// On an error the dialog is shown and the switch ends, so setSchedule is never
				// called with a partly read schedule.
				if (err != null) {
					Utils.showErrorDialog(this, "Schedule open error", err, exc, true);
					break;
				}
				// Even a valid file can still be dropped here if the user cancels the save prompt
				// for the current schedule.
				setSchedule(s, false, true);
				break;
			}
			default: break;
		}
	}

	/**
	 * @param s the schedule to check, may be null
	 * @param optionMode true to let the user choose whether to continue
	 * @return true if the schedule is ok or the user decided to continue,
	 * false otherwise.
	 */
	private boolean checkSchedule(Schedule s, boolean optionMode) {
		if (s == null)
			return true;
		List<Task> l = s.getInvalidTasks(); 
		List<String> errs = s.validate(); 
		// Invalid tasks and validation messages add up to one count; for example 1 unreadable task
		// plus 2 messages reports "3 errors".
		int errCount = (l != null ? l.size() : 0) + (errs != null ? errs.size() : 0); 
		if (errCount > 0) {
			StringBuilder b = new StringBuilder();
			b .append("<html><body>");
			b .append("<p>The <b>\"").append(s.getTestSuite().getDisplayName()). append("\"</b> schedule contains "). append(errCount);
			b .append(errCount == 1 ? " error" : " errors"). append(":<ul>");
			// Validation messages are listed first, then the invalid tasks as a single item or as
			// one item naming every task.
			if (errs != null && errs.isEmpty() == false) {
				for (String err : errs) {
					b.append("<li>").append(err).append("</li>");
				}
				b.append("</ul>");
			}
			if (l != null && l.isEmpty() == false) {
				if (l.size() == 1) {
					b .append("<li>The <b>\""). append(l.get(0).getDisplayName()); 
					b .append("\"</b> task points to a script which either doesn't exist or can not be read.</li>");
				}
				else {
					b .append("<li>There are ").append(l.size()).append(" tasks pointing to script(s)");
					b .append(" which either don't exist or can not be read:<b>");
					for (Task t : l) {
						b .append("<br/>&nbsp;&nbsp;&nbsp;&nbsp;").append(t.getDisplayName());
					}
					b .append("</b></li>");
				}
			}
			// Option mode only asks whether to continue, while the plain mode adds a hint about
			// fixing broken tasks when there are any.
			if (optionMode)
				b.append("</p><p>Continue?</p>");
			else {
				if (l != null && l.isEmpty() == false) {
					if (l.size() == 1) {
						b.append("<p>The broken task will be be displayed in red and with a warning icon. ");
						b.append("To fix it select the task and update the script in the task editor at the bottom.</p>");
					}
					else {
						b.append("<p>The broken tasks will be be displayed in red and with a warning icon. ");
						b.append("To fix the schedule select the tasks and update the scripts in the task editor at the bottom.</p>");
					}
				}
			}
			b .append("</body></html>");
			String[] options;
			Icon[] icons;
			if (optionMode) {
				options = new String[] {"Continue", "Cancel"};
				icons = new Icon[] {
					ApplicationSupport.getImageIcon("ok15.png"),
					ApplicationSupport.getImageIcon("cancel16.png")
				};
			}
			else {
				options = new String[] {"OK"};
				icons = new Icon[] {ApplicationSupport.getImageIcon("ok15.png")};
			}
			// The first option is the default, and index 0 is Continue or OK, so only that choice
			// returns true.
			int opt = Utils.showMessageDialog(this, "Schedule errors detected", b.toString(), null, options, icons, options[0]);
			return opt == 0;
		}
		return true; 
	}

	/**
	 * The listener removes itself so the deferred check runs once, and invokeLater lets the window
	 * finish opening before the error dialog appears.
	 */
	public void windowOpened(WindowEvent e) {
		e.getWindow().removeWindowListener(this);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				checkSchedule(getSchedule(), false);
			}
		}); 
	}
	
	/**
	 * No other window event is needed; these methods exist only to satisfy WindowListener.
	 */
	public void windowClosing(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}

}
