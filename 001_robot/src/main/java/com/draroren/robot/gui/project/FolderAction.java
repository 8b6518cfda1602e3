package com.draroren.robot.gui.project;

import com.draroren.robot.gui.components.NameDialog;
import com.draroren.robot.util.Utils;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** 
 * A generic folder management action that can create, rename or copy a folder with the name specified by user.
 */
class FolderAction extends AbstractAction {
	public enum Mode {
		CREATE_FOLDER, RENAME_FOLDER, COPY_FOLDER
	}
	
	/** The folder to be renamed or the folder in which to create a folder. */
	File folder;
	
	/** Title to display in the name/dialog. */
	String title;
	
	/** The label to describe the name entry. */
	String label;
	
	/** The event to notify in case of successful create. */
	String event;
	
	/** The listener for whom to fire a <em>stateChanged()</em> event if the action succeeded. The event
	 * source is this instance of {@link FolderAction}. */
	ChangeListener listener;

	/** The created or renamed folder. */
	File target;
	
	/** The NameDialog instance - there can be just one. */
	static NameDialog dlg;
	
	/** Function performed by this instance. */
	Mode mode;
	
	/** Creates a new instance of FolderAction.
	 * @param name The name of the action.
	 * @param mode The mode to perform - see {@link Mode}.
	 * @param folder The folder to be renamed or the folder in which to create a folder.
	 * @param title The title to display in the name dialog.
	 * @param label The label to describe the name entry.
	 * @param listener The listener to notify in case of success.
	 */
	public FolderAction(String name, Mode mode, File folder, String title, String label, ChangeListener listener) {
		this.folder = folder;
		this.mode = mode;
		this.title = title;
		this.label = label;
		this.listener = listener;
		putValue(Action.NAME, name);
	}

	/** Creates the folder if the user confirms the operation. */
	@SuppressWarnings("CallToThreadDumpStack")
	public void actionPerformed(ActionEvent e) {
		// The same action serves two callers: the dialog calls back with the entered name; any
		// other source opens the dialog.
		if (e.getSource().equals(dlg)) {
			// create() has already shown the error; the exception reports the failure to the
			// dialog that called back.
			if (!create(dlg.getRenameText()))
				throw new IllegalStateException();
		}
		else {
			// One dialog shared by all instances; its border title is set only when it is created,
			// and later titles go through setVisible.
			if (dlg == null) {
				dlg = new NameDialog();
				dlg.setBorderTitle(title);
			}
			String name = "";
			// Rename and copy start from the current folder name; create starts empty.
			if (mode != Mode.CREATE_FOLDER && folder != null) {
				name = folder.getName();
			}
			dlg.setVisible(true, this, name, title, label);
		}
	}
	
	/**
	 * Create or rename the folder and notify listeners.
	 * @param text The name of the target folder.
	 * @return true if the operation succeeded, false otherwise.
	 */
	private boolean create(String text) {
		// Create puts the new folder inside folder; otherwise the target is a sibling, so renaming
		// /a/b to c gives /a/c.
		if (mode == Mode.CREATE_FOLDER)
			target = new File(folder, text);
		else
			target = new File(folder.getParentFile(), text);
		// An existing target is refused before anything is changed on disk.
		if (target.exists()) {
			Utils.showErrorDialog(dlg, "Folder exists", "Folder " + 
					target.getAbsolutePath() + " already exists.", null);
			return false;
		}
		switch (mode) {
		case CREATE_FOLDER:
			// mkdirs also creates missing parents, so a name like x/y creates two levels.
			if (!target.mkdirs()) {
				Utils.showErrorDialog(dlg, "Failed to create folder", 
					"Failed to create folder " + target.getAbsolutePath() + "\n" + 
					"Make sure that you have appropriate permissions and the folder name contains\n" + 
					"just acceptable characters.",
					null);
				return false;
			}
			break;
			
		case RENAME_FOLDER:
			// renameTo reports failure by returning false, not by throwing.
			if (!folder.renameTo(target)) {
				Utils.showErrorDialog(dlg, "Failed to rename folder", 
					"Failed to rename the folder to " + target.getAbsolutePath() + "\n" + 
					"Make sure that you have appropriate permissions and that the folder name contains\n" + 
					"just acceptable characters.", 
					null);
				return false;
			}
			break;
			
		case COPY_FOLDER:
			// Copy is refused only after the existence check, so an existing target still gets the
			// "Folder exists" dialog.
			throw new UnsupportedOperationException("Folder copy not yet supported.");
		}

        // Notify listeners
		if (listener != null)
			listener.stateChanged(new ChangeEvent(this)); 
        return true;
	}
}
