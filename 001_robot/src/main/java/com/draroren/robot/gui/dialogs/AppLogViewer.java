/*
 * Shows a modal dialog that lists the application's console log files, one per start, and displays
 * the selected one as plain text. init builds the list model from ErrorLog's files and records
 * which row holds the running session's log in currentLogIndex. windowOpened selects that row, and
 * valueChanged then reads the file and fills the viewer. actionPerformed dispatches the buttons
 * and the Ctrl+F binding by action command: mailing the shown log, opening a search dialog over
 * the viewer, showing help, and deleting selected files other than the current log. Deletion
 * re-derives currentLogIndex so the current-log protection keeps pointing at the right row.
 */
package com.draroren.robot.gui.dialogs;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.CustomHyperlinkListener;
import com.draroren.robot.gui.editor.SearchDialog;
import com.draroren.robot.update.UpdateManager;
import com.draroren.robot.util.ErrorLog;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.html.HTMLDocument;

/**
 * Displays logs from the current and previous application executions.
 */
public class AppLogViewer extends JDialog implements ActionListener, ListSelectionListener, WindowListener {

	/**
	 * Formats each entry's date for its list label, day first, with a 12-hour clock and an AM/PM
	 * marker.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
	
	private JList list = new JList();
	private JTextPane viewer = new JTextPane();
	private JButton btnSend = new JButton("Mail to Acme", ApplicationSupport.getImageIcon("mail16.png"));
	private JButton btnSearch = new JButton("Find", ApplicationSupport.getImageIcon("find16.gif"));
	private JButton btnDelete = new JButton("Delete", ApplicationSupport.getImageIcon("delete16.gif"));
	private JButton btnHelp = new JButton("Help", ApplicationSupport.getImageIcon("help16.gif"));
	private SearchDialog searchDlg;
	/**
	 * Model position of the running session's log. Delete skips this row, and valueChanged
	 * disables Delete when it is the only row selected. It stays 0 if the current log file is not
	 * among the listed files.
	 */
	private int currentLogIndex = 0;
	
	public AppLogViewer(JFrame frame) {
		super(frame, "Console Log Viewer", true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		addWindowListener(this);
		init();
		pack();
		// Utils adjusts the packed size first. The width is then capped at 600 pixels so the long
		// wrapped header text does not widen the dialog, while the height is kept.
		Utils.adjustSizeAndLocation(this);
		Dimension d = getSize();
		d.width = Math.min(d.width, 600);
		setSize(d);
		
		MainFrame.centerDlg(frame, this);
	}
	
	private void init() {
		JPanel cp = new JPanel(new BorderLayout());
		cp.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Console Logs"));
		setContentPane(cp);
		
		JTextPane textPane = new JTextPane();
		textPane.setEditable(false);
		textPane.setContentType("text/html");
		textPane.setOpaque(false);
		File file = ErrorLog.getLogDirectory();
		String url = file.getAbsolutePath();
		try {
			// Turns the directory path into a link to its file URL. If the URL cannot be formed,
			// the plain path is shown instead.
			url = "<a href=\"" + file.toURI().toURL()+ "\">" + url + "</a>";
		} catch (MalformedURLException ignore) {
		}
		textPane.setText("<html><body>"
				+"This window displays application logs stored in the temporary directory of " + url
				+" (one file per each application start). They preserve errors printed out into the standard and "
				 + "error output streams (typically the terminal or command prompt window). The logs may "
				 + "be deleted automatically by the OS, for example on an OS restart or when the system needs space on the hard drive. "
				 + "If no errors have been recorded "
				 + "the list below may be empty or it may contain just the current empty log file.</body></html>");
		Font font = UIManager.getFont("Label.font");
		// An HTML pane does not use the look-and-feel label font by default, so a body style rule
		// copies that font's family and point size.
		String bodyRule = "body { font-family: " + font.getFamily() + "; " +
	                "font-size: " + font.getSize() + "pt; }";
	    ((HTMLDocument)textPane.getDocument()).getStyleSheet().addRule(bodyRule);
		// The link handler needs the owner as a MainFrame, so this dialog must be created with a
		// MainFrame owner or the cast throws ClassCastException.
		textPane.addHyperlinkListener(new CustomHyperlinkListener((MainFrame) getOwner()));
		getContentPane().add(textPane, BorderLayout.NORTH);
		
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		getContentPane().add(split, BorderLayout.CENTER);
		
		LinkedHashMap<Long,File> logFiles = ErrorLog.getLogFiles();
		DefaultListModel model = new DefaultListModel();
		File current = ErrorLog.getCurrentLogFile();
		boolean cur;
		// Entries are added in the map's iteration order. When a file equals the running log, its
		// index is the model size before adding it; for example, the third file gives index 2.
		for (Long date: logFiles.keySet()) {
			file = logFiles.get(date);
			cur = false;
			if (file.equals(current)) {
				currentLogIndex = model.getSize();
				cur = true;
			}
			model.add(model.getSize(), new FileEntry(file, date, cur));
		}
		list.addListSelectionListener(this);
		list.setModel(model);
		// Single-interval selection lets the user pick a contiguous range for deletion, though
		// only the first selected row is shown in the viewer.
		list.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		JScrollPane scroll = new JScrollPane(list);
		scroll.setMinimumSize(new Dimension (200, 60));
		scroll.setPreferredSize(new Dimension (200, 100));
		split.setTopComponent(scroll);
		
		viewer.setEditable(false);
		viewer.setFont(new Font(font.getName(), Font.PLAIN, font.getSize()));
		// Ctrl+F is routed into actionPerformed as a synthetic event sourced from the Find button,
		// so the keyboard shortcut and the button share one code path.
		AbstractAction findAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				AppLogViewer.this.actionPerformed(new ActionEvent(btnSearch, ActionEvent.ACTION_PERFORMED, "find"));
			}
		};
		KeyStroke findKeyStroke = Utils.getKeyStroke("Ctrl+F");
		viewer.getActionMap().put("find", findAction);
		// The key is bound in the focused input maps of both the viewer and the content pane.
		viewer.getInputMap().put(findKeyStroke, "find");
		cp.getActionMap().put("find", findAction);
		cp.getInputMap().put(findKeyStroke, "find");
		
