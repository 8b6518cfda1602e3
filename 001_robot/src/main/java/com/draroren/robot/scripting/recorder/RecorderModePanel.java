/*
 * Supplies the content of a modal dialog in which the user picks one of the recorder's supported
 * modes. The panel adds only the options whose mode is in the supported list, puts their radio
 * buttons in one group, and sends OK, Cancel, Help and the arrow keys through actionPerformed.
 * Because the dialog is modal, setVisible in showDialog blocks until OK or Cancel disposes it.
 * After that, getSelectedMode reports the choice, or null unless OK ended the dialog.
 */
package com.draroren.robot.scripting.recorder;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.lang.ref.WeakReference;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

class RecorderModePanel extends JPanel implements ActionListener, ItemListener {
	
	/**
	 * This array order is the order the arrow keys step through, and an option whose mode is not
	 * supported is never given a parent.
	 */
	private final RecorderModeOption[] options = new RecorderModeOption[] {
		new RecorderModeOption(RecorderMode.INTERACTIVE,
				"<html><body><font size=\"+1\">Interactive</font><br/>This mode " +
				"will allow you to customize the template images and/or the code " +
				"created by the recorder. It is the default one for all " +
				"connections except for the " +
				"<a href=\"http://localdoc/scripting/local.html\">Local Desktop</a> " +
				"one.</body></html>", ApplicationSupport.getImageIcon("record_interactive32.png")),
		new RecorderModeOption(RecorderMode.RAPID,
				"<html><body><font size=\"+1\">Rapid</font><br/>This mode " +
				"creates the template images and the code " +
				"on the fly using the default settings without asking any " +
				"questions. This is the default mode for the Local Desktop " +
				"connection.</body></html>", ApplicationSupport.getImageIcon("record_rapid32.png")),
		new RecorderModeOption(RecorderMode.LEGACY,
				"<html><body><font size=\"+1\">Legacy</font><br/>This mode sets " +
				"on the legacy [x,y] script recorder known from the 2.x, 3.x " +
				"and 4.0 versions.</body></html>", ApplicationSupport.getImageIcon("record_legacy32.png"))	
	};
	private final JButton btnCancel = new JButton();
	/**
	 * The flag starts as true, so closing the dialog any way other than OK yields no mode.
	 */
	private boolean canceled = true;
	private final WeakReference<Window> owner;
	
	RecorderModePanel(Window owner, RecorderMode mode, List<RecorderMode> supportedModes) {
		this.owner = new WeakReference<>(owner);
		init(owner, mode, supportedModes);
	}
	
