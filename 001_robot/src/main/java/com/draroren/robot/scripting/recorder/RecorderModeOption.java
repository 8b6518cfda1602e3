/*
 * Builds one selectable row for a recorder mode: a radio button, an icon and a read-only HTML
 * description, laid out left to right. The radio button holds the selection state, and setSelected
 * mirrors it onto the row's border. A click on the row, its icon or its text selects the row. A
 * double click, once a default button has been set, queues run on the event thread to click that
 * button.
 */
package com.draroren.robot.scripting.recorder;

import com.draroren.robot.util.Utils;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

class RecorderModeOption extends JPanel implements ItemListener, MouseListener, Runnable {
	
	final String desc;
	final ImageIcon icon;
	final JRadioButton button;
	final RecorderMode mode;
	private JButton defaultButton;
	
	RecorderModeOption(RecorderMode mode, String desc, ImageIcon icon) {
		this.mode = mode;
		this.desc = desc;
		this.icon = icon;
		this.button = new JRadioButton();
		init();
	}
	
	void setSelected(boolean selected) {
		// The button's item listener calls back into this method, and this guard stops that second
		// call from setting the button again.
		if (button.isSelected() != selected) {
			button.setSelected(selected);
		}
		Border border;
		if (selected) {
			border = BorderFactory.createLineBorder(Color.BLUE, 2);
		} else {
			// The empty border is as thick as the blue one, so the row keeps its size when the
			// selection changes.
			border = BorderFactory.createEmptyBorder(2, 2, 2, 2);
		} 
		setBorder(border);
	}
	
	private void init() {
		setOpaque(false);
		setLayout(new GridBagLayout());
		add(button, new GridBagConstraints(0,0, 1, 1, 0D, 0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		JLabel iconLabel = new JLabel(icon);
		iconLabel.addMouseListener(this);
		add(iconLabel, new GridBagConstraints(1, 0, 1, 1, 0D, 0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		JEditorPane text = Utils.createHTMLMessagePane(desc);
		Color foreground = text.getForeground();
		// Disabling the pane keeps it from being edited, and reusing the normal foreground as the
		// disabled colour keeps the text from turning grey.
		text.setEnabled(false);
		text.setDisabledTextColor(foreground);
		text.addMouseListener(this);
		Utils.setFixedWidth(text, 420);
		add(text, new GridBagConstraints(2, 0, 1, 1, 1D, 0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
		// The initial border is applied before the item listener is attached, so no event fires
		// here.
		setSelected(false);
		button.addItemListener(this);
		button.setOpaque(false);
		// Mouse events reach the deepest component that has a listener, which is why the icon and
		// text register this listener as well as the row.
		addMouseListener(this);
	}
	
	public void itemStateChanged(ItemEvent e) {
		setSelected(button.isSelected());
	}

	public void mouseClicked(MouseEvent e) {
		setSelected(true);
		if (e.getClickCount() == 2 && defaultButton != null) {
			// The click is deferred until the current mouse event has been fully processed.
			SwingUtilities.invokeLater(this);
		}
	}

	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}

	JButton getDefaultButton() {
		return defaultButton;
	}

	void setDefaultButton(JButton defaultButton) {
		this.defaultButton = defaultButton;
	}

	public void run() {
		if (defaultButton != null) {
			defaultButton.doClick();
		}
	}
}