		scroll = new JScrollPane(viewer);
		scroll.setMinimumSize(new Dimension (200, 100));
		scroll.setPreferredSize(new Dimension (200, 200));
		split.setBottomComponent(scroll);
		// Splits the space according to the two scroll panes' preferred heights of 100 and 200.
		split.resetToPreferredSizes();
		
		JButton btnClose = new JButton(ApplicationSupport.getString("help.About.buttonClose"), ApplicationSupport.getImageIcon("cancel16.png"));
		btnClose.setActionCommand("close");
		btnClose.addActionListener(this);
		
		JPanel pnlSouth = new JPanel(new FlowLayout(FlowLayout.CENTER));
		
		btnSearch.setActionCommand("find");
		btnSearch.addActionListener(this);
		pnlSouth.add(btnSearch);
		
		// The Mail button is only added where java.awt.Desktop is supported, since sending relies
		// on Desktop.mail.
		if (Desktop.isDesktopSupported()) {
			btnSend.setActionCommand("mail");
			btnSend.addActionListener(this);
			btnSend.setToolTipText("Open the local mail client to send the selected log to Acme.");
			pnlSouth.add(btnSend);
		}
		btnDelete.addActionListener(this);
		btnDelete.setActionCommand("delete");
		pnlSouth.add(btnDelete);
		pnlSouth.add(btnClose);
		