	private void init(Window owner, RecorderMode mode, List<RecorderMode> supportedModes) {
		JPanel pnlCenter = new JPanel(new GridBagLayout());
		String desc = "Please choose the recorder mode:";
		pnlCenter.add(Utils.createHTMLMessagePane(desc), new GridBagConstraints(0, 0, 1, 1, 1.0, 0, 
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
		// Row 0 holds the prompt, and y grows only for supported options, so the rows have no
		// gaps.
		int y = 1;
		JButton btnOk = new JButton();
		ButtonGroup bg = new ButtonGroup();
		for (RecorderModeOption o: options) {
			if (supportedModes.contains(o.mode)) {
				pnlCenter.add(o, new GridBagConstraints(0, y++, 1, 1, 1.0, 0, 
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
				bg.add(o.button);
				o.button.addItemListener(this);
				// Double-clicking an option therefore acts like pressing Start recording.
				o.setDefaultButton(btnOk);
			}
		}
		btnCancel.setText("Cancel");
		btnCancel.setIcon(ApplicationSupport.getImageIcon("cancel16.png"));
		btnCancel.setActionCommand("cancel");
		btnCancel.addActionListener(this);
		btnOk.setText("Start recording");
		btnOk.setIcon(ApplicationSupport.getImageIcon("record16.png"));
		btnOk.setActionCommand("ok");
		btnOk.addActionListener(this);
		JButton btnHelp = new JButton();
		btnHelp.setText("Help");
		btnHelp.setIcon(ApplicationSupport.getImageIcon("help16.png"));
		btnHelp.setActionCommand("help");
		btnHelp.addActionListener(this);
		
		JPanel pnlSouth = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pnlSouth.add(btnOk);
		pnlSouth.add(btnCancel);
		pnlSouth.add(btnHelp);
		
		setLayout(new BorderLayout(10, 10));
		add(pnlCenter, BorderLayout.CENTER);
		add(pnlSouth, BorderLayout.SOUTH);
		// In a dialog, pressing Enter also triggers Start recording.
		if (owner instanceof JDialog) {
			((JDialog)owner).getRootPane().setDefaultButton(btnOk);
		}
		// The buttons are grouped before this call, so the group keeps exactly one of them
		// selected.
		setSelectedMode(mode);
		setBackground(Color.WHITE);
		pnlCenter.setBackground(Color.WHITE);
		pnlSouth.setBackground(Color.WHITE);
		pnlCenter.setBorder(BorderFactory.createEtchedBorder());
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// The no-argument getInputMap is the WHEN_FOCUSED map, and each ForwardingAction turns its
		// key into the up or down command.
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "up");
		getActionMap().put("up", new ForwardingAction("up", this));
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "down");
		getActionMap().put("down", new ForwardingAction("down", this));
	}
	
	/**
	 * The id may be a radio button, a mode, an Integer index (i is autoboxed for equals) or the
	 * option itself. The button group clears the previous choice, whose item listener then resets
	 * its border.
	 */
	private void setSelectedOption(Object id) {
		for (int i = 0; i < options.length; i++) {
			RecorderModeOption o = options[i];
			if (id.equals(o.button) || id.equals(o.mode) || id.equals(i) || id.equals(o)) {
				o.setSelected(true);
			}
		}
	}
	
	/**
	 * Returns the first option whose button is selected, or null if no button is selected.
	 */
	private RecorderModeOption getSelectedOption() {
		for (RecorderModeOption o: options) {
			if (o.button.isSelected()) {
				return o;
			}
		}
		return null;
	}

	RecorderMode getSelectedMode() {
		if (canceled == false) {
			RecorderModeOption o = getSelectedOption();
			return o == null ? null : o.mode;
		}
		return null;
	}
	
	void setSelectedMode(RecorderMode mode) {
		setSelectedOption(mode);
	}
	
	private void adjustWidth() {
		for (RecorderModeOption o: options) {
			o.setMaximumSize(new Dimension(320, 500));
		}
	}

	/**
	 * Commands are matched case-insensitively, and the same method handles both the buttons and
	 * the forwarded arrow keys.
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if ("cancel".equalsIgnoreCase(cmd)) {
			canceled = true;
			// Disposing the owner ends the blocking setVisible call in showDialog.
			owner.get().dispose();
		} else if ("ok".equalsIgnoreCase(cmd)) {
			canceled = false;
			owner.get().dispose();
		} else if ("help".equalsIgnoreCase(cmd)) {
			MainFrame.getInstance().showHelpDialog("gui.menu_record", owner.get());
		} else if ("up".equalsIgnoreCase(cmd) || "down".equalsIgnoreCase(cmd)) {
			boolean up = "up".equalsIgnoreCase(cmd);
			int i;
			// This finds the index of the selected option, which is the start point for the step
			// below.
			for (i = 0; i < options.length; i++) {
				RecorderModeOption o = options[i];
				if (o.button.isSelected()) {
					break;
				}
			}
			// For example, with Rapid unsupported and Interactive (0) selected, Down moves to 1.
			// Rapid has no parent, so the loop continues to 2, Legacy. Down from 2 wraps to 0, and
			// Up from 0 wraps to 2.
			do {
				if (up) {
					i = i == 0 ? options.length -1 : i - 1;
				} else {
					i = i == options.length - 1 ? 0 : i + 1;
				}
			} while (options[i].getParent() == null);
			// This walks the full options array, skipping modes that were left out of the dialog
			// because they are not supported.
			setSelectedOption(options[i]);
		} else {
			System.out.println("Unsupported action: " + cmd);
		}
	}
	
	static RecorderMode showDialog(ScriptRecorderV4 recorder) {
		// Passing true makes the dialog modal.
		JDialog dlg = new JDialog(MainFrame.getInstance(), "Select Recorder Mode", true);
		RecorderModePanel pnl = new RecorderModePanel(dlg, recorder.getMode(), recorder.getSupportedModes());
		dlg.setContentPane(pnl);
		Utils.registerDialogForEscape(dlg, pnl.btnCancel);
		dlg.pack();
		Dimension size = dlg.getSize();
		// The packed size gets 30 extra pixels in each direction before Utils adjusts the size and
		// location.
		size.height += 30;
		size.width += 30;
		dlg.setSize(size);
		Utils.adjustSizeAndLocation(dlg);
		// This call blocks until OK or Cancel disposes the dialog.
		dlg.setVisible(true);
		RecorderMode mode = pnl.getSelectedMode();
		// A cancel keeps the recorder's mode.
		if (mode != null) {
			recorder.setMode(mode);
		}
		return mode;
	}

	public void itemStateChanged(ItemEvent e) {
	}
	
	/**
	 * Re-issues a key-binding event as an ActionEvent with the same source and a fixed command
	 * string, so the arrow keys share the dispatch in the outer actionPerformed.
	 */
	private class ForwardingAction extends AbstractAction {

	    private final String command;
	    private final ActionListener listener;

	    ForwardingAction(String command, ActionListener listener) {
	        this.command = command;
	        this.listener = listener;
	    }

	    @Override
	    public void actionPerformed(ActionEvent ae) {
	        listener.actionPerformed(new ActionEvent(ae.getSource(), ActionEvent.ACTION_PERFORMED, command));
	    }
	}
}
