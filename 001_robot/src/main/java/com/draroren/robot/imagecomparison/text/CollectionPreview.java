/*
 * Shows a reusable info panel for one character collection, with its folder name, its character
 * count and View and Capture buttons. getInstance always returns the same panel and rebinds it to
 * the given owner, folder and count. Each button opens another window, a viewer or the capture
 * wizard aimed at this folder, and then recounts the characters. A property change is fired only
 * when the count has changed.
 */
package com.draroren.robot.imagecomparison.text;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CollectionPreview extends JPanel implements ActionListener {

	File collection; int size;
	Window owner;
	JLabel sizeLabel, nameLabel;
	JButton btnCapture = new JButton("Capture");

	/**
	 * Shared by every caller, so each getInstance call replaces the previously shown collection.
	 */
	private static CollectionPreview instance;

	public static CollectionPreview getInstance (Window owner, File collection, int size) {
		if (instance == null) {
			instance = new CollectionPreview();
		}
		instance.setParams(owner, collection, size);		
		return instance;
	}
	
	private CollectionPreview () {
		setLayout(new GridBagLayout());
		Font font = getFont();
		// Labels use the default font one point smaller; the title uses the same size in bold.
		font = new Font(font.getName(), Font.PLAIN, font.getSize()-1);
		JButton btn = new JButton ("View");
		btn.addActionListener(this);
		btn.setMargin(new Insets (1, 1, 1, 1));
		btn.setActionCommand("view");
		btnCapture.setActionCommand("capture");
		btnCapture.setMargin(new Insets (1, 1, 1, 1));
		btnCapture.addActionListener(this);
		JLabel l1 = new JLabel (CharsetCaptureGuiInstaller.icon);
		l1.setText("Character Collection");
		l1.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
		sizeLabel = new JLabel();
		sizeLabel.setFont(font);
		nameLabel = new JLabel();
		nameLabel.setFont(font);
		add(l1, new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets (2, 2, 2, 2), 0, 0));
		add(nameLabel, new GridBagConstraints(0, 1, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets (2, 2, 2, 2), 0, 0));
		add(sizeLabel, new GridBagConstraints(0, 2, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets (2, 2, 2, 2), 0, 0));
		JPanel btns = new JPanel(new FlowLayout(FlowLayout.CENTER));
		btns.add(btn);
		btns.add(btnCapture);
		add(btns, new GridBagConstraints(0, 3, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets (2, 2, 2, 2), 0, 0));
	}

	private void setParams (Window owner, File collection, int size) {
		this.collection = collection;
		this.size = size;
		this.owner = owner;
		sizeLabel.setText(Integer.toString(size) + " characters");
		nameLabel.setText("\"" + collection.getName() + "\"");
	}
	
	/**
	 * Recounts characters from the collection's coverage map, where a null map counts as 0. The
	 * label is updated and "objectChanged" fired only when the count differs, so listeners are not
	 * notified when nothing changed.
	 */
	private void resetContent () {
		int oldSize = size;
		Map m = CharacterRecognition.getCoverage(collection);
		size = m == null ? 0 : m.size();
		if (size != oldSize) {
			sizeLabel.setText(Integer.toString(size) + " characters");
			firePropertyChange("objectChanged", this, collection);
		}
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e == null ? null : e.getActionCommand();
		if ("view".equals(cmd)) {
			CharCollectionViewer view = new CharCollectionViewer(owner, collection);
			view.setVisible(true);
			resetContent();
		}
		else if ("capture".equals(cmd)) {
			CharsetCaptureAction action = new CharsetCaptureAction();
			// Sets the static override before running the action, so the wizard's collection step
			// defaults to this folder instead of the last stored collection.
			CharsetCaptureWizard.overrideCollectionPath = collection.getAbsolutePath();
			action.actionPerformed(e);
			resetContent();
		}
	}
}