		btnHelp.addActionListener(this);
		btnHelp.setActionCommand("help");
		// Help is only enabled when the main frame and its help broker exist, because the help
		// action calls MainFrame.getInstance() directly.
		btnHelp.setEnabled(MainFrame.getInstance() != null && MainFrame.getHelpBroker() != null);
		pnlSouth.add(btnHelp);
		getContentPane().add(pnlSouth, BorderLayout.SOUTH);
		// Pressing Escape triggers the Close button.
		Utils.registerDialogForEscape(this, btnClose);
		
	}
	
	/**
	 * Reads the whole file as UTF-8 line by line, so every line, including the last, ends with a
	 * single \n whatever the original separators were. The reader is closed in finally even when
	 * reading fails, and the IOException propagates to valueChanged.
	 */
	private StringBuilder readFile(File file) throws IOException {
		StringBuilder stringBuilder = new StringBuilder();
		InputStreamReader in = null;
		try {
			in = new InputStreamReader(new FileInputStream(file), Charset.forName("UTF-8"));

		  BufferedReader reader = new BufferedReader(in); 
		  String line = null;
		  while( ( line = reader.readLine() ) != null ) {
		     stringBuilder.append( line + "\n" );
		  }
		} finally {
			if (in != null) {
				in.close();
			}
		}
	  return stringBuilder;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if ("close".equals(e.getActionCommand())) {
			dispose();
		} else if ("mail".equals(e.getActionCommand())) {
			// Mailing requires support to be enabled according to UpdateManager; otherwise only an
			// informational dialog is shown.
			if (!UpdateManager.getInstance().isSupportEnabled()) {
				Utils.showMessageDialog(this, "Support Expired", 
						"<html><body>You don't seem to have a valid support contract.<br>Please "
						+ "contact the <a href=\"http://www.acme.example/support.html\">Acme Support</a> first.</body></html>", 
						null, new String[]{"OK"}, new Icon[]{ApplicationSupport.getImageIcon("ok15.gif")}, "OK");
				return;
			}
			
			// The mailto scheme-specific part carries the address plus subject and body query
			// fields. The three-argument URI constructor quotes characters that are illegal in a
			// URI.
			String mailHead = ApplicationSupport.APPLICATION_SUPPORT_EMAIL + "?subject=" + ApplicationSupport.APPLICATION_NAME+" support request"
					+ "&body=Symptoms:\n\n[Please describe the failure symptoms here]\n\nLog:\n\n";
			Exception err = null;
			try {
				String mailBody = mailHead + viewer.getText();
				// A body longer than 2000 characters is signalled by throwing
				// ArrayIndexOutOfBoundsException, which the catch below treats as the too-long
				// case rather than as a real failure.
				if (mailBody.length() > 2000) {
					throw new ArrayIndexOutOfBoundsException();
				}
				URI uri = new URI("mailto", mailBody, null);
				Desktop.getDesktop().mail(uri);
			} catch (Exception ex) {
				err = ex;
			}
			if (err != null) {
				String[] opts =  {"Attach Manually", "Cancel"};
				Icon [] icons = {ApplicationSupport.getImageIcon("ok15.gif"), ApplicationSupport.getImageIcon("cancel16.png")};
				String message = null;
				// The too-long case clears err so the dialog shows only the message, with no
				// exception details. Other failures pass their exception on to the dialog.
				if (err instanceof ArrayIndexOutOfBoundsException) {
					message = "<html><body>Robot can not attach the log file to the E-mail body because it is too long.<br>"
							+ "Select <b>Attach Manually</b> to create the message and then attach the log file<br>"
							+ "manually please.</body></html>";
					err = null;
				} else {
					message = "<html><body>Robot failed to attach the log file to the E-mail body. This may be due to<br>"
							+ "the limitations of your web client. Select <b>Attach Manually</b> to create the message<br>"
							+ "and then attach the log file manually please.</body></html>";
				}
				int option = Utils.showMessageDialog(this, "Failed to attach the log file", message, err, opts, icons, opts[0]);
				// Option 0 is Attach Manually. It composes a shorter message with a placeholder
				// naming the selected log's full path instead of its contents. If that also fails,
				// an error dialog gives the support address.
				if (option == 0) {
					try {
						File file = ((FileEntry) list.getSelectedValue()).file;
						String attachBody = mailHead + "[Attach the " + Utils.getFullPath(file) + " file here]";
						URI uri = new URI("mailto", attachBody, null);
						Desktop.getDesktop().mail(uri);
					} catch (Exception ex) {
						Utils.showErrorDialog(this, "Failed to compose the E-mail message", 
								"Failed to compose the E-mail message. It looks like your system doesn't have an E-mail client\n" +
								"installed or configured properly. Please send the file manually to " + ApplicationSupport.APPLICATION_SUPPORT_EMAIL + ".", ex, true);
					}
				}
			}
		} else if ("find".equals(e.getActionCommand())) {
			viewer.requestFocus();
			// The search dialog is created once and then reused, with a width of at least 300
			// pixels.
			if (searchDlg == null) {
				searchDlg = new SearchDialog(this, false);
				searchDlg.setSource(viewer);
				searchDlg.pack();
				Dimension d = searchDlg.getSize();
				d.width = Math.max(d.width, 300);
				searchDlg.setSize(d);
			}
			// Each time, the dialog is placed 5 pixels to the right of the Find button's on-screen
			// position and pointed at the viewer again.
			Point p = btnSearch.getLocationOnScreen();
			p.x += btnSearch.getWidth() + 5;
			searchDlg.setLocation(p);
			searchDlg.setSource(viewer);
			searchDlg.setVisible(true);
		} else if ("help".equals(e.getActionCommand())) {
			MainFrame.getInstance().showHelpDialog("gui.logviewer", this);
		} else if ("delete".equals(e.getActionCommand())) {
			int [] indices = list.getSelectedIndices();
			if (indices != null && indices.length > 0) {
				// Indices are processed from highest to lowest; for example, a selection of 1 to 3
				// is handled as 3, 2, 1.
				List<Integer> indexList = new ArrayList<Integer>(indices.length + 1);
				for (int i: indices) {
					indexList.add(i);
				}
				Collections.sort(indexList);
				Collections.reverse(indexList);
				
				Cursor oldCursor = getCursor();
				Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
				setCursor(waitCursor);
				try {
					DefaultListModel model = (DefaultListModel) list.getModel();
					List<FileEntry> deleted = new ArrayList<FileEntry>(indices.length + 1);
					for (int i: indexList) {
						// The running session's log is never deleted, even when it lies inside the
						// selected range.
						if (i != currentLogIndex) {
							try {
								FileEntry fe = (FileEntry) model.get(i);
								File file = fe.file;
								// A file that refuses deletion is reported on standard output and
								// stays in the list.
								if (!file.delete()) {
									System.out.println("Failed to delete " + file.getAbsolutePath());
								} else {
									deleted.add(fe);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
					// Rows are removed by entry after all deletions, so earlier removals cannot
					// shift later indices. Only entries whose file is really gone are removed.
					for (FileEntry entry: deleted) {
						// Make sure the file has been removed
						if (!entry.file.exists()) {
							model.removeElement(entry);
						} 
					}
					// Removed entries shift the position of the current log
					for (int i = 0; i < model.getSize(); i++) {
						// For example, if the current log was at index 3 and rows 0 and 1 were
						// removed, the flagged entry is now found at 1.
						if (((FileEntry) model.get(i)).current) {
							currentLogIndex = i;
							break;
						}
					}
					
				} finally {
					// The old cursor is restored unless it was already the wait cursor, in which
					// case the wait cursor is left in place.
					if (oldCursor == null || oldCursor.getType() != Cursor.WAIT_CURSOR) {
						setCursor(oldCursor);
					}
				}
				
			}
		}
	}
	
	@Override
	public void valueChanged(ListSelectionEvent event) {
		int [] index = list.getSelectedIndices();
		boolean hasSelection = index != null && index.length > 0;
		boolean hasSingleSelection = hasSelection && index.length == 1;
		
		// Only the first selected row is loaded, and the bounds check keeps its index within the
		// model's current size.
		if (hasSelection && index[0] >= 0 && index[0] < list.getModel().getSize()) {
			Cursor oldCursor = getCursor();
			Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
			setCursor(waitCursor);
			try {
				File file = ((FileEntry) list.getModel().getElementAt(index[0])).file;
				StringBuilder content;
				// An unreadable file is shown as empty, apart from the header added below.
				if (file.canRead()) {
					content = readFile(file);
				} else {
					content = new StringBuilder();
				}
				// A header naming the file is prepended unless the content already starts with
				// "Log File". Content shorter than 10 characters, such as an empty file, always
				// gets the header.
				if (content.length() < 10 || !content.substring(0, Math.min(content.length(), 9)).startsWith("Log File")) {
					content.insert(0, "Log File: " + file.getAbsolutePath() + "\n\n");
				}
				viewer.setText(content.toString());
				viewer.setCaretPosition(0);
				// An open search dialog is re-pointed at the viewer so that it searches the newly
				// loaded text.
				if (searchDlg != null && searchDlg.isVisible()) {
					searchDlg.setSource(viewer);
				}
			} catch (Exception e) {
				Utils.showErrorDialog(this, "Failed to read the log file", "Failed to read the log file, error:\n" + e.getMessage(), e, true);
			} finally {
				if (oldCursor == null || (oldCursor.getType() != Cursor.WAIT_CURSOR)) {
					setCursor(oldCursor);
				}
			}
		}
		// Mail and Find need exactly one selected row. Delete is disabled only when nothing is
		// selected or when the sole selection is the current log.
		btnSend.setEnabled(hasSingleSelection);
		btnSearch.setEnabled(hasSingleSelection);
		btnDelete.setEnabled(hasSelection && (!hasSingleSelection || index[0] != currentLogIndex));
	}

	@Override
	public void windowOpened(WindowEvent e) {
		// Selecting the current log fires valueChanged, which loads that log into the viewer when
		// the dialog first appears.
		if (list.getModel().getSize() > 0) {
			list.setSelectedIndex(currentLogIndex);
		}
	}

	@Override
	public void windowClosing(WindowEvent e) {
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}
	

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	/**
	 * List element pairing a log file with its date key and a flag marking the running session's
	 * log. Since equals is not overridden, removeElement matches entries by identity.
	 */
	private class FileEntry {
		File file;
		boolean current;
		String text;
		Long date;
		FileEntry(File file, Long date, boolean current) {
			this.file = file;
			this.current = current;
			this.date = date;
		}
		public String toString() {
			// Date of creation / Size / Current 
			if (text == null) {
				text = "Log from " + dateFormat.format(new Date(date)) + " (";
				if (current) {
					text += "current, ";
				}
				text += Utils.size2string(file.length()) + ")";
			}
			return text;
		}
	}
}
